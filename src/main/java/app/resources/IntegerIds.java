/*
 * Holds 46 int identifiers as mutable public static fields, each beginning 0x7f14. Declaration
 * order is not value order: integer21 through integer46 hold the lowest values, and integer1
 * through integer20 hold the highest, every one of them above integer46.
 */
package app.resources;

public abstract class IntegerIds {

    /**
     * integer1 to integer20 ascend from 0x7f140453 to 0x7f1404af with one swap: integer2
     * (0x7f140459) is greater than integer3 (0x7f140455), so their value order is integer1,
     * integer3, integer2, integer4.
     */
    public static int integer1 = 0x7f140453;
    public static int integer2 = 0x7f140459;
    public static int integer3 = 0x7f140455;
    public static int integer4 = 0x7f14045a;
    public static int integer5 = 0x7f14045f;
    public static int integer6 = 0x7f140460;
    public static int integer7 = 0x7f140461;
    public static int integer8 = 0x7f140463;
    public static int integer9 = 0x7f140466;
    public static int integer10 = 0x7f140467;
    public static int integer11 = 0x7f140468;
    public static int integer12 = 0x7f140480;
    public static int integer13 = 0x7f140481;
    public static int integer14 = 0x7f14048b;
    public static int integer15 = 0x7f14048c;
    public static int integer16 = 0x7f14048d;
    public static int integer17 = 0x7f1404a1;
    public static int integer18 = 0x7f1404a3;
    public static int integer19 = 0x7f1404ab;
    public static int integer20 = 0x7f1404af;
    /**
     * integer21 restarts at 0x7f140126 and the run ascends to integer46 (0x7f140447), which stays
     * below integer1 (0x7f140453); merged with the other run, all 46 values are distinct.
     */
    public static int integer21 = 0x7f140126;
    public static int integer22 = 0x7f14013a;
    public static int integer23 = 0x7f1401a0;
    public static int integer24 = 0x7f1401d1;
    public static int integer25 = 0x7f140207;
    public static int integer26 = 0x7f140211;
    public static int integer27 = 0x7f140236;
    public static int integer28 = 0x7f140342;
    public static int integer29 = 0x7f140383;
    public static int integer30 = 0x7f140384;
    public static int integer31 = 0x7f140385;
    public static int integer32 = 0x7f140386;
    public static int integer33 = 0x7f140387;
    public static int integer34 = 0x7f140388;
    public static int integer35 = 0x7f140389;
    public static int integer36 = 0x7f14038b;
    public static int integer37 = 0x7f14038c;
    public static int integer38 = 0x7f14038d;
    public static int integer39 = 0x7f14039e;
    public static int integer40 = 0x7f1403ca;
    public static int integer41 = 0x7f140411;
    public static int integer42 = 0x7f140413;
    public static int integer43 = 0x7f140416;
    public static int integer44 = 0x7f14043e;
    public static int integer45 = 0x7f14043f;
    public static int integer46 = 0x7f140447;
}
