/*
 * Drives a card device through AspCommands to create a key pair, sign with it and install a
 * CA-issued certificate into one of the card's certificate containers. A caller first runs
 * startCertGeneration. It verifies the PIN, loads the four 76-byte container records from file 2,
 * uses the fourth as a staging container, creates the key files and returns the public key as hex.
 * installCertificate must follow on the same instance, because it reuses the key ids, staging
 * container and container list set by the first call. It signs, writes the certificate file and
 * rebinds the keys into one of the first three containers before rewriting file 2. All card calls
 * share one ApduResponse buffer that each call overwrites.
 */
package com.seltarix.bank;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.asp.AspCommands;
import com.seltarix.asp.HashEncoder;
import com.seltarix.container.CertContainer;
import com.seltarix.der.DerEncoder;
import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;
import com.seltarix.util.AppConfig;
import com.seltarix.util.DesCipher;
import com.seltarix.util.HexUtil;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

/**
 * 签发器  证书下载功能实现
 */
@SuppressLint("NewApi")
public class CertDownloader implements Constants, CertConstants {
    private static final String LOG_TAG = "downloadCert";
    private static final boolean debugEnabled = false;
    private static final String caKeystoreName = "ca.keystore";
    private static final String defaultPin = "123456";

    private static CertDownloader instance = null;
    /**
     * Static, so every instance shares the command API and device last passed to the public
     * constructor.
     */
    private static AspCommands aspApi;
    private static BankDevice cardHandle;

    /**
     * 可用私钥文件标识
     */
    public static final byte[] ids1024 = {0x10, 0x11, 0x12,
            0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19};
    public static final byte[] ids2048 = {0x1A, 0x1B, 0x1C,
            0x1D, 0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23};

    public static final byte[] idsSm2 = {0x24, 0x25, 0x26,
            0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x2D};

    /**
     * Dotted form of the MD5 algorithm object identifier, DER-encoded by encodeSequence into the
     * digest info that gets signed.
     */
    public static final String md5Oid = "1.2.840.113549.2.5";

    private String keyLength = "";
    private boolean secondary = false;
    private String sessionPin = "";

    KeyStore keyStore;

    private int cardState;
    private Object lock;
    /**
     * Reused reply buffer for most card commands; a reply must be read before the next command
     * overwrites it.
     */
    private ApduResponse response = new ApduResponse();

    //签发方保存三套密钥证书index所处容器index
    private CertContainer downloadContainer = null;
    /**
     * The ids and public key below are reset by initContainer and filled by initKeyPair and
     * writeCertFile; installCertificate depends on them still holding the values from
     * startCertGeneration.
     */
    private int privateKeyId = -1;
    private int publicKeyId = -1;
    private String publicKey = "";
    private int certFileId = -1;
    private List<CertContainer> containers = new ArrayList<CertContainer>();

    private String pin;

    public int state = 0;
    private int counter = 0;

    private CertDownloader() {
    }

    /**
     * CertDownloader 构造方法
     */
    public CertDownloader(AspCommands api, BankDevice device) {
        // Assigns the static fields, so constructing a second instance changes the device for any
        // earlier one too.
        cardHandle = device;
        aspApi = api;
    }

    /**
     * 创建一个密钥文件
     *
     * @param fileSize 密钥文件大小
     * @return 返回创建好的 keyId值
     */
    private int createKeyFile(int fileSize) {
        // Allocates the next file id from a counter kept in the first two bytes of file 0x0004,
        // then makes sure that file exists. The counter is floored at 70: a stored 0x0010 gives id
        // 70 and writes back 0x0047, while a stored 0x0050 gives id 80 and writes back 0x0051.
        // Returns -1 on any failed card step or exception.
        int errorID = -1;
        try {
            int retID = -1;
            retID = aspApi.readFileChunks(cardHandle, 0x0004, 0x0000,
                    2, response, false);
            if (retID != 0) {
                return errorID;
            }
            byte[] keyNumByte = new byte[2];
            System.arraycopy(response.data, 0, keyNumByte, 0, keyNumByte.length);

            // The two counter bytes are read as one big-endian hex number.
            int keyID = (Integer.parseInt(HexUtil.bytesToHex(keyNumByte), 16)) > 70
                    ? (Integer.parseInt(HexUtil.bytesToHex(keyNumByte), 16)) : 70;
            String id = "00" + Integer.toHexString((keyID) + 1);

            // The counter is advanced before the file is selected or created, so a later failure
            // still uses up this id.
            retID = aspApi.writeFileChunks(cardHandle, 4, 0, HexUtil.hexToBytes(id));
            if (retID != 0) {
                return errorID;
            }
			/* 第三步：创建密钥FCI和密钥 */

            retID = aspApi.selectDedicatedFile(cardHandle, keyID);
            // 文件不存在(6A82)时创建密钥文件
            if (!(retID == 0 || (retID == 0x6A82 && (aspApi.createFile(cardHandle, 0,
                    keyID, fileSize, 0xf0, 0xf1, keyID, 0x0, 0xff) == 0)))) {
                return errorID;
            }
            return keyID;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * 初始化容器头文件
     *
     * @param device 设备句柄
     */
    private int loadContainers(BankDevice device) {
        // Reads 304 bytes (four records of 76) from file 2 and parses each into a CertContainer
        // whose index is its position 0–3. Any record that fails to parse returns -1. A failed
        // read returns the read status unchanged and leaves the list empty.
        int result;
        containers.clear();
        ApduResponse cardResponse = new ApduResponse();
        result = aspApi.readFileChunks(device, 2, 0, 76 * 4, cardResponse, false);
        byte[] recodeByte;
        if (result == 0) {
            int cursor = 0;
            recodeByte = new byte[76];
            for (int i = 0; i < 4; i++) {
                System.arraycopy(cardResponse.data, cursor, recodeByte, 0,
                        recodeByte.length);
                CertContainer container = new CertContainer(recodeByte);
                boolean isGood = container.parse();
                container.index = i;
                if (!isGood) {
                    LogManagerMiddWare.MiddAndTransE(LOG_TAG, "证书容器解析失败");
                    return -1;
                }
                containers.add(container);
                cursor += 76;
            }
        }
        return result;
    }

    /**
     * 获取公钥
     */
    private String generatePublicKey() {
        LogManagerMiddWare.MiddAndTransD(LOG_TAG, HexUtil.hexToString("38656563376533632D313864612D343864662D383465612D646464666334313162356632"));
        // 2.解析证书容器
        if (!initContainer(keyLength, sessionPin)) {
            errorHandle();
            return null;
        }
        LogManagerMiddWare.MiddAndTransD(LOG_TAG, "createKey finished");

        // File length passed to signWithKey as the number of bytes to read from the public key
        // file: 135 for "1024", 263 for "2048", and 65 for anything else such as SM2.
        int keyNum = "1024".equals(keyLength) ? 135 : ("2048".equals(keyLength) ? 263 : 65);

        // 计算公钥签名
        if (!signWithKey(md5Oid, "C27EC09E15460A2CBEA0EB69C69D0825", publicKeyId, keyNum)) {
            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "checkFileSafeAndSign error");
            return null;
        }

        LogManagerMiddWare.MiddAndTransD(LOG_TAG, "开始生成证书  publicKey=" + publicKey);
        return publicKey;
    }

    private void errorHandle() {

    }

    /**
     * 构造待签名数据
     */
    private String buildSignRequest(String oid, String key) {
        // Builds a PKCS#1 v1.5 type-1 block in hex: 00 01, a run of FF bytes, then 00 followed by
        // a DER DigestInfo of the algorithm identifier and the 16-byte value as an OCTET STRING.
        // With the MD5 identifier, enc is 32 bytes. The block is therefore 93+3+32 = 128 bytes for
        // "1024" and 221+3+32 = 256 bytes otherwise.
        byte[] algorithmId = encodeSequence(oid);
        LogManagerMiddWare.MiddAndTransD(LOG_TAG, HexUtil.bytesToHex(algorithmId));
        byte[] enc = DerEncoder.concat(algorithmId, DerEncoder.encodeTlv(4, HexUtil.hexToBytes(key)));
        String retValue;
        // The "00" closes the FF padding run, and "30" plus a two-digit length wraps enc in the
        // outer SEQUENCE.
        retValue = "0030" + HexUtil.intToHex(enc.length, 2) + HexUtil.bytesToHex(enc);
        byte[] datenc;
        if (keyLength.equals("1024")) {
            datenc = new byte[0x5d];
        } else {
            datenc = new byte[0xdd];
        }

        datenc[0] = (byte) 0x0;
        datenc[1] = (byte) 0x1;
        for (int i = 2; i < datenc.length; i++) {
            datenc[i] = (byte) 0xFF;
        }

        String postData = HexUtil.bytesToHex(datenc);
        // The padding is prepended, so the result begins with 00 01.
        retValue = postData + retValue;
        return retValue;
    }

    /**
     * 对公钥使用私钥进行签名
     */
    private boolean signWithKey(String oid, String id, int index, int len) {
        // Runs the signing sequence and stops at the first failing step. It reads len bytes of the
        // public key file at index, checks the card status with checkFileSafe, and sends command
        // 80C0013C00. It then signs the prepared block with privateKeyId. The signature is only
        // logged and stays in the shared response buffer; the method returns just success or
        // failure.
        boolean isSuccess = false;
        try {
            String content = buildSignRequest(oid, id);

            int result = aspApi.readFileChunks(cardHandle, index, 0, len, response, false);
            if (result != 0) {
                LogManagerMiddWare.MiddAndTransD(LOG_TAG, "ASP_MD5SignKey error");
                isSuccess = false;
            } else {
                if (!checkFileSafe()) {
                    LogManagerMiddWare.MiddAndTransD(LOG_TAG, "checkFileSafe error");
                    isSuccess = false;
                } else {
                    int resultCode = aspApi.sendCommand(cardHandle, "80C0013C00", response);
                    if (resultCode != 0) {
                        LogManagerMiddWare.MiddAndTransD(LOG_TAG, "80C0013C00 error");
                        isSuccess = false;
                    } else {
                        // Anything other than "1024", including SM2, is signed with a key size of
                        // 2048.
                        int keyBits = keyLength.equals("1024") ? 1024 : 2048;
                        int write = 0;
                        write = aspApi.signWithPrivateKey(cardHandle, privateKeyId, response, keyBits, content);
                        if (write != 0) {
                            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "ASP_MD5SignKey error");
                            isSuccess = false;
                        } else {
                            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "signResult=========" + HexUtil.bytesToHex(response.data).substring(0, response.length * 2));
                            isSuccess = true;
                        }
                    }
                }
            }
            return isSuccess;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 初始化证书容器
     */
    private boolean initContainer(String keyLength, String pin) {
        // Clears the previous run's ids first, so a failure part-way never leaves stale ids from
        // an earlier call.
        downloadContainer = null;
        privateKeyId = -1;
        publicKeyId = -1;
        publicKey = "";
        certFileId = -1;

        if (!verifyPin(pin)) {
            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "校验pin失败");
            return false;
        }
        if (loadContainers(cardHandle) != 0) {
            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "解析证书容器失败");
            return false;
        }
        // The fourth record is the staging container; it must be unused and initialised before
        // keys are generated into it.
        downloadContainer = containers.get(3);//签发器使用哪一个容器
        if (downloadContainer.used) {
            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "证书容器4,有问题");
            return false;
        }
        if (!downloadContainer.init()) {
            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "downloadContainer init error");
            return false;
        }

        if (!checkFileSafe()) {
            return false;
        }

        if (!initKeyPair(keyLength)) {
            return false;
        }
        // The secondary flag decides whether the new ids go in the secondary or primary key slots.
        // bindContainer and writeCertFile use the same flag.
        if (secondary) {
            downloadContainer.secondaryPrivateKeyId = HexUtil.intToHexString(privateKeyId);
            downloadContainer.secondaryPublicKeyId = HexUtil.intToHexString(publicKeyId);
        } else {
            downloadContainer.primaryPrivateKeyId = HexUtil.intToHexString(privateKeyId);
            downloadContainer.primaryPublicKeyId = HexUtil.intToHexString(publicKeyId);
        }
        return true;
    }

    /**
     * 将新增密钥对绑定到证书容器
     */
    private boolean bindContainer() {
        // Algorithm codes in the containers: "80" for 1024-bit RSA, "04" for 2048-bit RSA and "0F"
        // for SM2. The first container already holding a key of this type in the chosen slot is
        // selected for replacement.
        CertContainer container = null;
        switch (keyLength) {
            case "1024":
                for (CertContainer tc : containers) {
                    if (!tc.rsa1024) {
                        continue;
                    }
                    if (secondary ? ("80".equals(tc.secondaryAlgorithm)) : ("80".equals(tc.primaryAlgorithm))) {
                        container = tc;
                        break;
                    }
                }
                break;
            case "2048":
                for (CertContainer tc : containers) {
                    if (!tc.rsa2048) {
                        continue;
                    }
                    if (secondary ? ("04".equals(tc.secondaryAlgorithm)) : "04".equals(tc.primaryAlgorithm)) {
                        container = tc;
                        break;
                    }
                }
                break;
            case "SM2":
                for (CertContainer tc : containers) {
                    if (!tc.sm2) {
                        continue;
                    }
                    if (secondary ? ("0F".equals(tc.secondaryAlgorithm)) : "0F".equals(tc.primaryAlgorithm)) {
                        container = tc;
                        break;
                    }
                }
                break;
        }
        // With no matching container, the first of containers 0–2 that is unused or lacks a key in
        // this slot takes the new keys. If all three are full, the method fails without changing
        // anything.
        if (container == null) {
            for (int i = 0; i < 3; i++) {
                container = containers.get(i);
                if (!container.used || !(secondary ? (container.hasSecondaryKey()) : container.hasPrimaryKey())) {
                    break;
                }
                container = null;
            }
            if (container == null) {
                return false;
            }
            container.bindKeys(secondary, downloadContainer);
            downloadContainer.reset();

        } else {
            int prvID;
            int pubID;
            int cerID;
            if (secondary) {
                prvID = Integer.parseInt(container.secondaryPrivateKeyId, 16);
                pubID = Integer.parseInt(container.secondaryPublicKeyId, 16);
                cerID = Integer.parseInt(container.secondaryCertId, 16);
            } else {
                prvID = Integer.parseInt(container.primaryPrivateKeyId, 16);
                pubID = Integer.parseInt(container.primaryPublicKeyId, 16);
                cerID = Integer.parseInt(container.primaryCertId, 16);
            }
            // The old private key, public key and certificate files of the replaced container each
            // get setRecordIndex with 0x01 before the new keys are bound. Any failure stops the
            // method before the container record changes.
            if (aspApi.setRecordIndex(cardHandle, prvID, (byte) 0x01) != 0) {
                return false;
            }
            if (aspApi.setRecordIndex(cardHandle, pubID, (byte) 0x01) != 0) {
                return false;
            }
            if (aspApi.setRecordIndex(cardHandle, cerID, (byte) 0x01) != 0) {
                return false;
            }
            // bindKeys copies the staged ids into the chosen container, and reset then empties the
            // staging container. Both changes stay in memory until updateContainerFile writes file
            // 2.
            container.bindKeys(secondary, downloadContainer);
            downloadContainer.reset();
        }
        return updateContainerFile();
    }

    private boolean checkFileSafe() {
        // Sends command 8034030001 and reports true only when the call returns 0, the status word
        // is 0x9000 and the first reply byte is 0x01.
        boolean checkResult = false;
        try {
            int resultCode = 0;
            resultCode = aspApi.sendCommand(cardHandle, "8034030001", response);
            if (resultCode != 0 || response.sw != 0x9000) {
                LogManagerMiddWare.MiddAndTransD(LOG_TAG, "lookfile error");
                checkResult = false;
            } else {
                if (HexUtil.bytesToHex(response.data).substring(0, 2).equals("01")) {
                    checkResult = true;
                } else {
                    checkResult = false;
                }
            }
            return checkResult;
        } catch (Exception e) {
            e.printStackTrace();
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * 写证书
     *
     * @param hexCert 证书信息
     * @return 成功、失败
     */
    private boolean writeCertFile(String hexCert) {
        // Stores the certificate with a two-byte length prefix, so a 1200-byte certificate is
        // written as "04B0" followed by its hex, into a new file of 1202 bytes. The file id and
        // algorithm are then recorded in the staging container's chosen slot, and file 2 is
        // rewritten.
        boolean isOk;
        try {
            int retID = 0;
            int certLen = hexCert.length() / 2;
            String tmpcert = HexUtil.intToHex(certLen, 4) + hexCert;
            // Shows a progress message on the device, which persists until installCertificate
            // shows its completion text.
            aspApi.showKeyOnBluetooth(cardHandle, "下载证书中...", 2);
            certFileId = createKeyFile(tmpcert.length() / 2);
            if (certFileId == -1) {
                isOk = false;
                LogManagerMiddWare.MiddAndTransD(LOG_TAG, "read4FileAndUpdate certFileId error");
            } else {
                retID = aspApi.selectDedicatedFile(cardHandle, certFileId);
                if (retID != 0) {
                    isOk = false;
                    LogManagerMiddWare.MiddAndTransD(LOG_TAG, "Select certFile error");
                } else {
                    LogManagerMiddWare.MiddAndTransD(LOG_TAG, "certStr=====" + tmpcert);
                    retID = aspApi.writeFileChunks(cardHandle, certFileId, 0, HexUtil.hexToBytes(tmpcert));//写到这个证书文件中
                    if (retID != 0) {
                        isOk = false;
                        LogManagerMiddWare.MiddAndTransD(LOG_TAG, "writeCertFile error");
                    } else {
                        if (secondary) {
                            downloadContainer.secondaryCertId = Integer.toHexString(certFileId);
                        } else {
                            downloadContainer.primaryCertId = Integer.toHexString(certFileId);
                        }
                        downloadContainer.setAlgorithm(secondary, keyLength);
                        isOk = updateContainerFile();
                        if (!isOk) {
                            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "upData2File error");
                            return false;
                        }

                        // 1024位时更新私钥属性
                        if (keyLength.equals("1024")) {
                            retID = aspApi.readSecureArea(cardHandle, privateKeyId, 0, -1, response, publicKeyId);
                            if (retID != 0) {
                                LogManagerMiddWare.MiddAndTransD(LOG_TAG, "upData privatekey attribute error");
                                return false;
                            }
                        }
                    }
                }
            }
            return isOk;
        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        }
        return isOk;
    }

    private boolean updateContainerFile() {
        // Serialises all four containers in list order and overwrites file 2 from offset 0, so the
        // in-memory list must still be in the order loadContainers read it.
        boolean isOk = true;
        try {
            String content = buildContainerInfo();
            if (TextUtils.isEmpty(content)) {
                isOk = false;
                LogManagerMiddWare.MiddAndTransD(LOG_TAG, "montageFileInfo  error");
                return isOk;
            }
            int retID = 0;
            retID = aspApi.writeFileChunks(cardHandle, 2, 0, HexUtil.hexToBytes(content));//更新0002编号文件
            if (retID != 0) {
                isOk = false;
                LogManagerMiddWare.MiddAndTransD(LOG_TAG, "update 0002 file error");
                return isOk;
            }
            return isOk;
        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        }
        return isOk;
    }

    private boolean initKeyPair(String keyLength) {
        // Chooses a free private key id, creates a public key file sized per key type, and ensures
        // the private key file exists. It then calls readSecureArea with parameter 3 and the
        // public key id, and reads the public key file back into publicKey as hex. Any failure
        // returns false and may leave ids set.
        boolean isOk;
        try {
            privateKeyId = findUnusedId(keyLength);
            if (privateKeyId == -1) {
                isOk = false;
                LogManagerMiddWare.MiddAndTransD(LOG_TAG, "getAbleUsePrivateId error");
                return isOk;
            }
            int keyNum = "1024".equals(keyLength) ? 135 : (("2048").equals(keyLength) ? 263 : 65);
            publicKeyId = createKeyFile(keyNum);
            if (publicKeyId == -1) {
                isOk = false;
                LogManagerMiddWare.MiddAndTransD(LOG_TAG, "read4FileAndUpdate error");
                return isOk;
            }
            /* 第三步：创建密钥FCI和密钥 */
            int retID = -1;
            retID = aspApi.selectDedicatedFile(cardHandle, privateKeyId);
            // Private key file size: 0x14a for "2048", 0x87 for "1024", 0x22 otherwise.
            int update = this.keyLength.equals("2048") ? 0x14a : (!this.keyLength.equals("1024") ? 0x22 : 0x87);
            // 文件不存在(6A82)时创建私钥文件
            isOk = retID == 0 || retID == 0x6A82 && aspApi.createPrivateKeyFile(cardHandle, 4, privateKeyId, update, 0xef, 0xf1, 0, 0, 0) == 0;
            if (isOk) {
                // Length argument to readSecureArea per key type: 128 for "1024", 0 for "2048",
                // and 0x83 otherwise.
                int keyLen = "1024".equals(keyLength) ? 128 : ("2048".equals(keyLength) ? 0 : 0x83);
                retID = aspApi.readSecureArea(cardHandle, privateKeyId, 3, keyLen, response, publicKeyId);
                if (retID != 0) {
                    isOk = false;
                    return isOk;
                }
                retID = aspApi.readFileChunks(cardHandle, publicKeyId, 0, keyNum, response, false);
                if (retID != 0) {
                    isOk = false;
                    LogManagerMiddWare.MiddAndTransD(LOG_TAG, "read publicKeyId file error");
                } else {
                    // Only response.length bytes of the reply buffer are valid, hence the trim to
                    // twice that many hex characters.
                    this.publicKey = HexUtil.bytesToHex(response.data).substring(0, response.length * 2);
                    LogManagerMiddWare.MiddAndTransD(LOG_TAG, publicKey);
                    isOk = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        }
        return isOk;
    }

    private int findUnusedId(String keyLength) {
        // Gathers the private key ids held by used containers of this algorithm, in either slot.
        // It then returns the first candidate id whose two-digit hex form is not among them.
        List<String> rids = new ArrayList<String>();
        byte[] sids = new byte[10];
        // If every candidate is taken, this stays 0xff, which widens to -1 on return and matches
        // the -1 check in initKeyPair.
        byte id = (byte) 0xff;
        switch (keyLength) {
            case "1024":
                for (CertContainer container : containers) {
                    if (container.used && container.rsa1024) {
                        if (container.secondaryAlgorithm.equals("80")) {
                            rids.add(container.secondaryPrivateKeyId);
                        }
                        if (container.primaryAlgorithm.equals("80")) {
                            rids.add(container.primaryPrivateKeyId);
                        }
                    }
                }
                System.arraycopy(ids1024, 0, sids, 0, sids.length);
                break;
            case "2048":
                for (CertContainer container : containers) {
                    if (container.used && container.rsa2048) {
                        if (container.secondaryAlgorithm.equals("04")) {
                            rids.add(container.secondaryPrivateKeyId);
                        }
                        if (container.primaryAlgorithm.equals("04")) {
                            rids.add(container.primaryPrivateKeyId);
                        }
                    }
                }
                System.arraycopy(ids2048, 0, sids, 0, sids.length);
                break;
            case "SM2":
                for (CertContainer container : containers) {
                    if (container.used && container.sm2) {
                        if (container.secondaryAlgorithm.equals("0F")) {
                            rids.add(container.secondaryPrivateKeyId);
                        }
                        if (container.primaryAlgorithm.equals("0F")) {
                            rids.add(container.primaryPrivateKeyId);
                        }
                    }
                }
                System.arraycopy(idsSm2, 0, sids, 0, sids.length);
                break;
        }
        for (int i = 0; i < sids.length; i++) {
            String sid = HexUtil.intToHex(sids[i], 2);
            if (!rids.contains(sid)) {
                id = sids[i];
                break;
            }
        }
        return id;
    }

    private String buildContainerInfo() {
        // Any exception while concatenating returns an empty string, which updateContainerFile
        // treats as failure.
        String retValue = "";
        try {
            for (CertContainer container : containers) {
                retValue += container.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            retValue = "";
        }
        return retValue;
    }

    public int storeSessionKey(Context context, BankDevice cardHandle, String pin, Byte p2) {
        int retID = 0;
        // Status 0 stores the PIN under SESSIONKEY. 0x6D00 clears that entry and is reported as
        // success. 0x9000 is also mapped to 0, but stores nothing.
        retID = aspApi.createSessionKey(cardHandle, pin, p2);
        if (retID == 0) {
            aspApi.storeConfigValue(context, "SESSIONKEY", pin);
        } else if (retID == 0x6D00) {
            aspApi.storeConfigValue(context, "SESSIONKEY", "");
            return 0;
        }
        retID = (retID == 0x9000) ? 0 : retID;
        return retID;
    }

    /**
     * 计算MAC并发送校验命令
     */
    public int sendMacCommand(
            BankDevice cardHandle,
            byte cla,
            byte ins,
            String data,
            byte p1,
            byte p2) {
        // Picks the value sent with the verify command from p1 and p2. p1 = 0 with p2 = 2 sends
        // the first 32 hex characters of a hash of the data's hex form. p1 = 4 sends the first
        // half of the MAC hex. Every other combination sends the whole MAC.
        DesCipher desCipher = new DesCipher();
        ApduResponse rsp = new ApduResponse();
        // The MAC is computed on every path, even when the hash branch replaces it.
        String macValue = desCipher.calculateMac(data);
        Log.e("MacLog", "MAC calculated");
        switch (p1) {
            case 0:
                if (p2 == 0x2) {
                    String encData = HexUtil.stringToHex(data);
                    HashEncoder hashEncoder = new HashEncoder();
                    String dataValue = hashEncoder.hashToHex(HexUtil.hexToBytes(encData));
                    dataValue = dataValue.substring(0, 32);
                    return aspApi.verifyPin(cardHandle, cla, ins, dataValue, p1, p2);
                } else {
                    return aspApi.verifyPin(cardHandle, cla, ins, macValue, p1, p2);
                }
            default:
                return aspApi.verifyPin(cardHandle, cla, ins, macValue, p1, p2);
            case 0x4:
                macValue = macValue.substring(0, macValue.length() / 2);
                return aspApi.verifyPin(cardHandle, cla, ins, macValue, p1, p2);
        }
    }

    /**
     * 开始生成内部认证证书
     *
     * @param keyLength   证书位数
     * @param secondary   证书索引
     * @param sessionPin  PIN码
     */
    protected String startCertGeneration(String keyLength, boolean secondary, String sessionPin) {
        // Records key type, slot and PIN for the later installCertificate call, then generates the
        // key pair. Returns the public key hex, or null on failure.
        this.keyLength = keyLength;
        this.secondary = secondary;
        this.sessionPin = sessionPin;
        return generatePublicKey();
    }

    /**
     * 安全区写入证书
     *
     * @param certificate ca机构返回的证书
     * @return true/false
     */
    protected boolean installCertificate(String certificate) {
        // Must follow a successful startCertGeneration, whose key ids and containers it uses.
        // After a second signature it writes the certificate, then binds the keys. A failure in
        // bindContainer leaves the certificate file already written.
        if (TextUtils.isEmpty(certificate)) {
            return false;
        }

        // Same per-type read length as in generatePublicKey: 135, 263 or 65 bytes.
        int keyLen = "1024".equals(keyLength) ? 135 : (("2048").equals(keyLength) ? 263 : 65);
        LogManagerMiddWare.MiddAndTransD(LOG_TAG, "certStr ======" + certificate);
        // 2.计算证书签名
        if (!signWithKey(md5Oid, "D9E318D9202E1A780FA6FE900B7D5B48", publicKeyId, keyLen)) {
            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "checkFileSafeAndSign error");
            return false;
        }

        // 3.将证书写入安全区
        if (!writeCertFile(certificate)) {
            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "writeCert error");
            errorHandle();
            return false;
        }
        LogManagerMiddWare.MiddAndTransD(LOG_TAG, "writeCert finished");

        // 4.将新增密钥对绑定到证书容器
        if (!bindContainer()) {
            LogManagerMiddWare.MiddAndTransD(LOG_TAG, "deleteCertFile error");
            return false;
        }

        aspApi.showKeyOnBluetooth(cardHandle, "证书下载完成", 2);
        return true;
    }

    //提供给私钥进行签名的计算的过程
    public byte[] encodeSequence(String oid) {
        // Returns the DER AlgorithmIdentifier: a SEQUENCE (tag 48) holding the OID (tag 6) and a
        // DER NULL. A null oid yields null.
        if (oid == null)
            return null;
        byte[] order = DerEncoder.encodeOid(oid);
        byte[] algorithm = DerEncoder.concat(DerEncoder.encodeTlv(6, order), DerEncoder.DER_NULL);
        return DerEncoder.encodeTlv(48, algorithm);
    }

    public boolean verifyPin(String password) {
        // Stores the PIN on the instance, then verifies it in the mode chosen by the first true
        // AppConfig flag. MAC mode uses p2 = 3, DES mode uses the hash with p2 = 2, and the
        // remaining two modes use p1 = 4 with the configured key id, differing only in class byte.
        // Success means a zero result.
        this.pin = password;
        int resultCode;
        // A local buffer is used here, so PIN verification does not touch the shared response
        // field.
        ApduResponse response = new ApduResponse();
        if (AppConfig.pinTypeMac) {
            resultCode = sendMacCommand(cardHandle, (byte) 0x1, (byte) 0x0, pin, (byte) 0x0, (byte) 0x3);
        } else if (AppConfig.pinTypeDes) {
            resultCode = sendMacCommand(cardHandle, (byte) 0x1, (byte) 0x0, pin, (byte) 0x0, (byte) 0x2);
        } else if (AppConfig.pinTypeShortMac) {
            resultCode = sendMacCommand(cardHandle, (byte) 0x0, AppConfig.pinKeyId, pin, (byte) 0x4, (byte) 0x1);
        } else {
            resultCode = sendMacCommand(cardHandle, (byte) 0x1, AppConfig.pinKeyId, pin, (byte) 0x4, (byte) 0x1);
        }
        return resultCode == 0;
    }

}
