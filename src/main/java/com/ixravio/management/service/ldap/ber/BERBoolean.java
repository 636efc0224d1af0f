package com.ixravio.management.service.ldap.ber;

import com.ixravio.management.logging.ManagementLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * A Boolean object.
 * <p>
 * As per the BER standard, we are free to accept any non-zero value as "true"
 * but to always write "true" as value 255.
 */
public class BERBoolean implements BERObject {
    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.ldap.ber");

    private final boolean value;

    /** Creates a BERBoolean from the data in an InputStream. */
    public BERBoolean(final InputStream stream) throws IOException, UnsupportedEncodingException {
        final int length = BERParser.readLength(stream);
        // Only the single-byte form is accepted.
        if (length != 1) {
            throw new UnsupportedEncodingException(logger, "Booleans of length " + length + " not supported.");
        }
        final int newByte = stream.read();
        if (newByte == -1) {
            throw new EOFException();
        }
        // Any non-zero byte reads as true.
        value = newByte != 0;
    }

    /** Creates a BERBoolean with the given value. */
    public BERBoolean(final boolean value) {
        this.value = value;
    }

    /** Returns the value of this BERBoolean. */
    public boolean getValue() {
        return value;
    }

    @Override
    public int getLength() {
        return 1 + 1 + 1; // type, length, value
    }

    @Override
    public void write(final OutputStream stream) throws IOException {
        stream.write(BERParser.TAG_BOOLEAN);
        stream.write(1);
        // Whatever byte was read, a true value is written back as 255, so re-encoding can change
        // the bytes.
        stream.write(value ? 255 : 0);
    }

}
