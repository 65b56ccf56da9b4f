/*
 * Drives a card over the shared BluetoothController by formatting each command as a hex string and
 * passing it to transmit. The int results are status words, and the code treats 0x9000 (also
 * written 36864) as success; 4 and -1 are returned when a call is rejected before or apart from
 * the card. Files are read through selectFile, then readFileInfo for the size, then readBinary in
 * pieces of chunkSize, all combined in readFile. readRecords parses the key container file into
 * KeyContainer objects cached in records, and the certificate and label are cached too; isReady
 * drops all three caches when getCounter reports 1 or less. verifyPin and changePin both encrypt a
 * fresh card challenge under a key derived from the password.
 */
package com.hy.buffer;

import com.hy.bluetooth40.ApduResult;
import com.hy.bluetooth40.BluetoothController;
import com.hy.crypto.CipherUtil;
import com.hy.sign.KeyContainer;
import com.hy.log.Logger;
import com.hy.card.BerTlv;
import com.hy.card.FileControlInfo;
import com.hy.card.ByteUtils;
import com.hy.card.TlvParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class SmartCard {
    public static final int MAX_LE = 127;
    public static final int KEY_LEN = 20;
    public static final int MAX_RECORDS = 15;
    /**
     * Size of the name area at the start of each record, and the span isBlank tests.
     */
    public final int blockSize = 64;
    public final int maxReadLen = 200;
    /**
     * Stride of one record in readRecords: 64 name bytes, three 2-byte sign ids, a key spec byte,
     * a length code, three 2-byte exchange ids, a spec byte, a length code and 2 trailing bytes,
     * for 64+6+2+6+2+2 = 82.
     */
    public final int recordSize = 82;
    public final int maxFileSize = 260;
    /**
     * Selected by isReady and readBytes before any other file is read.
     */
    public final short keyFileId = (short) 0xDF01;
    public final short typeBinary = 0x01;
    public final short typeRecord = 0x02;
    public final short typeCyclic = 0x03;
    public final short typeKey = 0x04;
    public final short typeFci = 0x06;
    public final short typeRecordLen = 0x07;
    public final short maxApduSize = 540;
    public final short pinLen = 16;
    /**
     * Largest piece readFile asks readBinary for, and also the number of bytes readRecords reads
     * from the record file.
     */
    private final int chunkSize = 200;
    /**
     * null means not loaded yet; firstRecord fills it on demand.
     */
    ArrayList records = null;
    public byte[] cachedCertificate = null;
    public String cachedLabel = null;
    private BluetoothController transport = null;

    /**
     * Every instance shares the controller returned by getInstance.
     */
    public SmartCard() {
        transport = BluetoothController.getInstance();
    }

    /**
     * When length is non-zero, writes 16 bytes into key, sets keyLen[0] to 16 if keyLen is given,
     * and returns 1. The steps are: MD5 of the formatted text, a fold of its two halves, the salt
     * placed in bytes 8 to 15, a pass through CipherUtil.rc4Encrypt into digest, then 0xFF bytes
     * swapped. When length is zero, key is left untouched, keyLen[0] becomes 0 and the result is
     * 0.
     */
    private int deriveKey(char[] password, int length, byte[] key, int[] keyLen) {
        int result = 0;
        byte[] block = new byte[128];
        byte[] digest = new byte[128];
        // Placeholder: set the key-derivation salt (8 bytes).
        byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0};
        String text = ByteUtils.formatChars(password, length);
        if (length != 0) {
            md5Digest(text.getBytes(), length * 2, digest);
            System.arraycopy(digest, 0, block, 0, 16);
            // Fold the second half of the digest into the first half.
            for (int n = 0; n < 8; n++) {
                // For example block[0] ^= block[15] and block[7] ^= block[8].
                block[n] ^= block[15 - n];
            }
            // This overwrites the unfolded half, so only the 8 folded digest bytes remain.
            System.arraycopy(salt, 0, block, 8, 8);
            CipherUtil.rc4Encrypt(block, 16, digest, 16);
            for (int n = 0; n < 16; n++) {
                // -1 is 0xFF, and each such byte is replaced with 0xAA (-86).
                if (digest[n] == -1) {
                    digest[n] = -86;
                }
            }
            System.arraycopy(digest, 0, key, 0, 16);
            if (keyLen != null) {
                keyLen[0] = 16;
            }
            return 1;
        }
        keyLen[0] = 0;
        return result;
    }

    /**
     * Copies the 16-byte MD5 of the whole of data into out, so out must hold at least 16 bytes. If
     * MD5 is unavailable, the stack trace is printed and out keeps its old contents.
     */
    private void md5Digest(byte[] data, int length, byte[] out) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(data);
            System.arraycopy(instance.digest(), 0, out, 0, instance.getDigestLength());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when all 64 bytes from offset are 0xFF; offset + 64 must lie inside buffer.
     */
    public boolean isBlank(byte[] buffer, int offset) {
        boolean isEmptyRecord = true;

        for (int i = 0; i < 64; i++) {
            if (buffer[offset + i] != -1) {
                isEmptyRecord = false;
                break;
            }
        }
        return isEmptyRecord;
    }

    /**
     * Returns length bytes taken from offset 2 of fileId, or null if either the key file select or
     * the read fails. readFile returns 4 when 2 + length exceeds the file size. The
     * do/while(false) acts as a block that break can leave.
     */
    public byte[] readBytes(Short fileId, short length) {
        int[] retLen = new int[1];
        int retCode = 1;
        byte[] retData = new byte[length];
        retLen[0] = length;

        do {
            if (selectFile(keyFileId) != 0x9000) {
                break;
            }

            if (readFile(fileId, 2, retData, retLen) != 36864) {
                break;
            }

            retCode = 0;
        } while (false);

        if (0 == retCode) {
            return retData;
        } else {
            return null;
        }
    }

    /**
     * A result of -1 from getCounter means not ready. A counter above 1 returns true with no
     * further command. A counter of 1 or less clears every cache, so records, certificate and
     * label are read again, and readiness then depends on selecting the key file.
     */
    public Boolean isReady() {
        Boolean isReady;
        int counter = getCounter();
        if (counter != -1) {
            if (counter <= 1) {
                records = null;
                cachedCertificate = null;
                cachedLabel = null;
                int statusWord = selectFile(keyFileId);
                if (statusWord != 0x9000) {
                    isReady = false;
                } else {
                    isReady = true;
                }
            } else {
                isReady = true;
            }
        } else {
            isReady = false;
        }
        return isReady;
    }

    /**
     * Returns null when the card is not ready or no record was parsed. If readRecords fails,
     * records goes back to null so the next call tries again instead of using a partly filled
     * list.
     */
    public KeyContainer firstRecord() {
        KeyContainer firstRecord = null;
        if (isReady()) {
            if (records == null) {
                records = new ArrayList();
                if (readRecords() != 0x9000) {
                    records = null;
                    return firstRecord;
                }
            }
            if (records.size() > 0) {
                firstRecord = (KeyContainer) records.get(0);
            }
        }
        return firstRecord;
    }

    /**
     * The exchange certificate id wins over the sign id; when neither is set, the result is null.
     * The read starts at offset 2 and takes fileSize - 2 bytes, which reaches exactly the end of
     * the file. For example, a fileSize of 1026 reads 1024 bytes, and 2 + 1024 passes readFile's
     * size check. A failed read resets the cache so it is tried again later.
     */
    public byte[] readCertificate() {
        byte[] ret = null;
        short certificateFid = 0;
        FileControlInfo fileControlInfo = new FileControlInfo();
        int[] retLen = new int[1];
        KeyContainer container = firstRecord();
        if (container != null) {
            if (cachedCertificate != null) {
                ret = cachedCertificate;
            } else {
                if (container.exchangeCertificateFileId != 0) {
                    certificateFid = container.exchangeCertificateFileId;
                } else if (container.signCertificateFileId != 0) {
                    certificateFid = container.signCertificateFileId;
                }
                if (certificateFid != 0 && ret == null) {
                    if (cachedCertificate == null) {
                        if (0x9000 != selectFile(certificateFid)) {
                            return ret;
                        }
                        if (0x9000 != readFileInfo((byte) 0x01, fileControlInfo)) {
                            return ret;
                        }
                        cachedCertificate = new byte[fileControlInfo.fileSize - 2];
                        retLen[0] = cachedCertificate.length;
                        if (readFile(certificateFid, 0x02, cachedCertificate, retLen) != 0x9000) {
                            cachedCertificate = null;
                            return ret;
                        }
                    }
                    ret = cachedCertificate;
                }
            }
        }
        return ret;
    }

    public String readLabel(int keyIndex) {
        String label = "";
        if (!isReady()) {
            return label;
        }
        if (cachedLabel != null) {
            label = cachedLabel;
            return label;
        }

        ApduResult bluetoothResp = new ApduResult();
        do {
            // If the status word's high byte is 0x6C, the command is sent again with the low byte
            // as its length field. For example, 6C20 leads to a resend ending in 000020.
            int statusWord = transmit(String.format("803200%02X0000FF", keyIndex), bluetoothResp);
            if ((bluetoothResp.getSwValue() & 0xFF00) == 0x6C00) {
                statusWord = transmit(String.format("803200%02X%06X", keyIndex,
                            bluetoothResp.getSwValue() & 0xFF),
                    bluetoothResp);
            }
            if (36864 != statusWord) {
                break;
            }
            // The last two hex characters of the reply are dropped before conversion.
            byte[] data = ByteUtils.hexStringToBytes(bluetoothResp.getReplay().substring(0,
                    bluetoothResp.getReplay().length() - 2));
            if (data == null) {
                break;
            }
            // The label is the value of tag 05 after its first 6 bytes, so a 10-byte value gives a
            // 4-byte label. Values of 6 bytes or fewer leave the result "".
            Map dictionary = TlvParser.parse(data);
            BerTlv berTlv = (BerTlv) dictionary.get("05");
            if (berTlv == null) {

                break;
            }
            if (berTlv.getLength() <= 6) {

                break;
            }
            byte[] labelByteArray = new byte[berTlv.getLength() - 6];
            System.arraycopy(berTlv.getValue(), 6, labelByteArray, 0, labelByteArray.length);
            // Decoded with the platform default charset.
            cachedLabel = new String(labelByteArray);
            label = cachedLabel;
        } while (false);
        return label;
    }

    public int deactivate() {
        return transmit("80340500000000", new ApduResult());
    }

    public int pollResult() {
        ApduResult bluetoothResp = new ApduResult();
        return transmit(String.format("845E01%02X000000", 0), bluetoothResp);
    }

    public int getCounter() {
        int statusWord;
        ApduResult bluetoothResp = new ApduResult();
        // The reply is hex text, and the digits from index 6 onward are read as the counter. For
        // example, "AABBCC01" gives 1. A reply under 6 characters gives -1.
        statusWord = transmit(String.format("00840100000004"), bluetoothResp);
        if (statusWord == 0x9000) {
            if (bluetoothResp.getReplay().length() < 6) {
                return -1;
            } else {
                return Integer.parseInt(bluetoothResp.getReplay().substring(6), 16);
            }
        }
        return -1;
    }

    /**
     * records must be non-null, because it is cleared first. Because retDataLen asks for chunkSize
     * bytes from offset 0, readFile returns 4 if file 0x0004 is shorter than 200 bytes. Parsing
     * stops at the first blank name area and still returns success, keeping the records parsed so
     * far.
     */
    public int readRecords() {
        byte[] recordLocalBuffer = new byte[chunkSize];
        byte[] tempArray = new byte[blockSize];
        int[] retDataLen = new int[1];
        retDataLen[0] = chunkSize;
        byte[] cleanArray = new byte[blockSize];
        int statusWord;

        for (int i = 0; i < blockSize; i++) {
            cleanArray[i] = (byte) 0xFF;
        }

        records.clear();

        statusWord = readFile((short) 0x0004, 0, recordLocalBuffer, retDataLen);
        if (statusWord == 0x9000) {
            int recordCount = 0;
            // With an 82-byte stride, only offsets 0 and 82 satisfy offset + 82 <= 200 (164 + 82 =
            // 246), so at most two records are parsed whatever MAX_RECORDS is.
            for (int offset = 0; recordCount < MAX_RECORDS && offset + recordSize <= chunkSize; recordCount++) {
                KeyContainer keyContainer = new KeyContainer();
                System.arraycopy(recordLocalBuffer, offset, tempArray, 0x00, 0x40);
                if (isBlank(recordLocalBuffer, offset)) {
                    return statusWord;
                }

                // The name runs up to the first zero byte, or uses all 64 bytes when there is
                // none.
                if (ByteUtils.indexOfZeroByte(tempArray) < 0) {
                    keyContainer.setName(ByteUtils.bytesToChars(tempArray, 0x40), 0x40);
                } else {
                    keyContainer.setName(ByteUtils.bytesToChars(tempArray, 0x40), ByteUtils.indexOfZeroByte(tempArray));
                }

                offset += 0x40;
                // Parse Key Container file entry and cache the records.
                keyContainer.signPublicKeyFileId = recordLocalBuffer[offset++];
                keyContainer.signPublicKeyFileId <<= 8;
                keyContainer.signPublicKeyFileId |= recordLocalBuffer[offset++] & 0xFF;
                keyContainer.signPrivateKeyFileId = recordLocalBuffer[offset++];
                keyContainer.signPrivateKeyFileId <<= 8;
                keyContainer.signPrivateKeyFileId |= recordLocalBuffer[offset++] & 0xFF;
                // EF ID of Signature Certificate.
                keyContainer.signCertificateFileId = recordLocalBuffer[offset++];
                keyContainer.signCertificateFileId <<= 8;
                keyContainer.signCertificateFileId |= recordLocalBuffer[offset++] & 0xFF;

                offset += 1;// Key Spec

                // Bit Length of the Signature Key Pair.
                switch (recordLocalBuffer[offset++]) {
                    case -128:
                    case 3:
                        keyContainer.signKeyLen = 1024;
                        break;
                    case 2:
                    case 64:
                        keyContainer.signKeyLen = 512;
                        break;
                    case 4:
                        keyContainer.signKeyLen = 2048;
                        break;
                    case 5:
                        keyContainer.signKeyLen = 256;
                        break;
                    case 96:
                        keyContainer.signKeyLen = 768;
                        break;
                    default:
                        keyContainer.signKeyLen = 0;
                        break;
                }
                keyContainer.exchangePublicKeyFileId = recordLocalBuffer[offset++];
                keyContainer.exchangePublicKeyFileId <<= 8;
                keyContainer.exchangePublicKeyFileId |= recordLocalBuffer[offset++] & 0xFF;
                keyContainer.exchangePrivateKeyFileId = recordLocalBuffer[offset++];
                keyContainer.exchangePrivateKeyFileId <<= 8;
                keyContainer.exchangePrivateKeyFileId |= recordLocalBuffer[offset++] & 0xFF;
                // EF ID of Exchange Certificate.
                keyContainer.exchangeCertificateFileId = recordLocalBuffer[offset++];
                keyContainer.exchangeCertificateFileId <<= 8;
                keyContainer.exchangeCertificateFileId |= recordLocalBuffer[offset++] & 0xFF;

                offset += 1;// Key Spec

                // Bit Length of the Exchange Key Pair.
                switch (recordLocalBuffer[offset++]) {
                    case -128:
                    case 3:
                        keyContainer.exchangeKeyLen = 1024;
                        break;
                    case 2:
                    case 64:
                        keyContainer.exchangeKeyLen = 512;
                        break;
                    case 4:
                        keyContainer.exchangeKeyLen = 2048;
                        break;
                    case 5:
                        keyContainer.exchangeKeyLen = 256;
                        break;
                    case 96:
                        keyContainer.exchangeKeyLen = 768;
                        break;
                    default:
                        keyContainer.exchangeKeyLen = 0;
                        break;
                }
                // Skips the two trailing bytes so offset lands on the next record.
                offset += 2;

                records.add(keyContainer);
            }
        }
        return statusWord;
    }

    /**
     * fid 0 returns 4 with nothing sent. %04X prints a negative short as its unsigned 16-bit
     * value, so (short) 0xDF01 is formatted as DF01.
     */
    public int selectFile(short fid) {
        int statusWord;
        String cmdTemplate;
        if (fid >= 65535 || fid == 0) {
            return 4;
        }
        cmdTemplate = new String("00A40000000002%04X");
        ApduResult bluetoothResp = new ApduResult();
        statusWord = transmit(String.format(cmdTemplate, fid), bluetoothResp);
        return statusWord;
    }

    /**
     * offset must be 0 to 32767, otherwise the result is 4. A dataLen[0] of 0 with offset 0 means
     * the whole file. The call fails with 4 when offset + dataLen[0] exceeds the size from
     * readFileInfo. On success, dataLen[0] holds the byte count copied into data.
     */
    public int readFile(Short fileId, int offset, byte[] data, int[] dataLen) {
        int retCode = 4;
        FileControlInfo fcp = new FileControlInfo();
        int statusWord;
        do {
            if (0 == offset) {
            } else if (offset <= 32767) {

            } else {
                // 0x0000-0x7FFF (0-32767)
                break;
            }
            // Select the Primary File.
            retCode = selectFile(fileId);
            if (retCode != 0x9000) {
                break;
            }

            statusWord = readFileInfo((byte) 0x01, fcp);
            if (0x9000 != statusWord) {
                retCode = statusWord;
                break;
            }
            if (data == null) {
                // 当data为空时，做为文件是否存在的判断
                dataLen[0] = fcp.fileSize;
                break;
            }
            if ((dataLen[0] == 0) && (offset == 0)) {
                dataLen[0] = fcp.fileSize;
            }
            if (offset + dataLen[0] > fcp.fileSize) {
                retCode = 4;
                break;
            }
            int[] retDataLen = new int[1];
            retDataLen[0] = chunkSize;
            byte[] retResData = new byte[1024];
            int nRetDataLen = dataLen[0];
            dataLen[0] = 0;
            int nCount;
            // Whole chunks first, then the remainder. For example, 450 bytes from offset 0 are
            // read as 200 at 0, 200 at 200 and 50 at 400. readBinary rejects chunk offsets above
            // 32767 with 4.
            for (nCount = 0; nCount < nRetDataLen / chunkSize; nCount++) {
                retDataLen[0] = chunkSize;
                retCode = readBinary(nCount * chunkSize + offset, retResData, retDataLen);
                if (retCode != 0x9000) {
                    return retCode;
                }
                System.arraycopy(retResData, 0, data, dataLen[0], retDataLen[0]);
                dataLen[0] += retDataLen[0];
            }
            // Left over.
            if (nRetDataLen % chunkSize != 0) {
                retDataLen[0] = nRetDataLen % chunkSize;
                retCode = readBinary(nCount * chunkSize + offset, retResData, retDataLen);
                if (retCode != 0x9000) {
                    break;
                }
                System.arraycopy(retResData, 0, data, dataLen[0], retDataLen[0]);
                dataLen[0] += (nRetDataLen % chunkSize);
            }
        } while (false);
        return retCode;
    }

    public int verifyPin(String password) {
        ApduResult bluetoothResp = new ApduResult();
        byte[] challenge = new byte[8];
        byte[] hashChallenge;
        byte[] preResultBlock = new byte[24];

        // The card returns 8 challenge bytes. deriveKey fills the first 16 bytes of the 24-byte
        // block and replaces the 128 in preResultBlockLen with 16. The result's byte count goes
        // into the length field as six hex digits, so 8 becomes 000008.
        int statusWord = getChallenge(challenge, new int[]{8});
        if (statusWord == 0x9000) {
            int[] preResultBlockLen = new int[1];
            preResultBlockLen[0] = 8 * 16;
            deriveKey(password.toCharArray(), password.length(), preResultBlock, preResultBlockLen);
            // Repeat the first 8 key bytes to make a 24-byte key.
            System.arraycopy(preResultBlock, 0, preResultBlock, 16, 8);
            hashChallenge = CipherUtil.desEncryptEcb(preResultBlock, challenge);
            String pinHexBuffer = ByteUtils.formatBytes(hashChallenge, hashChallenge.length);
            statusWord = transmit(String.format("042000%02X%06X%s", 0,
                            hashChallenge.length, pinHexBuffer),
                    bluetoothResp);
        }
        return statusWord;
    }

    /**
     * Encrypts the challenge under the 24-byte key from the old password, exactly as verifyPin
     * does, and encrypts the new 16-byte key under that same 24-byte key. It sends 8 bytes of the
     * challenge result followed by the first 16 bytes of the encrypted new key, 48 hex characters
     * in all, which matches the declared length of 24.
     */
    public int changePin(String oldPassword, String newPassword) {
        ApduResult bluetoothResp = new ApduResult();
        int statusWord;
        byte[] newKey = new byte[16];
        int keyLen[] = new int[1];
        keyLen[0] = 8 * 16;
        byte[] challenge = new byte[8];
        byte[] hashChallenge;
        byte[] preResultBlock = new byte[24];

        statusWord = getChallenge(challenge, new int[]{8});
        if (statusWord != 0x9000) {
            return statusWord;
        }
        int[] preResultBlockLen = new int[1];
        preResultBlockLen[0] = 8 * 16;
        deriveKey(oldPassword.toCharArray(), oldPassword.length(), 
                preResultBlock, preResultBlockLen);
        // Repeat the first 8 key bytes to make a 24-byte key.
        System.arraycopy(preResultBlock, 0, preResultBlock, 16, 8);
        hashChallenge = CipherUtil.desEncryptEcb(preResultBlock, challenge);

        deriveKey(newPassword.toCharArray(), newPassword.length(), newKey, keyLen);

        // Zero-filled, so an encrypted key shorter than 16 bytes is padded with zeros up to the 16
        // bytes that are sent.
        byte[] tempKey = new byte[128];
        byte[] newNodeMasterKey = CipherUtil.desEncryptEcb(preResultBlock, newKey);
        System.arraycopy(newNodeMasterKey, 0, tempKey, 0, newNodeMasterKey.length);
        String pinHexBuffer;

        pinHexBuffer = ByteUtils.formatBytes(tempKey, 16);

        String data = ByteUtils.formatBytes(hashChallenge, 8) + pinHexBuffer;

        statusWord = transmit(String.format("845E01%02X%06X%s", 0,
                        24, data), bluetoothResp);
        return statusWord;
    }

    /**
     * Returns -1 with nothing sent when either argument is null. Otherwise it asks for dataLen[0]
     * bytes, copies the reply into data and sets dataLen[0] to the real count; data must be big
     * enough for the reply.
     */
    public int getChallenge(byte[] data, int[] dataLen) {
        String reply = new String();
        ApduResult bluetoothResp = new ApduResult();
        int statusWord = -1;

        do {
            if (data == null || dataLen == null) {
                return -1;
            }
            statusWord = transmit(String.format("00840000%06X", dataLen[0]), bluetoothResp);
            if (statusWord != 0x9000) {
                break;
            }
            reply = bluetoothResp.getReplay();
            byte[] bytes = ByteUtils.hexStringToBytes(reply);
            System.arraycopy(bytes, 0, data, 0, bytes.length);
            dataLen[0] = bytes.length;
        } while (false);
        return statusWord;
    }

    /**
     * Opens with the 80CC...0000 command, sends each full 128-byte piece with the prefix ending
     * 0001, then the remainder with the prefix ending 0002. For example, 300 bytes go as 128, 128,
     * then 44. When the length is a multiple of 128, the last command carries length 000000 and no
     * data. A failing piece stops the loop and returns its status.
     */
    public int hashData(byte[] data) {
        Logger.debug("hex2:" + ByteUtils.formatBytes(data, data.length));
        ApduResult bluetoothResp = new ApduResult();

        byte[] tempByteBuffer = new byte[128];

        int statusWord = transmit("80CC0000000000", bluetoothResp);
        if (statusWord == 0x9000) {
            int totalDataLen = data.length;
            int subDataLen = tempByteBuffer.length;

            int subCount = 0;
            for (int i = 0; i < totalDataLen / subDataLen; i++) {
                Arrays.fill(tempByteBuffer, (byte) 0);

                ByteUtils.copyBytes(tempByteBuffer, data, 0, subCount, subDataLen);
                String dataHex = ByteUtils.formatBytes(tempByteBuffer, tempByteBuffer.length);
                statusWord = transmit(String.format("80CC0001%06X%s",
                                tempByteBuffer.length, dataHex),
                        bluetoothResp);
                if (statusWord != 0x9000) {
                    return statusWord;
                }

                subCount += subDataLen;
            }
            // 分包写完
            // 写剩余数据
            tempByteBuffer = new byte[data.length % 128];
            if (data.length % 128 != 0) {
                ByteUtils.copyBytes(tempByteBuffer, data, 0, subCount,
                        data.length % 128);
            }
            String dataHex = ByteUtils.formatBytes(tempByteBuffer, tempByteBuffer.length);
            statusWord = transmit(String.format("80CC0002%06X%s",
                            tempByteBuffer.length, dataHex),
                    bluetoothResp);
        }

        return statusWord;
    }

    /**
     * The reply is copied into data whatever the status word, so data must fit it.
     */
    public int readPinStatus(byte pinRef, byte[] data, int[] dataLen) {
        ApduResult bluetoothResp = new ApduResult();
        int statusWord = transmit(String.format("002000%02X000000", pinRef), bluetoothResp);
        byte[] bytes = ByteUtils.hexStringToBytes(bluetoothResp.getReplay());
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        dataLen[0] = bytes.length;
        return statusWord;
    }

    /**
     * Returns 4 when an argument is null or the offset is above 32767. Both transmit's result and
     * the response's own status word must equal 0x9000 before data is copied. Example: offset 200
     * with length 200 is formatted as 00B000C80000C8.
     */
    public int readBinary(int offset, byte[] data, int[] dataLen) {
        int statusWord = 4;
        ApduResult bluetoothResp = new ApduResult();
        do {
            if (dataLen == null || data == null) {
                break;
            }
            if (0 == offset) {
            } else if (offset <= 32767) {

            } else {
                // 0x0000-0x7FFF (0-32767)
                break;
            }
            statusWord = transmit(String.format("00B0%04X%06X", offset, dataLen[0]),
                    bluetoothResp);
            if (statusWord != 0x9000) {
                break;
            }
            if (0x9000 != bluetoothResp.getSwValue()) {
                break;
            }
            byte[] bytes = ByteUtils.hexStringToBytes(bluetoothResp.getReplay());
            System.arraycopy(bytes, 0, data, 0, bytes.length);
            dataLen[0] = bytes.length;
        } while (false);
        return statusWord;
    }

    /**
     * Only modes 0 and 1 are accepted; other modes give 4. It retries on a 0x6C high byte just as
     * readLabel does. The reply is split at fixed hex positions: a 2-byte id, a 2-byte size and
     * 2-byte record info, then four single bytes for type, read access, write access and status,
     * 20 hex characters in all. For example, a reply starting DF010104 gives fileId 0xDF01 and
     * fileSize 260.
     */
    public int readFileInfo(byte mode, FileControlInfo fcp) {
        ApduResult bluetoothResp = null;
        int statusWord = -1;
        do {
            bluetoothResp = new ApduResult();
            if (!(mode == 0x00 || mode == 0x01)) {
                statusWord = 4;
                break;
            }
            statusWord = transmit(String.format("80EE%02X0000000C", mode), bluetoothResp);
            if (bluetoothResp.getSwValue() != 36864) {
                if ((bluetoothResp.getSwValue() & 0xFF00) == 0x6C00) {
                    statusWord = transmit(String.format("80EE%02X00%06X", mode,
                                    bluetoothResp.getSwValue() & 0xFF),
                            bluetoothResp);
                    if (statusWord != 36864) {
                        break;
                    }
                } else {
                    break;
                }
            }
            String fileHexBuffer = bluetoothResp.getReplay();
            fcp.fileId = Integer.valueOf(fileHexBuffer.substring(0, 4), 16);
            fcp.fileSize = Integer.valueOf(fileHexBuffer.substring(4, 8), 16);
            fcp.recordInfo = Integer.valueOf(fileHexBuffer.substring(8, 12), 16);
            fcp.fileType = Integer.valueOf(fileHexBuffer.substring(12, 14), 16).byteValue();
            fcp.readAccess = Integer.valueOf(fileHexBuffer.substring(14, 16), 16).byteValue();
            fcp.writeAccess = Integer.valueOf(fileHexBuffer.substring(16, 18), 16).byteValue();
            fcp.status = Integer.valueOf(fileHexBuffer.substring(18, 20), 16).byteValue();

        } while (false);

        return statusWord;
    }


    /**
     * Every card command in this class goes through here, and the controller's return value is
     * passed back unchanged.
     */
    public int transmit(String command, ApduResult bluetoothResp) {
        return transport.sendApdu(command, bluetoothResp);
    }
}
