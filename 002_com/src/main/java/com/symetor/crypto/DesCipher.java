/*
 * DES and triple-DES helpers that take and return hex strings and hand each 8-byte block to
 * DesCore. They differ in key length and in how they pad the key and the last data block. Each
 * crypt method turns hex into bytes, fits the key to 8 or 16 bytes, and splits the data into m
 * full blocks plus k leftover bytes. The leftover bytes are padded into one more block, and the
 * output is sized to a multiple of 8. encryptBlock and decryptBlock instead pass iv, data and key
 * straight to DesCore.
 */
package com.symetor.crypto;

public class DesCipher
{
  DesCore core = new DesCore();

  /**
   * Copies length bytes from src starting at srcPos to dst starting at dstPos, one at a time. Both
   * ranges must fit their arrays, or an ArrayIndexOutOfBoundsException is thrown.
   */
  private static void copyBytes(byte[] dst, byte[] src, int dstPos, int srcPos, int length)
  {
    for (int i = 0; i < length; i++)
      dst[(dstPos + i)] = src[(srcPos + i)];
  }

  public static void selfTest(String[] args)
  {
    DesCipher des = new DesCipher();
    System.out.println(des.decryptBlock("301F311CAC130BB8D611A89C336E05F89A6E48BBC6EE269C", "0000000000000000", "85ef4f753905d284"));
    System.out.println(des.cryptWithKey16Padded("15CD0838A1EF2CD7", "YOUR_3DES_KEY_HEX", false));
  }

  public String encryptWithZeroKey(String text)
  {
    // An empty string gives null rather than a hex result; any other text is hex-encoded and
    // passed to encryptBlock.
    if (text.length() == 0)
      return null;
    return encryptBlock(ByteCodec.stringToHex(text), "0000000000000000", "0000000000000000");
  }

  public String encryptBlock(String data, String iv, String key)
  {
    byte[] ivBytes = ByteCodec.hexToBytes(iv);
    byte[] dataBytes = ByteCodec.hexToBytes(data);
    // DesCore.encrypt takes the iv first, then the data, then the key, which is not this method's
    // parameter order.
    return ByteCodec.bytesToHex(this.core.encrypt(ivBytes, dataBytes, ByteCodec.hexToBytes(key)));
  }

  //单DES, 密钥取8字节, 不足时以0xFF填充
  public String cryptWithKey8(String data, String key, boolean encrypt)
  {
    byte[] keyBytes = ByteCodec.hexToBytes(key);
    byte[] dataBytes = ByteCodec.hexToBytes(data);
    byte[] deskey = new byte[8];
    byte[] nf;
    byte[] tmp = new byte[8];
    // 0xFF bytes, used both to pad a short key to 8 bytes and to fill out a short last data block.
    tmp[0] = -1;
    tmp[1] = -1;
    tmp[2] = -1;
    tmp[3] = -1;
    tmp[4] = -1;
    tmp[5] = -1;
    tmp[6] = -1;
    tmp[7] = -1;

      if (keyBytes.length >= 8)
          copyBytes(deskey, keyBytes, 0, 0, 8);
      else if (keyBytes.length < 8) {
          copyBytes(deskey, keyBytes, 0, 0, keyBytes.length);
          copyBytes(deskey, tmp, keyBytes.length, 0, 8 - keyBytes.length);
      }
      // m counts full 8-byte blocks and k the leftover bytes. For example, 13 data bytes give m =
      // 1, k = 5 and a 16-byte output whose second input block is the 5 data bytes plus three
      // 0xFF; empty data gives an empty output.
      int m = dataBytes.length / 8;
      int k = dataBytes.length - m * 8;
      if (k == 0){
          nf = new byte[m * 8];
      } else{
          nf = new byte[(m + 1) * 8];
      }
      byte[] tmp1 = new byte[8];
      tmp1[0] = 1;
      tmp1[1] = 2;
      tmp1[2] = 3;
      tmp1[3] = 4;
      tmp1[4] = 5;
      tmp1[5] = 6;
      tmp1[6] = 7;
      tmp1[7] = 8;
      // The starting values of tmp2 never reach desBlock, because each pass overwrites all 8 bytes
      // first.
      byte[] tmp2 = new byte[8];
      tmp2[0] = 1;
      tmp2[1] = 2;
      tmp2[2] = 3;
      tmp2[3] = 4;
      tmp2[4] = 5;
      tmp2[5] = 6;
      tmp2[6] = 7;
      tmp2[7] = 8;
      int n = 0;
      while (n < m){
          copyBytes(tmp2, dataBytes, 0, n * 8, 8);
          this.core.desBlock(deskey, tmp2, tmp1, encrypt);
          copyBytes(nf, tmp1, n * 8, 0, 8);
          n++;
      }
      if (k != 0){
          copyBytes(tmp2, dataBytes, 0, dataBytes.length - k, k);
          copyBytes(tmp2, tmp, k, 0, 8 - k);
          this.core.desBlock(deskey, tmp2, tmp1, encrypt);
          // The offset length - k equals m * 8, so the padded block fills the last 8 bytes of nf.
          copyBytes(nf, tmp1, dataBytes.length - k, 0, 8);
      }
      return ByteCodec.bytesToHexString(nf);
  }

  public String decryptBlock(String data, String iv, String key)
  {
    byte[] ivBytes = ByteCodec.hexToBytes(iv);
    byte[] dataBytes = ByteCodec.hexToBytes(data);
    return ByteCodec.bytesToHex(this.core.decrypt(ivBytes, dataBytes, ByteCodec.hexToBytes(key)));
  }

  public String cryptWithKey16(String data, String key, boolean encrypt)
  {
    byte[] keyBytes = ByteCodec.hexToBytes(key);
    byte[] dataBytes = ByteCodec.hexToBytes(data);
    byte[] deskey;
    byte[] nf;
    byte[] dataflow = new byte[8];
    dataflow[0] = -1;
    dataflow[1] = -1;
    dataflow[2] = -1;
    dataflow[3] = -1;
    dataflow[4] = -1;
    dataflow[5] = -1;
    dataflow[6] = -1;
    dataflow[7] = -1;
    deskey = new byte[16];
    // A short key is padded with 0xFF, so a 10-byte key gets 0xFF in bytes 10 to 15; key bytes
    // past 16 are ignored.
    if (keyBytes.length >= 16)
        copyBytes(deskey, keyBytes, 0, 0, 16);
    else if (keyBytes.length < 16) {
        copyBytes(deskey, keyBytes, 0, 0, keyBytes.length);
        for (int i = keyBytes.length; i < 16; i++)
            deskey[i] = dataflow[0];
    }
    int j = dataBytes.length / 8;
    int k = dataBytes.length - j * 8;
    if (k == 0) {
        nf = new byte[j * 8];
    } else {
        nf = new byte[(j + 1) * 8];
    }
    byte[] tmp = new byte[8];
    tmp[0] = 1;
    tmp[1] = 2;
    tmp[2] = 3;
    tmp[3] = 4;
    tmp[4] = 5;
    tmp[5] = 6;
    tmp[6] = 7;
    tmp[7] = 8;
    byte[] tmp1 = new byte[8];
    tmp1[0] = 1;
    tmp1[1] = 2;
    tmp1[2] = 3;
    tmp1[3] = 4;
    tmp1[4] = 5;
    tmp1[5] = 6;
    tmp1[6] = 7;
    tmp1[7] = 8;
    int m = 0;
    while (m < j) {
        copyBytes(tmp1, dataBytes, 0, m * 8, 8);
        // Each full block goes through tripleDesBlock with the 16-byte key; data whose length is a
        // multiple of 8 gets no extra block.
        this.core.tripleDesBlock(deskey, tmp1, tmp, encrypt);
        copyBytes(nf, tmp, m * 8, 0, 8);
        m += 1;
    }
    if (k != 0) {
        copyBytes(tmp1,dataBytes,0,dataBytes.length - k,k);
        // The leftover bytes are filled out with 0xFF, as in cryptWithKey8.
        copyBytes(tmp1,dataflow,k,0,8 - k);
        this.core.tripleDesBlock(deskey, tmp1, tmp, encrypt);
        copyBytes(nf, tmp, dataBytes.length - k, 0, 8);
    }
      return ByteCodec.bytesToHex(nf);
  }

  //3DES, 16字节密钥; 末块不足8字节时以 80 00 .. 填充
  public String cryptWithKey16Padded(String data, String key, boolean encrypt)
  {
    byte[] keyBytes = ByteCodec.hexToBytes(key);
    byte[] dataBytes = ByteCodec.hexToBytes(data);
    byte[] deskey = new byte[16];
    byte[] nf;
    byte[] tmp = new byte[8];
    // 0x80 followed by seven zeros, the pad used both for a short key and for a short last block.
    tmp[0] = -128;
    tmp[1] = 0;
    tmp[2] = 0;
    tmp[3] = 0;
    tmp[4] = 0;
    tmp[5] = 0;
    tmp[6] = 0;
    tmp[7] = 0;

    if (keyBytes.length >= 16)
        copyBytes(deskey, keyBytes, 0, 0, 16);
    else if (keyBytes.length < 16) {
        copyBytes(deskey, keyBytes, 0, 0, keyBytes.length);
        // At most 8 pad bytes are copied. A 4-byte key gets 0x80 at byte 4 and zeros at bytes 5 to
        // 11, and bytes 12 to 15 stay zero from allocation, so a short key always ends 80 00 ...
        // 00.
        copyBytes(deskey, tmp, keyBytes.length, 0, Math.min(8, 16 - keyBytes.length));
    }
    int m = dataBytes.length / 8;
    int j = dataBytes.length - m * 8;
    if (j == 0)
        nf = new byte[m * 8];
    else
        nf = new byte[(m + 1) * 8];
    byte[] tmp1 = new byte[8];
    tmp1[0] = 1;
    tmp1[1] = 2;
    tmp1[2] = 3;
    tmp1[3] = 4;
    tmp1[4] = 5;
    tmp1[5] = 6;
    tmp1[6] = 7;
    tmp1[7] = 8;
    byte[] tmp2 = new byte[8];
    tmp2[0] = 1;
    tmp2[1] = 2;
    tmp2[2] = 3;
    tmp2[3] = 4;
    tmp2[4] = 5;
    tmp2[5] = 6;
    tmp2[6] = 7;
    tmp2[7] = 8;
    int n = 0;
    while (n < m){
        copyBytes(tmp1, dataBytes, 0, n * 8, 8);
        this.core.tripleDesBlock(deskey, tmp1, tmp2, encrypt);
        copyBytes(nf, tmp2, n * 8, 0, 8);
        n++;
    }
    if (j != 0){
        copyBytes(tmp1, dataBytes, 0, dataBytes.length - j, j);
        // A 3-byte tail becomes the 3 data bytes, then 0x80, then four zeros; when the length is a
        // multiple of 8, no marker block is added at all.
        copyBytes(tmp1, tmp, j, 0, 8 - j);
        this.core.tripleDesBlock(deskey, tmp1, tmp2, encrypt);
        copyBytes(nf, tmp2, dataBytes.length - j, 0, 8);
    }
      return ByteCodec.bytesToHex(nf);
  }



}
