/*
 * Holds 32 encryption and 32 decryption long values tied to a BlockCipher, and renders both as hex
 * for inspection.
 */
package com.hy.crypto;

class KeySchedule
{
    final BlockCipher owner;
    long encKeys[];
    long decKeys[];

    public KeySchedule(BlockCipher blockcipher)
    {
        owner = blockcipher;
        encKeys = new long[32];
        decKeys = new long[32];
    }

    /**
     * Output is "EK:", then the 32 encryption values, then " DK:" and the 32 decryption values,
     * each followed by a space; Long.toHexString drops leading zeros.
     */
    @Override
    public String toString()
    {
        String s;
        s = new String();
        s = new String();
        String s1 = new String();
        for(int i = 0; i < 32; i++)
        {
            s = (new StringBuilder(String.valueOf(s))).append(Long.toHexString(Long.valueOf(encKeys[i]).longValue())).append(" ").toString();
        }

        for(int j = 0; j < 32; j++)
        {
            s1 = (new StringBuilder(String.valueOf(s1))).append(Long.toHexString(Long.valueOf(decKeys[j]).longValue())).append(" ").toString();
        }

        return "EK:" + s + " DK:" + s1;
    }
}
