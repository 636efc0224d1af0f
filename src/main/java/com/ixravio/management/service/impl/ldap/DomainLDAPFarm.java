package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.dns.DNSServiceFactory;
import com.ixravio.management.service.dns.SRVRecord;
import com.ixravio.management.service.ldap.InvalidServerException;
import com.ixravio.management.service.ldap.LDAPFarm;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Simple implementation of a domain LDAP farm.
 */
public class DomainLDAPFarm extends LDAPFarm
{
    /**
     * Logger to use.
     */
    private static final Logger logger = ManagementLogger.getLogger(
            "com.ixravio.management.service.impl.ldap");
    
    /**
     * Construct a connection factory for a particular domain.
     * @param domainName    domain name
     */
    public DomainLDAPFarm (String domainName)
    {
        this.domainName = domainName;
    }
    
    /**
     * Builds one URL per SRV record. Domain "prod" looks up
     * "_ixravio_management_naming_server_prod._tcp", while null or empty looks up
     * "_ixravio_management_naming_server._tcp".
     */
    @Override
    protected Iterator<String> createURLIterator()
        throws InvalidServerException
    {
        // Look for an SRV entry named _ixravio_management_naming_server[_domain]._tcp
        StringBuffer entryNameBuffer = new StringBuffer (64);
        entryNameBuffer.append ("_ixravio_management_naming_server");
        if ((domainName != null) && (domainName.length() > 0))
        {
            entryNameBuffer.append ('_').append(domainName);
        }
        entryNameBuffer.append ("._tcp");
        try
        {
            SRVRecord[] records = DNSServiceFactory.getDNSService().lookupService (entryNameBuffer.toString());
            // Records are reordered before the URLs are built, and the iterator yields the URLs in
            // that order.
            SRVRecord.randomize (records);
            
            String urls[] = new String[records.length];
            for (int i = 0; i < records.length; i++)
            {
                // If we're on 636 or 3269 assume we are using LDAP/SSL.
                if ((records[i].getPort() == 636) || (records[i].getPort() == 3269))
                {
                    urls[i] = "ldaps://" + records[i].getName() + ":" + records[i].getPort();
                }
                else
                {
                    urls[i] = "ldap://" + records[i].getName() + ":" + records[i].getPort();
                }
            }
            
            // An empty record array gives an empty iterator.
            return Arrays.asList (urls).iterator();
        }
        catch (NameNotFoundException e)
        {
            // This catch must stay before the NamingException one, because NameNotFoundException
            // is a subclass of it.
            throw new InvalidServerException (logger, "SRV record " + entryNameBuffer.toString() + " not found.", e);
        }
        catch (NamingException e)
        {
            throw new InvalidServerException (logger, "Error retrieving " + entryNameBuffer.toString(), e);
        }
    }
    
    @Override
    public String getReference()
    {
        return domainName;
    }
    
    private final String domainName;
}
