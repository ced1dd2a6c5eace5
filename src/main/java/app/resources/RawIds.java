/*
 * Holds thirteen int identifiers as non-final static fields, strictly ascending in declaration
 * order from 0x7f08009c to 0x7f08010f, so all are distinct. Being non-final, a value assigned at
 * run time replaces the initial one for every reader.
 */
package app.resources;

public abstract class RawIds {

    public static int raw1 = 0x7f08009c;
    public static int raw2 = 0x7f0800a3;
    public static int raw3 = 0x7f0800d2;
    public static int raw4 = 0x7f0800e1;
    public static int raw5 = 0x7f0800e3;
    public static int raw6 = 0x7f0800eb;
    public static int raw7 = 0x7f0800ec;
    public static int raw8 = 0x7f0800ed;
    public static int raw9 = 0x7f0800f6;
    public static int raw10 = 0x7f0800f7;
    public static int raw11 = 0x7f0800f9;
    public static int raw12 = 0x7f0800ff;
    public static int raw13 = 0x7f08010f;
}
