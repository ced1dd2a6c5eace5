/*
 * Holds 60 int identifiers as mutable public static fields, each beginning 0x7f13, declared in an
 * order that mixes ascending runs rather than following value order.
 */
package app.resources;

public abstract class StyleIds {

    /**
     * style1 to style26 ascend from 0x7f130108 to 0x7f13012b, directly above style60 (0x7f130107).
     */
    public static int style1 = 0x7f130108;
    public static int style2 = 0x7f130109;
    public static int style3 = 0x7f13010a;
    public static int style4 = 0x7f13010b;
    public static int style5 = 0x7f13010c;
    public static int style6 = 0x7f13010f;
    public static int style7 = 0x7f130110;
    public static int style8 = 0x7f130111;
    public static int style9 = 0x7f130114;
    public static int style10 = 0x7f130116;
    public static int style11 = 0x7f130117;
    public static int style12 = 0x7f130118;
    public static int style13 = 0x7f130119;
    public static int style14 = 0x7f13011a;
    public static int style15 = 0x7f13011b;
    public static int style16 = 0x7f13011c;
    public static int style17 = 0x7f13011d;
    public static int style18 = 0x7f13011e;
    public static int style19 = 0x7f13011f;
    public static int style20 = 0x7f130120;
    public static int style21 = 0x7f130121;
    public static int style22 = 0x7f130122;
    public static int style23 = 0x7f130124;
    public static int style24 = 0x7f130126;
    public static int style25 = 0x7f13012a;
    public static int style26 = 0x7f13012b;
    /**
     * From style27 to style42 odd- and even-numbered fields split: odd ones hold low values
     * 0x7f130029 to 0x7f130052, even ones continue style26's run from 0x7f13012c to 0x7f13016d.
     */
    public static int style27 = 0x7f130029;
    public static int style28 = 0x7f13012c;
    public static int style29 = 0x7f13002a;
    public static int style30 = 0x7f13012d;
    public static int style31 = 0x7f13002b;
    public static int style32 = 0x7f13012e;
    public static int style33 = 0x7f13002c;
    public static int style34 = 0x7f13012f;
    public static int style35 = 0x7f13004e;
    public static int style36 = 0x7f130130;
    public static int style37 = 0x7f13004f;
    public static int style38 = 0x7f130131;
    public static int style39 = 0x7f130050;
    public static int style40 = 0x7f13014c;
    public static int style41 = 0x7f130052;
    public static int style42 = 0x7f13016d;
    /**
     * style43 to style60 ascend from 0x7f130090 to 0x7f130107, filling the range between style41
     * (0x7f130052) and style1.
     */
    public static int style43 = 0x7f130090;
    public static int style44 = 0x7f1300a2;
    public static int style45 = 0x7f1300b7;
    public static int style46 = 0x7f1300cf;
    public static int style47 = 0x7f1300e3;
    public static int style48 = 0x7f1300e4;
    public static int style49 = 0x7f1300e5;
    public static int style50 = 0x7f1300e6;
    public static int style51 = 0x7f1300e7;
    public static int style52 = 0x7f1300ed;
    public static int style53 = 0x7f1300ee;
    public static int style54 = 0x7f1300ef;
    public static int style55 = 0x7f1300f1;
    public static int style56 = 0x7f1300f2;
    public static int style57 = 0x7f1300f3;
    public static int style58 = 0x7f1300f6;
    public static int style59 = 0x7f1300fe;
    /**
     * In value order: style27, 29, …, 41, then style43 to style60, then style1 to style26, then
     * style28, 30, …, 42; the chain is strictly increasing, so all 60 values are distinct.
     */
    public static int style60 = 0x7f130107;
}
