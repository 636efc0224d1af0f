package com.ixravio.management.service.ldap.ber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A sequence of BERObjects.
 */
public class BERSequence implements BERObject {
	protected final BERObject[] values;

	/** Creates a BERSequence from the given array. */
	public BERSequence(final BERObject... values) {
		// The array is stored as given, so later changes to it show up in the encoding. With no
		// arguments the sequence is empty.
		this.values = values;
	}

	/** Creates a BERSequence from the data in an InputStream. */
	public BERSequence(final InputStream stream) throws IOException,
			UnsupportedEncodingException {
		/* The length returned is the encoded length.
		 * We still don't know how many objects we have. */
		final int length = BERParser.readLength(stream);
		// The whole content is read first, so nested parsing cannot run past the end of this
		// sequence.
		final byte[] data = BERParser.readData(stream, length);
		final ArrayList<BERObject> objects = new ArrayList<BERObject>();
		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		// For a ByteArrayInputStream, available() gives exactly the bytes left. Zero-length
		// content yields no values.
		while (bais.available() > 0) {
			objects.add(BERParser.readObject(bais));
		}
		this.values = new BERObject[objects.size()];
		objects.toArray(this.values);
	}

	/** Returns the BERObjects in this sequence. */
	public BERObject[] getValues() {
		return values;
	}

	@Override
	public int getLength() {
		final int internalLength = getEmbeddedSize();
		return internalLength + 1 + BERParser.getLengthOfLength(internalLength);
	}

	/** Returns the size of the encoded data portion of this sequence. */
	protected int getEmbeddedSize() {
		// The sum of the children's full encodings, recomputed on every call.
		int length = 0;
		for (int i = 0; i < values.length; i++) {
			length += values[i].getLength();
		}
		return length;
	}

	/** Writes the specified type out to the OutputStream. */
	protected void write(final int tag, final OutputStream stream) throws IOException {
		stream.write(tag);
		final int length = getEmbeddedSize();
		BERParser.writeLength(stream, length);
		for (int i = 0; i < values.length; i++) {
			values[i].write(stream);
		}
	}

	@Override
	public void write(final OutputStream stream) throws IOException {
		write(BERParser.TAG_SEQUENCE, stream);
	}

}
