package com.ixravio.management.service.dns;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * An interface that provides DNS services.
 */
public interface DNSService {

    /**
     * Method to perform a DNS lookup, returning an array of raw byte values
     * representing the IPv4 ([4 bytes]) or IPv6 ([16 bytes]) address.
     *
     * @param name
     * @return
     * @throws javax.naming.NameNotFoundException
     * @throws javax.naming.NamingException
     */
    byte[][] lookup(String name) throws NameNotFoundException, NamingException;

    /**
     * Method to perform a reverse DNS lookup, translating an IP address to
     * a system name.
     *
     * @param address
     * @return
     * @throws javax.naming.NameNotFoundException
     * @throws javax.naming.NamingException
     */
    String[] reverseLookup(byte[] address) throws NameNotFoundException, NamingException;

    /**
     * Method to perform a lookup against the _{service}._tcp SRV records.
     *
     * @param service
     * @return
     * @throws javax.naming.NameNotFoundException
     * @throws javax.naming.NamingException
     */
    SRVRecord[] lookupService(String service) throws NameNotFoundException, NamingException;

    /**
     * Method to retrieve the domain search order.
     *
     * @return an array containing the domain search order.
     */
    String[] getDomainSearchOrder();
}
