/*
 * Keeps a shared table of integer constants: a long block of index fields followed by dozens of
 * int arrays. Every member is public, static and assigned once, in declaration order, when the
 * class is first initialized. The class has no methods, so it never reads or combines these
 * values. Other code reads a field directly, or picks an array and reads an element at some index.
 * The two kinds meet only through bounds: an index n is usable with an array only when 0 <= n <
 * length, otherwise the read throws ArrayIndexOutOfBoundsException. No field is final, so all of
 * it is mutable state shared by every reader.
 */
package app.resources;

/**
 * Declared abstract with no constructor, so the compiler supplies a default one and `new
 * ResourceIds()` is rejected; members are read through the class name. Because none of the fields
 * is final, none is a constant variable in the Java sense. The compiler does not copy their values
 * into other classes, so every read happens at run time. None of them can serve as a switch case
 * label or an annotation element value, since both require constant expressions.
 */
public abstract class ResourceIds {
   /**
    * Each index field is an independent int holding a literal. Across the whole block the values
    * lie between 0 and 73, so any array read with a given field must hold at least value + 1
    * elements. Fields that share a value, such as idx_A0 and idx_A1 at 9, are not linked:
    * assigning one leaves the other unchanged.
    */
   public static int idx_A0 = 9;
   public static int idx_A1 = 9;
   /**
    * Values of 0 recur throughout the block, here in idx_A2, idx_A4 and idx_A9. Index 0 is in
    * range for every non-empty array, but for neither of the zero-length arrays further down.
    */
   public static int idx_A2 = 0;
   public static int idx_A3 = 3;
   public static int idx_A4 = 0;
   public static int idx_A5 = 8;
   public static int idx_A6 = 2;
   /**
    * idx_A7 and idx_A8 both hold 2. The same equal pairing of the 7 and 8 suffixes repeats through
    * the K letters: idx_B7 and idx_B8 are 3, and idx_K7 and idx_K8 are 12. In each pair they are
    * two separate fields that happen to be equal.
    */
   public static int idx_A7 = 2;
   public static int idx_A8 = 2;
   public static int idx_A9 = 0;
   public static int idx_Aa = 3;
   public static int idx_Ab = 11;
   /**
    * idx_Ac, at 65, is among the largest values here and is in range only for arrays of at least
    * 66 elements. The fields ending in c from Ac to Ic climb by one per letter, from 65 up to
    * idx_Ic at 73.
    */
   public static int idx_Ac = 65;
   /**
    * Most B fields sit one above their A counterpart (idx_A0 9 → idx_B0 10, idx_Ac 65 → idx_Bc
    * 66), but idx_B9 is 2 where idx_A9 is 0. Each step is written out as a literal rather than
    * computed. Changing one field never moves its neighbours, so any run has to be kept by hand.
    */
   public static int idx_B0 = 10;
   public static int idx_B1 = 10;
   public static int idx_B2 = 1;
   public static int idx_B3 = 4;
   public static int idx_B4 = 1;
   public static int idx_B5 = 9;
   public static int idx_B7 = 3;
   public static int idx_B8 = 3;
   public static int idx_B9 = 2;
   public static int idx_Ba = 4;
   public static int idx_Bb = 12;
   public static int idx_Bc = 66;
   /**
    * The 0 and 1 suffixes hold equal values from A through H: idx_C0 and idx_C1 are both 11, and
    * idx_H0 and idx_H1 are both 16. After that the two suffixes part, with idx_I1 at 17 and idx_J0
    * restarting at 0.
    */
   public static int idx_C0 = 11;
   public static int idx_C1 = 11;
   public static int idx_C2 = 2;
   public static int idx_C3 = 5;
   public static int idx_C4 = 2;
   /**
    * idx_C6 opens a run of the 6 suffix that goes 0, 1, 2 through idx_E6 and starts again at 0
    * with idx_G6. No field with this suffix exceeds 6, the value held by idx_s6.
    */
   public static int idx_C6 = 0;
   public static int idx_C7 = 4;
   public static int idx_C8 = 4;
   public static int idx_C9 = 3;
   public static int idx_Ca = 5;
   public static int idx_Cb = 13;
   public static int idx_Cc = 67;
   public static int idx_D0 = 12;
   public static int idx_D1 = 12;
   public static int idx_D2 = 3;
   public static int idx_D3 = 6;
   public static int idx_D4 = 3;
   /**
    * idx_D5 starts the 5 suffix over at 0 after idx_B5 at 9. From here the suffix counts up by one
    * per letter to idx_K5 at 7, then jumps to 11 at idx_L5.
    */
   public static int idx_D5 = 0;
   public static int idx_D6 = 1;
   public static int idx_D7 = 5;
   public static int idx_D8 = 5;
   public static int idx_D9 = 4;
   public static int idx_Da = 6;
   public static int idx_Db = 14;
   public static int idx_Dc = 68;
   public static int idx_E0 = 13;
   public static int idx_E1 = 13;
   public static int idx_E2 = 4;
   public static int idx_E3 = 7;
   public static int idx_E4 = 4;
   public static int idx_E5 = 1;
   public static int idx_E6 = 2;
   public static int idx_E7 = 6;
   public static int idx_E8 = 6;
   public static int idx_E9 = 5;
   public static int idx_Ea = 7;
   public static int idx_Eb = 15;
   public static int idx_Ec = 69;
   public static int idx_F0 = 14;
   public static int idx_F1 = 14;
   public static int idx_F2 = 5;
   public static int idx_F3 = 8;
   public static int idx_F4 = 5;
   public static int idx_F5 = 2;
   public static int idx_F7 = 7;
   public static int idx_F8 = 7;
   public static int idx_F9 = 6;
   public static int idx_Fa = 8;
   public static int idx_Fb = 16;
   public static int idx_Fc = 70;
   /**
    * idx_G begins the fields with a single-letter suffix. From idx_G at 0 they rise by exactly one
    * per letter to idx_Z at 19, so an array read at idx_Z needs at least 20 elements. A second
    * such run begins at idx_l further down.
    */
   public static int idx_G = 0;
   public static int idx_G0 = 15;
   public static int idx_G1 = 15;
   public static int idx_G2 = 6;
   public static int idx_G3 = 9;
   public static int idx_G4 = 6;
   public static int idx_G5 = 3;
   public static int idx_G6 = 0;
   public static int idx_G7 = 8;
   public static int idx_G8 = 8;
   public static int idx_G9 = 7;
   public static int idx_Ga = 9;
   public static int idx_Gb = 17;
   public static int idx_Gc = 71;
   public static int idx_H = 1;
   public static int idx_H0 = 16;
   public static int idx_H1 = 16;
   public static int idx_H2 = 7;
   public static int idx_H3 = 10;
   public static int idx_H5 = 4;
   public static int idx_H6 = 1;
   public static int idx_H7 = 9;
   public static int idx_H8 = 9;
   public static int idx_H9 = 8;
   public static int idx_Ha = 10;
   public static int idx_Hb = 18;
   public static int idx_Hc = 72;
   public static int idx_I = 2;
   /**
    * idx_I1 carries the 1 suffix on from idx_H1 at 16. The uppercase run then keeps climbing by
    * one per letter, through idx_M1 at 21, to idx_Z1 at 34.
    */
   public static int idx_I1 = 17;
   public static int idx_I2 = 8;
   public static int idx_I3 = 11;
   /**
    * idx_I4 restarts the 4 suffix at 0; the A to G fields before it run from 0 to 6. From here the
    * suffix rises by one per letter to idx_Y4 at 16, while idx_Z4 holds 19.
    */
   public static int idx_I4 = 0;
   public static int idx_I5 = 5;
   public static int idx_I6 = 2;
   public static int idx_I7 = 10;
   public static int idx_I8 = 10;
   public static int idx_I9 = 9;
   public static int idx_Ia = 11;
   public static int idx_Ib = 19;
   public static int idx_Ic = 73;
   public static int idx_J = 3;
   /**
    * idx_J0 restarts the 0 suffix at 0, and idx_J0 to idx_L0 read 0, 1, 2. idx_N0 starts at 0
    * again, and that run continues by one per letter to idx_Z0 at 12.
    */
   public static int idx_J0 = 0;
   public static int idx_J1 = 18;
   public static int idx_J2 = 9;
   public static int idx_J3 = 12;
   public static int idx_J4 = 1;
   public static int idx_J5 = 6;
   public static int idx_J6 = 3;
   public static int idx_J7 = 11;
   public static int idx_J8 = 11;
   public static int idx_J9 = 10;
   public static int idx_Ja = 12;
   public static int idx_Jb = 20;
   public static int idx_K = 4;
   public static int idx_K0 = 1;
   public static int idx_K1 = 19;
   public static int idx_K2 = 10;
   /**
    * The 3 suffix steps from idx_J3 at 12 to idx_K3 at 15 and idx_L3 at 16. Every value is a
    * literal, so a field's number cannot be inferred from its place in this list and must be read
    * from its own initializer.
    */
   public static int idx_K3 = 15;
   public static int idx_K4 = 2;
   public static int idx_K5 = 7;
   public static int idx_K6 = 4;
   public static int idx_K7 = 12;
   public static int idx_K8 = 12;
   public static int idx_K9 = 11;
   public static int idx_Ka = 13;
   public static int idx_Kb = 21;
   /**
    * idx_Kc starts the c suffix over at 0, with idx_Kc, idx_Lc and idx_Mc holding 0, 1 and 2.
    * idx_Pc restarts it at 0 again, and that run counts by one per letter to idx_Wc at 7.
    */
   public static int idx_Kc = 0;
   public static int idx_L = 5;
   public static int idx_L0 = 2;
   public static int idx_L1 = 20;
   public static int idx_L2 = 11;
   public static int idx_L3 = 16;
   public static int idx_L4 = 3;
   public static int idx_L5 = 11;
   public static int idx_L7 = 13;
   public static int idx_L9 = 12;
   public static int idx_La = 14;
   public static int idx_Lb = 22;
   public static int idx_Lc = 1;
   public static int idx_M = 6;
   public static int idx_M1 = 21;
   public static int idx_M2 = 12;
   public static int idx_M4 = 4;
   public static int idx_M5 = 12;
   public static int idx_M7 = 14;
   /**
    * From idx_M8 at 0, the 8 suffix rises in uneven steps: idx_N8 is 3, idx_O8 4, idx_P8 7 and
    * idx_Q8 8, and later idx_U8 is 16 and idx_X8 27. Each value has to be checked on its own
    * against the length of the array it is used with.
    */
   public static int idx_M8 = 0;
   public static int idx_M9 = 13;
   public static int idx_Ma = 15;
   public static int idx_Mb = 23;
   public static int idx_Mc = 2;
   public static int idx_N = 7;
   public static int idx_N0 = 0;
   public static int idx_N1 = 22;
   public static int idx_N2 = 13;
   /**
    * idx_N3 at 0 is followed by short runs of the 3 suffix, each restarting at 0. idx_P3 and
    * idx_Q3 are 0 and 1, and idx_U3 to idx_W3 are 0, 1 and 2.
    */
   public static int idx_N3 = 0;
   public static int idx_N4 = 5;
   public static int idx_N7 = 15;
   public static int idx_N8 = 3;
   public static int idx_N9 = 14;
   public static int idx_Na = 16;
   public static int idx_Nb = 24;
   public static int idx_O = 8;
   public static int idx_O0 = 1;
   public static int idx_O1 = 23;
   public static int idx_O2 = 14;
   public static int idx_O4 = 6;
   public static int idx_O5 = 0;
   public static int idx_O7 = 16;
   public static int idx_O8 = 4;
   public static int idx_O9 = 15;
   public static int idx_Oa = 17;
   public static int idx_Ob = 25;
   public static int idx_P = 9;
   public static int idx_P0 = 2;
   public static int idx_P1 = 24;
   public static int idx_P2 = 15;
   public static int idx_P3 = 0;
   public static int idx_P4 = 7;
   public static int idx_P5 = 1;
   public static int idx_P7 = 17;
   public static int idx_P8 = 7;
   public static int idx_P9 = 16;
   public static int idx_Pa = 18;
   public static int idx_Pb = 26;
   public static int idx_Pc = 0;
   public static int idx_Q = 10;
   public static int idx_Q0 = 3;
   public static int idx_Q1 = 25;
   public static int idx_Q2 = 16;
   public static int idx_Q3 = 1;
   public static int idx_Q4 = 8;
   public static int idx_Q5 = 2;
   public static int idx_Q7 = 18;
   public static int idx_Q8 = 8;
   public static int idx_Q9 = 17;
   public static int idx_Qa = 19;
   public static int idx_Qb = 27;
   public static int idx_Qc = 1;
   public static int idx_R = 11;
   public static int idx_R0 = 4;
   public static int idx_R1 = 26;
   public static int idx_R2 = 17;
   public static int idx_R4 = 9;
   public static int idx_R5 = 3;
   public static int idx_R7 = 19;
   public static int idx_R8 = 9;
   public static int idx_R9 = 18;
   public static int idx_Ra = 20;
   public static int idx_Rb = 28;
   public static int idx_Rc = 2;
   public static int idx_S = 12;
   public static int idx_S0 = 5;
   public static int idx_S1 = 27;
   public static int idx_S2 = 18;
   public static int idx_S4 = 10;
   public static int idx_S5 = 4;
   public static int idx_S7 = 20;
   public static int idx_S8 = 10;
   public static int idx_S9 = 19;
   public static int idx_Sa = 21;
   public static int idx_Sb = 29;
   public static int idx_Sc = 3;
   public static int idx_T = 13;
   public static int idx_T0 = 6;
   public static int idx_T1 = 28;
   public static int idx_T2 = 19;
   public static int idx_T4 = 11;
   public static int idx_T5 = 6;
   public static int idx_T7 = 21;
   public static int idx_T8 = 11;
   public static int idx_T9 = 20;
   public static int idx_Ta = 22;
   public static int idx_Tb = 30;
   public static int idx_Tc = 4;
   public static int idx_U = 14;
   public static int idx_U0 = 7;
   public static int idx_U1 = 29;
   public static int idx_U2 = 20;
   public static int idx_U3 = 0;
   public static int idx_U4 = 12;
   public static int idx_U5 = 7;
   public static int idx_U7 = 22;
   /**
    * idx_U8 at 16 and idx_V8 at 17 are consecutive, but idx_W8 then holds 24, the same value as
    * idx_W7. A value shared across two suffixes is only a coincidence of literals, not a link
    * between the fields.
    */
   public static int idx_U8 = 16;
   public static int idx_U9 = 21;
   public static int idx_Ua = 23;
   public static int idx_Ub = 31;
   public static int idx_Uc = 5;
   public static int idx_V = 15;
   public static int idx_V0 = 8;
   public static int idx_V1 = 30;
   public static int idx_V2 = 21;
   public static int idx_V3 = 1;
   public static int idx_V4 = 13;
   public static int idx_V5 = 8;
   public static int idx_V6 = 0;
   public static int idx_V7 = 23;
   public static int idx_V8 = 17;
   public static int idx_V9 = 22;
   public static int idx_Va = 24;
   public static int idx_Vb = 32;
   public static int idx_Vc = 6;
   public static int idx_W = 16;
   public static int idx_W0 = 9;
   public static int idx_W1 = 31;
   public static int idx_W2 = 22;
   public static int idx_W3 = 2;
   public static int idx_W4 = 14;
   public static int idx_W5 = 9;
   public static int idx_W6 = 1;
   public static int idx_W7 = 24;
   public static int idx_W8 = 24;
   public static int idx_W9 = 23;
   public static int idx_Wa = 25;
   public static int idx_Wb = 33;
   public static int idx_Wc = 7;
   public static int idx_X = 17;
   public static int idx_X0 = 10;
   public static int idx_X1 = 32;
   public static int idx_X2 = 23;
   public static int idx_X4 = 15;
   public static int idx_X5 = 10;
   public static int idx_X6 = 2;
   public static int idx_X7 = 25;
   public static int idx_X8 = 27;
   public static int idx_X9 = 24;
   public static int idx_Xa = 26;
   public static int idx_Xb = 34;
   public static int idx_Y = 18;
   public static int idx_Y0 = 11;
   public static int idx_Y1 = 33;
   public static int idx_Y4 = 16;
   public static int idx_Y6 = 3;
   public static int idx_Y7 = 26;
   /**
    * idx_Yb and idx_Zb close the uppercase b run, which holds 26 consecutive values from idx_Ab at
    * 11 to idx_Zb at 36. The lowercase b fields start again near zero, with idx_ab at 1.
    */
   public static int idx_Yb = 35;
   public static int idx_Z = 19;
   public static int idx_Z0 = 12;
   public static int idx_Z1 = 34;
   public static int idx_Z2 = 0;
   public static int idx_Z4 = 19;
   public static int idx_Z6 = 4;
   public static int idx_Z7 = 27;
   public static int idx_Z8 = 0;
   /**
    * idx_Za, idx_aa and idx_ra are all 0, so each reads the first element of whatever array it is
    * used with. Against a zero-length array that read still throws.
    */
   public static int idx_Za = 0;
   public static int idx_Zb = 36;
   /**
    * The lowercase fields a0 to g0 continue from 20 up to 26 at idx_g0. This range is separate
    * from the uppercase 0 suffix, which ends at 12 with idx_Z0.
    */
   public static int idx_a0 = 20;
   public static int idx_a1 = 13;
   public static int idx_a2 = 35;
   public static int idx_a3 = 1;
   public static int idx_a5 = 20;
   public static int idx_a6 = 0;
   public static int idx_a8 = 28;
   public static int idx_a9 = 1;
   public static int idx_aa = 0;
   public static int idx_ab = 1;
   /**
    * idx_ac at 37 begins the lowercase c suffix, which rises by one per letter to idx_yc at 61.
    * idx_zc holds 64, and the uppercase run from idx_Ac resumes at 65. That leaves 62 and 63 as
    * the only values between 37 and 73 that no c field carries.
    */
   public static int idx_ac = 37;
   public static int idx_b0 = 21;
   public static int idx_b1 = 14;
   public static int idx_b2 = 36;
   public static int idx_b5 = 21;
   public static int idx_b6 = 1;
   public static int idx_b7 = 0;
   public static int idx_b8 = 31;
   public static int idx_b9 = 2;
   public static int idx_ba = 1;
   public static int idx_bb = 2;
   public static int idx_bc = 38;
   public static int idx_c0 = 22;
   public static int idx_c1 = 15;
   public static int idx_c2 = 37;
   public static int idx_c6 = 2;
   public static int idx_c7 = 1;
   public static int idx_c8 = 32;
   public static int idx_c9 = 3;
   public static int idx_ca = 2;
   public static int idx_cb = 3;
   public static int idx_cc = 39;
   public static int idx_d0 = 23;
   public static int idx_d1 = 16;
   /**
    * idx_d2 holds 39 after idx_c2 at 37, so the 2 suffix skips a value here. idx_e2 and idx_f2 go
    * on to 40 and 41, and idx_h2 starts over at 0.
    */
   public static int idx_d2 = 39;
   public static int idx_d4 = 3;
   public static int idx_d5 = 0;
   public static int idx_d6 = 3;
   public static int idx_d7 = 2;
   public static int idx_d8 = 33;
   public static int idx_d9 = 4;
   public static int idx_da = 3;
   public static int idx_db = 4;
   public static int idx_dc = 40;
   public static int idx_e0 = 24;
   public static int idx_e1 = 17;
   public static int idx_e2 = 40;
   public static int idx_e4 = 4;
   public static int idx_e5 = 1;
   public static int idx_e6 = 4;
   public static int idx_e7 = 3;
   public static int idx_e8 = 34;
   public static int idx_e9 = 5;
   public static int idx_ea = 4;
   public static int idx_eb = 5;
   public static int idx_ec = 41;
   public static int idx_f0 = 25;
   public static int idx_f1 = 18;
   public static int idx_f2 = 41;
   public static int idx_f4 = 5;
   public static int idx_f5 = 2;
   public static int idx_f7 = 4;
   public static int idx_f8 = 35;
   public static int idx_f9 = 6;
   public static int idx_fa = 5;
   public static int idx_fb = 6;
   public static int idx_fc = 42;
   public static int idx_g0 = 26;
   public static int idx_g1 = 19;
   public static int idx_g5 = 3;
   public static int idx_g6 = 0;
   public static int idx_g7 = 5;
   public static int idx_g9 = 7;
   public static int idx_ga = 6;
   public static int idx_gb = 7;
   public static int idx_gc = 43;
   public static int idx_h1 = 20;
   public static int idx_h2 = 0;
   public static int idx_h6 = 1;
   public static int idx_h7 = 6;
   public static int idx_h9 = 8;
   public static int idx_ha = 7;
   public static int idx_hb = 8;
   public static int idx_hc = 44;
   /**
    * idx_i0 begins a fresh lowercase 0 run at 1 rather than 0 and climbs by one per letter to
    * idx_p0 at 8. idx_r0 then restarts at 0 and reaches 8 again at idx_z0.
    */
   public static int idx_i0 = 1;
   public static int idx_i1 = 21;
   public static int idx_i2 = 1;
   public static int idx_i5 = 1;
   public static int idx_i7 = 7;
   public static int idx_i9 = 9;
   public static int idx_ia = 8;
   public static int idx_ib = 9;
   public static int idx_ic = 45;
   public static int idx_j0 = 2;
   public static int idx_j1 = 23;
   public static int idx_j2 = 2;
   public static int idx_j5 = 2;
   public static int idx_j6 = 0;
   public static int idx_j7 = 8;
   public static int idx_ja = 9;
   public static int idx_jb = 10;
   public static int idx_jc = 46;
   public static int idx_k0 = 3;
   public static int idx_k2 = 3;
   public static int idx_k5 = 3;
   public static int idx_k6 = 1;
   public static int idx_k7 = 9;
   public static int idx_k9 = 0;
   public static int idx_kb = 12;
   public static int idx_kc = 47;
   /**
    * idx_l opens the second single-letter run: idx_l through idx_t read 0 to 8. idx_w to idx_y
    * then restart at 0, 1 and 2.
    */
   public static int idx_l = 0;
   public static int idx_l0 = 4;
   public static int idx_l2 = 4;
   public static int idx_l5 = 4;
   public static int idx_l7 = 10;
   public static int idx_l9 = 1;
   public static int idx_lb = 14;
   public static int idx_lc = 48;
   public static int idx_m = 1;
   public static int idx_m0 = 5;
   public static int idx_m2 = 5;
   public static int idx_m5 = 5;
   public static int idx_m6 = 0;
   public static int idx_m7 = 11;
   public static int idx_m8 = 0;
   public static int idx_m9 = 2;
   public static int idx_mc = 49;
   public static int idx_n = 2;
   public static int idx_n0 = 6;
   public static int idx_n1 = 3;
   public static int idx_n2 = 6;
   public static int idx_n3 = 0;
   public static int idx_n5 = 7;
   public static int idx_n6 = 1;
   public static int idx_n7 = 12;
   public static int idx_n9 = 3;
   /**
    * idx_nb at 0 breaks the lowercase b run, which had reached 14 at idx_lb. idx_pb restarts at 0
    * as well, and the run then climbs by one per letter to idx_zb at 10.
    */
   public static int idx_nb = 0;
   public static int idx_nc = 50;
   public static int idx_o = 3;
   public static int idx_o0 = 7;
   public static int idx_o3 = 2;
   public static int idx_o5 = 8;
   public static int idx_o6 = 2;
   public static int idx_o7 = 13;
   public static int idx_o8 = 0;
   public static int idx_o9 = 4;
   public static int idx_oc = 51;
   public static int idx_p = 4;
   public static int idx_p0 = 8;
   public static int idx_p1 = 0;
   public static int idx_p2 = 0;
   public static int idx_p3 = 3;
   public static int idx_p4 = 0;
   public static int idx_p5 = 9;
   public static int idx_p6 = 3;
   public static int idx_p7 = 14;
   public static int idx_p8 = 1;
   public static int idx_p9 = 5;
   public static int idx_pb = 0;
   public static int idx_pc = 52;
   public static int idx_q = 5;
   public static int idx_q2 = 1;
   public static int idx_q3 = 4;
   public static int idx_q4 = 1;
   public static int idx_q5 = 10;
   public static int idx_q6 = 4;
   public static int idx_q7 = 15;
   public static int idx_q9 = 6;
   public static int idx_qb = 1;
   public static int idx_qc = 53;
   public static int idx_r = 6;
   public static int idx_r0 = 0;
   public static int idx_r2 = 2;
   public static int idx_r3 = 5;
   public static int idx_r6 = 5;
   public static int idx_r9 = 9;
   public static int idx_ra = 0;
   public static int idx_rb = 2;
   public static int idx_rc = 54;
   public static int idx_s = 7;
   public static int idx_s0 = 1;
   /**
    * Several s and t fields are 0: idx_s1, idx_s5, idx_s7, idx_s8, idx_t2, idx_t4 and idx_ta. Each
    * addresses the first slot of its array and fails only against a zero-length one.
    */
   public static int idx_s1 = 0;
   public static int idx_s3 = 6;
   public static int idx_s5 = 0;
   public static int idx_s6 = 6;
   public static int idx_s7 = 0;
   public static int idx_s8 = 0;
   public static int idx_s9 = 10;
   public static int idx_sb = 3;
   public static int idx_sc = 55;
   public static int idx_t = 8;
   public static int idx_t0 = 2;
   public static int idx_t1 = 1;
   public static int idx_t2 = 0;
   public static int idx_t4 = 0;
   public static int idx_t5 = 1;
   public static int idx_t7 = 1;
   public static int idx_ta = 0;
   public static int idx_tb = 4;
   public static int idx_tc = 56;
   public static int idx_u0 = 3;
   public static int idx_u1 = 3;
   public static int idx_u2 = 1;
   public static int idx_u3 = 0;
   public static int idx_u4 = 1;
   public static int idx_u5 = 2;
   public static int idx_u6 = 0;
   public static int idx_u7 = 2;
   public static int idx_u8 = 0;
   public static int idx_u9 = 2;
   public static int idx_ua = 1;
   public static int idx_ub = 5;
   public static int idx_uc = 57;
   public static int idx_v0 = 4;
   public static int idx_v1 = 4;
   public static int idx_v3 = 1;
   public static int idx_v4 = 2;
   public static int idx_v5 = 3;
   public static int idx_v6 = 1;
   public static int idx_v7 = 3;
   public static int idx_v9 = 3;
   public static int idx_va = 2;
   public static int idx_vb = 6;
   public static int idx_vc = 58;
   public static int idx_w = 0;
   public static int idx_w0 = 5;
   public static int idx_w1 = 5;
   public static int idx_w2 = 0;
   public static int idx_w4 = 3;
   public static int idx_w5 = 4;
   public static int idx_w6 = 2;
   public static int idx_w7 = 4;
   public static int idx_w8 = 0;
   public static int idx_w9 = 4;
   public static int idx_wb = 7;
   public static int idx_wc = 59;
   public static int idx_x = 1;
   public static int idx_x0 = 6;
   public static int idx_x1 = 6;
   public static int idx_x2 = 1;
   public static int idx_x3 = 0;
   public static int idx_x4 = 4;
   public static int idx_x5 = 5;
   public static int idx_x7 = 5;
   public static int idx_x9 = 5;
   public static int idx_xa = 0;
   public static int idx_xb = 8;
   public static int idx_xc = 60;
   public static int idx_y = 2;
   public static int idx_y0 = 7;
   public static int idx_y1 = 7;
   public static int idx_y2 = 2;
   public static int idx_y3 = 1;
   public static int idx_y5 = 6;
   public static int idx_y6 = 0;
   public static int idx_y8 = 0;
   public static int idx_y9 = 6;
   public static int idx_ya = 1;
   public static int idx_yb = 9;
   public static int idx_yc = 61;
   /**
    * idx_z0 and idx_z1 both hold 8, and idx_z7 and idx_z8 both hold 1. They are equal by literal
    * and independent as fields.
    */
   public static int idx_z0 = 8;
   public static int idx_z1 = 8;
   public static int idx_z3 = 2;
   public static int idx_z5 = 7;
   public static int idx_z6 = 1;
   public static int idx_z7 = 1;
   public static int idx_z8 = 1;
   public static int idx_za = 2;
   public static int idx_zb = 10;
   /**
    * idx_zc at 64 is the last index field. The arrays that follow are separate objects, and
    * nothing in this class ties a particular index field to a particular array.
    */
   public static int idx_zc = 64;

   /**
    * Each array is a new int[] built from its literal list during class initialization and bound
    * to a non-final static field. Any code can replace both the reference and any element at run
    * time, and every reader sees the change. ids_a holds 29 values. Every literal here is below
    * Integer.MAX_VALUE (2,147,483,647); the largest, 2,130,969,894 in ids_h5, still fits an int
    * without overflow.
    */
   public static int[] ids_a = new int[]{2130968651, 2130968658, 2130968659, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968945, 2130968972, 2130968973, 2130969007, 2130969130, 2130969138, 2130969144, 2130969145, 2130969149, 2130969169, 2130969193, 2130969329, 2130969461, 2130969516, 2130969538, 2130969539, 2130969666, 2130969670, 2130969810, 2130969824};
   /**
    * ids_b and ids_c each hold one value, so only index 0 is valid for them. The value of ids_b,
    * 16842931, is also the first element of ids_i3, ids_n4 and ids_y7.
    */
   public static int[] ids_b = new int[]{16842931};
   public static int[] ids_c = new int[]{16843071};
   /**
    * ids_d has length 0. A loop over it runs no times, and any indexed read, even at 0, throws
    * ArrayIndexOutOfBoundsException; the reference itself is not null.
    */
   public static int[] ids_d = new int[]{};
   /**
    * Within every array the values are in strictly ascending order, with any values near
    * 16,84x,xxx always ahead of those near 2,130,96x,xxx. Here, for example, 2130968651 <
    * 2130968658 < 2130968813. Arrays.binarySearch relies on that order, so an entry inserted out
    * of order would break such a search.
    */
   public static int[] ids_e = new int[]{2130968651, 2130968658, 2130968813, 2130969130, 2130969670, 2130969824};
   public static int[] ids_f = new int[]{2130969037, 2130969175};
   public static int[] ids_g = new int[]{16842994, 2130968726, 2130968729, 2130969318, 2130969319, 2130969457, 2130969609, 2130969617};
   /**
    * ids_h and ids_ma hold the same six values in the same order but are separate array objects.
    * ids_h == ids_ma is false, while Arrays.equals on them is true. Writing an element of one
    * leaves the other unchanged.
    */
   public static int[] ids_h = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   public static int[] ids_i = new int[]{16842960, 16843161};
   /**
    * ids_j begins with 16843161, which is also the last element of ids_i and the only value in
    * ids_na. Sharing a value does not make these arrays share storage.
    */
   public static int[] ids_j = new int[]{16843161, 16843849, 16843850, 16843851};
   /**
    * 2130969007 appears here and in many other arrays, including ids_a, ids_q0, ids_l3, ids_m3,
    * ids_w3, ids_H4, ids_a7, ids_y7, ids_x8 and ids_Z9. Its position differs between them: index 3
    * here, index 12 in ids_a.
    */
   public static int[] ids_k = new int[]{16842964, 16843919, 16844096, 2130969007, 2130969038, 2130969307, 2130969308, 2130969309, 2130969656};
   public static int[] ids_u = new int[]{2130969647, 2130969648, 2130969652, 2130969653};
   public static int[] ids_v = new int[]{2130969302, 2130969303, 2130969304};
   /**
    * ids_z is a second zero-length array, distinct from ids_d. ids_d == ids_z is false even though
    * both have length 0.
    */
   public static int[] ids_z = new int[]{};
   public static int[] ids_A = new int[]{16843033, 2130969636, 2130969807, 2130969808};
   public static int[] ids_B = new int[]{16843074, 2130969801, 2130969802, 2130969803};
   public static int[] ids_C = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
   /**
    * ids_D holds 22 values, starting with 16842804. That same value also leads ids_r1, ids_x8,
    * ids_L8, ids_Jc, ids_Oc, ids_C and ids_x6.
    */
   public static int[] ids_D = new int[]{16842804, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648, 2130968985, 2130968986, 2130968987, 2130968988, 2130968990, 2130968991, 2130968992, 2130968993, 2130969011, 2130969070, 2130969106, 2130969115, 2130969222, 2130969311, 2130969719, 2130969774};
   /**
    * ids_E is the longest array, with well over 120 elements. No index field exceeds 73, so every
    * index field is in range for this array, though not for many of the shorter ones.
    */
   public static int[] ids_E = new int[]{16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968618, 2130968619, 2130968620, 2130968621, 2130968642, 2130968699, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968731, 2130968732, 2130968760, 2130968771, 2130968826, 2130968827, 2130968828, 2130968830, 2130968831, 2130968832, 2130968833, 2130968858, 2130968860, 2130968882, 2130968913, 2130968963, 2130968968, 2130968969, 2130968975, 2130968980, 2130968998, 2130968999, 2130969003, 2130969004, 2130969006, 2130969144, 2130969163, 2130969314, 2130969315, 2130969316, 2130969317, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969492, 2130969493, 2130969494, 2130969515, 2130969517, 2130969546, 2130969549, 2130969550, 2130969551, 2130969577, 2130969580, 2130969582, 2130969583, 2130969628, 2130969629, 2130969682, 2130969742, 2130969744, 2130969745, 2130969746, 2130969748, 2130969749, 2130969750, 2130969751, 2130969762, 2130969763, 2130969827, 2130969828, 2130969830, 2130969831, 2130969867, 2130969882, 2130969883, 2130969884, 2130969885, 2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891};
   public static int[] ids_F = new int[]{2130968640, 2130968652, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130969146, 2130969147, 2130969221, 2130969387, 2130969391, 2130969468, 2130969470, 2130969865, 2130969866};
   public static int[] ids_h0 = new int[]{16843065, 2130969135, 2130969170, 2130969401, 2130969601, 2130969603, 2130969839, 2130969842, 2130969847};
   public static int[] ids_q0 = new int[]{2130968616, 2130968660, 2130969007, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969139, 2130969396, 2130969460, 2130969484, 2130969486, 2130969487, 2130969561};
   public static int[] ids_I0 = new int[]{16843072, 2130968888, 2130969187, 2130969587, 2130969595};
   /**
    * ids_M0 and ids_t9 begin with the same five values: 16843039, 16843040, 16843840, 2130968660
    * and 2130968685. An index below 5 reads the same number from either. At index 5 they diverge:
    * 2130968686 here, 2130968915 in ids_t9.
    */
   public static int[] ids_M0 = new int[]{16843039, 16843040, 16843840, 2130968660, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968691, 2130968692, 2130968693, 2130968694, 2130969124, 2130969334, 2130969335, 2130969336, 2130969484, 2130969486, 2130969487, 2130969491, 2130969587, 2130969595, 2130969600};
   public static int[] ids_k1 = new int[]{2130968625};
   public static int[] ids_l1 = new int[]{2130969545, 2130969598};
   /**
    * ids_m1 and ids_j9 share 2130968904, 2130968905, 2130968907, 2130968908 and 2130968910. ids_j9
    * also has 2130968906 and 2130968909 among them, so the same value sits at different indexes in
    * the two.
    */
   public static int[] ids_m1 = new int[]{16843071, 16843072, 2130968735, 2130968736, 2130968737, 2130968739, 2130968740, 2130968741, 2130968904, 2130968905, 2130968907, 2130968908, 2130968910};
   /**
    * ids_o1 holds 11 consecutive values, so element i equals 2130968743 + i for i from 0 to 10.
    */
   public static int[] ids_o1 = new int[]{2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753};
   public static int[] ids_q1 = new int[]{16843016, 2130968757, 2130968758, 2130968759};
   /**
    * ids_r1 holds 42 values, seven of them below 17,000,000 and ahead of the rest. Near its end it
    * carries 2130969587 and 2130969595 side by side, as many other arrays here do.
    */
   public static int[] ids_r1 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968763, 2130968764, 2130968768, 2130968769, 2130968772, 2130968773, 2130968774, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968787, 2130968788, 2130968789, 2130968791, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130969024, 2130969136, 2130969150, 2130969155, 2130969564, 2130969587, 2130969595, 2130969605, 2130969764, 2130969779};
   public static int[] ids_g2 = new int[]{2130968762, 2130968783, 2130968784, 2130968785, 2130969584, 2130969618, 2130969620};
   public static int[] ids_o2 = new int[]{2130969171, 2130969173, 2130969174};
   public static int[] ids_s2 = new int[]{2130968802, 2130968805};
   public static int[] ids_v2 = new int[]{2130968803, 2130969365, 2130969585};
   public static int[] ids_z2 = new int[]{2130968817, 2130968818, 2130968819, 2130968911, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969055, 2130969117, 2130969390, 2130969571, 2130969573, 2130969657, 2130969810, 2130969812, 2130969813, 2130969820, 2130969823, 2130969826};
   public static int[] ids_Y2 = new int[]{2130969232, 2130969233};
   public static int[] ids_b3 = new int[]{16843173, 16843551, 16844359, 2130968626, 2130969217};
   public static int[] ids_c3 = new int[]{16843015, 2130968723, 2130968733, 2130968734};
   /**
    * ids_d3, ids_e3 and ids_g3 are three large, heavily overlapping lists. ids_d3 contains an
    * unbroken stretch from 2130969234 through 2130969279, each element one above the previous.
    */
   public static int[] ids_d3 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968629, 2130968632, 2130968680, 2130968681, 2130968682, 2130968755, 2130968893, 2130968894, 2130968984, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969126, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969293, 2130969306, 2130969451, 2130969452, 2130969500, 2130969508, 2130969513, 2130969540, 2130969541, 2130969542, 2130969850, 2130969852, 2130969854, 2130969872};
   /**
    * ids_e3 differs from ids_d3 near the front, where it carries 16842965 to 16842969 and
    * 16842998. It also differs near the end, where it carries 2130969225 and 2130969301. As a
    * result, shared values sit at different positions in the two arrays.
    */
   public static int[] ids_e3 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968680, 2130968681, 2130968682, 2130968755, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968890, 2130968893, 2130968894, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969126, 2130969225, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969293, 2130969301, 2130969306};
   public static int[] ids_f3 = new int[]{2130968896, 2130969512};
   /**
    * ids_g3 matches ids_d3 for its first 13 values, then inserts 16843189 and 16843190. 16843551
    * is therefore at index 13 in ids_d3 but at index 15 here. ids_g3 also leaves out some values
    * of ids_d3, such as 2130969252 and 2130969872. An index worked out for one of these arrays
    * cannot be reused for the other.
    */
   public static int[] ids_g3 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968629, 2130968632, 2130968680, 2130968681, 2130968682, 2130968755, 2130968889, 2130968893, 2130968894, 2130968962, 2130968984, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969126, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969276, 2130969277, 2130969278, 2130969279, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969293, 2130969306, 2130969451, 2130969452, 2130969500, 2130969508, 2130969513, 2130969542, 2130969852, 2130969854};
   public static int[] ids_h3 = new int[]{2130969216, 2130969655};
   public static int[] ids_i3 = new int[]{16842931, 2130969228, 2130969229, 2130969231, 2130969280, 2130969291, 2130969292};
   public static int[] ids_j3 = new int[]{2130968639, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968946, 2130968947, 2130968948, 2130969398};
   public static int[] ids_k3 = new int[]{2130968637, 2130968638, 2130968679, 2130968825, 2130968989, 2130969123, 2130969627, 2130969785};
   public static int[] ids_l3 = new int[]{2130969007};
   public static int[] ids_m3 = new int[]{2130968816, 2130969007, 2130969048, 2130969049, 2130969136, 2130969605, 2130969610};
   public static int[] ids_t3 = new int[]{2130968683, 2130968684};
   public static int[] ids_w3 = new int[]{16842766, 2130968660, 2130968661, 2130968698, 2130969007, 2130969024, 2130969063, 2130969064, 2130969136, 2130969148, 2130969389, 2130969537, 2130969564, 2130969587, 2130969595, 2130969605, 2130969861};
   /**
    * ids_M3 holds the single value 2130968683, which is also the first element of ids_t3. Only
    * index 0 is valid here.
    */
   public static int[] ids_M3 = new int[]{2130968683};
   public static int[] ids_O3 = new int[]{2130969204, 2130969312};
   /**
    * ids_R3 holds seven consecutive values, so element i equals 2130969107 + i for i from 0 to 6.
    */
   public static int[] ids_R3 = new int[]{2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113};
   public static int[] ids_S3 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969105, 2130969114, 2130969115, 2130969116, 2130969859};
   public static int[] ids_T3 = new int[]{16843017, 16843264, 2130969119};
   /**
    * ids_Y3 is ids_X3 without its middle value 16842960. 16842961 therefore sits at index 2 in
    * ids_X3 but at index 1 in ids_Y3.
    */
   public static int[] ids_X3 = new int[]{16842755, 16842960, 16842961};
   public static int[] ids_Y3 = new int[]{16842755, 16842961};
   public static int[] ids_Z3 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   public static int[] ids_a4 = new int[]{16843173, 16844052};
   public static int[] ids_b4 = new int[]{2130968628, 2130968695, 2130968717, 2130968912, 2130968933, 2130969164, 2130969165, 2130969166, 2130969167, 2130969482, 2130969566, 2130969567, 2130969568, 2130969874};
   public static int[] ids_c4 = new int[]{2130969334, 2130969335, 2130969336, 2130969484, 2130969486, 2130969487, 2130969489, 2130969491};
   /**
    * ids_g4 carries the full consecutive run from 16843551 to 16843560. ids_h4 and ids_j4 below
    * skip 16843552 and 16843553 from that run.
    */
   public static int[] ids_g4 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968938, 2130969121, 2130969451, 2130969453, 2130969850, 2130969852, 2130969854};
   /**
    * ids_h4 and ids_j4 both hold 21 values and agree on the first 16. From index 16 on they are
    * offset by one: ids_h4 runs 2130969876 to 2130969880, and ids_j4 runs 2130969875 to
    * 2130969879.
    */
   public static int[] ids_h4 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968938, 2130969121, 2130969451, 2130969453, 2130969852, 2130969854, 2130969876, 2130969877, 2130969878, 2130969879, 2130969880};
   public static int[] ids_i4 = new int[]{2130968938, 2130968984, 2130969121, 2130969214, 2130969453, 2130969500, 2130969502, 2130969503, 2130969504, 2130969505, 2130969621, 2130969852};
   public static int[] ids_j4 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968938, 2130969121, 2130969451, 2130969453, 2130969852, 2130969854, 2130969875, 2130969876, 2130969877, 2130969878, 2130969879};
   public static int[] ids_k4 = new int[]{2130969121, 2130969453, 2130969454, 2130969455, 2130969471, 2130969473, 2130969474, 2130969856, 2130969857, 2130969858, 2130969869, 2130969870, 2130969871};
   /**
    * ids_l4 holds the same consecutive stretch from 2130969234 as ids_d3, but it steps from
    * 2130969267 straight to 2130969269. From there on, its positions no longer line up with the
    * offsets of that run.
    */
   public static int[] ids_l4 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968680, 2130968681, 2130968682, 2130968755, 2130968893, 2130968894, 2130969126, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969293, 2130969306, 2130969388, 2130969393, 2130969400, 2130969404};
   public static int[] ids_m4 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968973, 2130968978, 2130969394, 2130969604};
   public static int[] ids_n4 = new int[]{16842931, 16842996, 16842997, 16843137};
   public static int[] ids_o4 = new int[]{2130969168, 2130969172};
   public static int[] ids_r4 = new int[]{16843436, 16843437};
   public static int[] ids_s4 = new int[]{2130968653, 2130968654, 2130968655, 2130968656, 2130968660};
   public static int[] ids_y4 = new int[]{2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342};
   public static int[] ids_z4 = new int[]{16843296, 16843916, 2130968997, 2130969613, 2130969614, 2130969615, 2130969616};
   public static int[] ids_H4 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968660, 2130968661, 2130968921, 2130969007, 2130969149, 2130969151, 2130969152, 2130969153, 2130969156, 2130969157, 2130969564, 2130969587, 2130969595, 2130969658, 2130969659, 2130969825};
   public static int[] ids_c5 = new int[]{16842766, 2130968761, 2130969584, 2130969620};
   public static int[] ids_h5 = new int[]{16843277, 2130968660, 2130968949, 2130968950, 2130968951, 2130968952, 2130969467, 2130969548, 2130969892, 2130969893, 2130969894};
   public static int[] ids_r5 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969185, 2130969197, 2130969198, 2130969205, 2130969206, 2130969211};
   public static int[] ids_C5 = new int[]{16843237, 2130968738, 2130968763, 2130968765, 2130968766, 2130968767, 2130968768, 2130969564, 2130969587, 2130969595, 2130969649, 2130969658, 2130969659};
   public static int[] ids_N5 = new int[]{16843015, 2130968723, 2130968725, 2130968727, 2130968728, 2130968733, 2130968754, 2130968770, 2130969027, 2130969034, 2130969863};
   public static int[] ids_Y5 = new int[]{2130969650, 2130969651};
   public static int[] ids_Z5 = new int[]{2130968974, 2130968976, 2130968977, 2130968979, 2130969223};
   public static int[] ids_f6 = new int[]{2130968733, 2130969863};
   /**
    * ids_i6 is the pair 2130969587, 2130969595. The same two values appear adjacent and in this
    * order in ids_M0, ids_r1, ids_w3, ids_H4, ids_C5, ids_r7, ids_y7, ids_j9, ids_t9, ids_Z9 and
    * ids_ob.
    */
   public static int[] ids_i6 = new int[]{2130969587, 2130969595};
   public static int[] ids_l6 = new int[]{2130969788, 2130969789, 2130969790, 2130969791, 2130969843, 2130969844, 2130969845};
   /**
    * ids_t6 and ids_x6 differ only in their first element, 16843958 against 16842804, and share
    * the remaining two.
    */
   public static int[] ids_t6 = new int[]{16843958, 16844159, 2130969311};
   public static int[] ids_x6 = new int[]{16842804, 16844159, 2130969311};
   public static int[] ids_B6 = new int[]{2130968660, 2130968804, 2130969215};
   public static int[] ids_F6 = new int[]{2130969330, 2130969332, 2130969460, 2130969667, 2130969811};
   public static int[] ids_L6 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
   /**
    * ids_M6 holds 23 values, 13 of them below 17,000,000. It shares 16843230 and 16843231 with
    * ids_L6, then continues with 16843233 where ids_L6 has 16843232.
    */
   public static int[] ids_M6 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968627, 2130968897, 2130969156, 2130969157, 2130969469, 2130969602, 2130969833};
   public static int[] ids_N6 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969536, 2130969660};
   /**
    * ids_O6 holds six consecutive values, so element i equals 2130969405 + i for i from 0 to 5.
    */
   public static int[] ids_O6 = new int[]{2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410};
   public static int[] ids_P6 = new int[]{2130968629, 2130968632, 2130968984, 2130969450, 2130969452, 2130969500, 2130969540, 2130969541, 2130969542, 2130969852};
   public static int[] ids_Q6 = new int[]{2130969472, 2130969475};
   public static int[] ids_R6 = new int[]{2130968635, 2130968935, 2130969225, 2130969411, 2130969451, 2130969606};
   public static int[] ids_S6 = new int[]{2130968953, 2130969226};
   public static int[] ids_T6 = new int[]{2130969716, 2130969717, 2130969718};
   public static int[] ids_U6 = new int[]{16843093, 16843097, 16843173, 2130969333, 2130969587};
   public static int[] ids_a7 = new int[]{2130968614, 2130968660, 2130969007, 2130969183, 2130969184, 2130969189, 2130969190, 2130969194, 2130969195, 2130969196, 2130969208, 2130969209, 2130969210, 2130969211, 2130969220, 2130969395};
   public static int[] ids_r7 = new int[]{2130969129, 2130969192, 2130969397, 2130969484, 2130969489, 2130969491, 2130969587, 2130969595};
   /**
    * ids_y7 holds 36 values. Inside it, 2130969196 to 2130969203 is a stretch of eight consecutive
    * values.
    */
   public static int[] ids_y7 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968701, 2130968976, 2130968977, 2130968995, 2130969007, 2130969129, 2130969184, 2130969186, 2130969188, 2130969189, 2130969190, 2130969191, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969207, 2130969209, 2130969211, 2130969212, 2130969395, 2130969587, 2130969595, 2130969661, 2130969662, 2130969663, 2130969664, 2130969834};
   public static int[] ids_g8 = new int[]{2130968801, 2130969715};
   public static int[] ids_h8 = new int[]{2130968641, 2130968981, 2130968982, 2130968983, 2130969310, 2130969384, 2130969392, 2130969456, 2130969465, 2130969477, 2130969565, 2130969631, 2130969632, 2130969633, 2130969634, 2130969635, 2130969835, 2130969836, 2130969837};
   public static int[] ids_i8 = new int[]{16843126, 16843465, 2130969481};
   public static int[] ids_j8 = new int[]{2130969646};
   public static int[] ids_k8 = new int[]{16842972, 16843551, 2130969268, 2130969451, 2130969872};
   public static int[] ids_l8 = new int[]{2130969365};
   public static int[] ids_n8 = new int[]{2130969402, 2130969864};
   public static int[] ids_q8 = new int[]{2130969483, 2130969490};
   public static int[] ids_r8 = new int[]{16842948, 16842987, 16842993, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969227, 2130969562, 2130969626, 2130969637};
   public static int[] ids_t8 = new int[]{2130969177};
   public static int[] ids_v8 = new int[]{2130968690};
   public static int[] ids_x8 = new int[]{16842804, 16843087, 16843088, 2130968660, 2130968954, 2130968956, 2130969007, 2130969118, 2130969137, 2130969460, 2130969658, 2130969659, 2130969809};
   /**
    * ids_L8 holds 29 values, the same count as ids_a, yet their contents differ. An equal length
    * says nothing about matching contents.
    */
   public static int[] ids_L8 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968630, 2130968631, 2130968643, 2130968650, 2130968660, 2130968806, 2130968887, 2130968955, 2130969125, 2130969129, 2130969137, 2130969158, 2130969224, 2130969543, 2130969544, 2130969574, 2130969575, 2130969576, 2130969665, 2130969674, 2130969862, 2130969873};
   /**
    * ids_Y8 holds ten values and skips 2130968921. Element i is 2130968916 + i for i from 0 to 4,
    * and 2130968917 + i for i from 5 to 9.
    */
   public static int[] ids_Y8 = new int[]{2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926};
   public static int[] ids_j9 = new int[]{2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130969587, 2130969595, 2130969658, 2130969659};
   public static int[] ids_t9 = new int[]{16843039, 16843040, 16843840, 2130968660, 2130968685, 2130968915, 2130969587, 2130969595};
   /**
    * ids_z9 holds 25 values: five below 17,000,000, followed by twenty above 2,130,969,000.
    */
   public static int[] ids_z9 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969127, 2130969128, 2130969218, 2130969219, 2130969403, 2130969786, 2130969787, 2130969792, 2130969793, 2130969794, 2130969798, 2130969799, 2130969800, 2130969804, 2130969805, 2130969806, 2130969839, 2130969840, 2130969841, 2130969846};
   public static int[] ids_Y9 = new int[]{2130969623, 2130969624, 2130969625};
   public static int[] ids_Z9 = new int[]{16843039, 2130968612, 2130968633, 2130968657, 2130968660, 2130968661, 2130969007, 2130969385, 2130969587, 2130969595};
   public static int[] ids_ka = new int[]{16842930, 16843126, 16843131, 16843362, 2130969516};
   public static int[] ids_la = new int[]{16842960, 2130968895};
   /**
    * ids_ma repeats ids_h value for value. An index valid for one reads the same number from the
    * other, as long as neither array has been written to.
    */
   public static int[] ids_ma = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   public static int[] ids_na = new int[]{16843161};
   public static int[] ids_oa = new int[]{2130968957};
   public static int[] ids_pa = new int[]{16843044, 16843045, 16843074, 2130969608, 2130969630, 2130969678, 2130969679, 2130969683, 2130969795, 2130969796, 2130969797, 2130969838, 2130969848, 2130969849};
   public static int[] ids_qa = new int[]{2130969863};
   public static int[] ids_sa = new int[]{16842754, 16842994, 16843087};
   /**
    * ids_wa holds 27 values rising by one from 2130969686, skipping 2130969708 and 2130969711.
    * Element i is 2130969686 + i for i up to 21, then 2130969686 + i + 1 for indexes 22 and 23,
    * then 2130969686 + i + 2 from index 24. For example, index 24 is 2130969712.
    */
   public static int[] ids_wa = new int[]{2130969686, 2130969687, 2130969688, 2130969689, 2130969690, 2130969691, 2130969692, 2130969693, 2130969694, 2130969695, 2130969696, 2130969697, 2130969698, 2130969699, 2130969700, 2130969701, 2130969702, 2130969703, 2130969704, 2130969705, 2130969706, 2130969707, 2130969709, 2130969710, 2130969712, 2130969713, 2130969714};
   /**
    * ids_Ya opens with twelve values below 17,000,000. It ends with 2130969106, 2130969115,
    * 2130969719 and 2130969774, which appear in the same relative order in ids_D.
    */
   public static int[] ids_Ya = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969106, 2130969115, 2130969719, 2130969774};
   public static int[] ids_mb = new int[]{2130969769};
   /**
    * ids_ob holds exactly 74 values, so its highest valid index is 73, the largest value any index
    * field carries (idx_Ic). An index of 74 would throw.
    */
   public static int[] ids_ob = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968936, 2130968937, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969020, 2130969021, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969035, 2130969036, 2130969039, 2130969131, 2130969132, 2130969133, 2130969134, 2130969140, 2130969141, 2130969142, 2130969143, 2130969495, 2130969496, 2130969497, 2130969498, 2130969499, 2130969509, 2130969510, 2130969511, 2130969533, 2130969534, 2130969535, 2130969587, 2130969595, 2130969639, 2130969640, 2130969641, 2130969642, 2130969643, 2130969644, 2130969645, 2130969671, 2130969672, 2130969673};
   public static int[] ids_Jc = new int[]{16842804, 2130969022, 2130969023};
   /**
    * ids_Nc holds 30 values and contains the six consecutive values 2130968898 to 2130968903, as
    * ids_a does. They sit at indexes 5 to 10 here and at 3 to 8 in ids_a.
    */
   public static int[] ids_Nc = new int[]{16842927, 16843072, 2130968724, 2130968814, 2130968815, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130969329, 2130969331, 2130969386, 2130969395, 2130969458, 2130969459, 2130969516, 2130969666, 2130969668, 2130969669, 2130969810, 2130969814, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969821, 2130969822};
   public static int[] ids_Oc = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968660};
   /**
    * ids_Xc holds 12 values: the run 16843552 to 16843560, then 16843770 and 16843840, and finally
    * 2130969850.
    */
   public static int[] ids_Xc = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969850};
   public static int[] ids_Yc = new int[]{16842960, 2130968649, 2130968891, 2130968892, 2130969001, 2130969226, 2130969448, 2130969500, 2130969638, 2130969851, 2130969853};
   public static int[] ids_Zc = new int[]{2130968895, 2130969557, 2130969558, 2130969559, 2130969560};
   public static int[] ids_ad = new int[]{16842752, 16842970, 2130969485, 2130969488, 2130969784};
   public static int[] ids_bd = new int[]{16842964, 2130968660, 2130968661};
   public static int[] ids_cd = new int[]{16842948};
   /**
    * ids_dd is the last array and holds three values. Static initializers run in declaration
    * order, so this is the last field assigned when the class is initialized.
    */
   public static int[] ids_dd = new int[]{16842960, 16842994, 16842995};
}
