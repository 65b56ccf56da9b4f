/*
 * parse walks the buffer one object at a time: it reads the tag bytes, decodes the length with
 * decodeLength and copies that many value bytes, while encodeLength writes the same length forms
 * back.
 */
package com.hy.card;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * BER-TLV: definite lengths, and a flat parse of the top-level objects keyed by the hex tag.
 */
public class TlvParser {

	public static byte[] encodeLength(int length) {
		if (length < 0x80)
			return new byte[] { (byte) length };
		if (length < 0x100)
			return new byte[] { (byte) 0x81, (byte) length };
		// Two big-endian length bytes follow 0x82, so 300 becomes 0x82 0x01 0x2C.
		return new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length };
	}

	public static int decodeLength(ByteArrayInputStream in) throws TlvException {
		int b = in.read();
		if (b < 0)
			throw new TlvException("no length");
		if (b < 0x80)
			return b;
		// The low seven bits count the length bytes that follow, so 0x82 0x01 0x2C decodes to 300;
		// 0x80 gives a count of 0 and is refused.
		int count = b & 0x7F;
		if (count == 0 || count > 3)
			throw new TlvException("wrong length byte " + Integer.toHexString(b));
		int length = 0;
		for (int i = 0; i < count; i++) {
			int next = in.read();
			if (next < 0)
				throw new TlvException("length cut short");
			length = (length << 8) | next;
		}
		return length;
	}

	public static Map<String, BerTlv> parse(byte[] data) {
		Map<String, BerTlv> map = new HashMap<String, BerTlv>();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		while (in.available() > 0) {
			int start = data.length - in.available();
			int b = in.read();
			// When the low five bits are all set, the tag has more bytes, and each later byte
			// continues it while bit 8 is set, as in 9F 02.
			if ((b & 0x1F) == 0x1F) {
				do {
					b = in.read();
				} while (b >= 0x80);
				if (b < 0)
					break;
			}
			byte[] tag = new byte[data.length - in.available() - start];
			System.arraycopy(data, start, tag, 0, tag.length);
			int lengthStart = data.length - in.available();
			int length;
			try {
				length = decodeLength(in);
			} catch (TlvException e) {
				// A bad length or a value longer than the bytes left ends the loop, and the
				// objects parsed so far are returned.
				break;
			}
			if (length > in.available())
				break;
			byte[] lengthBytes = new byte[data.length - in.available() - lengthStart];
			System.arraycopy(data, lengthStart, lengthBytes, 0, lengthBytes.length);
			byte[] value = new byte[length];
			in.read(value, 0, length);
			// A repeated tag overwrites the earlier entry.
			map.put(ByteUtils.formatBytes(tag, tag.length), new BerTlv(tag, lengthBytes, value));
		}
		return map;
	}
}
