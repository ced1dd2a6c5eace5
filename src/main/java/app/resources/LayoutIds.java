/*
 * Holds 32 mutable static int identifiers, each beginning 0x7f0d, declared out of value order.
 */
package app.resources;

public abstract class LayoutIds {

    /**
     * layout1 to layout6 hold the six highest values, ascending from 0x7f0d0084 to 0x7f0d008e.
     */
    public static int layout1 = 0x7f0d0084;
    public static int layout2 = 0x7f0d0085;
    public static int layout3 = 0x7f0d008b;
    public static int layout4 = 0x7f0d008c;
    public static int layout5 = 0x7f0d008d;
    public static int layout6 = 0x7f0d008e;
    /**
     * layout7 restarts at the lowest value, 0x7f0d002e, and the run ascends to layout32
     * (0x7f0d0082), just below layout1; in value order the fields are layout7 to layout32, then
     * layout1 to layout6, all distinct.
     */
    public static int layout7 = 0x7f0d002e;
    public static int layout8 = 0x7f0d0032;
    public static int layout9 = 0x7f0d0033;
    public static int layout10 = 0x7f0d0035;
    public static int layout11 = 0x7f0d0036;
    public static int layout12 = 0x7f0d0037;
    public static int layout13 = 0x7f0d0038;
    public static int layout14 = 0x7f0d0039;
    public static int layout15 = 0x7f0d003a;
    public static int layout16 = 0x7f0d003b;
    public static int layout17 = 0x7f0d003c;
    public static int layout18 = 0x7f0d0066;
    public static int layout19 = 0x7f0d0067;
    public static int layout20 = 0x7f0d0068;
    public static int layout21 = 0x7f0d006a;
    public static int layout22 = 0x7f0d006b;
    public static int layout23 = 0x7f0d006c;
    public static int layout24 = 0x7f0d006d;
    public static int layout25 = 0x7f0d0075;
    public static int layout26 = 0x7f0d0076;
    public static int layout27 = 0x7f0d0077;
    public static int layout28 = 0x7f0d0079;
    public static int layout29 = 0x7f0d007b;
    public static int layout30 = 0x7f0d007e;
    public static int layout31 = 0x7f0d007f;
    public static int layout32 = 0x7f0d0082;
}
