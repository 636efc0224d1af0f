package com.ixravio.management.service.ldap.ber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A set of BERObjects.
 */
public class BERSet extends BERSequence {

	/**
	 * Creates a BERSet from the given array.
	 */
	public BERSet(final BERObject... values) {
		super(values);
	}

	/** Creates a BERSet from an InputStream. */
	BERSet(final InputStream stream) throws IOException,
			UnsupportedEncodingException {
		// Reached through BERParser.readObject.
		super(stream);
	}

	@Override
	public void write(final OutputStream stream) throws IOException {
		// Only the tag differs from a sequence. Elements keep their given order.
		write(BERParser.TAG_SET, stream);
	}

}
