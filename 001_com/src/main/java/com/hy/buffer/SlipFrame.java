/*
 * Encodes and decodes byte frames in the SLIP style. The data constructor wraps a copy of the
 * payload in 0xC0 delimiters, writing 0xC0 bytes as 0xDB 0xDC and 0xDB bytes as 0xDB 0xDD into the
 * inherited output. feed runs the other way: it gathers bytes between delimiters in pending, and a
 * closing 0xC0 unescapes them into output and stores the result in data. The betweenFrames flag
 * carries over between feed calls, so one frame may arrive split across several input chunks.
 */
package com.hy.buffer;

public class SlipFrame extends FrameDecoder {
    SlipFrame() {
    };
    /**
     * Worked example: payload {0x01, 0xC0} encodes to C0 01 DB DC C0.
     */
    SlipFrame(byte[] data) {
        this.data = data.clone();

        output.write(0xC0);
        for (byte b : this.data) {
            switch (b) {
            case (byte)0xC0:
                output.write(0xDB);
                output.write(0xDC);
                break;
            case (byte)0xDB:
                output.write(0xDB);
                output.write(0xDD);
                break;
            default:
                output.write(b);
                break;
            }
        }
        output.write(0xC0);
    }

    public static SlipFrame encodeFrame(byte[] data) {
        return new SlipFrame(data);
    }
    /**
     * Returns the encoded frame typed as FrameDecoder; newEmptyDecoder gives an instance with no
     * payload, meant to be filled by feed.
     */
    public static FrameDecoder createFrame(byte[] data) {
        return encodeFrame(data);
    }

    public static SlipFrame newEmptyFrame() {
        return new SlipFrame();
    }

    public static FrameDecoder newEmptyDecoder() {
        return newEmptyFrame();
    }

    @Override
    public void feed(byte[] input, final int offset, final int length) {
        int i = offset;
        int k;
        for (; i < offset + length; i++) {
            switch (input[i]) {
                case (byte) 0xC0:
                    // When betweenFrames is set, a delimiter opens a frame, so bytes left from
                    // earlier in output and pending are dropped first.
                    if (betweenFrames) {
                        output.reset();
                        pending.clear();
                        betweenFrames = false;
                    } else {
                        // This shall be the end of this frame.
                        betweenFrames = true;
                        // Example: pending DB DD 05 decodes to DB 05.
                        for (k = 0; k < pending.size(); k++) {
                            switch (pending.get(k)) {
                                case (byte) 0xDB:
                                    // If a DB is followed by anything other than DC or DD, nothing
                                    // is written for the DB, k is not advanced, and the next byte
                                    // is decoded on its own.
                                    switch (pending.get(k + 1)) {
                                        case (byte) 0xDC:
                                            output.write(0xC0);
                                            k++;
                                            break;
                                        case (byte) 0xDD:
                                            output.write(0xDB);
                                            k++;
                                            break;
                                    }
                                    break;
                                default:
                                    output.write(pending.get(k).byteValue());
                            }
                        }
                        // output is not reset here; it is cleared only when the next frame opens.
                        data = output.toByteArray();
                    }
                    break;
                default:
                    // Escape bytes are buffered raw as well; unescaping waits for the closing
                    // delimiter.
                    pending.add(input[i]);
                    break;
            }
        }
    }
}
