package com.ixravio.management.service.ldap.ber;

import com.ixravio.management.logging.ManagementLogger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Utility class for parsing an ASN.1 BER encoded stream.
 */
public class BERParser {
	private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.ldap.ber");

	/**
	 * The tag for the Boolean (true/false) object type.
	 */
	public static final byte TAG_BOOLEAN = 0x01;
	/**
	 * The tag for the Integer object type.
	 */
	public static final byte TAG_INTEGER = 0x02;
	/**
	 * The tag for the Bit String object type.
	 */
	public static final byte TAG_BIT_STRING = 0x03;
	/**
	 * The tag for the Octet String object type.
	 */
	public static final byte TAG_OCTET_STRING = 0x04;
	/**
	 * The tag for the Object Identifier object type.
	 */
	public static final byte TAG_OBJECT_IDENTIFIER = 0x06;
	/**
	 * The tag for the Printable ASCII String object type.
	 */
	public static final byte TAG_PRINTABLE_STRING = 0x13;
	/**
	 * The tag for the ASCII String object type.
	 */
	public static final byte TAG_IA5_STRING = 0x16;
	/**
	 * The tag for the Generalized Time object type.
	 * Similar to UTCTime, but with a four-digit year.
	 */
	public static final byte TAG_GENERALIZED_TIME = 0x18;
	/**
	 * The tag for the General String object type.
	 * Similar to IA5String but allows escape sequences.
	 */
	public static final byte TAG_GENERAL_STRING = 0x1b;
	/**
	 * The tag for the Sequence object type.
	 */
	static final byte TAG_SEQUENCE = 0x30;
	/**
	 * The tag for the Set object type.
	 */
	static final byte TAG_SET = 0x31;
	
	/**
	 * Returns an object read from an InputStream.
	 * 
	 * @throws UnsupportedEncodingException when encountering an unknown tag
	 */
	public static BERObject readObject(final InputStream stream) throws IOException,
			UnsupportedEncodingException {
		final int type = stream.read();
		if (type == -1) {
			throw new EOFException();
		}
		// Handle the tagged object types
		if ((type & 0xe0) == 0xa0) {
			return new BERTaggedValue(type & 0x1f, stream);
		}
		switch (type) {
		case TAG_BOOLEAN:
			return new BERBoolean(stream);
		case TAG_INTEGER:
			return new BERInteger(stream);
		case TAG_BIT_STRING:
			return new BERBitString(stream);
		case TAG_OCTET_STRING:
			return new BEROctetString(stream);
		case TAG_OBJECT_IDENTIFIER:
			return new ObjectIdentifier(stream);
		case TAG_PRINTABLE_STRING:
		case TAG_IA5_STRING:
		case TAG_GENERAL_STRING:
			// The read value is an int, so it is cast back to the byte type the string stores.
			return new BERString((byte)type, stream);
		case TAG_SEQUENCE:
			return new BERSequence(stream);
		case TAG_SET:
			return new BERSet(stream);
		default:
			throw new UnsupportedEncodingException(logger, "Unrecognized object type: " + type);
		}
	}

	/**
	 * Reads an encoded length from an InputStream.
	 * Supports the short form and long forms of up to four bytes.
	 * 
	 * @throws UnsupportedEncodingException when the length is indefinite or longer than four bytes
	 */
	static int readLength(final InputStream stream) throws IOException,
			UnsupportedEncodingException {
		int length = stream.read();
		if (length == -1) {
			throw new EOFException();
		}
		// The short form is a single byte, 0-127, which holds the length itself.
		if (length < 128) {
			return length;
		}
		// else...
		if (length == 128) {
			// 0x80 alone marks the indefinite form.
			throw new UnsupportedEncodingException(logger, "Indefinite length not supported.");
		}
		// 0x81-0x84 give the count of length bytes that follow. For example, 0x82 0x01 0x00 gives
		// 256.
		if (length > 128 + 4) {
			throw new UnsupportedEncodingException(logger, "Length of " + (length - 128)
					+ " is unsupported.");
		}

		length &= 127;
		int result = 0;
		for (int i = 0; i < length; i++) {
			final int newByte = stream.read();
			if (newByte == -1) {
				throw new EOFException();
			}
			result = (result << 8) + newByte;
		}
		// Four bytes with the top bit set overflow int and turn negative, so they are rejected
		// here.
		if (result < 0) {
			throw new UnsupportedEncodingException(logger, "Length of " + (result & 0xffffffffL)
					+ " is unsupported.");
		}
		return result;
	}

	/** Reads the specified amount of data from the InputStream. */
	static byte[] readData(final InputStream stream, final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid data length: " + length);
		}
		// The buffer is capped at 8192 bytes, so a large declared length does not allocate up
		// front. A length of zero returns an empty array without reading.
		final int chunkSize = Math.min(length, 8192);
		final ByteArrayOutputStream result = new ByteArrayOutputStream(chunkSize);
		final byte[] buffer = new byte[chunkSize];
		int read = 0;
		while (read < length) {
			// read may return fewer bytes than asked, so the loop repeats until length bytes have
			// arrived.
			final int count = stream.read(buffer, 0, Math.min(buffer.length, length - read));
			if (count == -1) {
				throw new EOFException();
			}
			result.write(buffer, 0, count);
			read += count;
		}
		return result.toByteArray();
	}

	/** Returns the encoded length of the length of the specified object. */
	static int getLengthOfLength(final int length) {
		// Counts the whole length field, including the 0x8n prefix byte. For example, 127 needs 1
		// byte, 200 needs 2 and 300 needs 3.
		if (length < 0x80) {
			return 1;
		} else if (length < 0x100) {
			return 2;
		} else if (length < 0x10000) {
			return 3;
		} else if (length < 0x1000000) {
			return 4;
		}
		return 5;
	}

	/** Writes the specified length out to the OutputStream. */
	static void writeLength(final OutputStream stream, final int length)
			throws IOException {
		final int lenLength = getLengthOfLength(length);
		if (lenLength > 1) {
			// The prefix is 0x80 plus the number of bytes that follow. For example, 300 is written
			// as 0x82 0x01 0x2C.
			stream.write(0x80 + lenLength - 1);
		}
		// The cases deliberately fall through, writing from the highest byte down. The final write
		// emits the lowest byte.
		switch (lenLength) {
		case 5:
			stream.write(length >> 24);
		case 4:
			stream.write(length >> 16);
		case 3:
			stream.write(length >> 8);
		}
		stream.write(length);
	}
}
