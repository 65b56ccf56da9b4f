package com.hy.buffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A frame codec: an encoder holds the encoded frame in output; a decoder is fed the bytes as they
 * come and holds the last whole frame.
 */
public abstract class FrameDecoder {
    // The last decoded frame (null until one is complete), or the data an encoder was given.
    protected byte[] data;
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected final List<Byte> pending = new ArrayList<>();
    // True between frames: the next 0xC0 opens a frame.
    protected boolean betweenFrames = true;

    public abstract void feed(byte[] input, int offset, int length);

    public void append(byte[] input) {
        feed(input, 0, input.length);
    }

    public boolean isComplete() {
        return betweenFrames && data != null;
    }

    public byte[] getBytes() {
        return output.toByteArray();
    }

    public List<byte[]> split(int size) {
        byte[] bytes = getBytes();
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < bytes.length; i += size) {
            chunks.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + size)));
        }
        return chunks;
    }
}
