package com.ixravio.management.service.ldap.ber;

import com.ixravio.management.logging.ManagementLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * A bit string that's just an array of bytes.
 */
public class BERBitString implements BERObject {
	private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.ldap.ber");

	private final byte[] value;
	private int padding = 0;

	/** Creates a BERBitString with the given bytes. */
	public BERBitString(final byte[] value) {
		this.value = value;
	}
	
	/**
	 * Creates a BERBitString with the byte array and padding.
	 * 
	 * See {@link #getPadding()}.
	 */
	public BERBitString(final byte[] value, final int padding) {
		this.value = value;
		this.padding = padding;
	}

	/**
	 * Creates a BERBitString from the data in an InputStream.
	 * 
	 * @throws UnsupportedEncodingException when the length is unknown
	 */
	public BERBitString(final InputStream stream) throws IOException,
			UnsupportedEncodingException {
		final int length = BERParser.readLength(stream);
		// The first content byte holds the padding count and is included in the encoded length, so
		// a length below one leaves nothing to read.
		if (length < 1) {
			throw new UnsupportedEncodingException(logger, "Bit strings of length " + length
					+ " not supported.");
		}
		padding = stream.read();
		// The data is the encoded length minus the padding byte.
		value = BERParser.readData(stream, length - 1);
	}

	/** Returns the bytes for this BERBitString. */
	public byte[] getValue() {
		return value;
	}
	
	/**
	 * Returns the number of padded bits at the end of the bit string.
	 * 
	 * Usually, this is zero.
	 */
	public int getPadding() {
		return padding;
	}

	@Override
	public int getLength() {
		// Tag, padding byte and data, plus the length field for data + 1. For example, 3 data
		// bytes give 3 + 2 + 1 = 6.
		return value.length + 2
				+ BERParser.getLengthOfLength(value.length + 1);
	}

	@Override
	public void write(final OutputStream stream) throws IOException {
		stream.write(BERParser.TAG_BIT_STRING);
		BERParser.writeLength(stream, value.length + 1);
		stream.write(padding);
		stream.write(value);
	}

}
