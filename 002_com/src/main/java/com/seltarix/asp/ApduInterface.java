package com.seltarix.asp;

/** APDU access to the key by hex strings. */
public interface ApduInterface {
    String readDeviceInfoValue(String tag);
    String transceiveHex(String apdu);
}
