package com.ixravio.management.service.ldap.auth;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.security.authentication.SubjectUtil;
import com.ixravio.management.service.kerberos.KerberosUtil;
import com.ixravio.management.util.JREUtil;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * LDAPRequest to authenticate using Kerberos.
 * 
 * This request logs in using a specified {@link Subject}.
 */
class KerberosRequest extends AbstractAuthenticationRequest {

    private final Subject subject;
    private final LDAPAuthenticator authenticator;

    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.ldap.auth");

    /**
     * Constructor.
     * 
     * @param subject
     *            the Subject to use for the Kerberos credentials.
     * @param authenticator
     *            the authenticator that is challenging us to authenticate.
     * @param restorePrevious
     *            whether or not the environment should be reverted.
     */
    public KerberosRequest(Subject subject, LDAPAuthenticator authenticator, boolean restorePrevious) {
        super(restorePrevious);
        this.subject = subject;
        this.authenticator = authenticator;
    }

    @Override
    protected void prepare(DirContext context) throws NamingException {
        // Only the mechanism is set here. The credentials come from the Subject, because perform
        // runs the bind inside Subject.doAs.
        context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "GSSAPI");
    }

    @Override
    protected void revert(DirContext context, Hashtable<?, ?> previous) throws NamingException {
        // prepare changes only the mechanism key, so only that key is restored.
        revertEnvironmentSetting(context, previous, Context.SECURITY_AUTHENTICATION);
    }

    /**
     * Scans a {@link Subject} for any Kerberos service tickets that do not
     * represent the directory server we are currently about to connect to, and
     * removes them. Ticket granting tickets are kept.
     * 
     * @param targetHostname
     *            the name of the host we are connecting to
     */
    private void scanSubjectForOldServiceTickets(String targetHostname) {
        // Example: the host "DC1.Example.COM" gives "ldap/dc1.example.com". The match is by
        // prefix, so a name with a realm suffix is also kept.
        String serviceName = "ldap/" + targetHostname.toLowerCase();
        Set<KerberosTicket> tickets = subject.getPrivateCredentials(KerberosTicket.class);
        Iterator<KerberosTicket> it = tickets.iterator();
        while (it.hasNext()) {
            KerberosTicket ticket = it.next();
            KerberosPrincipal principal = ticket.getServer();
            // Tickets whose name starts with "krbtgt/" are kept so new service tickets can still
            // be obtained. Every other ticket that is not for this host is dropped.
            if (!(principal.getName().startsWith("krbtgt/") || principal.getName().startsWith(serviceName))) {
                subject.getPrivateCredentials().remove(ticket);
            }
        }

    }

    @Override
    public Object perform(final DirContext context) throws InvalidCredentialsException, NamingException {
        // A missing or soon-expiring TGT is replaced before the bind by logging in again with the
        // stored password.
        if (!subjectHasValidTGT()) {
            reauthenticate();
        }
        // scan subject to limit tickets
        if (JREUtil.getJREVersion() >= 5 && !subject.isReadOnly()) {
            String url = (String) context.getEnvironment().get(Context.PROVIDER_URL);
            Matcher m = Pattern.compile(".*://(.*):.*").matcher(url);
            if (m.matches()) {
                String hostname = m.group(1);
                scanSubjectForOldServiceTickets(hostname);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, "KerberosRequest", "perform", "Couldn't pull hostname from " + url);
                }
            }
        }
        try {
            // Runs the bind as the Subject so that GSSAPI takes its Kerberos tickets from it.
            return Subject.doAs(subject, new PrivilegedExceptionAction<Object>() {

                public Object run() throws InvalidCredentialsException, NamingException {
                    KerberosRequest.super.perform(context);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            // doAs wraps checked exceptions. run can only throw these two types, so one of the two
            // casts always applies.
            if (e.getException() instanceof NamingException) {
                throw (NamingException) e.getException();
            } else {
                throw (InvalidCredentialsException) e.getException();
            }
        }
    }

    /**
     * A fresh login adds tickets to the Subject, so a read-only Subject cannot be renewed. The
     * password is the one stored for this authenticator's user principal.
     */
    private void reauthenticate() throws InvalidCredentialsException {
        if (this.subject.isReadOnly()) {
            throw new InvalidCredentialsException(logger,
                    "Kerberos tickets can't be renewed, and the subject can't be modified!");
        }
        Principal userPrincipal = SubjectUtil.getUserPrincipal(this.subject, authenticator);
        if (null == userPrincipal) {
            throw new InvalidCredentialsException(logger, "Can't find original credentials!");
        }
        String password = SubjectUtil.getPasswordForPrincipal(this.subject, userPrincipal);

        Set<KerberosPrincipal> principals = this.subject.getPrincipals(KerberosPrincipal.class);
        if (principals.isEmpty()) {
            throw new InvalidCredentialsException(logger, "No Kerberos principal present!");
        }
        // We're going to check all of the principals that we currently
        // have. We want to be liberal in what we accept here, so we'll take
        // the first one that works.
        Iterator<KerberosPrincipal> princIt = principals.iterator();
        InvalidCredentialsException ice = null;
        while (princIt.hasNext()) {
            KerberosPrincipal principal = princIt.next();
            try {
                String name = principal.getName();
                if (name.indexOf('@') >= 0) {
                    name = name.substring(0, name.indexOf('@'));
                }
                KerberosUtil.loginToRealm(this.subject, name,
                        password, principal.getRealm());
                // The first principal that logs in successfully ends the search.
                return;
            } catch (InvalidCredentialsException e) {
                ice = e;
            }
        }
        // Only the last principal's failure is rethrown. The set is non-empty, so ice is set
        // whenever this line is reached.
        throw ice;

    }

    /**
     * Checks the subject for a valid TGT, and also removes any tickets that
     * have expired or are about to expire.
     * 
     * @return true if a valid TGT exists, false otherwise.
     */
    private boolean subjectHasValidTGT() {
        // 5 minutes
        long expiresWithin = 5 * 60 * 1000;
        long curTime = System.currentTimeMillis();
        boolean result = false;
        Set<KerberosTicket> tickets = subject.getPrivateCredentials(KerberosTicket.class);
        Iterator<KerberosTicket> it = tickets.iterator();
        while (it.hasNext()) {
            KerberosTicket ticket = it.next();
            // Example: a ticket ending in 4 minutes gives a timeLeft of 240000 ms, which is not
            // above the 300000 ms margin.
            long timeLeft = ticket.getEndTime().getTime() - curTime;
            // A ticket counts as a TGT when it is initial or its server name starts with
            // "krbtgt/", and only if it has more than five minutes left.
            if ((ticket.isInitial() || ticket.getServer().getName().startsWith("krbtgt/"))
                    && timeLeft > expiresWithin) {
                result = true;
            }
            // Tickets with five minutes or less left are removed when the Subject is writable, so
            // they are not reused for a bind.
            if (timeLeft <= expiresWithin && !subject.isReadOnly()) {
                subject.getPrivateCredentials().remove(ticket);
            }
        }
        return result;
    }
}
