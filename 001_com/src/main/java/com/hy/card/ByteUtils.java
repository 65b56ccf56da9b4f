/*
 * Static helpers that convert between hex text, bytes and chars, pack and unpack little-endian
 * integers, convert UTF-8, read the clock and read or write files. The only shared state is
 * logFilePath and Settings.logEnabled, which every writing method checks first and returns early
 * on when it is false. Failures in file and digest methods are printed and swallowed rather than
 * thrown.
 */
package com.hy.card;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ByteUtils {

    public static String logFilePath = "/sdcard/log/android.txt";

    /**
     * Reads the minute and second digits at offsets 10 to 14 of a yyyyMMddHHmmss timestamp, e.g.
     * 12:34:56 gives 34*60+56 = 2096.
     */
    public static int secondsOfHour() {
        int res = 0;
        Date current_date = new Date();
        SimpleDateFormat tempDate = new SimpleDateFormat("yyyyMMddHHmmss");
        String datetime = tempDate.format(current_date);
        String min = datetime.substring(10, 12);
        String sec = datetime.substring(12, 14);
        int min1 = Integer.parseInt(min);
        int sec1 = Integer.parseInt(sec);
        res = min1 * 60 + sec1;
        return res;

    }

    /**
     * The result is the absolute difference in seconds, e.g. (59,50) and (0,10) give
     * |(0-59)*60+10-50| = 3580.
     */
    public static int timeDifference(int min1,int sec1,int min2,int sec2){
        int timedifference = 0;
        timedifference = (min2-min1)*60;
        timedifference = Math.abs(timedifference+sec2-sec1);
        return timedifference;
    }

    /**
     * Each pass reads two ASCII hex digits, high nibble first, so len should be even and dest
     * needs len/2 bytes; any character outside 0-9 and A-F is treated as a lowercase letter.
     * Example: "1a" gives 0x1A.
     */
    public static int parseHex(byte[] dest, byte[] src, int len) {
        int i, j;

        for (i = j = 0; i < len; i++, j++) {
            if (src[i] >= '0' && src[i] <= '9')
                dest[j] = (byte) ((src[i] - '0') << 4);
            else if (src[i] >= 'A' && src[i] <= 'F')
                dest[j] = (byte) ((src[i] - 'A' + 10) << 4);
            else
                dest[j] = (byte) ((src[i] - 'a' + 10) << 4);
            // Moves to the low-nibble character; the loop's own i++ then steps past it.
            i++;
            if (src[i] >= '0' && src[i] <= '9')
                dest[j] |= src[i] - '0';
            else if (src[i] >= 'A' && src[i] <= 'F')
                dest[j] |= src[i] - 'A' + 10;
            else
                dest[j] |= src[i] - 'a' + 10;
        }
        return len / 2;
    }

    /**
     * dest needs room for 2*len chars; masking with 0x0F drops sign extension, so byte -1 gives
     * "FF".
     */
    public static int bytesToHex(char[] dest, byte[] src, int len) {
        int i, j;

        final String HEX_ARRAY = "0123456789ABCDEF";
        for (i = j = 0; i < len; i++) {
            dest[j++] = HEX_ARRAY.charAt((char) ((src[i] >> 4) & 0x0F));
            dest[j++] = HEX_ARRAY.charAt(src[i] & 0x0F);
        }

        return len * 2;
    }

    /**
     * Converts an int to a hex string that is at lest minlen long (prefixed by
     * leading zeros).
     *
     * @param myInt  the int that shall be converted to Hex
     * @param minlen the minimum string length
     * @return the Hex string
     */
    public static String toPaddedHex(int myInt, int minlen) {
        // Digits are lowercase and a negative int keeps its minus sign; a result longer than
        // minlen gives null rather than a cut string. Example: (255, 4) gives "00ff".
        String hex = Integer.toString(myInt, 16);
        if (hex.length() <= minlen) {
            while (hex.length() < minlen) {
                hex = "0" + hex;
            }
        } else {
            hex = null;
        }
        return hex;
    }


    public static String stringToHex(String asciiString) {
        return toHexString(asciiString.getBytes());
    }

    /**
     * separator is a regular expression, and it must occur in data. Only the part after its first
     * occurrence is used, and that part starts with a two-hex-digit byte count. Example:
     * "xxAB03112233" with "AB" gives "112233".
     */
    public static String extractLengthPrefixed(String data, String separator) {
        // Empty data or separator returns "". The count is hex, so "0A" means ten bytes, which is
        // twenty characters.
        String outData = "";
        if (data.length() == 0 || separator.length() == 0) {
            return outData;
        }

        // 以separator为分隔符分隔
        String[] parts = data.split(separator, 2);

        // 获取data部分的长度
        int outDataLen = Integer.parseInt(parts[1].substring(0, 2), 16);

        // 提取data部分
        outData = parts[1].substring(2, 2 + outDataLen * 2);

        return outData;
    }

    public static String toHexString(byte[] data) {

        String stmp = "";
        String outputString = "";

        // Each byte is masked to 0-255 and padded to two digits, so an empty array gives "" and
        // 0x0F gives "0F".
        for (int i = 0; i < data.length; i++) {
            stmp = java.lang.Integer.toHexString(data[i] & 0xFF);
            if (stmp.length() == 1) {
                stmp = '0' + stmp;
            }
            outputString = outputString + stmp.toUpperCase();
        }

        return outputString.toUpperCase();
    }

    /**
     * Only the first len bytes are formatted, in uppercase; an empty array returns "" before len
     * is used.
     */
    public static String formatBytes(byte[] data, int len) {
        String outputString = "";
        if (data.length == 0)
            return outputString;
        for (int i = 0; i < len; i++) {
            String stmp = java.lang.Integer.toString(data[i] & 0xFF, 16).toUpperCase();
            if (stmp.length() != 2)
                outputString = outputString + "0" + stmp;
            else
                outputString = outputString + stmp;
        }

        return outputString;
    }

    public static String formatChars(char[] data, int len) {
        String outputString = "";
        if (data.length == 0)
            return outputString;
        for (int i = 0; i < len; i++) {
            String stmp = java.lang.Integer.toString(data[i] & 0xFF, 16);
            if (stmp.length() != 2)
                outputString = outputString + "0" + stmp;
            else
                outputString = outputString + stmp;
        }

        return outputString;
    }

    /**
     * 追加日志
     */
    public static void appendLog(String filePath, byte[] data) {
        // Always writes to logFilePath; filePath appears only as a label between a newline and the
        // data.
        if (!Settings.logEnabled) {
            return;
        }

        File file = new File(logFilePath);

        try {
            OutputStream output = new FileOutputStream(file, true);
            output.write("\n".getBytes());
            output.write(filePath.getBytes());
            output.write(" ".getBytes());
            output.write(data);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入到文件
     */
    public static void writeFile(String filePath, byte[] data, int len, boolean isAppend) {
        // Writes the first len bytes, replacing or appending per isAppend; this is skipped
        // whenever logging is off, whatever the target path.
        if (!Settings.logEnabled) {
            return;
        }
        File file = new File(filePath);
        OutputStream output = null;
        try {
            output = new FileOutputStream(file, isAppend);
            output.write(data, 0, len);

            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }


    }

    /**
     * MD5加密
     */
    private static void computeMd5(byte[] mes, int len, byte[] result) {
        // 调用 getInstance("MD5") 向 Security 对象索求一个 MD5 的实现.
        MessageDigest md = null;
        try {
            // result needs at least 16 bytes; the whole mes array is hashed whatever len is, and
            // result is left unchanged if MD5 is unavailable.
            md = MessageDigest.getInstance("MD5");
            // 用需要被加密的mes更新这个摘要
            md.update(mes);
            byte[] md5res = md.digest();
            System.arraycopy(md5res, 0, result, 0, md.getDigestLength());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    /**
     * destPos is the offset into dest and srcPos the offset into src.
     */
    public static void copyBytes(byte[] dest, byte[] src, int destPos, int srcPos, int len) {
        // Copies in ascending order, so overlapping ranges in one array with destPos greater than
        // srcPos repeat earlier bytes.
        for (int i = 0; i < len; i++)
            dest[destPos + i] = src[srcPos + i];
    }

    /**
     * Two bytes per short, little-endian.
     */
    public static byte[] toBytes(short[] values) {
        // Low byte first, e.g. {0x1234} gives {0x34, 0x12}; the casts drop any sign bits from
        // shifting a negative short.
        byte[] ret = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            ret[2 * i] = (byte) values[i];
            ret[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return ret;
    }

    public static byte[] intToBytesLe(int i) {
        byte[] dest = new byte[4];
        // Example: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        dest[0] = (byte) (i & 0xff);
        dest[1] = (byte) ((i >> 8) & 0xff);
        dest[2] = (byte) ((i >> 16) & 0xff);
        dest[3] = (byte) ((i >>> 24));

        return dest;
    }

    public static byte[] toUtf8Bytes(char[] source) {
        Charset utf8 = Charset.forName("UTF-8");

        CharBuffer cb = CharBuffer.allocate(source.length);
        //将char[]数组放入CharBuffer
        cb.put(source);
        //进行转换
        ((Buffer) cb).flip();
        // flip sets the limit to the chars put and the position to 0 so encode reads all of them;
        // the backing array of bb can be longer than the output, so only bb.limit() bytes are
        // copied.
        ByteBuffer bb = utf8.encode(cb);
        return Arrays.copyOf(bb.array(), bb.limit());
    }

    public static int bytesToIntLe(byte[] buf) {

        int i = 0;
        // Reads the first four bytes of buf low byte first, reversing intToBytesLe; the masks and
        // the >>> keep sign extension of bytes 0 to 2 out of the higher bits.
        i = buf[0] & 0xff;
        i |= (buf[1] << 8) & 0xff00;
        i |= ((buf[2] << 24) >>> 8);
        i |= (buf[3] << 24);

        return i;
    }

    /**
     * Returns the first '\0' position, or -1 when there is none.
     */
    public static int indexOfNullChar(char[] buffer) {
        int idx = -1;
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == '\0') {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public static String currentTimestamp() {
        Date current_date = new Date();
        // The pattern ends with a space, so the result does too.
        SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");

        return tempDate.format(current_date);
    }

    /**
     * Each char gives its code in lowercase hex without padding, e.g. "\nA" gives "a41".
     */
    public static String stringToHexChars(String s) {
        String ret_hex = "";
        for (int i = 0; i < s.length(); i++) {
            String tmp = Integer.toHexString(s.charAt(i));
            ret_hex += tmp;
        }
        return ret_hex;
    }

    /**
     * 写入到文件
     */
    public static void overwriteLogFile(String filePath, byte[] data) {
        // Replaces the whole file with a newline, the path, a newline and data as uppercase hex;
        // the else branch creates the file first and then writes the same content.
        if (!Settings.logEnabled) {
            return;
        }
        String outputString = toHexString(data);

        File file = new File(filePath);
        if (file.exists()) {
            try {
                OutputStream output = new FileOutputStream(file);
                output.write("\n".getBytes());
                output.write(filePath.getBytes());
                output.write("\n".getBytes());
                output.write(outputString.getBytes());
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                OutputStream output = new FileOutputStream(file);
                output.write("\n".getBytes());
                output.write(filePath.getBytes());
                output.write("\n".getBytes());
                output.write(outputString.getBytes());
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both arrays need at least prefix_len bytes; prefix_len 0 returns true.
     */
    public static boolean prefixEquals(byte[] src, byte[] prefix,
                                       int prefix_len) {
        for (int i = 0; i < prefix_len; i++) {
            if (src[i] != prefix[i])
                return false;
        }

        return true;
    }

    public static char[] bytesToChars(byte[] data, int len) {
        char[] ret_buf = new char[len];
        for (int i = 0; i < len; i++)
            ret_buf[i] = (char) data[i];

        return ret_buf;
    }

    public static int readExternalFile(String strPath, byte[] outData) {
        int len = 0;

        // strPath is relative to external storage; a missing file returns 0.
        strPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + strPath;
        File file = new File(strPath);
        byte[] buffer = new byte[1024];

        if (!file.exists()) {
            return len;
        }

        InputStream input = null;
        try {
            input = new FileInputStream(file);
            // With null outData the bytes are only counted and that total is returned; otherwise
            // outData must hold the whole file and the result is file.length(). An IOException in
            // either branch yields 0.
            if (outData == null) {
                // only count the bytes
                int total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                }
                return total;
            } else {
                int offset = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    System.arraycopy(buffer, 0, outData, offset, read);
                    offset += read;
                }

                input.close();
                len = (int) file.length();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return len;
    }

    public static String hexToString(String data) {
        String strData = null;

        // Odd length returns null. A pair that fails to parse is printed and left as byte 0, and
        // the bytes are decoded with the platform default charset.
        if (data.length() % 2 != 0) {
            return strData;
        }

        byte[] tmp = new byte[data.length() / 2];
        for (int i = 0; i < tmp.length; i++) {

            try {
                tmp[i] = (byte) (Integer.parseInt(
                        data.substring(i * 2, i * 2 + 2), 16) & 255);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            strData = new String(tmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strData;
    }

    public static char[] decodeUtf8(byte[] data) {
        //1、获得UTF-8的字符集
        Charset utf8 = Charset.forName("UTF-8");

        //2、初始化ByteBuffer
        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(data);
        ((Buffer) bb).flip();
        // Charset.decode replaces malformed input instead of throwing; only cb.limit() chars are
        // copied since the backing array may be longer.
        CharBuffer cb = utf8.decode(bb);
        return Arrays.copyOf(cb.array(), cb.limit());
    }

    /**
     * convert hex string(0~9 a~f A~F) ---> bytes
     */
    public static byte[] hexStringToBytes(String src) {
        byte[] resp;
        // Odd length returns null; a non-hex pair throws NumberFormatException. Each pass puts two
        // chars into span, parses them, then empties span, and the inner i++ skips the second
        // char.
        if(src.length() % 2 != 0)
            return null;
        resp = new byte[src.length()/2];
        StringBuffer span = new StringBuffer(2);
        for (int i = 0, ibyte = 0; i < src.length(); i++, ibyte++) {
            span.insert(0, src.charAt(i));
            span.insert(1, src.charAt(i + 1));
            resp[ibyte] = (byte)Integer.parseInt(span.toString(), 16);
            i++;
            span.delete(0, 2);
        }
        return resp;
    }

    /**
     * get the index of 00 byte. return -1 if not found
     */
    public static int indexOfZeroByte(byte[] bytes) {
        int idx = -1;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                idx = i;
                break;
            }
        }
        return idx;
    }
}
