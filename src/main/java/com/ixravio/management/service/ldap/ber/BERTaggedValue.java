package com.ixravio.management.service.ldap.ber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object representing a BERObject tagged with another class.
 */
public class BERTaggedValue implements BERObject {
	private final int tag;
	private final BERObject value;

	/**
	 * Creates a BERTaggedValue from an InputStream using the given tag.
	 * 
	 * @throws UnsupportedEncodingException  in the case of an unknown nested object
	 */
	BERTaggedValue(final int tag, final InputStream stream)
			throws UnsupportedEncodingException, IOException {
		this.tag = tag;

		// The outer length is skipped; the nested object carries its own.
		BERParser.readLength(stream);
		value = BERParser.readObject(stream);
	}

	/**
	 * Creates a BERTaggedValue using the given tag and BERObject.
	 */
	public BERTaggedValue(final int tag, final BERObject object) {
		this.tag = tag;
		value = object;
	}

	@Override
	public int getLength() {
		final int nestedLength = value.getLength();
		// The outer length covers the nested object's full encoding. For example, a nested boolean
		// of 3 bytes gives 1 + 3 + 1 = 5.
		return 1 + nestedLength + BERParser.getLengthOfLength(nestedLength);
	}

	@Override
	public void write(final OutputStream stream) throws IOException {
		// Adds the context-specific constructed bits. The tag must stay within 0-30 to fit the low
		// five bits.
		stream.write(tag + 0xa0);
		BERParser.writeLength(stream, value.getLength());
		value.write(stream);
	}

	/** Returns the tag for this BERTaggedValue. */
	public int getTag() {
		return tag;
	}

	/** Returns the BERObject this BERTaggedValue contains. */
	public BERObject getValue() {
		return value;
	}

}
