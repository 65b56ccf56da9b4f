/*
 * Drives a card device through hex command strings. Each public method builds one or more
 * commands, mostly through buildApdu and ApduEncrypt, and sends them with sendCommand over the
 * BleDeviceRouter transport at the level held in mode. The flows cover PIN check and change, DES
 * or RSA challenge-response using a key read from the card, on-card hashing and signing, chunked
 * file and certificate transfers, session-key setup and device text commands. Replies land in
 * ApduResponse objects: 0x9000 is success, a 0x61xx status leads to updateResponse fetching the
 * waiting bytes, and a 0x6Cxx status leads to resending the command with the length in its low
 * byte. Many methods return 0, a transport error code or the card status, but several return the
 * raw status, so their success reads as 0x9000. getInstance must create the single instance, and
 * setCardDevice must store a device before any method that sends to cardDevice.
 */
package com.seltarix.asp;

import android.content.Context;
import android.util.Log;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.bean.CertBuffer;
import com.seltarix.bean.CertInfo;
import com.seltarix.bean.DeviceCallback;
import com.seltarix.bean.DeviceInfo;
import com.seltarix.ble.BleDeviceRouter;
import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;
import com.seltarix.jni.ApduEncrypt;
import com.seltarix.util.AppConfig;
import com.seltarix.util.DesCipher;
import com.seltarix.util.HexUtil;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class AspCommands implements ApduInterface, DeviceCallback {

    public static final int MODE_CERT = 5;
    public static final int MODE_KEY = 6;
    public static final int MODE_DATA = 8;
    public static final int MODE_SIGN = 10;
    /**
     * Command codes given as the first argument of buildApdu, where ApduEncrypt.ApduCommandBuild
     * combines a code with its two parameters and data into the hex command string. The TYPE_ and
     * CMD_ prefixes are used in the same way.
     */
    public static final byte TYPE_SELECT = 0;
    public static final byte CMD_GET_CHALLENGE = 1;
    public static final byte CMD_GET_PIN_COUNT = 2;
    public static final byte CMD_GET_RESPONSE = 3;
    public static final byte CMD_VERIFY_PLAIN = 4;
    public static final byte TYPE_DECRYPT = 5;
    public static final byte CMD_VERIFY_SECURE = 6;
    public static final byte TYPE_LOCK = 7;
    public static final byte TYPE_UNLOCK = 8;
    public static final byte TYPE_RESET = 9;
    public static final byte TYPE_UPDATE = 10;
    public static final byte TYPE_ACTIVATE = 11;
    public static final byte TYPE_QUERY = 12;
    public static final byte CMD_SET_FLAG = 30;
    /**
     * Success value for the transport and for the methods here. Any other result is a transport
     * error code, an argument-check code such as 0x10000003, or a card status word, depending on
     * the method.
     */
    public static final int STATUS_OK = 0x00000000;
    public static final byte CMD_READ_CERT_DATA = 13;
    public static final byte CMD_PUT_KEY = 14;
    public static final byte CMD_DIGEST_INIT = 15;
    public static final byte CMD_DIGEST_UPDATE = 16;
    public static final byte CMD_DIGEST_FINAL = 17;
    public static final byte CMD_PREPARE_SIGN = 18;
    public static final byte CMD_SIGN = 19;
    public static final byte CMD_PRIVATE_KEY_OP = 20;
    public static final byte CMD_READ_KEY_INFO = 21;
    public static final byte CMD_READ_BINARY = 22;
    public static final byte CMD_KEY_GEN = 23;
    public static final byte CMD_LOAD_KEY = 24;
    public static final byte CMD_DELETE_FILE = 25;
    public static final byte CMD_SESSION_KEY = 26;
    public static final byte CMD_EXTERNAL_AUTH = 27;
    public static final byte CMD_GEN_KEY_PAIR = 28;
    public static final byte CMD_SET_PARAM = 29;
    public static final byte CMD_SET_MODE = 31;
    public static final byte CMD_LOAD_CERT = 32;
    public static final byte CMD_WRITE_DATA = 33;
    public static final byte CMD_GET_VERSION = 34;
    public static final byte CMD_LOCK = 35;
    public static final byte CMD_READ_VALUE = 36;
    public static final byte CMD_PRIVATE_KEY_OP_PART = 37;
    public static final byte CMD_SET_LEVEL = 38;
    public static final byte CMD_GET_COUNTER = 39;
    public static final byte CMD_SET_LIFECYCLE = 40;
    public static final byte CMD_GET_BATTERY = 41;
    public static final byte CMD_SEND_PACKET = 42;
    public static final byte CMD_CREATE_FILE = 43;
    public static final byte CMD_READ_BLOCK = 44;
    public static final byte CMD_PIN_STATUS = 45;
    public static final byte CMD_WRITE_FILE_RAW = 50;
    public static final byte CMD_READ_FILE_RAW = 51;
    private static final int MAX_CHUNK_SIZE = 128;
    /**
     * Fully qualified class name, read from the stack trace of an Exception created during class
     * initialisation. It forms logTag and also serves as the lock object in getInstance.
     */
    private static String className =
            (new Exception()).getStackTrace()[0].getClassName();
    private static String logTag = "<" + className + ">";
    /**
     * Device used by the methods that send to cardDevice rather than to a passed-in device, for
     * example transceiveHex, readDeviceInfoValue, getSecureStatus and sendDelimitedData. It is
     * static, so every holder of the singleton shares it, and it stays null until setCardDevice
     * runs.
     */
    private static BankDevice cardDevice;
    /**
     * Hex public key used as the verifying key: readCardKey and createSessionKey pass it to
     * verifySignature, which runs RsaCipher.crypt with it over the 128-byte signature read from
     * the card.
     */
    private static String publicKeyHex =
            "BF453588483B48FE6E7B032DBFD7D1FCF23A63568E3995D4EA42B1D9988993CA5E05AA00865B52DE36ED9C52F98F266190C347FF51D98AB0C8EA960C066F66541D0F21F33518517F09E65067130F81B4C696405DF1965AEF7921353269CA5B9339E515DFC8C995D9478E4F94D66A1F69D93C0967F4F13D02BA9A0302C77924D1";
    /**
     * Singleton set by getInstance; readPinStatus sends through this reference rather than through
     * this.
     */
    public static AspCommands instance = null;
    /**
     * Hex accumulator for readCertChain. Each chunk read is appended and nothing in this class
     * resets it, so a caller reading a second certificate must clear it first.
     */
    public String certData = "";
    public String lastResult = "";
    boolean enabled = true;
    String tempString = new String();
    /**
     * When true, changePin dumps the final command string before sending it.
     */
    boolean debugLog = false;
    /**
     * Set by readCertChain to the data array of its first reply. It refers to the same array
     * object as that ApduResponse's data, not a copy.
     */
    public byte[] responseData;
    /**
     * Transport level that sendCommand hands to transport.transmit. It starts at 1 and changes
     * only through setMode; sendCommandWithLevel and showKeyOnBluetooth pass their own level
     * instead.
     */
    private int mode = 1;
    /**
     * Connection to the device. Every command in this class goes out through its transmit method,
     * and the connect, config and availability helpers delegate to it.
     */
    public BleDeviceRouter transport = new BleDeviceRouter();
    private Sha1Helper hashHelper;
    /**
     * Builds the command strings for buildApdu. It is obtained once from ApduEncrypt.getInstance,
     * using the Context passed to the first getInstance call.
     */
    private ApduEncrypt apduEncrypt;

    private AspCommands(Context context) {
        apduEncrypt = ApduEncrypt.getInstance(context);
    }

    /**
     * 获取AspCommand实例
     *
     * @return AspCommands实例
     */
    public static AspCommands getInstance(Context context) {
        // Locking on the static className string stops two threads from both finding instance null
        // and building two objects. The Context of the first call is the one kept; later Contexts
        // are ignored.
        synchronized (className) {
            if (instance == null) {
                instance = new AspCommands(context);
            }
        }

        return instance;
    }

    /**
     * Builds the command with the encrypt flag set. When MYLOG_SWITCH is on, it logs the
     * parameters and also builds an unencrypted version only for the log, so ApduCommandBuild runs
     * twice per command.
     */
    private String buildApdu(byte cmd, int p1, int p2, String apdu_data,
                             String le) {
        if (LogManagerMiddWare.MYLOG_SWITCH) {
            LogManagerMiddWare.MiddAndTransD(logTag, "ApduCommandBuild type = " + cmd);
            LogManagerMiddWare.MiddAndTransD(logTag, "ApduCommandBuild param1 = " + p1);
            LogManagerMiddWare.MiddAndTransD(logTag, "ApduCommandBuild param2 = " + p2);
            LogManagerMiddWare.MiddAndTransD(logTag, "ApduCommandBuild param3 = " + apdu_data);
            LogManagerMiddWare.MiddAndTransD(logTag, "ApduCommandBuild param4 = " + le);
            LogManagerMiddWare.MiddAndTransI(logTag, "ApduCommandBuild 明文1 : " + apduEncrypt.ApduCommandBuild(cmd, p1, p2, apdu_data, le, false));
        }
        return apduEncrypt.ApduCommandBuild(cmd, p1, p2, apdu_data, le, true);
    }

    /**
     * Variant in which the caller chooses the encryption flag; createSessionKey passes false so
     * that its commands are built unencrypted.
     */
    private String buildApdu(byte cmd, int p1, int p2,
                                    String apdu_data, String le, boolean isEncrypt) {
        return apduEncrypt.ApduCommandBuild(cmd, p1, p2, apdu_data, le,
                isEncrypt);
    }

    /**
     * Fills a CertBuffer from a raw header. Bytes 0-1, 2-3 and 4-5 are the big-endian keyId,
     * keyType and length, bytes 6-9 are single-byte fields, and anything after byte 9 goes into
     * extraData. The buffer must hold at least 10 bytes, and extraData must be large enough for
     * the rest. Returns false only when an argument is null.
     */
    private boolean parseHeader(byte[] buffer, CertBuffer header) {
        boolean result = true;
        if ((null == buffer) || (null == header)) {
            result = false;
        } else {
            byte temp[] = new byte[2];
            HexUtil.copyBytes(temp, buffer, 0, 0, 2);
            // Shift binds tighter than & and |, so this is (temp[0] << 8) & 0xff00 combined with
            // temp[1] & 0xff, and the masks stop sign extension. Example: bytes 0x01 and 0x80 give
            // 0x0180 = 384, not a negative number.
            header.keyId = temp[0] << 8 & 0xff00 | temp[1] & 0xff;
            HexUtil.copyBytes(temp, buffer, 0, 2, 2);
            header.keyType = temp[0] << 8 & 0xff00 | temp[1] & 0xff;
            HexUtil.copyBytes(temp, buffer, 0, 4, 2);
            header.length = temp[0] << 8 & 0xff00 | temp[1] & 0xff;
            header.algorithm = buffer[6];
            header.usage = buffer[7];
            header.version = buffer[8];
            header.status = buffer[9];
            // validMask becomes 0x7f after the fixed fields and then gains 0x80 whether or not
            // extra data was present, so any non-null input ends with 0xff.
            header.validMask = 0;
            header.validMask |= 0x7f;
            if (buffer.length > 10) {
                HexUtil.copyBytes(header.extraData, buffer, 0, 10, buffer.length - 10);
            }
            header.validMask |= 0x80;
        }
        return result;
    }

    /**
     * Reads the card's key record and returns bytes 2 to 129 of it as hex, or null if any step
     * fails. The first TYPE_QUERY must answer 0x9000. A query with 0x87 follows; if it answers
     * 0x6A82, a query with 0xF6 is sent and 0x87 is retried. The record is then checked by
     * verifySignature with key as the verifying key, and a failed check also yields null.
     */
    private String readCardKey(BankDevice device, String key) {
        String result = null;
        String str_cmd = null;
        ApduResponse response = new ApduResponse();
        str_cmd = buildApdu(TYPE_QUERY, 0, 0, "", "");
        int nRet = sendCommand(device, str_cmd, response);
        if (nRet != STATUS_OK) {
            return (result);
        }
        if (response.sw == 0x9000) {
            str_cmd = buildApdu(TYPE_QUERY, 0, 0x87, "", "");
            nRet = sendCommand(device, str_cmd, response);
            if (nRet != STATUS_OK) {
                return (result);
            }

            if (response.sw == 0x6a82) {
                str_cmd = buildApdu(TYPE_QUERY, 0, 0xf6, "", "");
                nRet = sendCommand(device, str_cmd, response);
                if (nRet != STATUS_OK) {
                    return (result);
                }
                if (response.sw != 0x9000) {
                    return (result);
                }
                str_cmd = buildApdu(TYPE_QUERY, 0, 0x87, "", "");
                nRet = sendCommand(device, str_cmd, response);
                if (nRet != STATUS_OK) {
                    return (result);
                }
                if (response.sw != 0x9000) {
                    return (result);
                }
            } else if (response.sw != 0x9000) {
                return (result);
            }
            byte[] bytes = new byte[128];
            HexUtil.copyBytes(bytes, response.data, 0, 0x02, 128);
            result = HexUtil.bytesToHex(bytes);
            // The input checked by verifySignature is the whole reply, response.length bytes, not
            // just the 128 bytes extracted above.
            String sign = HexUtil.toHexString(response.data, response.length);
            nRet = verifySignature(device, key, sign);
            if (nRet != 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * 获取设备信息
     *
     * @return 错误码
     */
    public int getDeviceInfo(DeviceInfo devInfo) {
        int nRet = STATUS_OK;

        if (null == devInfo) {
            nRet = 0x10000003;
        } else {
            devInfo.hardwareVersion.major = 1;
            devInfo.hardwareVersion.minor = 0;
            devInfo.softwareVersion.major = 1;
            devInfo.softwareVersion.minor = 0;
            devInfo.buildDate = "20120116";
            devInfo.manufacturer = "Example Card Corporation";
            devInfo.description = "Application Service Provider 5.0";
        }
        return nRet;
    }

    /**
     * Returns the card's status word when the transport succeeds, so success reads as 0x9000
     * rather than STATUS_OK. A transport failure returns its own code.
     */
    public int readCardState(BankDevice device) {
        int nRet = STATUS_OK;

        ApduResponse response = new ApduResponse();
        String pszCmd = buildApdu(CMD_GET_VERSION, 0, 0, "", "");
        nRet = sendCommand(device, pszCmd, response);

        if (nRet == STATUS_OK)
            return response.sw;
        else
            return nRet;
    }

    /**
     * Starts an on-card hash. hashAlg becomes the high byte of the first parameter: hashAlg 2
     * gives "02" + "00" = 0x0200 = 512. The second parameter is 0 and no data is sent.
     */
    public int digestInit(BankDevice device, byte hashAlg) {
        if (device == null) {

            return 0x10000003;
        }

        int nRet = 0;
        ApduResponse response = new ApduResponse();
        int p1p2 = Integer.parseInt(HexUtil.intToHex(hashAlg, 2) + "00", 16);

        String pszCmd = buildApdu(CMD_DIGEST_INIT, p1p2, 0, "", "");

        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }

        return nRet;
    }

    /**
     * Sends only when level is 0. cardType 0 selects 0x11 as the first parameter and any other
     * value selects 1. When sent, the card's status is returned as is, so success is 0x9000.
     */
    public int setLifecycle(BankDevice device, byte level, byte cardType) {
        int nRet = 0;
        ApduResponse response = new ApduResponse();
        int p1 = cardType == 0 ? 0x11 : 1;

        if (level == 0) {
            String pszCmd = buildApdu(CMD_SET_LIFECYCLE, p1, 0, "", "");
            nRet = sendCommand(device, pszCmd, response);
        }

        if (nRet == STATUS_OK) {
            return response.sw;
        } else {
            return nRet;
        }
    }

    /**
     * Selects file 0xADF1, then sends one PIN check built in one of several ways. With secure 0
     * the PIN goes in the clear: as ASCII for mode 1, as a fixed command carrying pinIndex for
     * mode 8, and as ready-made hex for other modes. With secure set, mode 3 RSA-encrypts the PIN
     * under the card's key, mode 4 sends the caller's hex unchanged, and other modes DES-encrypt
     * an 8-byte card challenge with the PIN as key. Returns 0x10000001 when the card key cannot be
     * read.
     */
    public int verifyPin(BankDevice device, byte secure, byte pinIndex,
                             String pin, byte pinFormat, byte mode) {
        if (device == null) {

            return 0x10000003;
        }

        int nRet = 0;
        String pszCmd = "";
        ApduResponse response = new ApduResponse();

        nRet = selectFile(device, 0xADF1, response);
        if (nRet == STATUS_OK) {
            if (secure == 0) {
                if (mode == 1) {
                    // pin.length() is the byte count here because asciiToHex turns each character
                    // into one byte. The other plain branch divides by 2 because there pin is
                    // already hex.
                    pszCmd = buildApdu(CMD_VERIFY_PLAIN, pinIndex, pin.length(), HexUtil.asciiToHex(pin), "");
                } else if (mode == 8) {
                    pszCmd = "003000" + HexUtil.intToHex(pinIndex, 2)
                            + "021E08";
                } else {
                    pszCmd = buildApdu(CMD_VERIFY_PLAIN, pinIndex, pin.length() / 2, pin, "");
                }
            } else {
                ApduResponse response2 = new ApduResponse();
                DesCipher encodeER = new DesCipher();

                if (mode == 3) {
                    // The card's own key is the RSA key used below, after readCardKey has checked
                    // it against publicKeyHex. A null result means the read or the check failed.
                    String str_sm2 = readCardKey(device, publicKeyHex);
                    if (str_sm2 == null) {
                        return 0x10000001;
                    }
                    // PKCS#1 type 2 padding block: 00 02, then random non-zero bytes
                    byte[] bb = new byte[128];
                    // Builds a 128-byte block. The tail of its hex form is later replaced by the
                    // PIN block, leaving random padding in front of it.
                    SecureRandom padding = new SecureRandom();
                    for (int i = 0; i < bb.length; i++) {
                        // nextInt(255) yields 0 to 254, so adding 1 keeps every padding byte
                        // between 1 and 255.
                        bb[i] = (byte) (padding.nextInt(255) + 1);
                    }
                    bb[0] = 0;
                    bb[1] = 2;
                    String paddingHex = HexUtil.bytesToHex(bb);
                    // Asks the card for a 4-byte challenge; its bytes are placed at the end of the
                    // encrypted block.
                    String strCmd = buildApdu(CMD_GET_CHALLENGE, 0x00, 0x04, "", "");
                    nRet = sendCommand(device, strCmd, response2);
                    if (nRet != STATUS_OK)
                        return (nRet);
                    if (response2.sw != 0x9000)
                        return (response2.sw);
                    byte[] b = new byte[response2.length];
                    HexUtil.copyBytes(b, response2.data, 0, 0, response2.length);
                    String strRandom = HexUtil.bytesToHex(b);
                    // The block is 00, one PIN-length byte, the PIN, then the challenge. Example:
                    // a 3-byte PIN and a 4-byte challenge make 9 bytes (18 hex chars), so the
                    // first 256 - 18 = 238 hex chars of padding are kept and the block stays at
                    // 128 bytes. The block must not exceed 256 hex chars, or substring throws.
                    String strTempIn = "00"
                            + HexUtil.intToHex(pin.length() / 2, 2) + pin
                            + strRandom;
                    // RsaCipher.crypt with mode 0 and the card's key returns hex, and half of its
                    // length is the byte count sent with the command.
                    String strEncryDate = RsaCipher.crypt(
                            HexUtil.hexToBytes(paddingHex.substring(0, paddingHex.length() - strTempIn.length()) + strTempIn), str_sm2,
                            Byte.valueOf((byte) 0));
                    pszCmd = buildApdu(CMD_VERIFY_SECURE, pinIndex, strEncryDate.length() / 2, strEncryDate, "");
                } else if (mode == 4) {
                    pszCmd = buildApdu(CMD_VERIFY_SECURE, pinIndex, pin.length() / 2, pin, "");
                } else {
                    // DES path: asks for an 8-byte challenge, one DES block, and encrypts it with
                    // the PIN as key.
                    nRet = sendCommand(device, buildApdu(CMD_GET_CHALLENGE, 0, 0x08, "", ""), response2);
                    if (nRet != STATUS_OK)
                        return (nRet);
                    if (response2.sw != 0x9000)
                        return (response2.sw);
                    byte[] b = new byte[response2.length];
                    HexUtil.copyBytes(b, response2.data, 0, 0, response2.length);
                    String strRandom = HexUtil.bytesToHex(b);
                    String strTemp;
                    // mode 2 takes precedence over pinFormat and uses triple DES. pinFormat 4
                    // hex-encodes an ASCII PIN to form the key; format 8 and every other format
                    // use the PIN as hex directly.
                    if (mode == 2) {
                        strTemp = encodeER.tripleEncrypt(strRandom, pin, true);
                    } else if (pinFormat == 4) {
                        strTemp = encodeER.encrypt(strRandom, HexUtil.asciiToHex(pin), true);
                    } else if (pinFormat == 8) {
                        strTemp = encodeER.encrypt(strRandom, pin, true);
                    } else {
                        strTemp = encodeER.encrypt(strRandom, pin, true);
                    }
                    pszCmd = buildApdu(CMD_VERIFY_SECURE, pinIndex, strTemp.length() / 2, strTemp, "");
                }
            }

            // A single send serves all branches. A transport failure returns its own code, and a
            // status other than 0x9000 is returned in place of 0.
            nRet = sendCommand(device, pszCmd, response);
            if (nRet == STATUS_OK && response.sw != 0x9000) {
                nRet = response.sw;
            }
        }

        return nRet;
    }

    /**
     * Selects file 0xADF1 and sends one change-PIN command. pinIndex must be 0 or 1 and both PINs
     * must be non-null. mode 4 sends both PINs as hex unchanged, and secure 0 sends both as ASCII.
     * mode 3 RSA-encrypts both under the card's key. Other secure modes encrypt an 8-byte
     * challenge with the old PIN and send the new PIN encrypted under the old one.
     */
    public int changePin(BankDevice device, byte secure, byte pinIndex,
                         String oldPin, String newPin, byte pinFormat, byte mode) {
        if (device == null || pinIndex < 0 || pinIndex > 1 || oldPin == null
                || newPin == null) {
            return 0x10000003;
        }

        int nRet = STATUS_OK;
        String pszCmd = "";

        ApduResponse response = new ApduResponse();
        nRet = selectFile(device, 0xADF1, response);

        if (nRet == STATUS_OK) {
            if (mode == 4) {
                // The old PIN goes in the data slot and the new PIN in the last slot of buildApdu.
                // The second parameter is their combined byte length.
                pszCmd = buildApdu(TYPE_UPDATE, pinIndex, oldPin.length() / 2 + newPin.length() / 2, oldPin, newPin);
            } else if (secure == 0) {
                // Both PINs are hex-encoded from ASCII, so each character adds one byte to the
                // length: two 6-character PINs give 12.
                pszCmd = buildApdu(TYPE_UNLOCK, (byte) (pinIndex & 0xFF), HexUtil.asciiToHex(oldPin).length() / 2 + HexUtil.asciiToHex(newPin).length() / 2, HexUtil.asciiToHex(oldPin), HexUtil.asciiToHex(newPin));
            } else {
                ApduResponse response2 = new ApduResponse();
                DesCipher encodeER = new DesCipher();

                if (mode == 3) {
                    String str_sm2 = readCardKey(device, publicKeyHex);
                    if (str_sm2 == null) {
                        return 0x10000001;
                    }
                    // PKCS#1 type 2 padding block: 00 02, then random non-zero bytes
                    byte[] bb = new byte[128];
                    SecureRandom padding = new SecureRandom();
                    for (int i = 0; i < bb.length; i++) {
                        bb[i] = (byte) (padding.nextInt(255) + 1);
                    }
                    bb[0] = 0;
                    bb[1] = 2;
                    String paddingHex = HexUtil.bytesToHex(bb);
                    String strCmd = buildApdu(CMD_GET_CHALLENGE, 0, 0x04, "", "");
                    nRet = sendCommand(device, strCmd, response2);

                    if (nRet != STATUS_OK)
                        return (nRet);
                    if (response2.sw != 0x9000)
                        return response2.sw;
                    byte[] b = new byte[response2.length];
                    HexUtil.copyBytes(b, response2.data, 0, 0, response2.length);
                    String strRandom = HexUtil.bytesToHex(b);
                    // The block is 00, old-PIN length, old PIN, new-PIN length, new PIN, then the
                    // challenge. Example: two 3-byte PINs and a 4-byte challenge make 13 bytes, so
                    // 256 - 26 = 230 hex chars of random padding stay in front.
                    String strTempIn = "00"
                            + HexUtil.intToHex(oldPin.length() / 2, 2) + oldPin
                            + HexUtil.intToHex(newPin.length() / 2, 2) + newPin
                            + strRandom;
                    LogManagerMiddWare.MiddAndTransD(logTag, "===ASP_ChangePIN strTempIn length =" + strTempIn.length());
                    String strEncryDate = RsaCipher.crypt(
                            HexUtil.hexToBytes(paddingHex.substring(0, paddingHex.length() - strTempIn.length()) + strTempIn),
                            str_sm2, Byte.valueOf((byte) 0));
                    pszCmd = buildApdu(
                            TYPE_UPDATE,
                            pinIndex,
                            strEncryDate.length() / 2,
                            strEncryDate, "");
                } else {
                    nRet = sendCommand(device, buildApdu(CMD_GET_CHALLENGE, 0, 0x08, "", ""), response2);
                    if (nRet != STATUS_OK)
                        return (nRet);
                    if (response2.sw != 0x9000)
                        return (response2.sw);
                    byte[] b = new byte[response2.length];
                    HexUtil.copyBytes(b, response2.data, 0, 0, response2.length);
                    String strrnd = HexUtil.bytesToHex(b);
                    String strTemp;
                    String strnewpin;
                    // In mode 2 the old PIN is the triple-DES key for both the challenge and the
                    // new PIN; the new PIN is first XORed with the challenge repeated twice. With
                    // an 8-byte challenge keyBytes is 16 bytes, so newPin must decode to at least
                    // 16 bytes for the loop to stay in range.
                    if (mode == 2) {
                        strTemp = encodeER.tripleEncrypt(strrnd, oldPin, true);
                        byte[] keyBytes = HexUtil.hexToBytes(strrnd + strrnd);
                        byte[] newPinBytes = HexUtil.hexToBytes(newPin);
                        for (int i = 0; i < keyBytes.length; i++) {
                            keyBytes[i] ^= newPinBytes[i];
                        }
                        strnewpin = encodeER.tripleEncrypt(HexUtil.bytesToHex(keyBytes), oldPin, true);
                    } else if (pinFormat == 4) {
                        strTemp = encodeER.encrypt(strrnd, HexUtil.asciiToHex(oldPin), true);
                        strnewpin = encodeER.encrypt(HexUtil.asciiToHex(newPin), HexUtil.asciiToHex(oldPin), true);
                    } else if (pinFormat == 8) {
                        strTemp = encodeER.encrypt(strrnd, oldPin, true);
                        strnewpin = encodeER.encrypt(newPin, oldPin, true);
                    } else {
                        strTemp = encodeER.encrypt(strrnd, oldPin, true);
                        strnewpin = encodeER.encrypt(newPin, oldPin, true);
                    }
                    // Sends the encrypted challenge and the encrypted new PIN as the two data
                    // parts, with their combined byte length.
                    pszCmd = buildApdu(TYPE_UPDATE, pinIndex, strTemp.length() / 2 + strnewpin.length() / 2, strTemp, strnewpin);
                }
            }

            if (debugLog) {
                HexUtil.dumpBytes("ASP_ChangePIN", pszCmd.getBytes());
            }

            nRet = sendCommand(device, pszCmd, response);
            HexUtil.copyBytes(new byte[20], response.data, 0, 0, 20);
            if (nRet == STATUS_OK && response.sw != 0x9000) {
                nRet = response.sw;
            }
        }

        return nRet;
    }

    /**
     * Reads a value into response. p1 and p2 are joined as two hex bytes into one parameter: p1 1
     * and p2 0x20 give "01" + "20" = 0x0120 = 288, and nLenResult is the second parameter.
     * response is written only on 0x9000, when the reply's data and length are copied into it.
     */
    public int readValue(BankDevice device, byte p1, int p2, int nLenResult,
                         ApduResponse response) {
        if (device == null) {
            return 0x10000003;
        }
        String pszCmd = "";
        int nRet = 0;
        ApduResponse resApdu = new ApduResponse();
        int pp2 = Integer.parseInt(HexUtil.intToHex(p1, 2)
                + HexUtil.intToHex(p2, 2), 16);
        pszCmd = buildApdu(CMD_READ_VALUE, pp2, nLenResult, "", "");
        nRet = sendCommand(device, pszCmd, resApdu);
        if (nRet == STATUS_OK) {
            if (resApdu.sw != 0x9000) {
                nRet = resApdu.sw;
            } else {
                HexUtil.copyBytes(response.data, resApdu.data, 0, 0,
                        resApdu.length);
                response.length = resApdu.length;
            }
        }

        return nRet;
    }

    /**
     * Restarts an on-card hash from a saved state. The data is digestedLength, formatted by
     * formatInt to 8 characters, followed by the state hex, and the length parameter is half the
     * total hex length. As in digestInit, hashAlg is the high byte of the first parameter.
     */
    public int digestInitWithState(BankDevice device, byte hashAlg, int digestedLength,
                           String state) {
        if (device == null || state == null) {
            return 0x10000003;
        }
        int nRet = 0;
        String str_cmd = null;
        String strValue = HexUtil.formatInt(digestedLength, 8);
        strValue = strValue + state;
        int length = strValue.length() / 2;
        ApduResponse response = new ApduResponse();
        int p1p2 = Integer.parseInt(HexUtil.intToHex(hashAlg, 2) + "00", 16);
        str_cmd = buildApdu(CMD_DIGEST_INIT, p1p2, length, strValue, "");
        nRet = sendCommand(device, str_cmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Sends only when p1 is 0. A transport failure becomes -1 rather than being passed on;
     * otherwise the raw status word is returned, so success reads as 0x9000.
     */
    public int checkAuthState(BankDevice device, byte p1,
                              ApduResponse response) {
        int nRet = STATUS_OK;
        String pszCmd = null;
        if (p1 == 0) {
            pszCmd = buildApdu(CMD_SET_LIFECYCLE, 0x12, 0, "", "");
            nRet = sendCommand(device, pszCmd, response);
        }
        if (nRet != STATUS_OK) {
            nRet = -1;
        } else {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Sends key, converted to hex, with CMD_PUT_KEY. The first parameter is the key's byte length
     * plus 2 and the second is type. A 0x61xx reply makes updateResponse fetch the waiting bytes
     * into response; otherwise 0x9000 maps to 0 and any other status is returned.
     */
    public int authenticate(BankDevice device, byte type,
                            ApduResponse response, String key) {
        String strKey = HexUtil.stringToHex(key);
        if (device == null || type <= 0 || type > 0xFFFF) {
            return 0x10000003;
        }

        int nRet = 0;
        String pszCmd = buildApdu(CMD_PUT_KEY, (byte) (strKey.length() / 2 + 2), type, strKey, "");
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK) {
            // The low byte of a 0x61xx status is the number of waiting bytes. Storing it in
            // response.length makes updateResponse pass that count with CMD_GET_RESPONSE. Example:
            // 0x6114 leads to a request for 0x14 = 20 bytes.
            if ((response.sw & 0xFF00) == 0x6100) {
                response.length = response.sw & 0xFF;
                nRet = updateResponse(device, response);
                if (nRet == STATUS_OK && response.sw != 0x9000) {
                    nRet = response.sw;
                }
            } else {
                nRet = response.sw == 0x9000 ? STATUS_OK : response.sw;
            }
        }
        return nRet;
    }

    /**
     * Sends a fixed command, treats its reply bytes as the random value, appends four zero bytes
     * and encrypts the result with userPin as key. The cryptogram is then sent after a second
     * fixed prefix. p4 2 selects triple DES and any other value single DES.
     */
    public int verifyCertificate(BankDevice device, byte type, String userPin,
                                 byte p3, byte p4) {
        String pszCmd1 = "";
        ApduResponse response = new ApduResponse();
        ApduResponse response1 = new ApduResponse();

        int nRet = 0;
        DesCipher encodeER = new DesCipher();

        pszCmd1 = "0084000004";
        nRet = sendCommand(device, pszCmd1, response1);

        if (nRet == STATUS_OK) {
            if (response1.sw != 0x9000) {

                nRet = response1.sw;
            } else {
                byte[] b = new byte[response1.length];
                HexUtil.copyBytes(b, response1.data, 0, 0, response1.length);
                String strRandom = HexUtil.bytesToHex(b);
                // Example: a 4-byte reply gives 8 hex chars, and the 8 zero chars bring it to 16,
                // one 8-byte DES block.
                String stringTemp = strRandom + "00000000";

                if (p4 == 2) {
                    pszCmd1 = "0082000008"
                            + encodeER.tripleEncrypt(stringTemp, userPin, true);
                } else {
                    pszCmd1 = "0082000008"
                            + encodeER.encrypt(stringTemp, userPin, true);
                }

                nRet = sendCommand(device, pszCmd1, response);
                if (nRet == STATUS_OK) {
                    if (response.sw != 0x9000) {
                        nRet = response.sw;
                    } else {
                        nRet = 0;
                    }
                }
            }
        }

        return nRet;
    }

    /**
     * ucTransKey must be 16 bytes. Gets a card challenge, encrypts it with that key and sends it
     * with CMD_EXTERNAL_AUTH, with blockCount as the first parameter. length 0 selects single DES
     * and any other value triple DES.
     */
    public int encryptBlock(BankDevice device, byte blockCount,
                            byte[] ucTransKey, byte length) {
        String pszCmd = null;

        if (device == null || ucTransKey.length != 16) {
            return 0x10000003;
        }
        ApduResponse response = new ApduResponse();
        int nRet = 0;
        // With AppConfig.shortChallenge the card is asked for 4 bytes and four zero bytes are
        // appended below, so the encrypted input is 8 bytes either way.
        if (AppConfig.shortChallenge) {
            pszCmd = buildApdu(CMD_GET_CHALLENGE, 0, 4, "", "");
        } else {
            pszCmd = buildApdu(CMD_GET_CHALLENGE, 0, 8, "", "");
        }
        nRet = sendCommand(device, pszCmd, response);

        if (nRet == STATUS_OK) {
            if (response.sw != 0x9000) {
                nRet = response.sw;
            } else {
                String strTem = "";
                DesCipher encodeER = new DesCipher();
                byte[] b = new byte[response.length];
                System
                        .arraycopy(response.data, 0, b, 0,
                                response.length);
                String strRandom = HexUtil.bytesToHex(b);
                strTem = HexUtil.bytesToHex(ucTransKey);
                if (AppConfig.shortChallenge) {
                    strRandom = strRandom + "00000000";
                }
                String strEncry = "";
                if (length == 0) {
                    strEncry = encodeER.encrypt(strRandom, strTem, true);
                } else {
                    strEncry = encodeER.tripleEncrypt(strRandom, strTem, true);
                }
                pszCmd = buildApdu(
                        CMD_EXTERNAL_AUTH,
                        (byte) (blockCount & 0xFF),
                        strEncry.length() / 2,
                        strEncry, "");
                nRet = sendCommand(device, pszCmd, response);
                if (nRet == STATUS_OK && response.sw != 0x9000) {
                    nRet = response.sw;
                }
            }
        }

        return nRet;
    }

    /**
     * Feeds whole blocks to an on-card hash. length must be a multiple of 64 (0 is allowed), and
     * data must hold at least that many bytes. hashAlg is the first parameter and length the
     * second; length 0 sends no data.
     */
    public int digestUpdate(BankDevice device, byte hashAlg, byte[] data,
                           int length) {
        int nRet = 0;
        String pszCmd = "";

        if (device == null || data == null || length % 64 != 0) {
            return 0x10000003;
        }

        ApduResponse response = new ApduResponse();
        byte[] bTemp = new byte[length];
        if (length == 0) {
            pszCmd = buildApdu(CMD_DIGEST_UPDATE, hashAlg, length, "", "");
        } else {
            HexUtil.copyBytes(bTemp, data, 0, 0, length);
            String strData = HexUtil.bytesToHex(bTemp);
            pszCmd = buildApdu(CMD_DIGEST_UPDATE, hashAlg, length, strData, "");
        }

        nRet = sendCommand(device, pszCmd, response);

        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }

        return nRet;
    }

    /**
     * Sends the last bytes of the hash input; unlike digestUpdate, length need not be a multiple
     * of 64. A negative transport code is returned at once. 0x9000 gives 0; on 0x61xx,
     * updateResponse fetches the waiting bytes into response and their status decides the result.
     */
    public int digestFinal(BankDevice device, byte hashAlg, byte[] data,
                              int length, ApduResponse response) {
        int nRet = 0;
        String pszCmd = "";

        if (device == null || data == null) {
            return 0x10000003;
        }

        byte[] bTemp = new byte[length];
        HexUtil.copyBytes(bTemp, data, 0, 0, length);
        String strData = HexUtil.bytesToHex(bTemp);
        pszCmd = buildApdu(CMD_DIGEST_FINAL, hashAlg, length, strData, "");

        nRet = sendCommand(device, pszCmd, response);
        if (nRet < 0) {
            return nRet;
        }
        if (response.sw == 0x9000) {
            nRet = STATUS_OK;
        } else if ((response.sw & 0xFF00) == 0x6100) {
            response.length = response.sw & 0xFF;
            nRet = updateResponse(device, response);
            if (nRet < 0) {
                return nRet;
            }
            if (response.sw != 0x9000) {
                nRet = response.sw;
            } else {
                nRet = STATUS_OK;
            }
        }
        return nRet;
    }

    /**
     * Sends the 8-byte key and the 8-byte data with TYPE_UPDATE, with type as the first parameter.
     * With AppConfig.rsaMutualAuth both are RSA-encrypted under the card's key together with a
     * 4-byte challenge. Otherwise an 8-byte challenge and the data are each DES-encrypted with
     * key, using single DES when p2 is 0 and triple DES otherwise.
     */
    public int mutualAuth(BankDevice device, byte type, byte[] key,
                          byte[] data, byte p2) {
        int nRet = 0;
        String pszCmd = "";
        if (device == null || key.length != 8 || data.length != 8) {
            return 0x10000003;
        }

        ApduResponse response = new ApduResponse();
        ApduResponse response1 = new ApduResponse();
        DesCipher encodeER = new DesCipher();

        String strKey = HexUtil.bytesToHex(key);
        String strData = HexUtil.bytesToHex(data);
        if (AppConfig.rsaMutualAuth) {
            String str_sm2 = readCardKey(device, publicKeyHex);
            if (str_sm2 == null) {
                return 0x10000001;
            }
            // PKCS#1 type 2 style padding block: 00 02 FF .. FF
            byte[] bb = new byte[128];
            // The padding here is all 0xFF rather than random, so only the 00 02 prefix and the
            // payload vary between calls.
            Arrays.fill(bb, (byte) 0xff);
            bb[0] = 0;
            bb[1] = 2;
            String paddingHex = HexUtil.bytesToHex(bb);
            String strCmd = buildApdu(CMD_GET_CHALLENGE, 0, 0x04, "", "");
            nRet = sendCommand(device, strCmd, response1);
            if (nRet != STATUS_OK)
                return (nRet);
            if (response1.sw != 0x9000)
                return (response1.sw);
            byte[] b = new byte[response1.length];
            HexUtil.copyBytes(b, response1.data, 0, 0, response1.length);
            String strRandom = HexUtil.bytesToHex(b);
            // The block is 00, key length, key, data length, data, challenge: 1 + 1 + 8 + 1 + 8 +
            // 4 = 23 bytes (46 hex). That leaves the first 256 - 46 = 210 hex chars of the 00 02
            // FF block in front.
            String strTempIn = "00"
                    + HexUtil.intToHex(strKey.length() / 2, 2) + strKey
                    + HexUtil.intToHex(strData.length() / 2, 2) + strData
                    + strRandom;

            String strEncryDate = RsaCipher.crypt(
                    HexUtil.hexToBytes(paddingHex.substring(0, paddingHex.length() - strTempIn.length()) + strTempIn),
                    str_sm2, Byte.valueOf((byte) 0));

            pszCmd = buildApdu(
                    TYPE_UPDATE,
                    type,
                    strEncryDate.length() / 2,
                    strEncryDate, "");
        } else {
            nRet = sendCommand(device, buildApdu(CMD_GET_CHALLENGE, 0, 0x08, "", ""), response);
            if (nRet != STATUS_OK)
                return (nRet);
            if (response.sw != 0x9000)
                return response.sw;
            String strTem = "";
            byte[] b = new byte[response.length];
            System
                    .arraycopy(response.data, 0, b, 0, response.length);
            String strRandom = HexUtil.bytesToHex(b);

            if (p2 == 0) {
                strTem = encodeER.encrypt(strRandom, strKey, true);
                strData = encodeER.encrypt(strData, strKey, true);
            } else {
                strTem = encodeER.tripleEncrypt(strRandom, strKey, true);
                strData = encodeER.tripleEncrypt(strData, strKey, true);
            }

            pszCmd = buildApdu(
                    TYPE_UPDATE,
                    type,
                    strTem.length() / 2 + strData.length() / 2,
                    strTem, strData);
        }
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }

        return nRet;
    }

    /**
     * Selects fileId, then reads a key header with keyType (0 or 1) as the first parameter and 0xA
     * as the second, and parses it into header. A 0x61xx status fetches the waiting bytes and
     * appends them; a 0x6Cxx status resends with the low byte as the length. Any other non-0x9000
     * status is returned.
     */
    public int readCertHeader(BankDevice device, int fileId, byte keyType,
                           CertBuffer header) {
        if (device == null || header == null) {
            return 0x10000003;
        }
        if (keyType != 0 && keyType != 1) {
            return 0x10000003;
        }

        int nRet = 0;
        String pszCmd = null;
        ApduResponse response = new ApduResponse();
        nRet = selectDedicatedFile(device, fileId);
        if (nRet == STATUS_OK) {
            if (keyType == 0) {
                pszCmd = buildApdu(CMD_READ_KEY_INFO, 0, 0xA, "", "");
            } else {
                pszCmd = buildApdu(CMD_READ_KEY_INFO, 1, 0xA, "", "");
            }

            nRet = sendCommand(device, pszCmd, response);
            byte[] data = null;
            if (nRet == STATUS_OK) {
                if (response.sw != 0x9000) {
                    if (((response.sw & 0xFF00) != 0x6C00)
                            && ((response.sw & 0xFF00) != 0x6100)) {
                        return response.sw;
                    }
                    ApduResponse respTemp = null;

                    if ((response.sw & 0xFF00) == 0x6100) {
                        respTemp = new ApduResponse();
                        respTemp.length = response.sw & 0xFF;
                        nRet = updateResponse(device, respTemp);
                        response.sw = respTemp.sw;

                        // Appends the fetched bytes after those already held. Example: 10 bytes
                        // received with status 0x6105 lead to a 5-byte fetch copied at offset 10,
                        // giving a length of 15.
                        int off = response.length;
                        response.length = off + respTemp.length;
                        HexUtil.copyBytes(response.data, respTemp.data, off, 0, respTemp.length);
                    } else {
                        // The resend overwrites response entirely, so only the second reply is
                        // parsed.
                        pszCmd = buildApdu(CMD_READ_KEY_INFO, keyType, (byte) (response.sw & 0xFF), "", "");

                        nRet = sendCommand(device, pszCmd, response);
                    }
                    if (nRet != STATUS_OK) {
                        return nRet;
                    }
                    if (response.sw != 0x9000) {
                        return response.sw;
                    }
                }
                data = new byte[response.length];
                HexUtil.copyBytes(data, response.data, 0, 0, response.length);
                parseHeader(data, header);
            }
        }
        return nRet;
    }

    /**
     * mode 0 or 1 becomes the first parameter and index the second; any other mode returns
     * 0x10000003.
     */
    public int setRecordIndex(BankDevice device, int index, byte mode) {
        if (device == null || (mode != 0 && mode != 1)) {
            return 0x10000003;
        }

        int nRet = 0;
        String pszCmd = "";
        ApduResponse response = new ApduResponse();

        if (mode == 0) {
            pszCmd = buildApdu(CMD_LOCK, 0, index, "", "");
        } else {
            pszCmd = buildApdu(CMD_LOCK, 1, index, "", "");
        }

        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * mode is cast to byte before it becomes the second parameter, so only its low 8 bits are
     * kept.
     */
    public int setCardMode(BankDevice device, int mode) {

        if (device == null) {
            return 0x10000003;
        }

        int nRet = STATUS_OK;
        String pszCmd = "";
        ApduResponse response = new ApduResponse();

        pszCmd = buildApdu(CMD_SET_MODE, 0, (byte) mode, "", "");
        nRet = sendCommand(device, pszCmd, response);

        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Selects fileId with TYPE_SELECT. Any 0x61xx status counts as success along with 0x9000, and
     * no waiting data is fetched.
     */
    public int selectFile(BankDevice device, int fileId,
                          ApduResponse response) {
        String pszCmd = buildApdu(TYPE_SELECT, 0, fileId, "", "");
        int nRet = STATUS_OK;

        ApduResponse resApdu = new ApduResponse();

        nRet = sendCommand(device, pszCmd, resApdu);
        if (nRet == STATUS_OK && (resApdu.sw & 0xff00) != 0x6100
                && resApdu.sw != 0x9000) {
            nRet = resApdu.sw;
        }

        return nRet;
    }

    /**
     * Sends CMD_SIGN with fileId, which must be 1 to 0xFFFF, as the second parameter and collects
     * the result in response. A plain 0x9000 returns 0. A status of exactly 0x6100 is read as a
     * 256-byte result in two fetches. Any other 0x61xx means one fetch of the count in its low
     * byte.
     */
    public int sign(BankDevice device, int fileId, ApduResponse response,
                          int keyLength) {
        if (device == null) {
            return 0x10000003;
        }

        int nRet = 0;
        String pszCmd = "";

        if (fileId <= 0 || fileId > 0xFFFF)
            return 0x10000003;

        pszCmd = buildApdu(CMD_SIGN, 0, fileId, "", "");
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            // Example: status 0x6100 leads to a 128-byte fetch copied to offset 0. The card must
            // then answer 0x61xx, say 0x6180, and a fetch of 0x80 = 128 bytes fills offsets 128 to
            // 255, after which length is set to 256. A non-0x61xx answer to the first fetch
            // becomes the result.
            if (response.sw == 0x6100) {
                ApduResponse respTemp = new ApduResponse();
                respTemp.length = 128;

                nRet = updateResponse(device, respTemp);
                if (nRet == STATUS_OK) {
                    if ((respTemp.sw & 0xFF00) != 0x6100) {
                        nRet = respTemp.sw;
                    } else {
                        HexUtil.copyBytes(response.data, respTemp.data,
                                0, 0, respTemp.length);
                        respTemp.length = respTemp.sw & 0xFF;

                        nRet = updateResponse(device, respTemp);
                        if (nRet == STATUS_OK) {
                            if (respTemp.sw != 0x9000) {
                                nRet = respTemp.sw;
                            } else {
                                HexUtil.copyBytes(response.data, respTemp.data,
                                        128, 0, respTemp.length);
                                response.length = 256;

                                nRet = STATUS_OK;
                            }
                        }
                    }
                }
            } else if ((response.sw & 0xFF00) == 0x6100) {
                response.length = response.sw & 0xFF;
                nRet = updateResponse(device, response);
                if (nRet == STATUS_OK) {
                    if (response.sw != 0x9000) {
                        nRet = response.sw;
                    } else {
                        nRet = STATUS_OK;
                    }
                }

            } else {
                nRet = response.sw;
            }
        }

        return nRet;
    }

    /**
     * Runs a key operation on the hex block with key privateKeyId, which must be 1 to 0xFFFF. For
     * keyBits 0x800 (2048), block must hold at least 512 hex chars. Three CMD_PRIVATE_KEY_OP_PART
     * commands are sent with first parameters 0x200, 0x300 and 0x302: the first carries the key id
     * and no data, the others the first and second 128 bytes. Any other keyBits sends one
     * CMD_PRIVATE_KEY_OP with 128 as the second parameter.
     */
    public int signWithPrivateKey(BankDevice device, int privateKeyId, ApduResponse response,
                         int keyBits, String block) {
        if (device == null) {
            return 0x10000003;
        }
        int nRet = 0;
        String pszCmd = "";
        if (privateKeyId <= 0 || privateKeyId > 0xFFFF) {
            return 0x10000003;
        }

        if (keyBits == 0x800) {
            String strData1 = block.substring(0, 256);
            String strData2 = block.substring(256, 512);
            int p1p2 = 0x200;

            pszCmd = buildApdu(CMD_PRIVATE_KEY_OP_PART, p1p2, privateKeyId, "", "");
            nRet = sendCommand(device, pszCmd, response);
            if (nRet != STATUS_OK)
                return nRet;

            p1p2 = 0x300;
            pszCmd = buildApdu(CMD_PRIVATE_KEY_OP_PART, p1p2, 0, strData1, "");
            nRet = sendCommand(device, pszCmd, response);
            if (nRet != STATUS_OK)
                return nRet;

            p1p2 = 0x302;
            pszCmd = buildApdu(CMD_PRIVATE_KEY_OP_PART, p1p2, 0, strData2, "");
        } else {
            pszCmd = buildApdu(CMD_PRIVATE_KEY_OP, privateKeyId, 128, block, "");
        }
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            // The reply is assembled as in sign: exactly 0x6100 yields 256 bytes from two 128-byte
            // fetches, and any other 0x61xx means a single fetch.
            if (response.sw == 0x6100) {
                ApduResponse respTemp = new ApduResponse();
                respTemp.length = 128;

                nRet = updateResponse(device, respTemp);
                if (nRet == STATUS_OK) {
                    if ((respTemp.sw & 0xFF00) != 0x6100) {
                        nRet = respTemp.sw;
                    } else {
                        HexUtil.copyBytes(response.data, respTemp.data,
                                0, 0, respTemp.length);
                        respTemp.length = respTemp.sw & 0xFF;

                        nRet = updateResponse(device, respTemp);
                        if (nRet == STATUS_OK) {
                            if (respTemp.sw != 0x9000) {
                                nRet = respTemp.sw;
                            } else {
                                HexUtil.copyBytes(response.data, respTemp.data,
                                        128, 0, respTemp.length);
                                response.length = 256;
                            }
                        }
                    }
                }
            } else if ((response.sw & 0xFF00) == 0x6100) {
                response.length = response.sw & 0xFF;
                nRet = updateResponse(device, response);
                if (nRet == STATUS_OK && response.sw != 0x9000) {
                    nRet = response.sw;
                }
            } else {
                nRet = response.sw;
            }
        }

        return nRet;
    }

    /**
     * Writes data to file fileId in 235-byte chunks starting at offset. Each chunk has its file
     * position as the first parameter and its size as the second. Example: 500 bytes go as chunks
     * at offset and offset + 235, then the last 30 bytes at offset + 470. The first failure is
     * returned at once and earlier chunks stay written; empty data sends nothing after the select.
     */
    public int writeFileChunks(BankDevice device, int fileId, int offset,
                               byte[] data) {
        if (device == null) {
            return 0x10000003;
        }
        int nRet = 0;

        final int chunkSize = 235;
        byte[] temp = new byte[chunkSize];
        int fileSize = data.length;

        nRet = selectDedicatedFile(device, fileId);
        if (nRet != STATUS_OK) {
            return nRet;
        }
        ApduResponse response = new ApduResponse();
        for (int block = 0; block < fileSize / chunkSize; block++) {
            HexUtil.copyBytes(temp, data, 0, block * chunkSize, chunkSize);
            int position = offset + (chunkSize * block);

            String pszCmd = buildApdu(CMD_WRITE_DATA, position, chunkSize, HexUtil.encodeHex(temp), "");
            nRet = sendCommand(device, pszCmd, response);
            if (nRet != STATUS_OK) {
                return nRet;
            }
            if (response.sw != 0x9000) {
                return response.sw;
            }
        }
        int restSize = fileSize % chunkSize;

        if (restSize != 0) {
            byte[] rest = new byte[restSize];

            HexUtil.copyBytes(rest, data, 0, fileSize - restSize,
                    restSize);

            int position = offset + (fileSize - restSize);
            String pszCmd = buildApdu(CMD_WRITE_DATA, position, restSize, HexUtil.encodeHex(rest), "");
            nRet = sendCommand(device, pszCmd, response);
            if (nRet != STATUS_OK) {
                return nRet;
            }
            if (response.sw != 0x9000) {
                return response.sw;
            }
        }

        return nRet;
    }

    /**
     * Reads fileSize bytes of file fileId, starting at offset, into response.data. It uses
     * 235-byte reads and then one read for the remainder, and sets response.length to the final
     * size. response.data must hold that many bytes. Returns 0x10000003 when device or response is
     * null; otherwise it returns the select result or the first failure.
     */
    public int readFileChunks(BankDevice device, int fileId, int offset, int fileSize,
                        ApduResponse response, boolean sizeFromHeader) {
        int nRet;
        if (device != null && response != null) {
            ApduResponse respTemp = new ApduResponse();
            nRet = selectDedicatedFile(device, fileId);
            if (nRet == STATUS_OK) {
                int block = 0;
                // fileSize / 235 is recomputed on each pass, so a size taken from the header below
                // changes how many full blocks are read. If fileSize starts below 235 the loop
                // never runs, and the header size is not applied.
                while (block < fileSize / 235) {
                    nRet = sendCommand(device, buildApdu(CMD_READ_CERT_DATA, offset + block * 235, 235, "", ""), respTemp);
                    if (nRet != STATUS_OK) {
                        return nRet;
                    }
                    if (respTemp.sw == 0x9000) {
                        HexUtil.copyBytes(response.data, respTemp.data, block * 235, 0, 235);
                        if (block == 0 && sizeFromHeader) {
                            // the first two bytes hold the length of the data that follows
                            byte[] lenBytes = new byte[2];
                            HexUtil.copyBytes(lenBytes, respTemp.data, 0, 0, 2);
                            // Example: length bytes 01 F4 give 500, plus 2 for the length bytes
                            // makes 502. That means two full reads (470 bytes) and a 32-byte read
                            // at offset + 470.
                            fileSize = Integer.parseInt(HexUtil.bytesToHex(lenBytes), 16) + 2;
                            LogManagerMiddWare.MiddAndTransD(logTag, "ASP_ReadFile nSize =" + fileSize);
                        }
                        block++;
                        continue;
                    }
                    // Only the first read may answer 0x6Cxx. Its low byte becomes fileSize and the
                    // loop stops. Example: a 470-byte request answered with 0x6C40 leads to one
                    // 64-byte read at offset.
                    if (block != 0 || (respTemp.sw & 0xFF00) != 0x6C00) {
                        return respTemp.sw;
                    }
                    fileSize = respTemp.sw & 0xFF;
                    break;
                }
                int restSize = fileSize % 235;
                if (restSize != 0) {
                    nRet = sendCommand(device, buildApdu(CMD_READ_CERT_DATA, offset + fileSize - restSize, restSize, "", ""), respTemp);
                    if (nRet != STATUS_OK) {
                        return nRet;
                    }
                    if (respTemp.sw != 0x9000) {
                        return respTemp.sw;
                    }
                    HexUtil.copyBytes(response.data, respTemp.data, fileSize - restSize, 0, fileSize % 235);
                }
                response.length = fileSize;
                return nRet;
            }
        } else {
            nRet = 0x10000003;
        }
        return nRet;
    }

    /**
     * Sends CMD_READ_BLOCK with secureArea and p1 as parameters, replying into retData. cardData
     * -1 sends no data. Otherwise cardData goes as one byte, followed by p1Data as two bytes when
     * p1 is 3: cardData 5, p1 3 and p1Data 0x1234 give "05" + "1234". A 0x61xx status makes
     * updateResponse fetch the waiting bytes into retData.
     */
    public int readSecureArea(BankDevice device, int secureArea, int p1,
                              int cardData, ApduResponse retData, int p1Data) {

        if (device == null) {
            return 0x10000003;
        }

        int nRet = 0;
        String str_cmd = null;

        ApduResponse response = null;
        if (cardData == -1) {
            str_cmd = buildApdu(CMD_READ_BLOCK, secureArea, p1, "", "");
        } else {
            String str_p1 = "";
            if (p1 == 3) {
                str_p1 = HexUtil.intToHex(p1Data, 4);
            }

            str_cmd = buildApdu(CMD_READ_BLOCK, secureArea, p1,
                    HexUtil.intToHex(cardData, 2) + str_p1, "");
        }
        response = retData;
        nRet = sendCommand(device, str_cmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            if ((response.sw & 0xFF00) == 0x6100) {
                retData.length = response.sw & 0xFF;
                nRet = updateResponse(device, retData);
            } else {
                nRet = response.sw;
            }

        }
        return nRet;
    }

    /**
     * Reads certificate 0x8D into certData as hex; any other id sends nothing and returns 0. The
     * first read addresses the id and offset together, and its first two bytes give the
     * certificate length. Later reads pass only the running offset, chunkLength bytes each, and
     * the last read is shorter.
     */
    public int readCertChain(BankDevice device, int cardID,
                             int offset, ApduResponse response, int chunkLength) {
        if (device == null || response == null) {
            return 0x10000003;
        }

        int nRet = 0;
        String pszCmd = "";

        if (cardID == 0x8D) {
            // The first parameter joins cardID and offset as two hex bytes: offset 0 gives 0x8D00.
            pszCmd = buildApdu(CMD_READ_CERT_DATA, Integer.parseInt(
                    HexUtil.intToHex(cardID, 2)
                            + HexUtil.intToHex(offset, 2), 16), chunkLength, "", "");
            LogManagerMiddWare.MiddAndTransE(logTag, "读取证书指令：第一条  = " + pszCmd);
            nRet = sendCommand(device, pszCmd, response);
            responseData = response.data;
            certData += HexUtil.bytesToHex(response.data).substring(0,
                    chunkLength * 2);

            if (nRet == STATUS_OK) {
                String strCertLen = HexUtil.bytesToHex(response.data).substring(0, 4);// 获取证书数据的总长度
                LogManagerMiddWare.MiddAndTransE(logTag, "读取证书指令：获取证书数据的总长度  strCertLen = " + strCertLen);
                int intCertLen = Integer.parseInt(strCertLen, 16);
                LogManagerMiddWare.MiddAndTransE(logTag, "读取证书指令：获取证书数据的总长度  intCertLen = " + intCertLen);

                // the last chunk also carries the two length bytes
                int lastChunkLength = intCertLen % chunkLength + 2;
                offset += chunkLength;

                for (int i = 1; i <= intCertLen / chunkLength; i++) {
                    if (i != intCertLen / chunkLength) {
                        pszCmd = buildApdu(CMD_READ_CERT_DATA, offset, chunkLength, "", "");

                        LogManagerMiddWare.MiddAndTransE(logTag, "读取证书指令：for循环里的第" + i + "条strCommand = " + pszCmd);
                        nRet = sendCommand(device, pszCmd, response);
                        if (nRet != STATUS_OK)
                            return (nRet);
                        certData += HexUtil.bytesToHex(response.data).substring(0,
                                chunkLength * 2);
                        LogManagerMiddWare.MiddAndTransE(logTag, "读取证书指令返回的证书数据(for循环的 " + i + " 次)：  strCertAll = " + certData);
                        offset += chunkLength;

                    } else {
                        pszCmd = buildApdu(CMD_READ_CERT_DATA, offset, lastChunkLength, "", "");
                        LogManagerMiddWare.MiddAndTransE(logTag, "读取证书指令：最后一条strCommand = " + pszCmd);
                        nRet = sendCommand(device, pszCmd, response);
                        if (nRet != STATUS_OK)
                            return (nRet);
                        certData += HexUtil.bytesToHex(response.data).substring(0,
                                lastChunkLength * 2);
                        LogManagerMiddWare.MiddAndTransE(logTag, "读取证书指令返回的证书数据(for循环的 " + i + " 次)：  strCertAll = " + certData);
                    }
                }
            }
        }
        return nRet;
    }

    /**
     * Builds the file description from fixed-width hex fields. It holds fileType (2 hex chars),
     * fileId (4), fileSize (4), the five values after them (2 each) and a trailing zero (2). That
     * is 22 hex chars, so the length parameter is 11.
     */
    public int createFile(BankDevice device, int fileType,
                                 int fileId, int fileSize, int powerPollThreshold,
                                 int outputPower, int scanEnabled, int scanDelay, int p8) {
        if (device == null) {
            return 0x10000003;
        }

        int nRet = 0;
        String pszCmd;
        String pszDataInfo = HexUtil.intToHex(fileType, 2)
                + HexUtil.intToHex(fileId, 4)
                + HexUtil.intToHex(fileSize, 4)
                + HexUtil.intToHex(powerPollThreshold, 2)
                + HexUtil.intToHex(outputPower, 2)
                + HexUtil.intToHex(scanEnabled, 2)
                + HexUtil.intToHex(scanDelay, 2)
                + HexUtil.intToHex(p8, 2)
                + HexUtil.intToHex(0, 2);// 预留两个字节
        pszCmd = buildApdu(CMD_CREATE_FILE, 0, pszDataInfo.length() / 2,
                pszDataInfo, "");

        ApduResponse response = new ApduResponse();

        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Loads a certificate record made of tag-length-value items: 01 with the 2-byte appId, 02 with
     * the 2-byte keyVersion, 03 with userKey, 04 with validity and 05 with systemKey. userKey and
     * systemKey carry one-byte lengths taken from their hex. validity is inserted as given, so it
     * must already be 4 bytes of hex to match its fixed length byte.
     */
    public int writeCertInfo(BankDevice device, CertInfo info) {

        int nRet = 0;
        if (device != null && info != null) {

            String strUKey = info.userKey;
            String strSysKey = info.systemKey;
            ApduResponse response = new ApduResponse();
            int cardId = 0;
            int c = strUKey.length() / 2;
            int pszLen = c + 10 + 4 + 2 + strSysKey.length() / 2;
            String pzData = "0102"
                    + HexUtil.intToHex(info.appId, 4)
                    + "0202"
                    + HexUtil.intToHex(info.keyVersion,
                    4) + "03"
                    + HexUtil.intToHex(c, 2) + strUKey + "0404"
                    + info.validity + "05"
                    + HexUtil.intToHex(strSysKey.length() / 2, 2) + strSysKey;
            String pszCmd = buildApdu(CMD_LOAD_CERT, cardId, pszLen, pzData, "");

            nRet = sendCommand(device, pszCmd, response);

            if (nRet == STATUS_OK && response.sw != 0x9000) {
                nRet = response.sw;
            }
        } else {
            nRet = 0x10000003;
        }

        return nRet;
    }

    public int checkConnection(BankDevice device, ApduResponse response) {
        return 0;
    }

    /**
     * Asks with 0xFF as the length, and p2 is the first parameter. A 0x6Cxx reply is retried with
     * the exact length from its low byte; for example 0x6C0A leads to a resend asking for 10.
     */
    public int readPinTries(BankDevice device, ApduResponse response, int p2) {
        int nRet = STATUS_OK;
        if (device == null || response == null) {
            return 0x10000003;
        }

        String pszCmd = buildApdu(CMD_READ_BINARY, p2, 0xFF, "", "");
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            if ((response.sw & 0xFF00) != 0x6C00) {
                nRet = response.sw;
            } else {
                pszCmd = buildApdu(CMD_READ_BINARY, p2, response.sw & 0xFF, "", "");

                nRet = sendCommand(device, pszCmd, response);
                if (nRet == STATUS_OK && response.sw != 0x9000) {
                    nRet = response.sw;
                }
            }
        }
        return nRet;
    }

    /**
     * Encrypts an 8-byte card challenge with single DES under NewCIDKey and sends it with
     * CMD_VERIFY_SECURE and 0 as the first parameter.
     */
    public int changeKey(BankDevice device, String NewCIDKey) {
        int nRet = 0;
        String strCmd = "";
        ApduResponse response = new ApduResponse();
        ApduResponse response1 = new ApduResponse();
        DesCipher encodeER = new DesCipher();

        int sendRet = sendCommand(device, buildApdu(CMD_GET_CHALLENGE, 0, 8, "", ""), response1);
        if (sendRet != STATUS_OK) {
            nRet = sendRet;
        } else if (response1.sw != 0x9000) {
            nRet = response1.sw;
        } else {
            byte[] b = new byte[response1.length];
            HexUtil
                    .copyBytes(b, response1.data, 0, 0,
                            response1.length);
            String strRandom = HexUtil.bytesToHex(b);
            String strEncry = encodeER.encrypt(strRandom, NewCIDKey, true);

            strCmd = buildApdu(CMD_VERIFY_SECURE, 0,
                    strEncry.length() / 2, strEncry, "");
            nRet = sendCommand(device, strCmd, response);

            if (nRet == STATUS_OK && response.sw != 0x9000) {
                nRet = response.sw;
            }
        }

        return nRet;
    }

    /**
     * Builds its command as plain hex rather than through buildApdu, so it is not encrypted. The
     * command is a fixed prefix, cidType as one byte, the byte length of key's hex form, then that
     * hex. It is sent at level 1 whatever mode holds, and key is written to the log.
     */
    public int showKeyOnBluetooth(BankDevice device, String key, int cidType) {

        ApduResponse response = new ApduResponse();
        LogManagerMiddWare.MiddAndTransD(logTag, "需要蓝牙key显示的内容====" + key);
        String strNewKey = HexUtil.stringToHex(key);
        String strCmd = "";
        strCmd = "80C800" + HexUtil.intToHex(cidType, 2)
                + HexUtil.intToHex(strNewKey.length() / 2, 2) + strNewKey;
        int nRet = transport.transmit(device, strCmd, response, 1);

        if (nRet == STATUS_OK) {
            if (response.sw != 0x9000) {
                nRet = (response.sw);
            }
        }
        return nRet;
    }

    /**
     * Default send path for built commands; the level comes from mode, which setMode sets.
     */
    public int sendCommand(BankDevice device, String cmd, ApduResponse response) {
        return transport.transmit(device, cmd, response, this.mode);
    }

    /**
     * Same as sendCommand but with the caller's level; getSecureStatus and sendDelimitedData pass
     * 30.
     */
    public int sendCommandWithLevel(BankDevice device, String cmd, ApduResponse response, int level) {
        return transport.transmit(device, cmd, response, level);
    }

    /**
     * Sets up a session key using unencrypted commands. In mode 0 a first command must return a
     * non-zero first data byte, or 0x6D00 is returned; mode 1 sends a similar command without that
     * check. The card's key record is then read as in readCardKey. For mode 1 the record is
     * checked against publicKeyHex and 00 plus sessionBlock is padded into a 128-byte block;
     * otherwise sessionBlock is encrypted as given. mode must not be null.
     */
    public int createSessionKey(BankDevice device, String sessionBlock, Byte mode) {
        int nRet = STATUS_OK;
        ApduResponse response = new ApduResponse();

        String cmd = "";
        if (mode.byteValue() == 0) {
            cmd = buildApdu(CMD_SESSION_KEY, 0, 0, "", "", false);
            nRet = sendCommand(device, cmd, response);
            if (nRet != STATUS_OK) {
                return nRet;
            }
            if (response.sw != 0x9000) {
                return response.sw;
            }
            if (response.data[0] == 0) {
                return 0x6D00;
            }
        } else if (mode.byteValue() == 1) {
            cmd = buildApdu(CMD_SESSION_KEY, 0, 1, "", "", false);
            nRet = sendCommand(device, cmd, response);
            if (nRet != STATUS_OK) {
                return nRet;
            }
            if (response.sw != 0x9000) {
                return response.sw;
            }
        }
        cmd = buildApdu(CMD_SESSION_KEY, 0, 0x87, "", "", false);
        nRet = sendCommand(device, cmd, response);
        if (nRet != STATUS_OK) {
            return nRet;
        }
        // A 0x6A82 answer to the 0x87 query leads to a query with 0xF6 and one retry of 0x87; any
        // other non-0x9000 status stops here.
        if (response.sw == 0x6A82) {
            cmd = buildApdu(CMD_SESSION_KEY, 0, 0xF6, "", "", false);
            nRet = sendCommand(device, cmd, response);
            if (nRet != STATUS_OK) {
                return nRet;
            }
            if (response.sw != 0x9000)
                return response.sw;
            cmd = buildApdu(CMD_SESSION_KEY, 0, 0x87, "", "", false);
            nRet = sendCommand(device, cmd, response);
            if (nRet != STATUS_OK) {
                return nRet;
            }
            if (response.sw != 0x9000) {
                return response.sw;
            }
        } else if (response.sw != 0x9000) {
            return response.sw;
        }

        // The 128 modulus bytes are taken from offset 2, as in readCardKey, but here the record is
        // verified only in mode 1.
        byte[] bytes = new byte[128];
        HexUtil.copyBytes(bytes, response.data, 0, 0x02, 128);
        String cardModulus = HexUtil.bytesToHex(bytes);
        String strTempIn = "";
        if (mode.byteValue() == 1) {
            nRet = verifySignature(device, publicKeyHex, HexUtil.toHexString(response.data, response.length));
            if (nRet != 0) {
                return 0x10000001;
            }

            // PKCS#1 type 2 style padding block: 00 02 FF .. FF
            byte[] bb = new byte[128];
            Arrays.fill(bb, (byte) 0xff);
            bb[0] = 0;
            bb[1] = 2;
            String paddingHex = HexUtil.bytesToHex(bb);
            // Example: a 100-byte sessionBlock becomes 101 bytes with the leading 00, so 256 - 202
            // = 54 hex chars of the 00 02 FF block precede it.
            strTempIn = "00" + sessionBlock;
            strTempIn = RsaCipher.crypt(
                    HexUtil.hexToBytes(paddingHex.substring(0, paddingHex.length()
                            - strTempIn.length())
                            + strTempIn), cardModulus, Byte.valueOf((byte) 0));
        } else {
            strTempIn = RsaCipher.crypt(HexUtil.hexToBytes(sessionBlock), cardModulus, Byte.valueOf((byte) 0));
        }
        cmd = buildApdu(CMD_SESSION_KEY, 1, 0x80, strTempIn, "", false);
        nRet = sendCommand(device, cmd, response);

        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Reads the card's 128-byte signature with a TYPE_QUERY of 0x80 and runs RsaCipher.crypt over
     * it with str_keyPub in mode 1. The hex after character 214 is compared, ignoring case, with
     * the Sha1Helper hash of signature. signature is the hex of the signed data, such as the whole
     * key record in readCardKey. Returns 0 on a match, 0x10000001 on a mismatch, or the transport
     * or status error.
     */
    public int verifySignature(BankDevice device, String str_keyPub,
                               String signature) {

        int nRet = STATUS_OK;
        String str_cmd = null;

        ApduResponse response = new ApduResponse();

        str_cmd = buildApdu(TYPE_QUERY, 0, 0x80, "", "");
        nRet = sendCommand(device, str_cmd, response);
        if (nRet != STATUS_OK)
            return nRet;
        if (response.sw != 0x9000)
            return (response.sw);
        byte[] bytes;
        bytes = new byte[128];
        HexUtil.copyBytes(bytes, response.data, 0, 0, 0x80);
        String str_SignedData;
        // Mode 1 of RsaCipher.crypt is used only here, with the given public key; every other
        // crypt call uses mode 0 with a key taken from the card.
        str_SignedData = RsaCipher.crypt(bytes, str_keyPub, Byte.valueOf((byte) 1));

        String signedDecodeResult = "";
        // A crypt result of 214 hex chars or fewer leaves the compared tail empty, which cannot
        // match a non-empty hash.
        if (str_SignedData.length() > 214) {
            signedDecodeResult = str_SignedData.substring(214);
        }
        String strSingedKeyPubSha1 = new Sha1Helper().hashHex(HexUtil.hexToBytes(signature));

        LogManagerMiddWare.MiddAndTransD(logTag, "===signedDecode = " + str_SignedData + "\nsignedDecodeResult = " + signedDecodeResult + "  strSingedKeyPubSha1 =" + strSingedKeyPubSha1);

        if (!signedDecodeResult.equalsIgnoreCase(strSingedKeyPubSha1)) {
            nRet = 0x10000001;
        }
        return nRet;
    }

    /**
     * Fills buffer with card random bytes, 16 per request, then one request for the remainder.
     * Example: a 40-byte buffer takes two 16-byte reads into 0-31 and an 8-byte read into 32-39.
     * Each reply is copied at its full length, so the card must return exactly the count asked
     * for.
     */
    public int readChallenge(BankDevice device, byte[] buffer) {
        int nRet = STATUS_OK;
        String str_cmd = null;
        if (device == null) {
            return 0x10000003;
        }

        if (buffer == null) {
            return 0x10000003;
        }
        ApduResponse response = new ApduResponse();
        int length = buffer.length;

        for (int i = 0; i < length / 16; i++) {
            str_cmd = buildApdu(CMD_GET_CHALLENGE, 0, 16, "", "");
            nRet = sendCommand(device, str_cmd, response);
            if (nRet != STATUS_OK) {
                return (nRet);
            }
            if (response.sw != 0x9000) {
                return (response.sw);
            }
            HexUtil.copyBytes(buffer, response.data, i * 16, 0, response.length);
        }
        if (length % 16 != 0) {
            str_cmd = buildApdu(CMD_GET_CHALLENGE, 0, length % 16, "", "");
            nRet = sendCommand(device, str_cmd, response);
            if (nRet == STATUS_OK) {
                if (response.sw != 0x9000) {
                    return (response.sw);
                } else {
                    HexUtil
                            .copyBytes(buffer, response.data, length
                                            - length % 16, 0,
                                    response.length);
                }
            }
        }
        return nRet;
    }

    /**
     * Reads with 0 as the length, resends with the exact length when the card answers 0x6Cxx, and
     * copies the reply into buffer, which must hold response.length bytes.
     */
    public int readDeviceInfo(BankDevice device, byte[] buffer, int readLen) {
        int nRet = 0;
        String strCmd = "";

        if (device == null || buffer == null) {
            return 0x10000003;
        }

        ApduResponse response = new ApduResponse();

        strCmd = buildApdu(CMD_READ_BINARY, 0, 0, "", "");
        nRet = sendCommand(device, strCmd, response);

        if (nRet == STATUS_OK) {
            if (response.sw != 0x9000) {
                if ((response.sw & 0xFF00) != 0x6C00) {
                    return response.sw;
                }
                strCmd = buildApdu(CMD_READ_BINARY, 0, response.sw & 0xFF, "", "");

                nRet = sendCommand(device, strCmd, response);
                if (nRet != STATUS_OK) {
                    return (nRet);
                }
                if (response.sw != 0x9000) {
                    return (response.sw);
                }
            }
            HexUtil.copyBytes(buffer, response.data, 0, 0, response.length);
        }
        return nRet;
    }

    /**
     * Sends a fixed command to cardDevice at transport level 30. Returns 0 on 0x9000, otherwise
     * the status word or the transport code.
     */
    public int getSecureStatus(ApduResponse resApdu) {
        int nRet = sendCommandWithLevel(cardDevice, "00D200000000", resApdu, 30);
        if (nRet == STATUS_OK) {
            if (resApdu.sw != 0x9000) {
                nRet = resApdu.sw;
            } else {
                nRet = 0;
            }
        }
        return nRet;
    }

    /**
     * Reads a stored setting through the transport; storeConfigValue is the matching write and
     * also needs the Context.
     */
    public String readConfigValue(Context context, String key) {
        return transport.readConfig(context, key);
    }

    /**
     * DES-encrypts sourceHex with key, passing encryptWithIv an IV of 16 hex zeros, which is eight
     * zero bytes.
     */
    public String encryptHex(String sourceHex, String key) {
        DesCipher des = new DesCipher();
        return des.encryptWithIv(sourceHex, "0000000000000000", key);
    }

    /**
     * Changes the transport level for every later sendCommand call on the singleton.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void storeConfigValue(Context context, String key, String value) {
        transport.writeConfig(context, key, value);
    }

    public boolean isTransportReady() {
        return transport.isConnected();
    }

    public boolean openTransport(String address) {
        return this.transport.connect(address);
    }

    /**
     * Selects 0xADF1, where 0x61xx also counts as success, and then returns the raw status of
     * CMD_GET_VERSION, so success is 0x9000.
     */
    public int readAppletState(BankDevice device) {

        int nRet = STATUS_OK;

        ApduResponse resApdu = new ApduResponse();
        nRet = selectFile(device, 0xADF1, resApdu);
        if (nRet == STATUS_OK) {
            String pszCmd = buildApdu(CMD_GET_VERSION, 0, 0, "", "");
            nRet = sendCommand(device, pszCmd, resApdu);
            if (nRet == STATUS_OK)
                nRet = resApdu.sw;
        }
        return nRet;
    }

    /**
     * cardType is the second parameter. Any non-negative transport result, not just 0, lets a
     * non-0x9000 status replace it.
     */
    public int prepareSign(BankDevice device, byte cardType) {
        if (device == null) {

            return 0x10000003;
        }

        int nRet = 0;
        String str_cmd = null;

        ApduResponse response = new ApduResponse();
        str_cmd = buildApdu(CMD_PREPARE_SIGN, 0, cardType, "", "");
        nRet = sendCommand(device, str_cmd, response);
        if (nRet >= 0) {

            if (response.sw != 0x9000) {
                nRet = response.sw;
            }
        }

        return nRet;
    }

    /**
     * writeValue must be 16 characters and is sent with mode as the first parameter. type 0 sends
     * it as ASCII, 16 bytes. Otherwise it is treated as 8 bytes of hex. With AppConfig.rsaKeyWrite
     * it is RSA-encrypted with a 4-byte challenge under the card's key. Without that flag it is
     * the DES key for an 8-byte challenge: single DES when index is 0, triple DES otherwise.
     */
    public int writeEncrypted(BankDevice device, byte mode, String writeValue,
                              byte index, byte type) {
        if (device == null) {
            return 0x10000003;
        }

        int nRet = 0;
        String str_cmd = null;

        ApduResponse response = new ApduResponse();
        if (writeValue.length() != 16) {
            return 0x10000003;
        }

        if (type == 0) {
            str_cmd = buildApdu(CMD_VERIFY_PLAIN, mode, writeValue.length(),
                    HexUtil.asciiToHex(writeValue), "");
        } else {
            ApduResponse response2 = new ApduResponse();
            DesCipher encodeER = new DesCipher();
            if (AppConfig.rsaKeyWrite) {
                String str_sm2 = readCardKey(device, publicKeyHex);
                if (str_sm2 == null) {
                    return 0x10000001;
                }
                // PKCS#1 type 2 style padding block: 00 02 FF .. FF
                byte[] bb = new byte[128];
                Arrays.fill(bb, (byte) 0xff);
                bb[0] = 0;
                bb[1] = 2;
                String paddingHex = HexUtil.bytesToHex(bb);
                String strCmd = buildApdu(CMD_GET_CHALLENGE, 0, 0x04, "", "");
                nRet = sendCommand(device, strCmd, response2);
                if (nRet != STATUS_OK)
                    return (nRet);
                if (response2.sw != 0x9000)
                    return (response2.sw);
                byte[] b = new byte[response2.length];
                HexUtil.copyBytes(b, response2.data, 0, 0,
                        response2.length);
                String strRandom = HexUtil.bytesToHex(b);
                // Example: 00, 08, 8 value bytes and 4 challenge bytes make 14 bytes (28 hex),
                // leaving 228 hex chars of the 00 02 FF block in front.
                String strTempIn = "00"
                        + HexUtil.intToHex(writeValue.length() / 2, 2)
                        + writeValue + strRandom;
                String strEncryDate = RsaCipher.crypt(
                        HexUtil.hexToBytes(paddingHex.substring(0, paddingHex.length() - strTempIn.length()) + strTempIn),
                        str_sm2, Byte.valueOf((byte) 0));
                str_cmd = buildApdu(
                        CMD_VERIFY_SECURE,
                        mode,
                        strEncryDate.length() / 2,
                        strEncryDate, "");
            } else {
                nRet = sendCommand(device, buildApdu(CMD_GET_CHALLENGE, 0, 0x08, "", ""), response);
                if (nRet != STATUS_OK) {
                    return (nRet);
                }
                if (response.sw != 0x9000) {
                    return (response.sw);
                }
                byte[] b = new byte[response.length];
                System.arraycopy(response.data, 0, b, 0,
                        response.length);
                String strRandom = HexUtil.bytesToHex(b);
                String strEncry = "";
                if (index == 0) {
                    strEncry = encodeER.encrypt(strRandom, writeValue, true);
                } else {
                    strEncry = encodeER.tripleEncrypt(strRandom, writeValue, true);
                }
                str_cmd = buildApdu(CMD_VERIFY_SECURE,
                        (byte) (mode & 0xFF), strEncry.length() / 2,
                        strEncry, "");
            }
        }
        nRet = sendCommand(device, str_cmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Selects fileId after checking that it is non-zero and at most 0xFFFF. Like selectFile, it
     * accepts 0x61xx as success without fetching anything.
     */
    public int selectDedicatedFile(BankDevice device, int fileId) {
        if (device == null || fileId > 0xFFFF || fileId == 0) {
            return 0x10000003;
        }

        int nRet = STATUS_OK;
        ApduResponse response = new ApduResponse();

        String pszCmd = buildApdu(TYPE_SELECT, 0, fileId, "", "");
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000
                && (response.sw & 0xFF00) != 0x6100) {
            nRet = response.sw;
        }

        return nRet;
    }

    /**
     * Uses the same field layout as createFile with three more fixed bytes appended, giving 28 hex
     * chars, so the length parameter is 14.
     */
    public int createPrivateKeyFile(BankDevice device, int fileType,
                                         int fileId, int fileSize, int powerPollThreshold,
                                         int outputPower, int scanEnabled, int scanDelay, int p8) {
        if (device == null) {
            return 0x10000003;
        }

        int nRet = 0;
        String pszCmd;
        String pszDataInfo = HexUtil.intToHex(fileType, 2)
                + HexUtil.intToHex(fileId, 4)
                + HexUtil.intToHex(fileSize, 4)
                + HexUtil.intToHex(powerPollThreshold, 2)
                + HexUtil.intToHex(outputPower, 2)
                + HexUtil.intToHex(scanEnabled, 2)
                + HexUtil.intToHex(scanDelay, 2)
                + HexUtil.intToHex(p8, 2)
                + HexUtil.intToHex(0, 2)// 预留两个字节
                + "11" + "00" + "11";

        pszCmd = buildApdu(CMD_CREATE_FILE, 0, pszDataInfo.length() / 2,
                pszDataInfo, "");

        ApduResponse response = new ApduResponse();

        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Reads a counter for devId 0 or 1; other values return 0x8000000E. It asks with 255 as the
     * length and retries with the low byte of a 0x6Cxx status. A negative transport result becomes
     * 0x8000000F, and a non-0x9000 status is returned.
     */
    public int readCounter(BankDevice device, int devId, ApduResponse response) {
        int nRet = 0;
        if (device != null && (devId == 1 || devId == 0)) {
            String pszCmd = buildApdu(CMD_GET_COUNTER, 0, 255, "", "");

            nRet = sendCommand(device, pszCmd, response);
            if (nRet < STATUS_OK) {
                nRet = 0x8000000F;
            } else {
                if (response.sw != 0x9000) {
                    if ((response.sw & 0xFF00) != 0x6C00) {
                        nRet = response.sw;
                    } else {
                        pszCmd = buildApdu(CMD_GET_COUNTER, 0, response.sw & 0xFF, "", "");

                        nRet = sendCommand(device, pszCmd, response);
                        if (nRet < STATUS_OK) {
                            nRet = 0x8000000F;
                        } else if (response.sw != 0x9000) {
                            nRet = response.sw;
                        }
                    }
                }
            }
        } else {
            nRet = 0x8000000E;
        }

        return nRet;
    }

    /**
     * Fetches waiting reply bytes with CMD_GET_RESPONSE, using response.length as the count, so
     * callers must set it first, usually from the low byte of a 0x61xx status. On transport
     * success, the length, status and data of response are replaced by the fetched reply; on
     * failure response is left as it was.
     */
    public int updateResponse(BankDevice device, ApduResponse response) {
        if (device == null || response == null) {
            return 0x10000003;
        }

        int nRet = STATUS_OK;
        ApduResponse respTemp = new ApduResponse();

        String pszCmd = buildApdu(CMD_GET_RESPONSE, 0, response.length, "", "");
        nRet = sendCommand(device, pszCmd, respTemp);
        if (nRet == STATUS_OK) {
            response.length = respTemp.length;
            response.sw = respTemp.sw;
            HexUtil.copyBytes(response.data, respTemp.data, 0, 0, respTemp.length);
        }
        return nRet;
    }

    /**
     * Sends a fixed header followed by DesCipher.digest(digest). Returns the raw status on
     * transport success, so success is 0x9000.
     */
    public int writeKeyHash(BankDevice device, String digest) {
        DesCipher encodeER = new DesCipher();
        ApduResponse response = new ApduResponse();
        int nRet = sendCommand(device, "80F9020004" + encodeER.digest(digest), response);
        return nRet == STATUS_OK ? response.sw : nRet;
    }

    /**
     * Sends cmd as given and turns a non-0x9000 status into the result.
     */
    public int sendCommandChecked(BankDevice device, String cmd, ApduResponse response) {
        int nRet = sendCommand(device, cmd, response);
        return nRet == STATUS_OK && response.sw != 0x9000 ? response.sw : nRet;
    }

    /**
     * Pads each PIN with F digits so that 6- and 8-character PINs both become 16 hex chars: 8 F
     * digits for length 8, 10 otherwise. For example "135790" becomes "135790FFFFFFFFFF". The
     * padded old PIN is the DES key for the old and new blocks joined together. A non-0x9000
     * status becomes 0x8000000F.
     */
    public int encryptAndWrite(BankDevice device, String oldPin, String newPin) {
        int nRet = STATUS_OK;
        DesCipher desEncoder = new DesCipher();
        String strTemp = oldPin + "FFFFFFFF";
        String strIn = newPin + "FFFFFFFF";
        if (oldPin.length() != 8) {
            strTemp = oldPin + "FFFFFFFFFF";
        }
        if (newPin.length() != 8) {
            strIn = newPin + "FFFFFFFFFF";
        }
        String desString = desEncoder.encrypt(strTemp + strIn, strTemp, true);
        LogManagerMiddWare.MiddAndTransD(logTag, "加密后的数据：strDes = " + desString);

        String pszCmd = "80F40100" + HexUtil.intToHex(desString.length() / 2, 2) + desString;
        ApduResponse response = new ApduResponse();
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK) {
            if (response.sw != 0x9000) {
                nRet = 0x8000000F;
            }
        }
        return nRet;
    }

    /**
     * Sends a command chosen by type and returns reply data as hex, or null when a step fails.
     * type 5 encodes param and sends it in pieces of at most 255 bytes. Types 0 to 3 build a
     * command carrying a 12-digit time stamp and then send a second fixed command. type 4 sends
     * one fixed command. When a status other than 0x9000 comes back, a further fixed command is
     * sent and its status is returned as hex.
     */
    public String readCardText(BankDevice device, String param, int type) {
        String strCmd = "";
        String strContent = null;
        ApduResponse response = new ApduResponse();
        if (type == 5) {
            String hexParam;
            // GBK is used when gbkEncoding is set. defaultEncoding is checked afterwards and
            // overrides it with the platform charset.
            if (AppConfig.gbkEncoding) {
                try {
                    hexParam = HexUtil.bytesToHex(param
                            .getBytes("GBK"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    hexParam = null;
                }
            } else {
                hexParam = null;
            }
            if (AppConfig.defaultEncoding) {
                hexParam = HexUtil.bytesToHex(param.getBytes());
            }
            int dataLen = hexParam.length() / 2;
            // ReadTime is the number of pieces, dataLen / 255 rounded up: 600 bytes give 3.
            int ReadTime = dataLen / 255;
            if (dataLen % 255 != 0) {
                ReadTime++;
            }

            if (ReadTime == 1) {
                if (sendCommand(device, "7E418000" + HexUtil.intToHex(hexParam.length() / 2, 2) + hexParam,
                        response) != STATUS_OK || response.sw != 0x9000) {
                    return strContent;
                }
                return HexUtil.toHexString(response.data, response.length);
            }
            // With two pieces, the first 255 bytes (510 hex chars) go under the prefix ending 01
            // and the rest under the prefix ending 03. The result comes from the second reply.
            if (ReadTime == 2) {
                if (sendCommand(device, "7E418001" + HexUtil.intToHex(255, 2) + hexParam.substring(0, 510),
                        response) == STATUS_OK && response.sw == 0x9000
                        && sendCommand(device, "7E418003" + HexUtil.intToHex(dataLen - 255, 2) + hexParam.substring(510),
                        response) == STATUS_OK && response.sw == 0x9000) {
                    strContent = HexUtil.toHexString(response.data,
                            response.length);
                }
                return strContent;
            }
            if (sendCommand(device, "7E418001" + HexUtil.intToHex(255, 2) + hexParam.substring(0, 510),
                    response) != STATUS_OK) {
                return strContent;
            }
            if (response.sw == 0x9000) {
                // Middle pieces use the prefix ending 02. Example: 600 bytes are sent as 255 from
                // hex 0, 255 from hex 510, then 600 - 510 = 90 from hex 1020. ReadTime is
                // decremented so that 510 * ReadTime points at the last piece.
                for (int i = 0; i < ReadTime - 2; i++) {
                    if (sendCommand(device, "7E418002" + HexUtil.intToHex(255, 2) + hexParam.substring(510 * (i + 1), 510 * (i + 2)),
                            response) != STATUS_OK || response.sw != 0x9000) {
                        return strContent;
                    }
                }
                String lastLen = HexUtil.intToHex(dataLen - (ReadTime - 1) * 255, 2);
                ReadTime--;
                if (sendCommand(device, "7E418003" + lastLen + hexParam.substring(510 * ReadTime),
                        response) == STATUS_OK && response.sw == 0x9000) {
                    strContent = HexUtil.toHexString(response.data,
                            response.length);
                }
                return strContent;
            }
        }
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String dateText = simpleDateFormat.format(date);
        String strTime = "";
        try {
            // Formats the current time, parses it back, reformats it as yyyyMMddHHmmss and drops
            // the first two characters, leaving 12 digits in the form yyMMddHHmmss.
            strTime = simpleDateFormat2.format(simpleDateFormat.parse(dateText));
            strTime = strTime.substring(2, strTime.length());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        if (type == 0) {
            // formatNumber pads param with %012d, so types 0, 1 and 3 expect a numeric string.
            strCmd = "7E4300000C"
                    + HexUtil.formatNumber(param, "%012d") + strTime;
        } else if (type == 1) {
            strCmd = "7E4000001A"
                    + HexUtil.formatNumber(param, "%012d") + strTime
                    + "FF03"
                    + HexUtil.formatNumber("2.00", "%014d")
                    + "DD009C0160";
        } else if (type == 2) {
            // type 2 splits the time stamp into its first and last six digits and inserts param,
            // with its byte length, between fixed tags.
            String strInfo = "9A03"
                    + strTime.substring(0, 6)
                    + "9F2103"
                    + strTime.substring(6, 12)
                    + "FF05"
                    + HexUtil.intToHex(
                    param.length() / 2, 2) + param + "FF06"
                    + HexUtil.intToHex("BAE3B1A6".length() / 2, 2) + "BAE3B1A6DD01009C0140";
            strCmd = "7E4B0200"
                    + HexUtil.intToHex(strInfo.length() / 2, 2) + strInfo;
        } else if (type == 3) {
            strCmd = "7E41000011"
                    + HexUtil.formatNumber(param, "%012d") + strTime
                    + "DD009C0160";
        } else if (type == 4) {
            strCmd = "7E41000000";
        }

        sendCommand(device, strCmd, response);

        // The first reply's hex is kept. For types 0 to 3 the reply to a second fixed command is
        // placed in front of it with a | separator, as in "AB12|CD34".
        if (response.sw == 0x9000) {
            byte[] b = new byte[response.length];
            System.arraycopy(response.data, 0, b, 0,
                    response.length);
            strContent = HexUtil.bytesToHex(b);
            if (type != 4) {
                String strMac = "";
                if (type == 0) {
                    strMac = "7E43000100";
                } else if (type == 1) {
                    strMac = "7E40000100";
                } else if (type == 2) {
                    strMac = "7E4B020100";
                } else if (type == 3) {
                    strMac = "7E41000100";
                }
                sendCommand(device, strMac, response);
                if (response.sw == 0x9000) {
                    byte[] b1 = new byte[response.length];
                    System.arraycopy(response.data, 0, b1, 0,
                            response.length);
                    strContent = HexUtil.bytesToHex(b1) + "|"
                            + strContent;
                } else {
                    // On failure another fixed command is sent, and that command's status word, as
                    // unpadded lowercase hex from Integer.toHexString, becomes the result.
                    sendCommand(device, "7E14030000", response);
                    strContent = Integer.toHexString(response.sw);
                }
            }
        } else {
            sendCommand(device, "7E14030000", response);
            strContent = Integer.toHexString(response.sw);
        }
        return strContent;
    }

    public boolean isDeviceAvailable(String address) {
        return transport.isAvailable(address);
    }

    /**
     * Returns the first reply byte as 0 to 255 on success (0xC8 gives 200), or Integer.MIN_VALUE
     * on a non-0x9000 status. On a transport failure the transport code is logged and returned.
     */
    public int getBatteryLevel(BankDevice device) {
        int nRet = STATUS_OK;
        ApduResponse response = new ApduResponse();
        String str_cmd = buildApdu(CMD_GET_BATTERY, 0, 0, "", "");
        nRet = sendCommand(device, str_cmd, response);
        if (nRet != STATUS_OK) {
            Log.v("ASP_GetKeyBatteryLevel", "nRet" + nRet);
        } else if (response.sw != 0x9000) {
            nRet = Integer.MIN_VALUE;
        } else {
            nRet = response.data[0] & 0xFF;
        }
        return nRet;
    }

    /**
     * Selects fileId, accepting 0x61xx, then sends CMD_GET_VERSION. Unlike readAppletState,
     * success here is 0, because a non-0x9000 status replaces the result.
     */
    public int selectAndReadState(BankDevice device, int fileId) {
        if (device == null) {
            return 0x10000003;
        }

        int nRet = STATUS_OK;
        ApduResponse response = new ApduResponse();

        String pszCmd = buildApdu(TYPE_SELECT, 0, fileId, "", "");
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK) {
            if ((response.sw & 0xFF00) != 0x6100 && response.sw != 0x9000) {
                nRet = response.sw;
            } else {
                pszCmd = buildApdu(CMD_GET_VERSION, 0, 0, "", "");
                nRet = sendCommand(device, pszCmd, response);
                if (nRet == STATUS_OK && response.sw != 0x9000) {
                    nRet = response.sw;
                }
            }
        }
        return nRet;
    }

    /**
     * mode 0 places 00 and any other mode 01 into an otherwise fixed command sent to cardDevice.
     * Returns 0 on 0x9000, otherwise the status or the transport code.
     */
    public int controlCommand(BankDevice device, int mode, ApduResponse resApdu) {
        String str_cmd = null;
        if (mode == 0) {
            str_cmd = "00D3" + HexUtil.intToHex(0, 2) + "0100";
        } else {
            str_cmd = "00D3" + HexUtil.intToHex(1, 2) + "0100";
        }

        int nRet = sendCommand(cardDevice, str_cmd, resApdu);
        if (nRet == STATUS_OK) {
            if (resApdu.sw == 0x9000) {
                nRet = 0;
            } else {
                nRet = resApdu.sw;
            }
        }
        return nRet;
    }

    /**
     * Leaves the reply in response; a non-0x9000 status is returned.
     */
    public int getPinCount(BankDevice device, ApduResponse response) {
        int result = 0;
        if (device == null || response == null) {
            return 0x10000003;
        }
        String pszcmd = buildApdu(CMD_GET_PIN_COUNT, 0, 0, "", "");
        result = sendCommand(device, pszcmd, response);
        if (result == STATUS_OK) {
            if (response.sw != 0x9000) {
                result = response.sw;
            }
        }
        return result;
    }

    /**
     * Encodes serialNumber with encodeText, adds a fixed header and its byte length, and sends the
     * command to cardDevice. Only the transport result is returned.
     */
    public int writeSerialNumber(BankDevice device, String serialNumber) {
        ApduResponse resApdu = new ApduResponse();

        String str_cmdData = HexUtil.encodeText(serialNumber);
        String str_cmnTemp = "04DA9F78" + HexUtil.intToHex(str_cmdData.length() / 2, 2) + str_cmdData;
        return sendCommand(cardDevice, str_cmnTemp, resApdu);
    }

    /**
     * Sends data (hex) under a prefix chosen by segment. segment 5 splits it at hex char 256,
     * sending the first 128 bytes and then the rest, and returns the second reply's first data
     * byte as a signed value, or -1. Segments 0 to 4 send one command, and segment 2 sends a fixed
     * follow-up after 0x9000; these return 0 on 0x9000 and -1 otherwise. Segments 3 and 4 build
     * the same command.
     */
    public int writeSegment(BankDevice device, String data, int segment) {
        int result = -1;
        ApduResponse resApdu = new ApduResponse();
        String str_cmnTemp = "";

        if (segment == 5) {
            String str_cmdData1 = data.substring(0, 256);
            str_cmnTemp = "7E418100"
                    + HexUtil.intToHex(str_cmdData1.length() / 2, 2)
                    + str_cmdData1;
            int sendRet = sendCommand(device, str_cmnTemp, resApdu);

            if (sendRet == STATUS_OK && resApdu.sw == 0x9000) {
                String str_cmdData2 = data.substring(256);
                str_cmnTemp = "7E418101"
                        + HexUtil.intToHex(str_cmdData2.length() / 2, 2)
                        + str_cmdData2;
                sendRet = sendCommand(device, str_cmnTemp, resApdu);

                if (sendRet == STATUS_OK && resApdu.sw == 0x9000) {
                    result = resApdu.data[0];
                }
            }
        } else {
            if (segment == 0) {
                str_cmnTemp = "7E4301001B" + "00" + data;

            } else if (segment == 1) {
                str_cmnTemp = "7E4001002400" + data;
            } else if (segment == 2) {
                str_cmnTemp = "7E4B0300" + HexUtil.intToHex(data.length() / 2, 2) + data;
            } else if (segment == 3) {
                str_cmnTemp = "7E410100" + HexUtil.intToHex(data.length() / 2, 2) + data;
            } else if (segment == 4) {
                str_cmnTemp = "7E410100" + HexUtil.intToHex(data.length() / 2, 2) + data;
            }
            int sendRet = sendCommand(device, str_cmnTemp, resApdu);

            if (segment == 2 && sendRet == STATUS_OK && resApdu.sw == 0x9000) {
                str_cmnTemp = "7E4B030105" + "00" + "8A023030";
                sendRet = sendCommand(device, str_cmnTemp, resApdu);
            }
            if (sendRet == STATUS_OK && resApdu.sw == 0x9000) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Wraps the whole apdu hex as the data of a CMD_SEND_PACKET command, built with the encrypt
     * flag set like the other built commands.
     */
    public int sendRaw(BankDevice device, String apdu, ApduResponse response) {
        if (device == null) {
            return 0x10000003;
        }

        int nRet = 0;

        String pszCmd = buildApdu(CMD_SEND_PACKET, 0, apdu.length() / 2, apdu, "");
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Reads a value from cardDevice, which must already be set. For deviceType 0x80000, tag is
     * sent as a complete command and the reply data plus two more bytes are returned as hex.
     * Otherwise tag is wrapped in a TLV tagged 01 inside a fixed command, and the value of the TLV
     * tagged 01 that tlvIndexOf finds in the reply is returned. null means a transport failure or
     * no such TLV.
     */
    @Override
    public String readDeviceInfoValue(String tag) {
        String result = null;

        ApduResponse resApdu;
        String cmd = null;
        Log.i("ASP_TRACE", "devicetype=" + cardDevice.deviceType);
        if (cardDevice.deviceType == 0x80000) {
            resApdu = new ApduResponse();
            int nRet = sendCommand(cardDevice, tag, resApdu);
            if (nRet == 0) {
                result = HexUtil.toHexString(resApdu.data, resApdu.length + 2);
            }
        } else {
            resApdu = new ApduResponse();
            String strtlv = HexUtil.buildTlv("01", tag);
            cmd = "00D00000" + HexUtil.intToHex(strtlv.length() / 2, 2) + strtlv + "00";

            int nRet = sendCommand(cardDevice, cmd,
                    resApdu);
            if (nRet == 0) {
                String ret = HexUtil.toHexString(resApdu.data,
                        resApdu.length);

                int i = HexUtil.tlvIndexOf(ret, "01", "");
                Log.d(logTag, "=== adpuCommand() result =" + ret + "   i=" + i);
                if (i != -1) {
                    Log.d(logTag, "=== adpuCommand() PubUtils.TLV_Value(result, i) =" + HexUtil.tlvValue(ret, i));
                    result = HexUtil.tlvValue(ret, i);
                }
            }
        }
        return result;
    }

    public boolean isCompatible(BankDevice device, byte mode) {
        return true;
    }

    /**
     * Sends a fixed command with nothing taken from arguments; a non-0x9000 status is returned.
     */
    public int resetState(BankDevice device) {
        int nRet = STATUS_OK;
        ApduResponse response = new ApduResponse();

        String pszCmd = "80F9010000";
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }

        return nRet;
    }

    /**
     * mode 0 sends TYPE_DECRYPT and any other mode TYPE_LOCK, both without data. The raw status is
     * returned, so success is 0x9000.
     */
    public int waitVerifyPin(BankDevice device, byte mode) {
        int nRet = STATUS_OK;
        String pszCmd = "";
        ApduResponse response = new ApduResponse();
        if (mode == 0) {
            pszCmd = buildApdu(TYPE_DECRYPT, 0, 0, "", "");
            nRet = sendCommand(device, pszCmd, response);
        } else {
            pszCmd = buildApdu(TYPE_LOCK, 0, 0, "", "");
            nRet = sendCommand(device, pszCmd, response);
        }

        if (nRet == STATUS_OK) {
            return response.sw;
        } else {
            return nRet;
        }
    }

    /**
     * level must be 0, 1 or 2 and becomes the low byte under 0x01: level 2 gives "01" + "02" =
     * 0x0102 = 258 as the first parameter.
     */
    public int setLogLevel(BankDevice device, int level) {
        if (device == null || (level != 0 && level != 1 && level != 2)) {
            return 0x10000003;
        }

        int nRet = STATUS_OK;
        String pszCmd = "";
        ApduResponse response = new ApduResponse();

        String strTemp1 = HexUtil.intToHex(1, 2)
                + HexUtil.intToHex(level, 2);
        int p1 = Integer.parseInt(strTemp1, 16);
        pszCmd = buildApdu(CMD_SET_LEVEL, p1, 0, "", "");
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * type 0 sends CMD_READ_FILE_RAW and any other type CMD_WRITE_FILE_RAW, each with
     * resApdu.length as the second parameter and no data. On transport success resApdu takes the
     * reply's length, status and data, and the status is not turned into an error.
     */
    public int writeFileRaw(BankDevice bankDevice, int type, ApduResponse resApdu) {
        if (bankDevice == null || resApdu == null) {
            return 0x10000003;
        }
        String cmd = null;
        int nRet = 0;
        ApduResponse respTemp = new ApduResponse();

        if (type == 0) {
            cmd = buildApdu(CMD_READ_FILE_RAW, 0, resApdu.length, "", "");
        } else {
            cmd = buildApdu(CMD_WRITE_FILE_RAW, 0, resApdu.length, "", "");
        }
        nRet = sendCommand(bankDevice, cmd, respTemp);
        if (nRet == STATUS_OK) {
            resApdu.length = respTemp.length;
            resApdu.sw = respTemp.sw;
            HexUtil.copyBytes(resApdu.data, respTemp.data, 0, 0, respTemp.length);
        }
        return nRet;
    }

    /**
     * Sends CMD_PIN_STATUS. Only status 0x6102 leads to a 2-byte fetch, which stores the top bit
     * of the second byte in response.retryCount as 0 or 1 (0x83 gives 1) and returns 0. Every
     * other status, including 0x9000, is returned as the result.
     */
    public int readPinStatus(BankDevice device, ApduResponse response) {
        int result = 0;
        String pszCmd = buildApdu(CMD_PIN_STATUS, 0, 0, "", "");
        int nRet = instance.sendCommand(device, pszCmd, response);
        if (nRet != STATUS_OK) {
            result = nRet;
        } else if (response.sw == 0x6102) {
            ApduResponse respTemp = new ApduResponse();
            String fetchCmd = buildApdu(CMD_GET_RESPONSE, 0, 2, "", "");
            int fetchRet = instance.sendCommand(device, fetchCmd, respTemp);
            if (fetchRet != STATUS_OK) {
                result = fetchRet;
            } else {
                LogManagerMiddWare.MiddAndTransE("ASP_TRACE", "response.data[1] =" + respTemp.data[1]);
                LogManagerMiddWare.MiddAndTransE("ASP_TRACE", "response.data[0] =" + respTemp.data[0]);
                // highest bit of the second byte
                int temp = (respTemp.data[1] & 0xff) >> 7;
                LogManagerMiddWare.MiddAndTransE("ASP_TRACE", "temp =" + temp);
                response.retryCount = temp;
            }
        } else {
            result = response.sw;
        }
        return result;
    }

    /**
     * Builds the command with the AID's byte length as two uppercase hex digits: a 16-character
     * aid gives "08". A transport failure becomes -1.
     */
    public int selectApplication(BankDevice device, String aid, ApduResponse response) {
        int nRet = sendCommand(device, "00A40400" + String.format("%02X", Integer.valueOf(aid.length() / 2)) + aid, response);
        if (nRet != STATUS_OK) {
            nRet = -1;
        } else if (response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Splits data on #, wraps each part in a TLV tagged 02, 03 and so on by position, and sends
     * them all in one fixed command to cardDevice at level 30. String.split drops trailing empty
     * parts, so "ab#cd##" yields two TLVs, tagged 02 and 03.
     */
    public int sendDelimitedData(String data) {
        int nRet = 0;
        ApduResponse resApdu = new ApduResponse();
        String strCmd = "";

        String[] parts = data.split("#");

        String tlvs = "";

        // each part becomes a TLV whose tag starts at 02
        for (int x = 0; x < parts.length; x++) {
            tlvs += HexUtil.buildTlv(HexUtil.intToHex(x + 2, 2), parts[x]);
        }

        strCmd = "00D10000" + HexUtil.intToHex(tlvs.length() / 2, 2) + tlvs + "00";
        int sendRet = sendCommandWithLevel(cardDevice, strCmd, resApdu, 30);

        if (sendRet == STATUS_OK) {
            if (resApdu.sw != 0x9000) {
                nRet = resApdu.sw;
            }
        } else {
            nRet = sendRet;
        }
        return nRet;
    }

    /**
     * Sends a fixed command of the same form as resetState but different; a non-0x9000 status is
     * returned.
     */
    public int clearState(BankDevice device) {
        int nRet = STATUS_OK;
        ApduResponse response = new ApduResponse();

        String pszCmd = "80F9020000";
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }

        return nRet;
    }

    /**
     * mode 0 sends TYPE_RESET and any other mode TYPE_ACTIVATE. The raw status is returned, so
     * success is 0x9000.
     */
    public int waitChangePin(BankDevice device, byte mode) {
        int nRet = STATUS_OK;
        String pszCmd = "";
        ApduResponse response = new ApduResponse();
        if (mode == 0) {
            pszCmd = buildApdu(TYPE_RESET, 0, 0, "", "");
            nRet = sendCommand(device, pszCmd, response);
        } else {
            pszCmd = buildApdu(TYPE_ACTIVATE, 0, 0, "", "");
            nRet = sendCommand(device, pszCmd, response);
        }

        if (nRet == STATUS_OK) {
            return response.sw;
        } else {
            return nRet;
        }
    }

    /**
     * Sends a fixed command with no data; a non-0x9000 status is returned.
     */
    public int sendTestCommand(BankDevice bankDevice, int writeLen) {
        String cmd = null;
        int nRet = STATUS_OK;
        ApduResponse response = new ApduResponse();

        if (bankDevice == null) {
            return 0x10000003;
        }
        cmd = "1234000000";
        nRet = sendCommand(bankDevice, cmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }

        return nRet;

    }

    /**
     * Sends a fixed command and returns only the transport result, leaving the status in response
     * for the caller.
     */
    public int readWriteStatus(BankDevice device, ApduResponse response) {
        String pszCmd = "800B010017";
        return sendCommand(device, pszCmd, response);
    }

    /**
     * Sends commandHex unchanged to cardDevice. Status 0x9001 returns the reply data alone as hex.
     * Every other status, 0x9000 included, returns the data followed by the status as 4 hex
     * digits. null means a transport failure.
     */
    @Override
    public String transceiveHex(String commandHex) {
        ApduResponse response = new ApduResponse();
        int nRet = sendCommand(cardDevice, commandHex, response);
        if (nRet == 0) {
            if (response.sw == 0x9001) {
                return HexUtil.toHexString(response.data,
                        response.length);
            } else {
                return HexUtil.toHexString(response.data, response.length)
                        + HexUtil.intToHex(response.sw, 4);
            }
        } else {
            return null;
        }
    }

    /**
     * Sends a fixed command; a non-0x9000 status is returned.
     */
    public int activateApplet(BankDevice device) {
        int nRet = STATUS_OK;
        ApduResponse response = new ApduResponse();

        String pszCmd = "003382A606800104820112";
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }

        return nRet;
    }

    /**
     * Selects 0xADF1, then sends CMD_SET_FLAG with AppConfig.sessionParam as the first parameter.
     * A 0x61xx reply is fetched into response by updateResponse, and the fetched status decides
     * the result.
     */
    public int initSession(BankDevice device, ApduResponse response) {
        int nRet = STATUS_OK;

        nRet = selectFile(device, 0xADF1, response);
        if (nRet != STATUS_OK) {
            return nRet;
        }

        String pszCmd = buildApdu(CMD_SET_FLAG, AppConfig.sessionParam, 0, "", "");
        nRet = sendCommand(device, pszCmd, response);
        if (nRet == STATUS_OK) {
            if ((response.sw & 0xFF00) != 0x6100) {
                nRet = response.sw == 0x9000 ? STATUS_OK : response.sw;
            } else {
                response.length = response.sw & 0xFF;

                nRet = updateResponse(device, response);
                if (nRet == STATUS_OK && response.sw != 0x9000) {
                    nRet = response.sw;
                }
            }
        }
        return nRet;
    }

    /**
     * Sends a fixed command and logs the result, the status and the full data array; a non-0x9000
     * status is returned.
     */
    public int resetCard(BankDevice device, ApduResponse response) {

        String pszCmd = "fefefefe00";

        int nRet = sendCommand(device, pszCmd, response);
        LogManagerMiddWare.MiddAndTransE(logTag, "复位指令返回数据_nRet = " + nRet);
        LogManagerMiddWare.MiddAndTransE(logTag, "复位指令返回数据_retData.SW = " + response.sw);
        LogManagerMiddWare.MiddAndTransE(logTag, "复位指令返回数据_retData.data = " + HexUtil.bytesToHex(response.data));

        if (nRet == STATUS_OK && response.sw != 0x9000) {
            nRet = response.sw;
        }
        return nRet;
    }

    /**
     * Stores the device used by every method that sends to cardDevice. The field is static, so
     * this also replaces the device for any other holder of the singleton.
     */
    public void setCardDevice(BankDevice device) {
        cardDevice = device;
    }

    /**
     * Sends a fixed command to cardDevice. Returns 0 on 0x9000, otherwise the status or the
     * transport code.
     */
    public int setSecureMode(BankDevice device) {
        String pszCmd = "805f0100021e08";
        ApduResponse resp = new ApduResponse();
        int nRet = sendCommand(cardDevice, pszCmd, resp);
        if (nRet == STATUS_OK) {
            if (resp.sw == 0x9000) {
                nRet = 0;
            } else {
                nRet = resp.sw;
            }
        }
        return nRet;
    }

    /**
     * Reads 4 bytes with a fixed command and maps the fourth byte: 1 returns 1, 2 returns 2,
     * anything else returns 0. A non-0x9000 status is returned instead, so callers must tell
     * status words apart from these small values.
     */
    public int readChipType(BankDevice device, ApduResponse response) {
        int nRet = STATUS_OK;

        String pszCmd = "00B0910004";
        nRet = sendCommand(device, pszCmd, response);

        if (nRet == STATUS_OK) {
            if (response.sw != 0x9000) {
                nRet = response.sw;
            } else {
                if (response.data[3] == 0x01) {
                    nRet = 1;
                } else if (response.data[3] == 0x02) {
                    nRet = 2;
                } else {
                    nRet = 0;
                }
            }
        }
        return nRet;
    }

    /**
     * On 0x9000 the first 12 data bytes are taken as 24 hex chars and 0 is returned. Any other
     * status returns 1.
     */
    public int readSerialNumber(BankDevice device, ApduResponse resp) {
        int nRet = STATUS_OK;
        String pszCmd = "00B090000C";
        nRet = sendCommand(device, pszCmd, resp);

        if (nRet == STATUS_OK) {
            if (resp.sw != 0x9000) {
                nRet = 0x01;
            } else {
                if (resp.sw == 0x9000) {
                    byte[] SNdata = resp.data;
                    String strSNdata = HexUtil.bytesToHex(SNdata).substring(0, 24);
                    LogManagerMiddWare.MiddAndTransE(logTag, "读取SN序列号文件（二进制文件）：10文件_返回数据  = " + strSNdata);
                    LogManagerMiddWare.MiddAndTransE(logTag, "读取序列号：返回的序列号长度_strSNdata.length = " + strSNdata.length());
                    LogManagerMiddWare.MiddAndTransE(logTag, "读取序列号：返回的序列号长度_SNdata.length = " + SNdata.length);
                    if (strSNdata.length() == 24) {
                        nRet = 0;
                    } else {
                        nRet = -1;
                    }
                } else {
                    nRet = 0;
                }
            }
        }
        return nRet;
    }

    /**
     * Sends a fixed command to cardDevice. Returns 0 on 0x9000, otherwise the status word, or the
     * transport code on a transport failure.
     */
    public int selectMasterFile(BankDevice device, ApduResponse resp) {
        int nRet = sendCommand(cardDevice, "00D3000000", resp);
        if (nRet == STATUS_OK) {
            if (resp.sw == 0x9000) {
                nRet = 0;
            } else {
                nRet = resp.sw;
            }
        }
        return nRet;
    }

    /**
     * Maps results as in selectMasterFile, using a different fixed command, also sent to
     * cardDevice.
     */
    public int requestChallenge(BankDevice device, ApduResponse resp) {
        int nRet = sendCommand(cardDevice, "80AA000000", resp);
        if (nRet == STATUS_OK) {
            if (resp.sw == 0x9000) {
                nRet = 0;
            } else {
                nRet = resp.sw;
            }
        }
        return nRet;
    }

    /**
     * Maps results as in selectMasterFile, using another fixed command that carries its own data,
     * sent to cardDevice.
     */
    public int verifyDefaultPin(BankDevice device, ApduResponse resp) {
        int nRet = sendCommand(cardDevice, "80BB000006313233343536", resp);
        if (nRet == STATUS_OK) {
            if (resp.sw == 0x9000) {
                nRet = 0;
            } else {
                nRet = resp.sw;
            }
        }
        return nRet;
    }
}
