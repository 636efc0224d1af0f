package com.ixravio.management.service.ldap.ber;

import com.ixravio.management.logging.ManagementLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Represents an object in an X.690 Object Identifier format.
 * <p>
 * An ObjectIdentifier is magical in many ways.
 * Its identifier in BER is "06" and it contains variable-length numerals
 * separated by a "." character. The platform needs to convert those to a byte
 * array in a special 7-bit encoding, and combines the first two numbers into
 * one. So, for example, 1.2.1.3 becomes "2A0103".
 */
public class ObjectIdentifier implements BERObject {
	private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.ldap.ber");

	private long[] sequence;

	/**
	 * Takes a String of the format "1.2.3.4.5" and returns the object.
	 */
	public ObjectIdentifier(final String seq) {
		// Each arc is parsed as a long. A part that is not a number makes Long.parseLong throw.
		final String[] nums = seq.split("\\.");
		sequence = new long[nums.length];
		for (int i = 0; i < nums.length; i++) {
			sequence[i] = Long.parseLong(nums[i]);
		}
	}

	/**
	 * Creates an ObjectIdentifier from an InputStream that is in the standard
	 * encoded format.
	 */
	public ObjectIdentifier(final InputStream stream) throws UnsupportedEncodingException, IOException {
		final int length = BERParser.readLength(stream);
		if (length < 1) {
			throw new UnsupportedEncodingException(logger, "Object identifiers of length " + length
					+ " not supported.");
		}
		final byte[] data = BERParser.readData(stream, length);
		// The max size is if every byte ends a number.
		final long[] temp = new long[length + 1];
		int pos = 0;
		final int byte0 = data[0] & 0xff;
		// The first byte packs the first two arcs as 40 * X + Y. For example, 0x2A = 42 gives 1
		// and 2.
		temp[pos++] = byte0 / 40;
		temp[pos++] = byte0 % 40;
		long cur = 0;
		for (int i = 1; i < length; i++) {
			// Base 128: a set high bit means more bytes follow. For example, 0x86 0x48 gives 6 *
			// 128 + 72 = 840.
			cur = (cur << 7) + (data[i] & 0x7f);
			if ((data[i] & 0x80) == 0) {
				// End of number.
				temp[pos++] = cur;
				cur = 0;
			}
		}
		sequence = new long[pos];
		System.arraycopy(temp, 0, sequence, 0, pos);
	}

	private static int getLengthOfNumber(final long num) {
		// 7 bits per byte. For example, 0 and 127 need 1 byte, and 128 needs 2.
		final int bits = 64 - Long.numberOfLeadingZeros(num);
		if (bits == 0) {
			return 1;
		}
		return 1 + (bits - 1) / 7;
	}

	@Override
	public int getLength() {
		return 2 + getLengthOfSequence();
	}

	private int getLengthOfSequence() {
		// Starts at 1 for the byte holding the first two arcs.
		int len = 1;
		for (int i = 2; i < sequence.length; i++) {
			len += getLengthOfNumber(sequence[i]);
		}
		return len;
	}

	@Override
	public void write(final OutputStream stream) throws IOException {
		stream.write(BERParser.TAG_OBJECT_IDENTIFIER);
		BERParser.writeLength(stream, getLengthOfSequence());
		// For example, arcs 1 and 2 combine to 42 (0x2A).
		stream.write((int)(sequence[0] * 40 + sequence[1]));
		
		for (int i = 2; i < sequence.length; i++) {
			final int len = getLengthOfNumber(sequence[i]);
			for (int j = len - 1; j >= 0; j--) {
				// 7-bit groups go high to low, with 0x80 set on every group but the last.
				final int value = (int) (sequence[i] >> (j * 7)) & 0x7f;
				if (j > 0) {
					stream.write(value | 0x80);
				} else {
					stream.write(value);
				}
			}
		}
	}

	/** Returns the raw long array value of the ObjectIdentifier. */
	public long[] getRawValue() {
		// The internal array is returned directly, so changes by the caller alter this object.
		return sequence;
	}

	/** Returns the String representation of the ObjectIdentifier value. */
	public String getValue() {
		final StringBuilder result = new StringBuilder();
		for (final long value : sequence) {
			if (result.length() > 0) {
				result.append('.');
			}
			result.append(value);
		}
		return result.toString();
	}

}
