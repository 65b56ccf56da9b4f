/*
 * A mutable pair of long values, first and second, bound to a BlockCipher.
 */
package com.hy.crypto;

class LongPair
{
    final BlockCipher owner;
    long first;
    long second;

    public LongPair(BlockCipher blockcipher, long first, long second)
    {
        owner = blockcipher;
        this.first = first;
        this.second = second;
    }
}
