/*
 * RC4 stream cipher: crypt builds a new Rc4State on each call, buffers up to 256 key bytes into
 * its box, runs key scheduling over them, then XORs the data in place with the keystream. Since no
 * state carries over between calls, each call starts the keystream from the beginning, and the
 * same call both encrypts and decrypts.
 */
package com.hy.crypto;

public class Rc4Cipher {

    private int resetIndex(Rc4State state) {
        state.index = 0;
        return 0;
    }

    // Copies the key into the state buffer, at most 256 bytes in total
    private int bufferBytes(byte[] key, int length, Rc4State state) {
        int pos;

        pos = 0;
        // Keys longer than the remaining room are cut; a 300-byte key on an empty buffer keeps its
        // first 256 bytes.
        if (state.index + length > 256)
        {
            if (state.index == 256)
                return 0;
            length = 256 - state.index;
            pos = 0;
        }
        int i = length;
        for (; i != 0;) {
            i--;
            // Bytes are stored sign-extended as ints; initState masks the sum with 0xff, so a
            // negative value still yields a valid index.
            state.sbox[state.index++] = key[pos];
            pos++;
        }
        return 0;
    }

    public static int crypt(byte[] key, int keyLength, byte[] data, int dataLength) {
        Rc4Cipher cipher = new Rc4Cipher();
        Rc4State state = new Rc4State(cipher);
        cipher.resetIndex(state);
        cipher.bufferBytes(key, keyLength, state);
        cipher.initState(state);
        cipher.xorStream(data, dataLength, state);

        return 0;
    }

    // Key scheduling: permutes the identity box using the buffered key
    private int initState(Rc4State state) {
        int keyIndex = 0;
        int stateIndex = 0;
        int tempKeyj = 0;
        int temp2 = 0;
        int temp3 = 0;

        // The key bytes must be copied out before the loop below overwrites the box with the
        // identity 0..255.
        int[] tempKey = new int[256];

        System.arraycopy(state.sbox, 0, tempKey, 0, 256);

        int keylen = state.index;

        while (stateIndex < 256) {
            state.sbox[stateIndex] = stateIndex;
            stateIndex++;
        }

        stateIndex = 0;
        while (stateIndex < 256) {
            // temp3 carries j from the previous step; on the first step j = (0 + 0 + key[0]) &
            // 0xff.
            temp2 = state.sbox[stateIndex] + temp3;
            tempKeyj = (tempKey[keyIndex] + temp2) & 0xff;
            keyIndex++;
            // Wraps the key index so a short key repeats across all 256 steps.
            if (keyIndex == keylen) {
                keyIndex = 0;
            }
            temp2 = state.sbox[stateIndex];
            state.sbox[stateIndex] = state.sbox[tempKeyj];
            state.sbox[tempKeyj] = temp2;
            temp3 = tempKeyj;
            stateIndex++;
        }

        state.index = 0;
        state.counter = 0;

        return 0;
    }

    // XORs the data in place with the generated keystream
    private int xorStream(byte[] data, int datalen, Rc4State state) {
        int dataIndex = 0;
        int inputIndex = 0;
        int counter = 0;
        int outputIndex = 0;
        int[] tempData = new int[256];

        System.arraycopy(state.sbox, 0, tempData, 0, 256);

        inputIndex = state.index;
        counter = state.counter;
        // tempState is the same array as state.sbox, so the swaps below update the stored state.
        int[] tempState = state.sbox;

        int i = datalen;
        for (; i != 0;) {
            i--;
            inputIndex = (inputIndex + 1) & 0xff;

            counter = counter + tempState[inputIndex];
            counter &= 255;
            int temp = tempState[inputIndex];
            tempState[inputIndex] = tempState[counter];
            tempState[counter] = temp;
            outputIndex = tempState[inputIndex] + tempState[counter];
            outputIndex &= 255;

            // The output byte is the box entry at (S[i] + S[j]) & 0xff, taken after S[i] and S[j]
            // are swapped.
            data[dataIndex] = (byte)(data[dataIndex] ^ (byte)tempState[outputIndex]);
            dataIndex++;
        }

        state.index = inputIndex;
        state.counter = counter;
        datalen = dataIndex;
        return datalen;
    }
}
