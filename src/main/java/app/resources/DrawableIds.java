/*
 * Holds 103 int identifiers as mutable public static fields, each value beginning 0x7f07. The
 * numbers in the names follow declaration order, not value order: odd- and even-numbered fields
 * form separate ascending runs, so a name's suffix gives neither its value nor its rank. Merged,
 * the runs are strictly increasing, which makes all 103 values distinct.
 */
package app.resources;

/**
 * Abstract only blocks direct instantiation; the fields are read through the class name, and the
 * first such read initializes the class, assigning every field before the value is returned. Not
 * being final, a reassignment anywhere changes what every later reader sees.
 */
public abstract class DrawableIds {

    /**
     * Odd-numbered fields, from drawable1 here to drawable103, ascend from 0x7f0700d5 to
     * 0x7f0702a5.
     */
    public static int drawable1 = 0x7f0700d5;
    /**
     * Even-numbered fields drawable2 through drawable50 ascend from 0x7f0702bb to 0x7f07031d,
     * above every odd-numbered value.
     */
    public static int drawable2 = 0x7f0702bb;
    public static int drawable3 = 0x7f0700e4;
    public static int drawable4 = 0x7f0702bd;
    public static int drawable5 = 0x7f070107;
    public static int drawable6 = 0x7f0702cf;
    public static int drawable7 = 0x7f070109;
    public static int drawable8 = 0x7f0702da;
    public static int drawable9 = 0x7f07010b;
    public static int drawable10 = 0x7f0702db;
    public static int drawable11 = 0x7f07010c;
    public static int drawable12 = 0x7f0702dc;
    public static int drawable13 = 0x7f070169;
    public static int drawable14 = 0x7f0702e7;
    public static int drawable15 = 0x7f0701d3;
    public static int drawable16 = 0x7f0702e9;
    public static int drawable17 = 0x7f0701e5;
    public static int drawable18 = 0x7f0702ee;
    public static int drawable19 = 0x7f0701e7;
    public static int drawable20 = 0x7f0702f3;
    public static int drawable21 = 0x7f0701ef;
    public static int drawable22 = 0x7f0702f9;
    public static int drawable23 = 0x7f0701f0;
    public static int drawable24 = 0x7f0702fc;
    public static int drawable25 = 0x7f0701f3;
    public static int drawable26 = 0x7f0702fe;
    public static int drawable27 = 0x7f0701f6;
    public static int drawable28 = 0x7f070302;
    public static int drawable29 = 0x7f07023b;
    public static int drawable30 = 0x7f070303;
    public static int drawable31 = 0x7f07023c;
    public static int drawable32 = 0x7f070304;
    public static int drawable33 = 0x7f07023d;
    public static int drawable34 = 0x7f070305;
    public static int drawable35 = 0x7f070243;
    public static int drawable36 = 0x7f070306;
    public static int drawable37 = 0x7f070246;
    public static int drawable38 = 0x7f070308;
    public static int drawable39 = 0x7f07024b;
    public static int drawable40 = 0x7f07030e;
    public static int drawable41 = 0x7f07024c;
    public static int drawable42 = 0x7f070315;
    public static int drawable43 = 0x7f07024d;
    public static int drawable44 = 0x7f070316;
    public static int drawable45 = 0x7f07024e;
    public static int drawable46 = 0x7f070317;
    public static int drawable47 = 0x7f07024f;
    public static int drawable48 = 0x7f070318;
    public static int drawable49 = 0x7f070250;
    public static int drawable50 = 0x7f07031d;
    public static int drawable51 = 0x7f070251;
    /**
     * From drawable52 the even-numbered run restarts at 0x7f070069, below every other value in the
     * class, and ascends to 0x7f0700d3 at drawable102.
     */
    public static int drawable52 = 0x7f070069;
    public static int drawable53 = 0x7f070252;
    public static int drawable54 = 0x7f07006a;
    public static int drawable55 = 0x7f070253;
    public static int drawable56 = 0x7f07006b;
    public static int drawable57 = 0x7f070254;
    public static int drawable58 = 0x7f070070;
    public static int drawable59 = 0x7f070258;
    public static int drawable60 = 0x7f070071;
    public static int drawable61 = 0x7f070259;
    public static int drawable62 = 0x7f070073;
    public static int drawable63 = 0x7f07025e;
    public static int drawable64 = 0x7f070074;
    public static int drawable65 = 0x7f07025f;
    public static int drawable66 = 0x7f070078;
    public static int drawable67 = 0x7f070260;
    public static int drawable68 = 0x7f07007c;
    public static int drawable69 = 0x7f070261;
    public static int drawable70 = 0x7f07007d;
    public static int drawable71 = 0x7f070263;
    public static int drawable72 = 0x7f070082;
    public static int drawable73 = 0x7f070264;
    public static int drawable74 = 0x7f070088;
    public static int drawable75 = 0x7f070266;
    public static int drawable76 = 0x7f070091;
    public static int drawable77 = 0x7f07026b;
    public static int drawable78 = 0x7f070092;
    public static int drawable79 = 0x7f07026c;
    public static int drawable80 = 0x7f070095;
    public static int drawable81 = 0x7f07028c;
    public static int drawable82 = 0x7f070097;
    public static int drawable83 = 0x7f07028d;
    public static int drawable84 = 0x7f070098;
    public static int drawable85 = 0x7f07028f;
    public static int drawable86 = 0x7f0700c6;
    public static int drawable87 = 0x7f070293;
    public static int drawable88 = 0x7f0700c7;
    public static int drawable89 = 0x7f070294;
    public static int drawable90 = 0x7f0700c8;
    public static int drawable91 = 0x7f070295;
    public static int drawable92 = 0x7f0700c9;
    public static int drawable93 = 0x7f0702a0;
    public static int drawable94 = 0x7f0700ca;
    public static int drawable95 = 0x7f0702a1;
    public static int drawable96 = 0x7f0700cb;
    public static int drawable97 = 0x7f0702a2;
    public static int drawable98 = 0x7f0700cc;
    public static int drawable99 = 0x7f0702a3;
    public static int drawable100 = 0x7f0700cf;
    public static int drawable101 = 0x7f0702a4;
    /**
     * drawable102 (0x7f0700d3) sits just below drawable1 (0x7f0700d5), and drawable103
     * (0x7f0702a5) just below drawable2 (0x7f0702bb), so in value order the fields run drawable52,
     * 54, …, 102, then 1, 3, …, 103, then 2, 4, …, 50.
     */
    public static int drawable102 = 0x7f0700d3;
    public static int drawable103 = 0x7f0702a5;
}
