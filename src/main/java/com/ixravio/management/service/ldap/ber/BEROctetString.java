package com.ixravio.management.service.ldap.ber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An OctetString object.
 */
public class BEROctetString implements BERObject {
	private final byte[] value;

	/** Creates a BEROctetString with the given byte array as its value. */
	public BEROctetString(final byte[] value) {
		this.value = value;
	}

	/**
	 * Creates a BEROctetString from a BERObject. It is serialized out to a byte
	 * array.
	 */
	public BEROctetString(final BERObject value) {
		// The value becomes the full encoding of the object, including its own tag and length.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			value.write(baos);
			baos.flush();
			baos.close();
		} catch (final IOException e) {
			// The target is an in-memory stream, so an IOException is not expected and is rethrown
			// unchecked.
			throw new IllegalStateException("Unexpected IOException", e);
		}

		this.value = baos.toByteArray();
	}

	/** Creates a BEROctetString from the data in an InputStream. */
	public BEROctetString(final InputStream stream) throws IOException,
			UnsupportedEncodingException {
		final int length = BERParser.readLength(stream);
		value = BERParser.readData(stream, length);
	}

	/** Returns the value of this BEROctetString as a byte array. */
	public byte[] getValue() {
		return value;
	}

	@Override
	public int getLength() {
		// Tag, length field and data. For example, a 200-byte value gives 200 + 1 + 2 = 203.
		return value.length + 1 + BERParser.getLengthOfLength(value.length);
	}

	@Override
	public void write(final OutputStream stream) throws IOException {
		stream.write(BERParser.TAG_OCTET_STRING);
		BERParser.writeLength(stream, value.length);
		stream.write(value);
	}

}
