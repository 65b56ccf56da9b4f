/*
 * Holds three rows of 32 encryption and 32 decryption long values for a BlockCipher, with a hex
 * dump of both.
 */
package com.hy.crypto;

import java.lang.reflect.Array;

class TripleKeySchedule
{
    final BlockCipher owner;
    long[][] encKeys;
    long[][] decKeys;

    public TripleKeySchedule(BlockCipher blockcipher)
    {
        owner = blockcipher;
        // Array.newInstance with dimensions {3, 32} gives the same shape as new long[3][32], with
        // every value zero.
        encKeys = (long[][])Array.newInstance(Long.TYPE, new int[] {
                3, 32
                });
        decKeys = (long[][])Array.newInstance(Long.TYPE, new int[] {
                3, 32
                });
    }

    /**
     * Appends all 96 encryption values row by row, then all 96 decryption values, each as unpadded
     * hex followed by a space.
     */
    @Override
    public String toString()
    {
        String s = new String();
        String s1 = new String();
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 32; j++)
            {
                s = (new StringBuilder(String.valueOf(s))).append(Long.toHexString(Long.valueOf(encKeys[i][j]).longValue())).append(" ").toString();
            }

        }

        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 32; j++)
            {
                s1 = (new StringBuilder(String.valueOf(s1))).append(Long.toHexString(Long.valueOf(decKeys[i][j]).longValue())).append(" ").toString();
            }

        }

        return "EK:" + s + " DK:" + s1;
    }
}
