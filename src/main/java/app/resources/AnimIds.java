/*
 * Holds three mutable static int identifiers, ascending in declaration order.
 */
package app.resources;

public abstract  class AnimIds {

    public static int anim1 = 0x7f0b0002;
    public static int anim2 = 0x7f0b0028;
    public static int anim3 = 0x7f0b0034;
}
