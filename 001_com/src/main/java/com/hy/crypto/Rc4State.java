/*
 * Mutable RC4 state: index first counts buffered key bytes, then becomes the stream position.
 */
package com.hy.crypto;

public class Rc4State {
    final Rc4Cipher owner;
    int index;
    int counter;
    int[] sbox;

    public Rc4State(Rc4Cipher cipher) {
        owner = cipher;
        index = 0;
        counter = 0;
        sbox = new int[256];
    }
}
