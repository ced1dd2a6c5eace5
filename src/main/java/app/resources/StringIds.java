/*
 * Holds 85 int identifiers as mutable public static fields, each beginning 0x7f04. Declaration
 * order interleaves several ascending runs, so a name's number gives neither its value nor its
 * rank; merged in value order the runs are strictly increasing, making all 85 values distinct.
 */
package app.resources;

/**
 * Not final, so these are not compile-time constants: other classes read the current field value
 * at run time, and none can appear as a switch case label.
 */
public abstract class StringIds {
    /**
     * Odd-numbered string1 to string13 ascend from 0x7f0401b2 to 0x7f0402fb.
     */
    public static int string1 = 0x7f0401b2;
    /**
     * Even-numbered string2 to string14 ascend from 0x7f04047d to 0x7f0404e8, the seven highest
     * values in the class.
     */
    public static int string2 = 0x7f04047d;
    public static int string3 = 0x7f0401dc;
    public static int string4 = 0x7f04048f;
    public static int string5 = 0x7f0401fb;
    public static int string6 = 0x7f04049c;
    public static int string7 = 0x7f04025c;
    public static int string8 = 0x7f0404ad;
    public static int string9 = 0x7f04025d;
    public static int string10 = 0x7f0404b8;
    public static int string11 = 0x7f0402e1;
    public static int string12 = 0x7f0404e4;
    public static int string13 = 0x7f0402fb;
    public static int string14 = 0x7f0404e8;
    /**
     * string15 to string33 run in unbroken declaration order, ascending from 0x7f040300 to
     * 0x7f040350, continuing just above string13.
     */
    public static int string15 = 0x7f040300;
    public static int string16 = 0x7f040301;
    public static int string17 = 0x7f040304;
    public static int string18 = 0x7f04030e;
    public static int string19 = 0x7f04030f;
    public static int string20 = 0x7f040314;
    public static int string21 = 0x7f040316;
    public static int string22 = 0x7f040319;
    public static int string23 = 0x7f04031e;
    public static int string24 = 0x7f040320;
    public static int string25 = 0x7f040323;
    public static int string26 = 0x7f040324;
    public static int string27 = 0x7f040325;
    public static int string28 = 0x7f040326;
    public static int string29 = 0x7f040349;
    public static int string30 = 0x7f04034c;
    public static int string31 = 0x7f04034d;
    public static int string32 = 0x7f04034f;
    public static int string33 = 0x7f040350;
    /**
     * From string34 the even-numbered fields restart at the lowest value, 0x7f04002c, and ascend
     * to string84 (0x7f0401b1), one below string1 (0x7f0401b2).
     */
    public static int string34 = 0x7f04002c;
    /**
     * Odd-numbered string35 to string85 continue the rise after string33, from 0x7f040351 up to
     * 0x7f04046f, which stays below string2 (0x7f04047d).
     */
    public static int string35 = 0x7f040351;
    public static int string36 = 0x7f04003a;
    public static int string37 = 0x7f040352;
    public static int string38 = 0x7f040042;
    public static int string39 = 0x7f040353;
    public static int string40 = 0x7f04005b;
    public static int string41 = 0x7f040357;
    public static int string42 = 0x7f04007c;
    public static int string43 = 0x7f040358;
    public static int string44 = 0x7f04007e;
    public static int string45 = 0x7f040359;
    public static int string46 = 0x7f040080;
    public static int string47 = 0x7f04035b;
    public static int string48 = 0x7f040081;
    public static int string49 = 0x7f04035c;
    public static int string50 = 0x7f0400b8;
    public static int string51 = 0x7f04035e;
    public static int string52 = 0x7f0400c7;
    public static int string53 = 0x7f04035f;
    public static int string54 = 0x7f0400d6;
    public static int string55 = 0x7f040376;
    public static int string56 = 0x7f0400da;
    public static int string57 = 0x7f040377;
    public static int string58 = 0x7f0400f8;
    public static int string59 = 0x7f04037b;
    public static int string60 = 0x7f0400fe;
    public static int string61 = 0x7f0403ca;
    public static int string62 = 0x7f0400ff;
    public static int string63 = 0x7f040416;
    public static int string64 = 0x7f040101;
    public static int string65 = 0x7f040418;
    public static int string66 = 0x7f040103;
    public static int string67 = 0x7f04042f;
    public static int string68 = 0x7f040111;
    public static int string69 = 0x7f040430;
    public static int string70 = 0x7f040113;
    public static int string71 = 0x7f040431;
    public static int string72 = 0x7f04011a;
    public static int string73 = 0x7f040432;
    public static int string74 = 0x7f040121;
    public static int string75 = 0x7f040433;
    public static int string76 = 0x7f040128;
    public static int string77 = 0x7f040434;
    public static int string78 = 0x7f04012a;
    public static int string79 = 0x7f040435;
    public static int string80 = 0x7f0401ae;
    public static int string81 = 0x7f040436;
    public static int string82 = 0x7f0401b0;
    public static int string83 = 0x7f040452;
    public static int string84 = 0x7f0401b1;
    /**
     * Full value order, traced from the runs: string34, 36, …, 84, then string1, 3, …, 13, then
     * string15 to string33, then string35, 37, …, 85, then string2, 4, …, 14.
     */
    public static int string85 = 0x7f04046f;
}
