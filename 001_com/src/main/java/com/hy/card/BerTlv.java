/*
 * Represents one BER-TLV element as its tag bytes, encoded length bytes, numeric length and value
 * bytes, and serialises it by writing them in that order. The hex-tag constructor derives the
 * length bytes with TlvParser.encodeLength. The other two constructors take pre-encoded length
 * bytes, decode them with TlvParser.decodeLength and reject any mismatch with the value size.
 * Getters return the stored arrays themselves.
 */
package com.hy.card;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Basic Encoding Rules - Tag Length Value
 */
public class BerTlv {

	private byte[] tag;
	private byte[] lengthBytes;
	private int length;
	private byte[] value;

	/**
	 * hexStringToBytes returns null for an odd-length tag string, so such a tag is rejected here;
	 * the length bytes are computed from valueBytes, so they always agree with the value.
	 */
	public BerTlv(String hexTag, byte[] valueBytes) {
		this.tag = ByteUtils.hexStringToBytes(hexTag);
		if (this.tag == null)
			throw new IllegalArgumentException("wrong tag : "+hexTag);

		length = valueBytes.length;
		lengthBytes = TlvParser.encodeLength(valueBytes.length);
		value = valueBytes;
	}

	/**
	 * Two checks run: the given length must equal the value size, and decoding
	 * rawEncodedLengthBytes must give the same number. A TlvException from decoding becomes an
	 * IllegalArgumentException.
	 */
	public BerTlv(byte[] tag, int length, byte[] rawEncodedLengthBytes, byte[] valueBytes) {
		if (length != valueBytes.length)
			throw new IllegalArgumentException("length != bytes.length");

		int len = 0;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(rawEncodedLengthBytes);
			len = TlvParser.decodeLength(bais);
		} catch (TlvException e) {
			throw new IllegalArgumentException("rawEncodedLengthBytes is wrong");
		}
		if (len != length)
			throw new IllegalArgumentException("length != the length rawEncodedLengthBytes stands for");
		this.tag = tag;
		lengthBytes = rawEncodedLengthBytes;
		value = valueBytes;
		this.length = length;
	}

	/**
	 * Here the length comes only from decoding rawEncodedLengthBytes; a decode failure or a value
	 * of a different size throws, so no mismatched object is returned.
	 */
	public BerTlv(byte[] tag, byte[] rawEncodedLengthBytes, byte[] valueBytes) {
		this.tag = tag;
		lengthBytes = rawEncodedLengthBytes;
		value = valueBytes;

		int len = 0;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(rawEncodedLengthBytes);
			len = TlvParser.decodeLength(bais);
		} catch (TlvException e) {
			throw new IllegalArgumentException("rawEncodedLengthBytes is wrong");
		}
		length=len;
		if (valueBytes.length != len)
			throw new IllegalArgumentException("the length rawEncodedLengthBytes stands for != valueBytes.length");
	}

	public byte[] getTag() {
		return tag;
	}

	/**
	 *
	 * @return The length encoded into a byte sequence.
	 */
	public byte[] getLengthBytes() {
		return lengthBytes;
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 *
	 * @return Length
	 */
	public int getLength() {
		return length;
	}

	/**
	 *
	 * @return the BER-TLV object in its byte representation.
     */
	public byte[] toBytes() {
		// The buffer is sized to getTotalLength, e.g. a 1-byte tag, 1 length byte and 3 value
		// bytes give 5 bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(tag.length+lengthBytes.length+value.length);
		baos.write(tag, 0, tag.length);
		baos.write(lengthBytes, 0, lengthBytes.length);
		baos.write(value, 0, value.length);
		return baos.toByteArray();
	}

    public int getTotalLength(){
        return tag.length + lengthBytes.length + value.length;
    }

	public String toString() {
		return "BERTLV["
				+ ByteUtils.formatBytes(tag, tag.length) + ", "
				+ ByteUtils.formatBytes(lengthBytes, lengthBytes.length) + ", "
				+ ByteUtils.formatBytes(value, value.length)
				+ "]";
	}
}
