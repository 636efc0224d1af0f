package com.ixravio.management.service.impl.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * An initial context implementation that doesn't load in any referral
 * processing. This has the advantage that it doesn't initialize or require
 * AWT to be loaded.  Obviously it doesn't support referrals.
 * <p>
 * This class should generally only be used internally.
 */
public class AWTFreeInitialDirContext extends InitialDirContext
{

    /**
     * Constructor.
     * 
     * @param environment hashtable containing the JNDI environment.
     * @throws NamingException if there is an error creating the initial context
     */
    public AWTFreeInitialDirContext (Hashtable<?,?> environment)
        throws NamingException
    {
        // The superclass constructor calls the init override below, so no JNDI environment merging
        // happens here.
        super (environment);
    }

    /**
     * Initialize the context.  
     * 
     * @param environment
     *            the environment to use for this context; it is copied
     *            before being used.
     * @throws NamingException
     *            if a naming error occurs.
     */
    @Override
    protected void init (final Hashtable<?,?> environment)
        throws NamingException
    {
        // The environment is used as given. System properties and application resource files are
        // not merged in as the default init would.
        myProps = new Hashtable<>(environment);
        
        // With no factory named, no default context is created now; creation is left to the first
        // operation.
        if (myProps.get (Context.INITIAL_CONTEXT_FACTORY) != null)
        {
            getDefaultInitCtx ();
        }
    }
}
