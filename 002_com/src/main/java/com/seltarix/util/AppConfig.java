package com.seltarix.util;

/** Project parameters of the GZNX key: framing, PIN and encoding options. */
public class AppConfig {
    public static String projectId = "";
    public static boolean MODE_SPLIT_SERVICES, MODE_SINGLE_SERVICE, MODE_XOR_FRAME, MODE_CRC_FRAME, MODE_WRAPPED_FRAME;
    public static boolean shortChallenge, rsaMutualAuth, rsaKeyWrite, gbkEncoding, defaultEncoding;
    public static boolean pinTypeMac, pinTypeDes, pinTypeShortMac;
    public static byte pinKeyId;
    public static int sessionParam;

    /** This bank's values: XOR framing, session step without encryption (keeps the bank check), UTF-8 sign content. */
    public static void applyProjectParams() {
        projectId = "GZNX";
        MODE_XOR_FRAME = true;
        Feature_MD.SESSION_KEY = true;
        Feature_MD.SESSION_KEY_MODE = false;
        Feature_MD.SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;
    }
}
