/*
 * Holds 81 int identifiers as mutable public static fields, each beginning 0x7f0a. Declaration
 * order interleaves ascending runs, so the number in a name shows neither its value nor its rank.
 */
package app.resources;

/**
 * Abstract only to block instantiation with new; access is static, and because the fields are not
 * final each read fetches the current value, after class initialization assigns them on first
 * access.
 */
public abstract class ViewIds {

    /**
     * view1, view3, view5 and view7 take 0x7f0a0167, 0x7f0a0169, 0x7f0a016a and 0x7f0a016b, and
     * view8 continues right after them.
     */
    public static int view1 = 0x7f0a0167;
    /**
     * view2, view4 and view6 hold the three highest values, 0x7f0a023f, 0x7f0a027b and 0x7f0a0281.
     */
    public static int view2 = 0x7f0a023f;
    public static int view3 = 0x7f0a0169;
    public static int view4 = 0x7f0a027b;
    public static int view5 = 0x7f0a016a;
    public static int view6 = 0x7f0a0281;
    public static int view7 = 0x7f0a016b;
    /**
     * view8 to view29 ascend in unbroken declaration order from 0x7f0a016c to 0x7f0a018a.
     */
    public static int view8 = 0x7f0a016c;
    public static int view9 = 0x7f0a016e;
    public static int view10 = 0x7f0a016f;
    public static int view11 = 0x7f0a0170;
    public static int view12 = 0x7f0a0171;
    public static int view13 = 0x7f0a0172;
    public static int view14 = 0x7f0a0173;
    public static int view15 = 0x7f0a0176;
    public static int view16 = 0x7f0a0177;
    public static int view17 = 0x7f0a0178;
    public static int view18 = 0x7f0a0179;
    public static int view19 = 0x7f0a017d;
    public static int view20 = 0x7f0a017f;
    public static int view21 = 0x7f0a0180;
    public static int view22 = 0x7f0a0181;
    public static int view23 = 0x7f0a0182;
    public static int view24 = 0x7f0a0183;
    public static int view25 = 0x7f0a0186;
    public static int view26 = 0x7f0a0187;
    public static int view27 = 0x7f0a0188;
    public static int view28 = 0x7f0a0189;
    public static int view29 = 0x7f0a018a;
    /**
     * view30 restarts the even-numbered fields at the lowest value, 0x7f0a0073; view30 to view80
     * ascend to 0x7f0a0156, still below view1.
     */
    public static int view30 = 0x7f0a0073;
    /**
     * Odd-numbered view31 to view81 continue above view29, from 0x7f0a018b to 0x7f0a023e, one
     * below view2.
     */
    public static int view31 = 0x7f0a018b;
    public static int view32 = 0x7f0a0090;
    public static int view33 = 0x7f0a019c;
    public static int view34 = 0x7f0a0092;
    public static int view35 = 0x7f0a019d;
    public static int view36 = 0x7f0a009b;
    public static int view37 = 0x7f0a019e;
    public static int view38 = 0x7f0a00b5;
    public static int view39 = 0x7f0a019f;
    public static int view40 = 0x7f0a00b6;
    public static int view41 = 0x7f0a01a0;
    public static int view42 = 0x7f0a00f2;
    public static int view43 = 0x7f0a01a1;
    public static int view44 = 0x7f0a00fb;
    public static int view45 = 0x7f0a01a2;
    public static int view46 = 0x7f0a010c;
    public static int view47 = 0x7f0a01a3;
    public static int view48 = 0x7f0a0145;
    public static int view49 = 0x7f0a01a4;
    public static int view50 = 0x7f0a0146;
    public static int view51 = 0x7f0a01a5;
    public static int view52 = 0x7f0a0147;
    public static int view53 = 0x7f0a01a6;
    public static int view54 = 0x7f0a0148;
    public static int view55 = 0x7f0a01a7;
    public static int view56 = 0x7f0a0149;
    public static int view57 = 0x7f0a01a8;
    public static int view58 = 0x7f0a014a;
    public static int view59 = 0x7f0a01a9;
    public static int view60 = 0x7f0a014b;
    public static int view61 = 0x7f0a01d5;
    public static int view62 = 0x7f0a014c;
    public static int view63 = 0x7f0a01ef;
    public static int view64 = 0x7f0a014d;
    public static int view65 = 0x7f0a01fb;
    public static int view66 = 0x7f0a014e;
    public static int view67 = 0x7f0a01fc;
    public static int view68 = 0x7f0a014f;
    public static int view69 = 0x7f0a0237;
    public static int view70 = 0x7f0a0150;
    public static int view71 = 0x7f0a0238;
    public static int view72 = 0x7f0a0151;
    public static int view73 = 0x7f0a023a;
    public static int view74 = 0x7f0a0153;
    public static int view75 = 0x7f0a023b;
    public static int view76 = 0x7f0a0154;
    public static int view77 = 0x7f0a023c;
    public static int view78 = 0x7f0a0155;
    public static int view79 = 0x7f0a023d;
    public static int view80 = 0x7f0a0156;
    /**
     * Value order overall: view30, 32, …, 80, then view1, 3, 5, 7, then view8 to view29, then
     * view31, 33, …, 81, then view2, 4, 6; strictly increasing, so all 81 values are distinct.
     */
    public static int view81 = 0x7f0a023e;
}
