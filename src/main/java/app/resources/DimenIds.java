/*
 * Holds sixteen int identifiers as public static fields, values rising in declaration order from
 * 0x7f060043 to 0x7f060305. Since none is final, none is a compile-time constant, so none can
 * serve as a switch case label.
 */
package app.resources;

public abstract class DimenIds {

    public static int dimen1 = 0x7f060043;
    public static int dimen2 = 0x7f06005f;
    public static int dimen3 = 0x7f060063;
    public static int dimen4 = 0x7f060064;
    public static int dimen5 = 0x7f060065;
    public static int dimen6 = 0x7f060066;
    /**
     * Values jump here from 0x7f060066 to 0x7f0602c0, so neighbouring names need not hold
     * neighbouring values.
     */
    public static int dimen7 = 0x7f0602c0;
    public static int dimen8 = 0x7f0602c1;
    public static int dimen9 = 0x7f0602c2;
    public static int dimen10 = 0x7f0602c3;
    public static int dimen11 = 0x7f0602c4;
    public static int dimen12 = 0x7f0602c9;
    public static int dimen13 = 0x7f0602e6;
    public static int dimen14 = 0x7f060301;
    public static int dimen15 = 0x7f060302;
    public static int dimen16 = 0x7f060305;
}
