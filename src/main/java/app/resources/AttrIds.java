/*
 * Holds four mutable static int identifiers with consecutive values 0x7f01001d to 0x7f010020.
 */
package app.resources;

public abstract class AttrIds {
    public static int attr1 = 0x7f01001d;
    public static int attr2 = 0x7f01001e;
    public static int attr3 = 0x7f01001f;
    public static int attr4 = 0x7f010020;
}
