package com.pelmeren.aimp.rc.api;

/**
 * Each CODE_ field holds the number in its own name, from 11 to 36. The fields are public and not final,
 * so any code can reassign them.
 */
public class CheckerCodes
{
    public static int CODE_11 = 11;
    public static int CODE_12 = 12;
    public static int CODE_13 = 13;
    public static int CODE_14 = 14;

    public static int CODE_15 = 15;
    public static int CODE_16 = 16;
    public static int CODE_17 = 17;
    public static int CODE_18 = 18;
    public static int CODE_19 = 19;
    public static int CODE_20 = 20;

    public static int CODE_21 = 21;
    public static int CODE_22 = 22;
    public static int CODE_23 = 23;
    public static int CODE_24 = 24;
    public static int CODE_25 = 25;
    public static int CODE_26 = 26;
    public static int CODE_27 = 27;
    public static int CODE_28 = 28;
    public static int CODE_29 = 29;
    public static int CODE_30 = 30;
    public static int CODE_31 = 31;
    public static int CODE_32 = 32;
    public static int CODE_33 = 33;
    public static int CODE_34 = 34;
    public static int CODE_35 = 35;
    public static int CODE_36 = 36;

    // Error codes the server puts in the reply's "error"."code".
    public static int TRACK_NOT_FOUND = 11;
    public static int CANCEL_NOT_AVAILABLE = 12;
    public static int EXPECTED_ERROR = 13;
}
