package com.ixravio.management.service.impl.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * An initial context implementation that doesn't load in any referral
 * processing. This has the advantage that it doesn't initialize or require
 * AWT to be loaded.  Obviously it doesn't support referrals.
 */
class AWTFreeInitialLdapContext extends InitialLdapContext
{

    /**
     * Constructor.
     * 
     * @param environment hashtable containing the JNDI environment.
     * @exception NamingException if there is an error creating the initial context
     */
    public AWTFreeInitialLdapContext (Hashtable<?,?> environment)
        throws NamingException
    {
        // No connection request controls are passed. The superclass then calls the init override
        // below.
        super (environment, null);
    }

    @Override
    protected void init (Hashtable<?,?> environment)
        throws NamingException
    {
        // As in the directory variant, the environment is copied and used without merging system
        // properties or resource files.
        myProps = new Hashtable<>(environment);
        
        // A default context is created eagerly only when a factory is named.
        if (myProps.get (Context.INITIAL_CONTEXT_FACTORY) != null)
        {
            getDefaultInitCtx();
        }
    }
}
