/*
 * Holds two kinds of fixed data and nothing else: small int constants named ATTR_* and int arrays
 * named STYLEABLE_*, with no methods, no constructor logic and no required call order. Every
 * scalar constant lies between 0 and 64, and many share a value, so none of them can work as a
 * unique key. The array entries fall into two magnitude bands, one near 16.8 million and one near
 * 2.13 billion. In every array that mixes the two bands, all smaller-band entries come before the
 * larger ones. Callers read the fields directly, and the only shared state is the contents of the
 * arrays.
 */
package app.resources;

/**
 * Declared final, so it cannot be subclassed. Every member is public static, so callers read a
 * value as AttributeIds.NAME without creating an instance.
 */
public final class AttributeIds {
  /**
   * ATTR_A is 1, the same value as ATTR_A2, ATTR_D1, ATTR_E6, ATTR_K2 and others. Two constants
   * with equal values cannot both label cases in one switch, because the compiler rejects a
   * duplicate case label. A caller that receives the int 1 also cannot tell which of these names
   * produced it.
   */
  public static final int ATTR_A = 1;
  
  /**
   * Each ATTR_* field is a compile-time constant, so a class that reads it gets the number copied
   * in when that class is compiled. Changing a value here reaches the reader only after the reader
   * is recompiled. ATTR_A0 through ATTR_I0 continue the lowercase run ATTR_a0 = 3 up to ATTR_z0 =
   * 28, stepping by one from 29 to 37.
   */
  public static final int ATTR_A0 = 29;
  
  public static final int ATTR_A2 = 1;
  
  public static final int ATTR_A4 = 5;
  
  /**
   * ATTR_A5 through ATTR_Z5 rise by exactly one per letter: 9 at A, 10 at B, up to 34 at Z. Within
   * this uppercase group, ATTR_X5 equals ATTR_A5 plus the letter distance, so 9 + 23 = 32 for X.
   * This does not carry over to the lowercase *5 constants, which have gaps.
   */
  public static final int ATTR_A5 = 9;
  
  /**
   * ATTR_A6 (63) and ATTR_B6 (64) follow ATTR_z6 = 62. They close a run that starts at ATTR_a6 =
   * 35 and skips 55 and 56 between ATTR_t6 = 54 and ATTR_u6 = 57. At 64, ATTR_B6 is the largest
   * scalar value in the class.
   */
  public static final int ATTR_A6 = 63;
  
  public static final int ATTR_B0 = 30;
  
  public static final int ATTR_B2 = 2;
  
  public static final int ATTR_B4 = 6;
  
  public static final int ATTR_B5 = 10;
  
  public static final int ATTR_B6 = 64;
  
  /**
   * The suffix-free uppercase names ATTR_C through ATTR_T count 0 to 17 in letter order. ATTR_A
   * (1) and ATTR_W (3) sit outside that run and repeat values already used in it.
   */
  public static final int ATTR_C = 0;
  
  public static final int ATTR_C0 = 31;
  
  /**
   * The *1 constants form short runs that each restart at 0. ATTR_C1 to ATTR_E1 are 0 to 2,
   * ATTR_U1 to ATTR_X1 are 0 to 3, and ATTR_r1, ATTR_v1 and ATTR_x1 each begin again at 0.
   */
  public static final int ATTR_C1 = 0;
  
  public static final int ATTR_C2 = 3;
  
  public static final int ATTR_C4 = 7;
  
  public static final int ATTR_C5 = 11;
  
  public static final int ATTR_D = 1;
  
  public static final int ATTR_D0 = 32;
  
  public static final int ATTR_D1 = 1;
  
  public static final int ATTR_D2 = 4;
  
  public static final int ATTR_D4 = 8;
  
  public static final int ATTR_D5 = 12;
  
  /**
   * ATTR_D6 = 0 starts a separate three-value run (D6 0, E6 1, F6 2). This run overlaps the values
   * of many other constants and has no relation to the 35–64 run of the other *6 names.
   */
  public static final int ATTR_D6 = 0;
  
  public static final int ATTR_E = 2;
  
  public static final int ATTR_E0 = 33;
  
  public static final int ATTR_E1 = 2;
  
  /**
   * ATTR_E2 is 6 although ATTR_D2 is 4, so 5 is skipped in the run ATTR_A2 = 1 up to ATTR_H2 = 9.
   * Code that steps from one of these constants to the next by adding 1 would land on 5, which no
   * name in this run holds.
   */
  public static final int ATTR_E2 = 6;
  
  public static final int ATTR_E4 = 9;
  
  public static final int ATTR_E5 = 13;
  
  public static final int ATTR_E6 = 1;
  
  public static final int ATTR_F = 3;
  
  public static final int ATTR_F0 = 34;
  
  public static final int ATTR_F2 = 7;
  
  public static final int ATTR_F5 = 14;
  
  public static final int ATTR_F6 = 2;
  
  public static final int ATTR_G = 4;
  
  public static final int ATTR_G0 = 35;
  
  public static final int ATTR_G2 = 8;
  
  public static final int ATTR_G5 = 15;
  
  public static final int ATTR_H = 5;
  
  public static final int ATTR_H0 = 36;
  
  public static final int ATTR_H2 = 9;
  
  public static final int ATTR_H5 = 16;
  
  public static final int ATTR_I = 6;
  
  public static final int ATTR_I0 = 37;
  
  public static final int ATTR_I5 = 17;
  
  public static final int ATTR_J = 7;
  
  /**
   * ATTR_J0 is 39 while ATTR_I0 is 37, so 38 is skipped. ATTR_I0 + 1 therefore does not equal
   * ATTR_J0, although ATTR_K0 and ATTR_L0 continue from 39 by single steps to 41.
   */
  public static final int ATTR_J0 = 39;
  
  /**
   * ATTR_J2 restarts at 0, and ATTR_J2 through ATTR_S2 count 0 to 9. As a result ATTR_K2 equals
   * ATTR_A2 and ATTR_S2 equals ATTR_H2, even though the two sets are separate runs.
   */
  public static final int ATTR_J2 = 0;
  
  public static final int ATTR_J4 = 0;
  
  public static final int ATTR_J5 = 18;
  
  public static final int ATTR_K = 8;
  
  public static final int ATTR_K0 = 40;
  
  public static final int ATTR_K2 = 1;
  
  public static final int ATTR_K3 = 0;
  
  public static final int ATTR_K4 = 1;
  
  public static final int ATTR_K5 = 19;
  
  public static final int ATTR_L = 9;
  
  public static final int ATTR_L0 = 41;
  
  public static final int ATTR_L2 = 2;
  
  public static final int ATTR_L3 = 1;
  
  public static final int ATTR_L4 = 2;
  
  public static final int ATTR_L5 = 20;
  
  public static final int ATTR_M = 10;
  
  public static final int ATTR_M2 = 3;
  
  public static final int ATTR_M3 = 2;
  
  public static final int ATTR_M4 = 3;
  
  public static final int ATTR_M5 = 21;
  
  public static final int ATTR_N = 11;
  
  /**
   * ATTR_N0 restarts at 0, and ATTR_N0 through ATTR_T0 count 0 to 6. ATTR_W0, ATTR_X0 and ATTR_Z0
   * restart yet again at 0, 1 and 0.
   */
  public static final int ATTR_N0 = 0;
  
  public static final int ATTR_N2 = 4;
  
  public static final int ATTR_N3 = 3;
  
  public static final int ATTR_N4 = 4;
  
  public static final int ATTR_N5 = 22;
  
  public static final int ATTR_O = 12;
  
  public static final int ATTR_O0 = 1;
  
  public static final int ATTR_O2 = 5;
  
  public static final int ATTR_O3 = 4;
  
  public static final int ATTR_O4 = 5;
  
  public static final int ATTR_O5 = 23;
  
  public static final int ATTR_P = 13;
  
  public static final int ATTR_P0 = 2;
  
  public static final int ATTR_P2 = 6;
  
  public static final int ATTR_P4 = 6;
  
  public static final int ATTR_P5 = 24;
  
  public static final int ATTR_Q = 14;
  
  public static final int ATTR_Q0 = 3;
  
  public static final int ATTR_Q2 = 7;
  
  public static final int ATTR_Q3 = 0;
  
  public static final int ATTR_Q4 = 7;
  
  public static final int ATTR_Q5 = 25;
  
  public static final int ATTR_R = 15;
  
  public static final int ATTR_R0 = 4;
  
  public static final int ATTR_R2 = 8;
  
  public static final int ATTR_R3 = 1;
  
  public static final int ATTR_R5 = 26;
  
  public static final int ATTR_S = 16;
  
  public static final int ATTR_S0 = 5;
  
  public static final int ATTR_S2 = 9;
  
  public static final int ATTR_S3 = 2;
  
  public static final int ATTR_S5 = 27;
  
  public static final int ATTR_T = 17;
  
  public static final int ATTR_T0 = 6;
  
  public static final int ATTR_T3 = 3;
  
  public static final int ATTR_T5 = 28;
  
  /**
   * ATTR_U1 and ATTR_U2 are both 0, as are several other constants with different suffixes. A zero
   * therefore marks the start of many unrelated runs, not one particular name.
   */
  public static final int ATTR_U1 = 0;
  
  public static final int ATTR_U2 = 0;
  
  public static final int ATTR_U3 = 4;
  
  public static final int ATTR_U5 = 29;
  
  public static final int ATTR_V1 = 1;
  
  public static final int ATTR_V2 = 1;
  
  public static final int ATTR_V3 = 5;
  
  public static final int ATTR_V5 = 30;
  
  public static final int ATTR_W = 3;
  
  public static final int ATTR_W0 = 0;
  
  public static final int ATTR_W1 = 2;
  
  public static final int ATTR_W2 = 2;
  
  public static final int ATTR_W3 = 6;
  
  public static final int ATTR_W5 = 31;
  
  public static final int ATTR_X0 = 1;
  
  public static final int ATTR_X1 = 3;
  
  public static final int ATTR_X2 = 3;
  
  public static final int ATTR_X3 = 7;
  
  public static final int ATTR_X5 = 32;
  
  public static final int ATTR_Y = 0;
  
  public static final int ATTR_Y2 = 4;
  
  public static final int ATTR_Y3 = 8;
  
  public static final int ATTR_Y5 = 33;
  
  public static final int ATTR_Z = 1;
  
  public static final int ATTR_Z0 = 0;
  
  public static final int ATTR_Z2 = 5;
  
  public static final int ATTR_Z3 = 9;
  
  public static final int ATTR_Z5 = 34;
  
  public static final int ATTR_a0 = 3;
  
  public static final int ATTR_a1 = 1;
  
  public static final int ATTR_a2 = 0;
  
  public static final int ATTR_a3 = 6;
  
  public static final int ATTR_a4 = 10;
  
  public static final int ATTR_a6 = 35;
  
  public static final int ATTR_b0 = 4;
  
  public static final int ATTR_b1 = 2;
  
  public static final int ATTR_b3 = 10;
  
  public static final int ATTR_b4 = 11;
  
  public static final int ATTR_b5 = 0;
  
  public static final int ATTR_b6 = 36;
  
  public static final int ATTR_c0 = 5;
  
  public static final int ATTR_c2 = 0;
  
  public static final int ATTR_c3 = 11;
  
  public static final int ATTR_c4 = 12;
  
  public static final int ATTR_c5 = 1;
  
  public static final int ATTR_c6 = 37;
  
  public static final int ATTR_d0 = 6;
  
  public static final int ATTR_d2 = 1;
  
  public static final int ATTR_d4 = 13;
  
  public static final int ATTR_d5 = 2;
  
  public static final int ATTR_d6 = 38;
  
  public static final int ATTR_e0 = 7;
  
  public static final int ATTR_e2 = 2;
  
  public static final int ATTR_e3 = 0;
  
  public static final int ATTR_e5 = 3;
  
  public static final int ATTR_e6 = 39;
  
  public static final int ATTR_f0 = 8;
  
  public static final int ATTR_f2 = 3;
  
  public static final int ATTR_f3 = 1;
  
  public static final int ATTR_f5 = 4;
  
  public static final int ATTR_f6 = 40;
  
  public static final int ATTR_g0 = 9;
  
  public static final int ATTR_g2 = 4;
  
  public static final int ATTR_g5 = 5;
  
  public static final int ATTR_g6 = 41;
  
  public static final int ATTR_h0 = 10;
  
  public static final int ATTR_h2 = 5;
  
  public static final int ATTR_h5 = 6;
  
  public static final int ATTR_h6 = 42;
  
  public static final int ATTR_i0 = 11;
  
  public static final int ATTR_i2 = 6;
  
  public static final int ATTR_i3 = 0;
  
  public static final int ATTR_i5 = 7;
  
  public static final int ATTR_i6 = 43;
  
  public static final int ATTR_j0 = 12;
  
  public static final int ATTR_j2 = 7;
  
  public static final int ATTR_j3 = 1;
  
  public static final int ATTR_j5 = 8;
  
  public static final int ATTR_j6 = 44;
  
  public static final int ATTR_k0 = 13;
  
  public static final int ATTR_k2 = 8;
  
  public static final int ATTR_k5 = 9;
  
  public static final int ATTR_k6 = 45;
  
  public static final int ATTR_l0 = 14;
  
  public static final int ATTR_l2 = 9;
  
  public static final int ATTR_l3 = 0;
  
  public static final int ATTR_l5 = 10;
  
  public static final int ATTR_l6 = 46;
  
  public static final int ATTR_m0 = 15;
  
  public static final int ATTR_m2 = 10;
  
  public static final int ATTR_m3 = 1;
  
  public static final int ATTR_m4 = 0;
  
  /**
   * ATTR_m5 is 12 while ATTR_l5 is 10, and ATTR_n5 is 14. The lowercase *5 run from ATTR_b5 = 0
   * therefore skips 11 and 13. ATTR_p5 and ATTR_r5 then return to 0 instead of continuing from 14.
   */
  public static final int ATTR_m5 = 12;
  
  public static final int ATTR_m6 = 47;
  
  public static final int ATTR_n = 0;
  
  public static final int ATTR_n0 = 16;
  
  public static final int ATTR_n2 = 11;
  
  public static final int ATTR_n5 = 14;
  
  public static final int ATTR_n6 = 48;
  
  public static final int ATTR_o = 1;
  
  public static final int ATTR_o0 = 17;
  
  public static final int ATTR_o2 = 12;
  
  public static final int ATTR_o3 = 0;
  
  public static final int ATTR_o6 = 49;
  
  public static final int ATTR_p = 2;
  
  public static final int ATTR_p0 = 18;
  
  public static final int ATTR_p2 = 13;
  
  public static final int ATTR_p3 = 1;
  
  public static final int ATTR_p5 = 0;
  
  public static final int ATTR_p6 = 50;
  
  public static final int ATTR_q0 = 19;
  
  public static final int ATTR_q2 = 14;
  
  public static final int ATTR_q3 = 2;
  
  public static final int ATTR_q6 = 51;
  
  public static final int ATTR_r0 = 20;
  
  public static final int ATTR_r1 = 0;
  
  public static final int ATTR_r2 = 15;
  
  public static final int ATTR_r5 = 0;
  
  public static final int ATTR_r6 = 52;
  
  public static final int ATTR_s0 = 21;
  
  public static final int ATTR_s1 = 1;
  
  public static final int ATTR_s2 = 16;
  
  public static final int ATTR_s3 = 0;
  
  public static final int ATTR_s4 = 0;
  
  public static final int ATTR_s5 = 1;
  
  public static final int ATTR_s6 = 53;
  
  public static final int ATTR_t0 = 22;
  
  /**
   * ATTR_t2 is 19 while ATTR_s2 is 16, so the lowercase *2 run from ATTR_c2 = 0 skips 17 and 18
   * before ending at ATTR_u2 = 20.
   */
  public static final int ATTR_t2 = 19;
  
  public static final int ATTR_t3 = 1;
  
  public static final int ATTR_t5 = 2;
  
  public static final int ATTR_t6 = 54;
  
  public static final int ATTR_u0 = 23;
  
  public static final int ATTR_u2 = 20;
  
  public static final int ATTR_u3 = 2;
  
  public static final int ATTR_u5 = 3;
  
  /**
   * ATTR_u6 is 57 while ATTR_t6 is 54, which leaves 55 and 56 unused in the lowercase *6 run.
   */
  public static final int ATTR_u6 = 57;
  
  public static final int ATTR_v0 = 24;
  
  public static final int ATTR_v1 = 0;
  
  public static final int ATTR_v4 = 0;
  
  public static final int ATTR_v5 = 4;
  
  public static final int ATTR_v6 = 58;
  
  public static final int ATTR_w0 = 25;
  
  public static final int ATTR_w2 = 0;
  
  public static final int ATTR_w4 = 1;
  
  public static final int ATTR_w5 = 5;
  
  public static final int ATTR_w6 = 59;
  
  public static final int ATTR_x0 = 26;
  
  public static final int ATTR_x1 = 0;
  
  public static final int ATTR_x2 = 1;
  
  public static final int ATTR_x3 = 0;
  
  public static final int ATTR_x4 = 2;
  
  public static final int ATTR_x5 = 6;
  
  public static final int ATTR_x6 = 60;
  
  public static final int ATTR_y0 = 27;
  
  public static final int ATTR_y1 = 1;
  
  public static final int ATTR_y2 = 2;
  
  public static final int ATTR_y3 = 1;
  
  public static final int ATTR_y4 = 3;
  
  public static final int ATTR_y5 = 7;
  
  public static final int ATTR_y6 = 61;
  
  public static final int ATTR_z = 0;
  
  public static final int ATTR_z0 = 28;
  
  public static final int ATTR_z3 = 2;
  
  public static final int ATTR_z4 = 4;
  
  public static final int ATTR_z5 = 8;
  
  public static final int ATTR_z6 = 62;
  
  /**
   * STYLEABLE_a has 29 entries in ascending order, so its valid indices are 0 to 28. Indexing it
   * with 29 or any larger value throws ArrayIndexOutOfBoundsException. An index taken from another
   * field must therefore stay below the length of the array it is used on. The array is built
   * once, when the class initializes.
   */
  public static final int[] STYLEABLE_a = new int[] { 
      2130968648, 2130968655, 2130968656, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968908, 
      2130968925, 2130968926, 2130968957, 2130969069, 2130969076, 2130969083, 2130969084, 2130969088, 2130969110, 2130969138, 
      2130969261, 2130969364, 2130969415, 2130969424, 2130969425, 2130969621, 2130969625, 2130969759, 2130969772 };
  
  /**
   * final fixes which array each STYLEABLE_* field refers to, but not the elements inside it. A
   * write such as STYLEABLE_b[0] = x, or Arrays.sort on a field, changes that single shared array
   * for every reader. The one value here, 16842931, is also the first entry of STYLEABLE_l1,
   * STYLEABLE_Q1 and STYLEABLE_f4.
   */
  public static final int[] STYLEABLE_b = new int[] { 16842931 };
  
  /**
   * The single value 16843071 is also the first entry of STYLEABLE_V.
   */
  public static final int[] STYLEABLE_c = new int[] { 16843071 };
  
  /**
   * Has length 0, so a loop over it runs zero times and any index, even 0, throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] STYLEABLE_d = new int[0];
  
  /**
   * Five of these six entries also appear in STYLEABLE_a. Only 2130968802 is unique to this array.
   */
  public static final int[] STYLEABLE_e = new int[] { 2130968648, 2130968655, 2130968802, 2130969069, 2130969625, 2130969772 };
  
  public static final int[] STYLEABLE_f = new int[] { 2130968983, 2130969116 };
  
  public static final int[] STYLEABLE_g = new int[] { 
      16842994, 2130968717, 2130968718, 2130969250, 2130969251, 2130969360, 2130969514, 2130969518 };
  
  /**
   * Holds the same six values, in the same order, as STYLEABLE_T4, but it is a different array
   * object. For these two fields, == is false while Arrays.equals is true, and a write to one does
   * not change the other.
   */
  public static final int[] STYLEABLE_h = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  
  /**
   * The second entry, 16843161, is the first entry of STYLEABLE_j and the only entry of
   * STYLEABLE_U4.
   */
  public static final int[] STYLEABLE_i = new int[] { 16842960, 16843161 };
  
  public static final int[] STYLEABLE_j = new int[] { 16843161, 16843849, 16843850, 16843851 };
  
  public static final int[] STYLEABLE_k = new int[] { 
      16842964, 16843919, 16844096, 2130968957, 2130968984, 2130969240, 2130969241, 2130969611 };
  
  public static final int[] STYLEABLE_l = new int[] { 2130969605, 2130969606, 2130969608, 2130969609 };
  
  public static final int[] STYLEABLE_m = new int[] { 2130969234, 2130969235, 2130969236 };
  
  public static final int[] STYLEABLE_q = new int[] { 16843033, 2130969536, 2130969754, 2130969755 };
  
  public static final int[] STYLEABLE_r = new int[] { 16843074, 2130969750, 2130969751, 2130969752 };
  
  /**
   * The first entry, 16842804, is also the first entry of STYLEABLE_t, STYLEABLE_X, STYLEABLE_r3,
   * STYLEABLE_C6 and STYLEABLE_H6.
   */
  public static final int[] STYLEABLE_s = new int[] { 
      16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
  
  public static final int[] STYLEABLE_t = new int[] { 
      16842804, 2130968642, 2130968643, 2130968644, 2130968645, 2130968646, 2130968938, 2130968939, 2130968940, 2130968941, 
      2130968943, 2130968944, 2130968945, 2130968946, 2130968961, 2130969013, 2130969045, 2130969054, 2130969164, 2130969243, 
      2130969668, 2130969725 };
  
  /**
   * With 127 entries across ascending rows, this is the longest array in the class, so its valid
   * indices run from 0 to 126. The first two entries are in the smaller band and the other 125 are
   * in the larger one.
   */
  public static final int[] STYLEABLE_u = new int[] { 
      16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 
      2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 
      2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 
      2130968607, 2130968608, 2130968609, 2130968610, 2130968614, 2130968621, 2130968622, 2130968623, 2130968624, 2130968641, 
      2130968689, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968720, 2130968721, 2130968748, 2130968757, 
      2130968815, 2130968816, 2130968817, 2130968819, 2130968820, 2130968821, 2130968822, 2130968839, 2130968841, 2130968852, 
      2130968880, 2130968922, 2130968923, 2130968924, 2130968928, 2130968933, 2130968950, 2130968951, 2130968954, 2130968955, 
      2130968956, 2130969083, 2130969102, 2130969246, 2130969247, 2130969248, 2130969249, 2130969252, 2130969253, 2130969254, 
      2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969391, 2130969392, 2130969393, 2130969414, 
      2130969416, 2130969459, 2130969461, 2130969462, 2130969463, 2130969494, 2130969495, 2130969496, 2130969497, 2130969528, 
      2130969529, 2130969633, 2130969691, 2130969693, 2130969694, 2130969695, 2130969697, 2130969698, 2130969699, 2130969700, 
      2130969712, 2130969713, 2130969775, 2130969776, 2130969778, 2130969779, 2130969811, 2130969828, 2130969829, 2130969830, 
      2130969831, 2130969832, 2130969833, 2130969834, 2130969835, 2130969836, 2130969837 };
  
  public static final int[] STYLEABLE_v = new int[] { 
      2130968649, 2130968660, 2130968661, 2130968663, 2130968664, 2130968665, 2130969085, 2130969086, 2130969305, 2130969370, 
      2130969809, 2130969810 };
  
  public static final int[] STYLEABLE_w = new int[] { 16843065, 2130969074, 2130969111, 2130969321, 2130969507, 2130969509, 2130969787, 2130969790, 2130969792 };
  
  public static final int[] STYLEABLE_x = new int[] { 
      2130968657, 2130968957, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969077, 2130969363, 2130969382, 
      2130969384, 2130969385 };
  
  public static final int[] STYLEABLE_y = new int[] { 16843072, 2130969132 };
  
  /**
   * The tail entries 2130969382, 2130969384, 2130969385 and 2130969388 are exactly the four
   * entries of STYLEABLE_I1. The first three of these also close STYLEABLE_x.
   */
  public static final int[] STYLEABLE_B = new int[] { 
      16843039, 16843040, 16843840, 2130968657, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968679, 
      2130968680, 2130968681, 2130969060, 2130969382, 2130969384, 2130969385, 2130969388, 2130969501, 2130969504 };
  
  public static final int[] STYLEABLE_U = new int[] { 2130968625 };
  
  public static final int[] STYLEABLE_V = new int[] { 
      16843071, 16843072, 2130968726, 2130968727, 2130968728, 2130968730, 2130968731, 2130968732, 2130968871, 2130968872, 
      2130968874, 2130968875, 2130968877 };
  
  public static final int[] STYLEABLE_X = new int[] { 
      16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968751, 2130968752, 2130968755, 
      2130968756, 2130968758, 2130968759, 2130968760, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 
      2130968768, 2130968773, 2130968774, 2130968775, 2130968777, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 
      2130968800, 2130968801, 2130968971, 2130969075, 2130969090, 2130969094, 2130969474, 2130969501, 2130969504, 2130969511, 
      2130969714, 2130969731 };
  
  public static final int[] STYLEABLE_M0 = new int[] { 2130968750, 2130968769, 2130968770, 2130968771, 2130969498, 2130969519, 2130969520 };
  
  public static final int[] STYLEABLE_U0 = new int[] { 2130969112, 2130969114, 2130969115 };
  
  public static final int[] STYLEABLE_V0 = new int[] { 2130968791, 2130968794 };
  
  public static final int[] STYLEABLE_Y0 = new int[] { 2130968792, 2130969293, 2130969499 };
  
  public static final int[] STYLEABLE_c1 = new int[] { 
      2130968806, 2130968807, 2130968808, 2130968878, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 
      2130968992, 2130968993, 2130969000, 2130969056, 2130969308, 2130969489, 2130969491, 2130969612, 2130969759, 2130969761, 
      2130969762, 2130969769, 2130969774 };
  
  public static final int[] STYLEABLE_d1 = new int[] { 2130969172, 2130969173 };
  
  public static final int[] STYLEABLE_e1 = new int[] { 16843173, 16843551, 16844359, 2130968626, 2130969160 };
  
  public static final int[] STYLEABLE_f1 = new int[] { 16843015, 2130968715, 2130968722, 2130968723 };
  
  /**
   * Shares a long ascending run, starting at 2130969174, with STYLEABLE_h1, STYLEABLE_j1 and
   * STYLEABLE_O1. These arrays look alike but differ in individual entries, so an index that is
   * right for one of them can point to a different value in another.
   */
  public static final int[] STYLEABLE_g1 = new int[] { 
      16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 
      16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 
      16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968629, 2130968630, 2130968668, 
      2130968669, 2130968670, 2130968744, 2130968860, 2130968861, 2130968937, 2130969025, 2130969026, 2130969027, 2130969028, 
      2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969039, 
      2130969040, 2130969041, 2130969042, 2130969043, 2130969064, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 
      2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 
      2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 
      2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 
      2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 
      2130969219, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 
      2130969232, 2130969239, 2130969354, 2130969355, 2130969400, 2130969407, 2130969412, 2130969453, 2130969454, 2130969455, 
      2130969795, 2130969797, 2130969799, 2130969816 };
  
  public static final int[] STYLEABLE_h1 = new int[] { 
      16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 
      16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 
      16843701, 16843702, 16843840, 16844091, 16844092, 2130968668, 2130968669, 2130968670, 2130968744, 2130968784, 
      2130968785, 2130968786, 2130968787, 2130968788, 2130968857, 2130968860, 2130968861, 2130969025, 2130969026, 2130969027, 
      2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 
      2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969064, 2130969166, 2130969174, 2130969175, 2130969176, 
      2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 
      2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 
      2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 
      2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 
      2130969217, 2130969218, 2130969219, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 
      2130969228, 2130969229, 2130969232, 2130969233, 2130969239 };
  
  public static final int[] STYLEABLE_i1 = new int[] { 2130968863, 2130969411 };
  
  /**
   * Compared with STYLEABLE_g1, this array adds 16843189 and 16843190 and lacks 2130969192 and
   * 2130969215. As a result, the positions of the shared values shift between the two arrays.
   */
  public static final int[] STYLEABLE_j1 = new int[] { 
      16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 
      16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 
      16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968629, 
      2130968630, 2130968668, 2130968669, 2130968670, 2130968744, 2130968856, 2130968860, 2130968861, 2130968921, 2130968937, 
      2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 
      2130969035, 2130969036, 2130969037, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969064, 2130969174, 
      2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 
      2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969193, 2130969194, 2130969195, 
      2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 
      2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969216, 
      2130969217, 2130969218, 2130969219, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 
      2130969228, 2130969229, 2130969232, 2130969239, 2130969354, 2130969355, 2130969400, 2130969407, 2130969412, 2130969455, 
      2130969797, 2130969799 };
  
  /**
   * Two entries, both in the larger band, so the valid indices are only 0 and 1.
   */
  public static final int[] STYLEABLE_k1 = new int[] { 2130969159, 2130969610 };
  
  public static final int[] STYLEABLE_l1 = new int[] { 
      16842931, 2130969169, 2130969170, 2130969171, 2130969220, 2130969230, 2130969231 };
  
  public static final int[] STYLEABLE_m1 = new int[] { 
      2130968639, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968909, 2130968910, 2130968911, 
      2130969314 };
  
  public static final int[] STYLEABLE_n1 = new int[] { 2130968635, 2130968636, 2130968666, 2130968814, 2130968942, 2130969059, 2130969527, 2130969738 };
  
  /**
   * The single value 2130968957 also appears in STYLEABLE_a, STYLEABLE_k, STYLEABLE_x,
   * STYLEABLE_p1, STYLEABLE_t1, STYLEABLE_b2, STYLEABLE_P3, STYLEABLE_f4 and STYLEABLE_I4, at a
   * different position in most of them.
   */
  public static final int[] STYLEABLE_o1 = new int[] { 2130968957 };
  
  public static final int[] STYLEABLE_p1 = new int[] { 2130968805, 2130968957, 2130968994, 2130969075, 2130969511, 2130969517 };
  
  public static final int[] STYLEABLE_q1 = new int[] { 2130968671, 2130968672 };
  
  public static final int[] STYLEABLE_t1 = new int[] { 
      16842766, 2130968657, 2130968658, 2130968686, 2130968957, 2130968971, 2130969006, 2130969007, 
      2130969075, 2130969087, 2130969307, 2130969421, 2130969474, 2130969501, 2130969504, 2130969511, 2130969806 };
  
  /**
   * Equals the first element of STYLEABLE_q1 alone. That one value sits at index 0 in both arrays.
   */
  public static final int[] STYLEABLE_u1 = new int[] { 2130968671 };
  
  public static final int[] STYLEABLE_w1 = new int[] { 2130969149, 2130969244 };
  
  /**
   * Seven consecutive values, 2130969046 through 2130969052, so each entry is the first entry plus
   * its index. For example, index 3 holds 2130969046 + 3 = 2130969049.
   */
  public static final int[] STYLEABLE_z1 = new int[] { 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052 };
  
  public static final int[] STYLEABLE_A1 = new int[] { 
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969044, 2130969053, 2130969054, 2130969055, 2130969804 };
  
  public static final int[] STYLEABLE_B1 = new int[] { 16843017, 16843264, 2130969057 };
  
  public static final int[] STYLEABLE_F1 = new int[] { 
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 
      16844050, 16844051 };
  
  public static final int[] STYLEABLE_G1 = new int[] { 16843173, 16844052 };
  
  public static final int[] STYLEABLE_H1 = new int[] { 
      2130968628, 2130968683, 2130968709, 2130968879, 2130968899, 2130969103, 2130969104, 2130969106, 
      2130969107, 2130969380, 2130969476, 2130969478, 2130969485, 2130969818 };
  
  public static final int[] STYLEABLE_I1 = new int[] { 2130969382, 2130969384, 2130969385, 2130969388 };
  
  public static final int[] STYLEABLE_J1 = new int[] { 
      16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 
      16843770, 16843840, 2130968901, 2130969058, 2130969354, 2130969356, 2130969795, 2130969797, 2130969799 };
  
  /**
   * Has the same first 16 entries as STYLEABLE_M1, and both arrays hold 21 entries. Here the last
   * five are 2130969820 to 2130969824, while STYLEABLE_M1 ends with 2130969819 to 2130969823. So
   * index 16 holds 2130969820 here but 2130969819 there.
   */
  public static final int[] STYLEABLE_K1 = new int[] { 
      16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 
      2130968901, 2130969058, 2130969354, 2130969356, 2130969797, 2130969799, 2130969820, 2130969821, 2130969822, 2130969823, 
      2130969824 };
  
  public static final int[] STYLEABLE_L1 = new int[] { 
      2130968901, 2130968937, 2130969058, 2130969157, 2130969356, 2130969400, 2130969402, 2130969403, 2130969404, 2130969405, 
      2130969521, 2130969797 };
  
  public static final int[] STYLEABLE_M1 = new int[] { 
      16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 
      2130968901, 2130969058, 2130969354, 2130969356, 2130969797, 2130969799, 2130969819, 2130969820, 2130969821, 2130969822, 
      2130969823 };
  
  public static final int[] STYLEABLE_N1 = new int[] { 
      2130969058, 2130969356, 2130969357, 2130969358, 2130969372, 2130969374, 2130969375, 2130969801, 2130969802, 2130969803, 
      2130969813, 2130969814, 2130969815 };
  
  public static final int[] STYLEABLE_O1 = new int[] { 
      16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968668, 
      2130968669, 2130968670, 2130968744, 2130968860, 2130968861, 2130969064, 2130969174, 2130969175, 2130969176, 2130969177, 
      2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 
      2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 
      2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 
      2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 
      2130969219, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 
      2130969232, 2130969239, 2130969306, 2130969310, 2130969320, 2130969324 };
  
  public static final int[] STYLEABLE_P1 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968926, 2130968931, 2130969311, 2130969510 };
  
  public static final int[] STYLEABLE_Q1 = new int[] { 16842931, 16842996, 16842997, 16843137 };
  
  public static final int[] STYLEABLE_R1 = new int[] { 2130969109, 2130969113 };
  
  public static final int[] STYLEABLE_S1 = new int[] { 16843436, 16843437 };
  
  public static final int[] STYLEABLE_T1 = new int[] { 2130968650, 2130968651, 2130968652, 2130968653 };
  
  /**
   * Six consecutive values from 2130969265 to 2130969270, so index i holds 2130969265 + i.
   */
  public static final int[] STYLEABLE_Y1 = new int[] { 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270 };
  
  public static final int[] STYLEABLE_Z1 = new int[] { 16843296 };
  
  public static final int[] STYLEABLE_b2 = new int[] { 
      16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658, 2130968887, 2130968957, 
      2130969088, 2130969091, 2130969092, 2130969093, 2130969095, 2130969096, 2130969474, 2130969501, 2130969504, 2130969613, 
      2130969614 };
  
  public static final int[] STYLEABLE_v2 = new int[] { 2130968749, 2130969498, 2130969520 };
  
  public static final int[] STYLEABLE_z2 = new int[] { 16843277, 2130968912, 2130968913, 2130968914, 2130968915, 2130969369, 2130969460, 2130969838, 2130969839, 2130969840 };
  
  public static final int[] STYLEABLE_I2 = new int[] { 
      16843191, 16843192, 16843193, 16843194, 2130969130, 2130969142, 2130969143, 2130969150, 2130969151, 2130969155 };
  
  public static final int[] STYLEABLE_T2 = new int[] { 16843237, 2130968729, 2130968751, 2130968753, 2130968754, 2130968755, 2130969474, 2130969501, 2130969504, 2130969607, 2130969613, 2130969614 };
  
  /**
   * Holds the same two values as STYLEABLE_h3 in separate array objects. Its second entry,
   * 2130969807, is the only entry of STYLEABLE_X4.
   */
  public static final int[] STYLEABLE_d3 = new int[] { 2130968722, 2130969807 };
  
  public static final int[] STYLEABLE_g3 = new int[] { 2130968927, 2130968929, 2130968930, 2130968932 };
  
  public static final int[] STYLEABLE_h3 = new int[] { 2130968722, 2130969807 };
  
  /**
   * The pair 2130969501 and 2130969504 appears, in this order, in STYLEABLE_B, STYLEABLE_X,
   * STYLEABLE_t1, STYLEABLE_b2, STYLEABLE_T2, STYLEABLE_f4, STYLEABLE_F4 and STYLEABLE_q5. Only in
   * this array do the two values stand alone.
   */
  public static final int[] STYLEABLE_k3 = new int[] { 2130969501, 2130969504 };
  
  /**
   * Differs from STYLEABLE_r3 only in its first entry (16843958 here, 16842804 there). Indices 1
   * and 2 hold the same values in both arrays.
   */
  public static final int[] STYLEABLE_n3 = new int[] { 16843958, 16844159, 2130969243 };
  
  public static final int[] STYLEABLE_r3 = new int[] { 16842804, 16844159, 2130969243 };
  
  public static final int[] STYLEABLE_v3 = new int[] { 2130968793, 2130969158 };
  
  public static final int[] STYLEABLE_w3 = new int[] { 2130969363, 2130969622, 2130969760 };
  
  public static final int[] STYLEABLE_A3 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
  
  public static final int[] STYLEABLE_B3 = new int[] { 
      16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 
      16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968627, 2130968864, 2130969095, 2130969096, 
      2130969371, 2130969508, 2130969781 };
  
  public static final int[] STYLEABLE_C3 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969420, 2130969615 };
  
  /**
   * Six consecutive values, 2130969325 through 2130969330, so index i holds 2130969325 + i.
   */
  public static final int[] STYLEABLE_D3 = new int[] { 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330 };
  
  public static final int[] STYLEABLE_E3 = new int[] { 
      2130968629, 2130968630, 2130968937, 2130969353, 2130969355, 2130969400, 2130969453, 2130969454, 2130969455, 2130969797 };
  
  public static final int[] STYLEABLE_F3 = new int[] { 2130969373, 2130969376 };
  
  public static final int[] STYLEABLE_G3 = new int[] { 2130968633, 2130968900, 2130969166, 2130969331, 2130969354, 2130969512 };
  
  public static final int[] STYLEABLE_H3 = new int[] { 2130968916, 2130969167 };
  
  public static final int[] STYLEABLE_I3 = new int[] { 2130969664, 2130969665, 2130969666 };
  
  public static final int[] STYLEABLE_J3 = new int[] { 16843093, 16843097, 16843173, 2130969263, 2130969501 };
  
  public static final int[] STYLEABLE_P3 = new int[] { 
      2130968657, 2130968957, 2130969128, 2130969129, 2130969134, 2130969135, 2130969139, 2130969140, 2130969141, 2130969153, 
      2130969154, 2130969155, 2130969163, 2130969312 };
  
  public static final int[] STYLEABLE_e4 = new int[] { 2130969068, 2130969137, 2130969313 };
  
  public static final int[] STYLEABLE_f4 = new int[] { 
      16842931, 16842964, 16842973, 16843039, 2130968691, 2130968929, 2130968930, 2130968948, 2130968957, 2130969068, 
      2130969129, 2130969131, 2130969133, 2130969134, 2130969135, 2130969136, 2130969142, 2130969143, 2130969144, 2130969145, 
      2130969146, 2130969147, 2130969148, 2130969152, 2130969155, 2130969156, 2130969312, 2130969501, 2130969504, 2130969616, 
      2130969617, 2130969618, 2130969619, 2130969782 };
  
  public static final int[] STYLEABLE_g4 = new int[] { 2130968790, 2130969663 };
  
  public static final int[] STYLEABLE_h4 = new int[] { 
      2130968640, 2130968934, 2130968935, 2130968936, 2130969242, 2130969302, 2130969309, 2130969359, 2130969367, 2130969378, 
      2130969475, 2130969531, 2130969532, 2130969533, 2130969534, 2130969535, 2130969783, 2130969784, 2130969785 };
  
  public static final int[] STYLEABLE_i4 = new int[] { 16843126, 16843465, 2130969379 };
  
  public static final int[] STYLEABLE_j4 = new int[] { 2130969604 };
  
  public static final int[] STYLEABLE_k4 = new int[] { 16842972, 16843551, 2130969208, 2130969354, 2130969816 };
  
  public static final int[] STYLEABLE_l4 = new int[] { 2130969293 };
  
  public static final int[] STYLEABLE_n4 = new int[] { 2130969322, 2130969808 };
  
  public static final int[] STYLEABLE_o4 = new int[] { 2130969381, 2130969387 };
  
  public static final int[] STYLEABLE_p4 = new int[] { 
      16842948, 16842987, 16842993, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969168, 2130969473, 
      2130969526, 2130969597 };
  
  public static final int[] STYLEABLE_q4 = new int[] { 2130969120 };
  
  public static final int[] STYLEABLE_r4 = new int[] { 2130968678 };
  
  public static final int[] STYLEABLE_t4 = new int[] { 
      16842970, 16843039, 16843296, 16843364, 2130968795, 2130968855, 2130968917, 2130969061, 2130969097, 2130969165, 
      2130969456, 2130969457, 2130969492, 2130969493, 2130969620, 2130969629, 2130969817 };
  
  public static final int[] STYLEABLE_u4 = new int[] { 2130968882, 2130968883, 2130968884, 2130968885, 2130968886, 2130968888, 2130968889, 2130968890, 2130968891, 2130968892 };
  
  public static final int[] STYLEABLE_F4 = new int[] { 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130969501, 2130969504, 2130969613, 2130969614 };
  
  public static final int[] STYLEABLE_G4 = new int[] { 
      16842766, 16842788, 16843078, 16843486, 16843487, 2130969066, 2130969067, 2130969161, 2130969162, 2130969739, 
      2130969740, 2130969741, 2130969742, 2130969743, 2130969747, 2130969748, 2130969749, 2130969753, 2130969787, 2130969788, 
      2130969789, 2130969791 };
  
  public static final int[] STYLEABLE_H4 = new int[] { 2130969523, 2130969524, 2130969525 };
  
  public static final int[] STYLEABLE_I4 = new int[] { 
      16843039, 2130968612, 2130968631, 2130968654, 2130968657, 2130968658, 2130968957, 2130969303 };
  
  public static final int[] STYLEABLE_R4 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969415 };
  
  public static final int[] STYLEABLE_S4 = new int[] { 16842960, 2130968862 };
  
  public static final int[] STYLEABLE_T4 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
  
  public static final int[] STYLEABLE_U4 = new int[] { 16843161 };
  
  public static final int[] STYLEABLE_V4 = new int[] { 2130968918 };
  
  public static final int[] STYLEABLE_W4 = new int[] { 
      16843044, 16843045, 16843074, 2130969513, 2130969530, 2130969631, 2130969632, 2130969634, 2130969744, 2130969745, 
      2130969746, 2130969786, 2130969793, 2130969794 };
  
  public static final int[] STYLEABLE_X4 = new int[] { 2130969807 };
  
  public static final int[] STYLEABLE_Y4 = new int[] { 16842754, 16842994, 16843087 };
  
  /**
   * Has 26 entries. They run consecutively from 2130969635 to 2130969656, then skip 657 and 659 to
   * end with 2130969658, 2130969660, 2130969661 and 2130969662. An entry's index equals its offset
   * from the first value only up to index 21.
   */
  public static final int[] STYLEABLE_Z4 = new int[] { 
      2130969635, 2130969636, 2130969637, 2130969638, 2130969639, 2130969640, 2130969641, 2130969642, 2130969643, 2130969644, 
      2130969645, 2130969646, 2130969647, 2130969648, 2130969649, 2130969650, 2130969651, 2130969652, 2130969653, 2130969654, 
      2130969655, 2130969656, 2130969658, 2130969660, 2130969661, 2130969662 };
  
  public static final int[] STYLEABLE_a5 = new int[] { 
      16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 
      16843692, 16844165, 2130969045, 2130969054, 2130969668, 2130969725 };
  
  public static final int[] STYLEABLE_o5 = new int[] { 2130969719 };
  
  public static final int[] STYLEABLE_q5 = new int[] { 
      16842766, 16842906, 16843039, 16843071, 16843088, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 
      2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968893, 2130968894, 2130968895, 2130968896, 
      2130968897, 2130968898, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968972, 2130968973, 
      2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968985, 2130969070, 2130969071, 2130969072, 2130969073, 
      2130969079, 2130969080, 2130969081, 2130969082, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969408, 
      2130969409, 2130969410, 2130969417, 2130969418, 2130969419, 2130969501, 2130969504, 2130969599, 2130969600, 2130969601, 
      2130969602, 2130969603, 2130969626, 2130969627, 2130969628 };
  
  /**
   * The first entry, 16842804, matches the first entry of STYLEABLE_s, and the next two are
   * consecutive larger-band values.
   */
  public static final int[] STYLEABLE_C6 = new int[] { 16842804, 2130968969, 2130968970 };
  
  public static final int[] STYLEABLE_G6 = new int[] { 
      16842927, 16843072, 2130968716, 2130968803, 2130968804, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 
      2130968870, 2130969261, 2130969262, 2130969304, 2130969312, 2130969361, 2130969362, 2130969415, 2130969621, 2130969623, 
      2130969624, 2130969759, 2130969763, 2130969764, 2130969765, 2130969766, 2130969767, 2130969768, 2130969770, 2130969771 };
  
  public static final int[] STYLEABLE_H6 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968657 };
  
  public static final int[] STYLEABLE_I6 = new int[] { 
      16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 
      16843840, 2130969795 };
  
  public static final int[] STYLEABLE_J6 = new int[] { 16842960, 2130968647, 2130968858, 2130968859, 2130968952, 2130969167, 2130969351, 2130969400, 2130969598, 2130969796, 2130969798 };
  
  public static final int[] STYLEABLE_K6 = new int[] { 2130968862, 2130969469, 2130969470, 2130969471, 2130969472 };
  
  public static final int[] STYLEABLE_L6 = new int[] { 16842752, 16842970, 2130969383, 2130969386, 2130969736 };
  
  public static final int[] STYLEABLE_M6 = new int[] { 16842964, 2130968657, 2130968658 };
  
  public static final int[] STYLEABLE_N6 = new int[] { 16842948 };
  
  /**
   * The last field. All three entries are in the smaller band, so this array has none of the
   * larger-band values that most other arrays include.
   */
  public static final int[] STYLEABLE_O6 = new int[] { 16842960, 16842994, 16842995 };
}
