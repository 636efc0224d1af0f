package com.ixravio.management.service.ldap.ber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A String object, handling Printable, IA5, and General strings.
 */
public class BERString implements BERObject {
	private final String value;
	/**
	 * The tag byte is written as given.
	 */
	private final byte type;

	/** Creates a BERString with the given String and type General. */
	public BERString(final String value) {
		this.value = value;
		this.type = BERParser.TAG_GENERAL_STRING;
	}

	/** Creates a BERString with the given String and type. */
	public BERString(final String value, final byte type) {
		this.value = value;
		this.type = type;
	}

	/**
	 * Creates a BERString from an InputStream and a type.
	 * 
	 * @throws UnsupportedEncodingException if the length encoding is unsupported
	 */
	BERString(final byte type, final InputStream stream) throws IOException,
			UnsupportedEncodingException {
		final int length = BERParser.readLength(stream);
		this.type = type;
		// ISO8859-1 maps each byte to one char, so the char count equals the byte count that
		// getLength and write rely on.
		value = new String(BERParser.readData(stream, length), "ISO8859-1");
	}

	/** Returns the value of this String. */
	public String getValue() {
		return value;
	}

	@Override
	public int getLength() {
		// The char count is used as the byte count, which holds because ISO8859-1 writes one byte
		// per char.
		return value.length() + 1 + BERParser.getLengthOfLength(value.length());
	}

	@Override
	public void write(final OutputStream stream) throws IOException {
		stream.write(type);
		BERParser.writeLength(stream, value.length());
		stream.write(value.getBytes("ISO8859-1"));
	}

}
