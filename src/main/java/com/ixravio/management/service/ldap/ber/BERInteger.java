package com.ixravio.management.service.ldap.ber;

import com.ixravio.management.logging.ManagementLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * An Integer object.
 * 
 * This is implemented as a two's complement integer of up to eight bytes.
 */
public class BERInteger implements BERObject {
	private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.ldap.ber");

	private final long value;

	/** Creates a BERInteger from an InputStream that contains the value. */
	public BERInteger(final InputStream stream) throws IOException,
			UnsupportedEncodingException {
		final int length = BERParser.readLength(stream);
		// Up to eight bytes fit in a long; zero bytes give the value 0.
		if (length > 8) {
			throw new UnsupportedEncodingException(logger, "Integers of length " + length
					+ " not supported.");
		}
		long intermediate = 0;
		for (int i = length; i > 0; i--) {
			final int newByte = stream.read();
			if (newByte == -1) {
				throw new EOFException();
			}
			// Bytes are taken big-endian and unsigned, so the sign is fixed afterwards.
			intermediate = (intermediate << 8) + newByte;
		}
		// Sign-extend the value read from fewer than eight bytes.
		if (length > 0 && length < 8) {
			// For example, one byte 0xFF: shifting up 56 and back arithmetically gives -1.
			final int shift = (8 - length) * 8;
			intermediate = (intermediate << shift) >> shift;
		}
		value = intermediate;
	}

	/** Creates a BERInteger with the given long value. */
	public BERInteger(final long value) {
		this.value = value;
	}

	/** Returns the value of this BERInteger. */
	public long getValue() {
		return value;
	}

	@Override
	public int getLength() {
		return getSize() + 2; // type + length
	}

	/**
	 * Returns the fewest bytes whose sign extension gives back the value: 127 needs 1, 128 needs
	 * 2, and -128 needs 1.
	 */
	private int getSize() {
		for (int i = 1; i < 8; i++) {
			final int shift = (8 - i) * 8;
			if (((value << shift) >> shift) == value) {
				return i;
			}
		}
		return 8;
	}

	@Override
	public void write(final OutputStream stream) throws IOException {
		stream.write(BERParser.TAG_INTEGER);
		final int size = getSize();
		stream.write(size);
		for (int i = size - 1; i >= 0; i--) {
			// Writes high byte first. write(int) keeps only the low 8 bits of each shifted value.
			stream.write((int) (value >> (8 * i)));
		}
	}

}
