/*
 * Holds int constants grouped by name prefix, all implicitly public, static and final because they
 * sit in an interface, so any class can read them qualified or implement the interface to use them
 * unqualified. Each decimal suffix matches its value, and each hex suffix matches the value read
 * as a 32-bit two's-complement int. Values repeat across groups, so the prefix, not the number,
 * tells a reader which group a use belongs to.
 */
package com.seltarix.bank;

public interface Constants {
    /**
     * These are compile-time constants, so they are inlined into the classes that use them.
     * Changing a value here takes effect there only after those classes are recompiled.
     */
    int CODE_17 = 17;
    int CODE_18 = 18;
    int CODE_19 = 19;
    int CODE_20 = 20;
    int CODE_21 = 21;
    int CODE_22 = 22;
    int CODE_23 = 23;
    int CODE_24 = 24;
    int CODE_25 = 25;
    int CODE_26 = 26;
    int CODE_27 = 27;
    int CODE_28 = 28;
    int CODE_29 = 29;
    int CODE_30 = 30;
    int CODE_31 = 31;
    int CODE_32 = 32;
    int CODE_33 = 33;
    int CODE_34 = 34;
    /**
     * ID_28 to ID_34 share their values with CODE_28 to CODE_34. Two such names from different
     * groups used in one switch would be duplicate case labels and fail to compile.
     */
    int ID_28 = 28;
    int ID_29 = 29;
    int ID_30 = 30;
    int ID_31 = 31;
    int ID_32 = 32;
    int ID_33 = 33;
    int ID_34 = 34;
    int ID_35 = 35;
    int ID_62 = 62;
    int ID_63 = 63;
    int ID_64 = 64;
    int ID_65 = 65;
    int ID_66 = 66;
    int ID_67 = 67;
    int ID_68 = 68;
    int ID_69 = 69;
    int ID_70 = 70;
    int ID_71 = 71;
    int ID_72 = 72;
    int ID_73 = 73;
    int ID_74 = 74;
    int ID_75 = 75;
    int ID_76 = 76;
    int ID_77 = 77;
    int ID_78 = 78;
    int ID_79 = 79;
    int ID_80 = 80;
    int ID_81 = 81;
    int ID_82 = 82;
    int ID_83 = 83;
    int ID_84 = 84;
    int ID_85 = 85;
    int ID_86 = 86;
    int ID_87 = 87;
    int CODE_0 = 0;
    int ID_36 = 36;
    int ID_37 = 37;
    int ID_38 = 38;
    int ID_39 = 39;
    int ID_40 = 40;
    int ID_41 = 41;
    int ID_42 = 42;
    int ID_43 = 43;
    int ID_44 = 44;
    int ID_45 = 45;
    int ID_46 = 46;
    int ID_47 = 47;
    int ID_48 = 48;
    int ID_49 = 49;
    int ID_50 = 50;
    int ID_51 = 51;
    int ID_52 = 52;
    int ID_53 = 53;
    int ID_54 = 54;
    int ID_55 = 55;
    int ID_56 = 56;
    int ID_57 = 57;
    int ID_58 = 58;
    int ID_59 = 59;
    int ID_60 = 60;
    int ID_61 = 61;
    int STATE_0 = 0;
    int STATE_1 = 1;
    int LEVEL_1 = 1;
    int LEVEL_2 = 2;
    int LEVEL_3 = 3;
    int LEVEL_4 = 4;
    /**
     * The hex 0x80006700 has its top bit set, so as an int it is negative: 0x80000000 is
     * -2147483648, and adding 0x6700 (26368) gives -2147457280.
     */
    int MASK_80006700 = -2147457280;
    int TAG_0 = 0;
    int TAG_1 = 1;
    int TAG_2 = 2;
    int TAG_3 = 3;
    int TAG_4 = 4;
    int TAG_5 = 5;
    int TAG_6 = 6;
    int TAG_7 = 7;
    int TAG_8 = 8;
    int TAG_9 = 9;
    int TAG_10 = 10;
    int TAG_11 = 11;
    int TAG_12 = 12;
    int TAG_13 = 13;
    int TAG_14 = 14;
    int TAG_15 = 15;
    int TAG_16 = 16;
    int TAG_17 = 17;
    int TAG_18 = 18;
    int CODE_1 = 1;
    int ID_88 = 88;
    int ID_89 = 89;
    int ID_90 = 90;
    int ID_91 = 91;
    int ID_92 = 92;
    int ID_93 = 93;
    int ID_100 = 100;
    int ID_101 = 101;
    int ID_102 = 102;
    int ID_200 = 200;
    int INDEX_0 = 0;
    int INDEX_1 = 1;
    int INDEX_2 = 2;
    int INDEX_3 = 3;
    int INDEX_4 = 4;
    int INDEX_5 = 5;
    int INDEX_6 = 6;
    int INDEX_7 = 7;
    int INDEX_8 = 8;
    int INDEX_9 = 9;
    int INDEX_10 = 10;
    int INDEX_15 = 15;
    /**
     * Only masks with the top bit set come out negative. For example, 0x8000000F is -2147483648 +
     * 15 = -2147483633, while 0x10000003 stays positive at 268435459.
     */
    int MASK_80000000 = -2147483648;
    int MASK_08000001 = 134217729;
    int MASK_8000000F = -2147483633;
    int MASK_10000003 = 268435459;
    int SLOT_8 = 8;
    int SLOT_9 = 9;
    int SLOT_10 = 10;
    int SLOT_11 = 11;
    int SLOT_12 = 12;
    int SLOT_13 = 13;
    int SLOT_14 = 14;
    int SLOT_15 = 15;
    int SLOT_16 = 16;
    int SLOT_17 = 17;
    int SLOT_18 = 18;
    int SLOT_19 = 19;
    int SLOT_20 = 20;
    int SLOT_21 = 21;
    int SLOT_256 = 256;
    int SLOT_257 = 257;
    int MODE_0 = 0;
    int MODE_1 = 1;
    int MODE_2 = 2;
    int MODE_3 = 3;
    int MODE_4 = 4;
    int MODE_5 = 5;
    int TYPE_1 = 1;
    int TYPE_2 = 2;
    int TYPE_3 = 3;
    int TYPE_4 = 4;
    int CODE_3 = 3;
    int TAG_19 = 19;
    int TAG_20 = 20;
    int TAG_21 = 21;
    int TAG_40 = 40;
    int TAG_41 = 41;
    int TAG_42 = 42;
    int TAG_48 = 48;
    int TAG_49 = 49;
    int TAG_50 = 50;
    int TAG_51 = 51;
    int TAG_52 = 52;
    int TAG_53 = 53;
    int TAG_54 = 54;
    int TAG_55 = 55;
    int TAG_56 = 56;
    int TAG_57 = 57;
    int TAG_58 = 58;
    int TAG_59 = 59;
    int SLOT_0 = 0;
    int SLOT_1 = 1;
    int SLOT_2 = 2;
    int SLOT_3 = 3;
    int SLOT_4 = 4;
    int SLOT_5 = 5;
    int SLOT_6 = 6;
    int SLOT_7 = 7;
    /**
     * The hex 0x80001105 is 0x80000000 plus 0x1105 (4357), which gives -2147483648 + 4357 =
     * -2147479291.
     */
    int STATUS_80001105 = -2147479291;
    int STATUS_80001106 = -2147479290;
    int STATUS_80001002 = -2147479550;
    int OPTION_0 = 0;
    int OPTION_1 = 1;
    int OPTION_2 = 2;
    /**
     * Each flag is a distinct single bit, so flags can be combined with | and tested with &
     * without overlapping.
     */
    int FLAG_1 = 1;
    int FLAG_2 = 2;
    int FLAG_4 = 4;
    int FLAG_8 = 8;
    int CODE_6 = 6;
    int SIZE_4 = 4;
    int SIZE_5 = 5;
    int SIZE_7 = 7;
    int SIZE_16 = 16;
    int SIZE_12 = 12;
    int SIZE_26 = 26;
    int SIZE_64 = 64;
    int SIZE_76 = 76;
    int SIZE_15 = 15;
    int SIZE_228 = 228;
    /**
     * These hold the same values as SIZE_76 and SIZE_16.
     */
    int LENGTH_76 = 76;
    int LENGTH_16 = 16;
    /**
     * These four values step up by one from -2147479039, following 0x1201 to 0x1204 in the low
     * bits.
     */
    int STATUS_80001201 = -2147479039;
    int STATUS_80001202 = -2147479038;
    int STATUS_80001203 = -2147479037;
    int STATUS_80001204 = -2147479036;
    /**
     * These values step down by one from -2147483634 to -2147483637, following the hex suffixes E
     * to B.
     */
    int STATUS_8000000E = -2147483634;
    int STATUS_8000000D = -2147483635;
    int STATUS_8000000C = -2147483636;
    int STATUS_8000000B = -2147483637;
    int STATUS_80000003 = -2147483645;
    int STATUS_80000010 = -2147483632;
    int STATUS_80001101 = -2147479295;
    int STATUS_80001102 = -2147479294;
    int STATUS_80001103 = -2147479293;
    int STATUS_80001104 = -2147479292;
    /**
     * Together with the CODE_ names above, these cover every value from 0 to 34, so a new code
     * value will clash with an existing one unless it lies outside that range.
     */
    int CODE_2 = 2;
    int CODE_4 = 4;
    int CODE_5 = 5;
    int CODE_7 = 7;
    int CODE_8 = 8;
    int CODE_9 = 9;
    int CODE_10 = 10;
    int CODE_11 = 11;
    int CODE_12 = 12;
    int CODE_13 = 13;
    int CODE_14 = 14;
    int CODE_15 = 15;
    int CODE_16 = 16;
}
