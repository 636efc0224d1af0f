/*
 * Builds and reads the LDAP paged-results control, which asks a server to return search results in
 * pages. A control carries a page size and a cookie. The first request uses an empty cookie, and
 * each later one is built from the server's response control so that the returned cookie is sent
 * back to fetch the next page. getEncodedValue serialises the pair as a BER sequence of an integer
 * followed by an octet string.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.ldap.ber.BERInteger;
import com.ixravio.management.service.ldap.ber.BEROctetString;
import com.ixravio.management.service.ldap.ber.BERParser;
import com.ixravio.management.service.ldap.ber.BERSequence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.naming.CannotProceedException;
import javax.naming.NamingException;
import javax.naming.ldap.Control;

public class PagedResultsControl implements Control {
	public static final String ID = "1.2.840.113556.1.4.319";
	
	private static final long serialVersionUID = 6234064789745273005L;

	private final int resultsPerPage;
	
	/**
	 * An empty cookie marks a request for the first page; a non-empty one is the position the
	 * server handed back.
	 */
	private final byte[] cookie;
	
	public PagedResultsControl(int resultsPerPage) {
		if (resultsPerPage <= 0 || resultsPerPage > 32767) throw new IllegalArgumentException("More than 32767 results per page not supported!");
		this.resultsPerPage = resultsPerPage;
		this.cookie = new byte[0];
	}

	/**
	 * Takes the cookie from the second element of the server's encoded sequence and ignores the
	 * first element; the page size comes from the argument instead. Any parse or cast failure
	 * becomes a CannotProceedException with the original exception kept as its cause.
	 */
	public PagedResultsControl(int resultsPerPage, Control control)
			throws NamingException {
		if (resultsPerPage <= 0 || resultsPerPage > 32767) throw new IllegalArgumentException("More than 32767 results per page not supported!");
		this.resultsPerPage = resultsPerPage;
		
		ByteArrayInputStream bias = new ByteArrayInputStream(control.getEncodedValue());
		try {
			BERSequence data = (BERSequence) BERParser.readObject(bias);
			this.cookie = ((BEROctetString)data.getValues()[1]).getValue();
		} catch (Exception e) {
			NamingException ne = new CannotProceedException(e.getLocalizedMessage());
			ne.initCause(e);
			throw ne;
		}
	}

	public byte[] getEncodedValue() {
		BERInteger pageSize = new BERInteger(resultsPerPage);
		BEROctetString cookieOctet = new BEROctetString(cookie);
		BERSequence data = new BERSequence(pageSize, cookieOctet);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			data.write(baos);
		} catch (IOException e) {
			IllegalStateException ise = new IllegalStateException("Could not serialize control!");
			ise.initCause(e);
			throw ise;
		}
		return baos.toByteArray();
	}

	public String getID() {
		return ID;
	}

	/**
	 * Not critical, so a server that does not support paging may ignore the control and return the
	 * search unpaged.
	 */
	public boolean isCritical() {
		return false;
	}

	public byte[] getCookie() {
		return this.cookie;
	}
}
