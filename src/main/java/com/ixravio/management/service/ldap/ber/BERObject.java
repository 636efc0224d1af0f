package com.ixravio.management.service.ldap.ber;

import java.io.IOException;
import java.io.OutputStream;

/** Interface representing a BER doc object. */
public interface BERObject {

	/** Returns the length in bytes that this BERObject takes up. */
	public int getLength();

	/** Writes this object out to an OutputStream. */
	public void write(OutputStream stream) throws IOException;

}
