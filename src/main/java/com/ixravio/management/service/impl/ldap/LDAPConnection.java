package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.ldap.InvalidServerException;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.service.ldap.request.DestroySubcontextRequest;
import com.ixravio.management.service.ldap.request.TreeDeleteControl;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * Implementation of an LDAP connection.
 */
public class LDAPConnection
{
    /**
     * A null root context is fetched from the farm on first use.
     */
    public LDAPConnection (LDAPFarm farm, LdapContext ixravioRootContext)
    {
        this.farm = farm;
        this.ixravioRootContext = ixravioRootContext;
    }

    /**
     * Retrieve the internal context.
     * @return internal context
     */
    public DirContext getContext() throws NamingException
    {
        // Returns the farm's root context, not the cached Ixravio root that the other operations
        // use.
        return farm.getRootContext();
    }

    /**
     * Disconnect from an LDAP server.
     */
    public void disconnect()
    {
    }
    
	/**
	 * Synchronized so that concurrent first calls fetch the Ixravio context only once. Once cached,
	 * it is never replaced.
	 */
	private synchronized DirContext getRoot ()
        throws NamingException
    {
        if (ixravioRootContext == null)
        {
            try
            {
                ixravioRootContext = farm.getIxravioContext ();
            }
            catch (InvalidServerException e)
            {
                /* Missing URL propagates up as ConfigurationException. */
                ConfigurationException ce =
                    new ConfigurationException(e.getMessage());
                ce.initCause(e);
                // Callers see only NamingException, with the original exception kept as the cause.
                throw ce;
            }
        }
        
        return ixravioRootContext;
    }
    
    public NamingEnumeration<SearchResult> search(
        Name baseDN, String searchQuery, SearchControls controls) throws NamingException
    {
        return getRoot().search(baseDN, searchQuery, controls);
    }
    
    public NameParser getNameParser(Name name) throws NamingException
    {
        return getRoot().getNameParser(name);
    }

    public NameParser getNameParser(String name) throws NamingException
    {
        return getRoot().getNameParser(name);
    }

    public void createSubcontext(Name name, Attributes attributes) throws NamingException
    {
        getRoot().createSubcontext(name, attributes);
    }
    
    public void destroySubcontext(Name name) throws NamingException
    {
        LdapContext root = (LdapContext)getRoot();
        // Without tree delete support, the request runs through the farm rather than root, so it
        // needs the absolute name. Root "cn=Data" plus "cn=Foo" gives "cn=Foo,cn=Data".
        try
        {
            // Use the server's tree delete control when it is supported.
            if (farm.getServerProperties().getControls().contains(TreeDeleteControl.ID))
            {
                // newInstance returns a separate context carrying the control, so root's own
                // request controls stay unchanged.
                root.newInstance(new Control[] {new TreeDeleteControl()}).destroySubcontext (name);
            }
            else
            {
                // Parse the root name and combine it with the name to get a
                // fully qualified name.
                Name fullName = root.getNameParser("").parse(root.getNameInNamespace())
                    .addAll(name);
                // Delete the subtree through a request on the farm.
                farm.executeRequest (new DestroySubcontextRequest (fullName,
                                                                   true));
            }
        }
        catch (NamingServiceException e)
        {
            // Farm request failures surface as CommunicationException, with the original exception
            // as the cause.
            CommunicationException ce = new CommunicationException (e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }
    
    public void destroySubcontextNoRecurse(Name name) throws NamingException
    {
        // This is a plain LDAP delete, which servers reject on entries that still have children.
        getRoot().destroySubcontext (name);
    }
    
    public Attributes getAttributes(Name name, String[] attributes) throws NamingException
    {
        return getRoot().getAttributes(name, attributes);
    }
    
    public DirContext getSchema() throws NamingException 
    {
        // The schema comes from the farm root context, not from the Ixravio root.
        return getContext().getSchema("");
    }
    
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
    {
        return getRoot().list(name);
    }
    
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
    {
        return getRoot().listBindings(name);
    }
    
    public Object lookup(Name name) throws NamingException
    {
        return getRoot().lookup(name);
    }
    
    public void modifyAttributes(Name name, ModificationItem[] modifications) throws NamingException
    {
        getRoot().modifyAttributes(name, modifications);
    }

    public Attributes getAttributes(Name name) throws NamingException
    {
        return getRoot().getAttributes(name);
    }

    /**
     * @see javax.naming.directory.DirContext#search(java.lang.String, java.lang.String, javax.naming.directory.SearchControls)
     */
    public NamingEnumeration<SearchResult> search(String baseDN, String searchFilter, SearchControls searchControls) throws NamingException
    {
        return getRoot().search(baseDN, searchFilter, searchControls);
    }

    private LdapContext ixravioRootContext = null;
    private LDAPFarm farm;
}
