/*
 * Holds eight mutable static int identifiers whose values rise in declaration order.
 */
package app.resources;

public abstract class ColorIds {

    public static int color1 = 0x7f020019;
    public static int color2 = 0x7f02001a;
    public static int color3 = 0x7f02001b;
    public static int color4 = 0x7f02001c;
    /**
     * color5 jumps to 0x7f02001e, skipping 0x7f02001d, so value minus name number is not constant
     * across the class.
     */
    public static int color5 = 0x7f02001e;
    public static int color6 = 0x7f02001f;
    public static int color7 = 0x7f020020;
    public static int color8 = 0x7f020021;
}
