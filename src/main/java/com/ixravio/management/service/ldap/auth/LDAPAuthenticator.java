package com.ixravio.management.service.ldap.auth;

import com.ixravio.management.configuration.JVMConfiguration;
import com.ixravio.management.exception.ManagementException;
import com.ixravio.management.exception.ManagementRuntimeException;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.security.authentication.PasswordCredential;
import com.ixravio.management.security.authentication.SubjectUtil;
import com.ixravio.management.security.authentication.UsernamePrincipal;
import com.ixravio.management.service.kerberos.KerberosUtil;
import com.ixravio.management.service.kerberos.UnknownRealmException;
import com.ixravio.management.service.ldap.InvalidServerException;
import com.ixravio.management.service.ldap.LDAPDirectories;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.service.ldap.ServerProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * Authentication class.
 * 
 * Provides three authentication modes:
 * 
 * Simple - with userid/password
 * 
 * SASL::DIGEST-MD5 - with userid/password
 * 
 * SASL::GSSAPI - with Kerberos credentials
 * 
 * The modes are tried in the order SIMPLE followed by the SASL modes listed in
 * the "com.ixravio.management.auth.sasl" configuration setting.
 */
public class LDAPAuthenticator {

    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.impl.ldap.auth");

    private static final Pattern DN_PATTERN = Pattern.compile(".*=.*");
    /**
     * Read once when the class loads. By default the order after SIMPLE is DIGEST, then KERBEROS.
     */
    private static final String saslProps = JVMConfiguration
            .getString("com.ixravio.management.auth.sasl", "DIGEST,KERBEROS");

    private final List<String> authenticationOrder;
    private final LDAPFarm farm;
    private String realm = null;

    /**
     * Creates a new LDAPAuthenticator.
     * 
     * @param farm
     *            the LDAPFarm to use for this authenticator
     */
    public LDAPAuthenticator(LDAPFarm farm) {
        this.farm = farm;
        // Example: "digest,kerberos" gives [SIMPLE, DIGEST, KERBEROS]. Only the whole string is
        // trimmed, not each entry. The list is copied because Arrays.asList is fixed-size and
        // cannot take the insert below.
        authenticationOrder = new ArrayList<String>(Arrays.asList(saslProps.trim().toUpperCase().split(",")));
        authenticationOrder.add(0, "SIMPLE");
    }

    /**
     * Determines the proper AuthenticationMethod to use.
     * 
     * @param properties
     *            to tell what method to use.
     * @return an AuthenticationMethod for this set of ServerProperties
     */
    public AuthenticationRequest getAuthenticationRequest(ServerProperties properties) {
        // Builds the request for the caller's current Subject with restorePrevious false, so the
        // context keeps these credentials afterwards.
        Subject subject = SubjectUtil.getSubject();
        if (subject == null) {
            throw new SecurityException("No subject to use for authentication!");
        }
        UsernamePrincipal principal = SubjectUtil.getUserPrincipal(subject, this);
        if (principal == null) {
            throw new SecurityException("Can't find credentials!");
        }
        // use the subject
        if (principal.getAuthenticator() == this && principal.isKerberos()) {
            return new KerberosRequest(subject, this, false);
        } else if (principal.getAuthenticator() != this && !subject.getPrincipals(KerberosPrincipal.class).isEmpty()) {
            // the principal was not created by this authenticator, but the
            // subject carries Kerberos principals, so use those.
            return new KerberosRequest(subject, this, false);
        }
        boolean isADAM = properties.getDirectoryType().equals(LDAPDirectories.TYPE_ADAM);
        boolean isOID = properties.getDirectoryType().equals(LDAPDirectories.TYPE_OID);
        boolean isOpenDS = properties.getDirectoryType().equals(LDAPDirectories.TYPE_OpenDS);
        String username = principal.getName();
        String password = SubjectUtil.getPasswordForPrincipal(subject, principal);
        // A DN-shaped name (anything containing "=") against ADAM, OID or ODS gets a simple bind
        // with the name as given.
        if (DN_PATTERN.matcher(username).matches() && (isADAM || isOID || isOpenDS)) {
            return new SimpleRequest(username, password, false);
        }
        // Otherwise DIGEST-MD5 is used. Example: "JSmith" with users DN "ou=Users,dc=x" becomes
        // "cn=jsmith,ou=users,dc=x". For ADAM the bare name is only lowercased.
        String userDN = username.toLowerCase();
        String baseDN = properties.getUsersDN();
        if (baseDN != null && !isADAM) {
            // we need to set the username to cn=<username>,<usersdn>
            if (!DN_PATTERN.matcher(username).matches()) {
                userDN = ("cn=" + username + "," + baseDN).toLowerCase();
            }
        }
        return new DigestMD5Request(userDN, password, false);
    }

    /**
     * Authenticates the given username and password.
     * 
     * Against an Open DS directory only a simple bind is attempted. Otherwise
     * each configured authentication mode is tried in order until one
     * succeeds.
     * 
     * @param targetSubject
     *            an existing Subject to add credentials to, or null to create a
     *            new one.
     * @param username
     *            the username to authenticate
     * @param password
     *            the valid password for the username
     * @throws InvalidCredentialsException
     *             when credentials are invalid.
     * @throws InvalidServerException
     *             when no usable server or realm could be found.
     * @throws NamingException
     *             when something goes wrong.
     * @return an authenticated subject
     */
    public Subject authenticate(Subject targetSubject, String username, String password) throws NamingException,
            InvalidServerException, InvalidCredentialsException {

        // Against ODS only a simple bind is tried. restorePrevious is true, so the shared context
        // is reverted after the check.
        if (farm.getServerProperties().getDirectoryType().equals(LDAPDirectories.TYPE_OpenDS)) {
            // only a simple bind is attempted here
            AbstractAuthenticationRequest attempt = new SimpleRequest(username, password, true);
            InvalidCredentialsException result = executeRequest(attempt);
            if (result != null) {
                throw result;
            }
            if (targetSubject == null) {
                targetSubject = new Subject();
            }
            // Credentials are added to the Subject only after the bind has succeeded.
            addToSubject(targetSubject, username, password, false);
            return targetSubject;

        } else {
            InvalidCredentialsException exp = null;
            Subject subject = null;
            Iterator<String> authIt = authenticationOrder.iterator();

            // The first mode that returns a Subject ends the loop. An InvalidCredentialsException
            // moves on to the next mode, and any other exception aborts all modes.
            while (authIt.hasNext()) {
                String authMode = authIt.next();
                try {
                    subject = fetchSubject(targetSubject, username, password, authMode);
                    break;
                } catch (InvalidCredentialsException e) {
                    exp = new InvalidCredentialsException(logger, "Failed authentication (" + authMode + ")", e);
                }
            }
            // exp holds only the most recent mode's failure, which is chained as the cause.
            if (subject == null && exp == null) {
                throw new InvalidCredentialsException(logger, "Invalid credentials");
            } else if (subject == null) {
                throw new InvalidCredentialsException(logger, "Invalid credentials", exp);
            }
            return subject;
        }
    }

    private Subject fetchSubject(Subject targetSubject, String username, String password, String authMode)
            throws InvalidCredentialsException, NamingException, InvalidServerException {
        List<String> supportedSASLMethods = Arrays.asList(farm.getServerProperties().getSASLMechanisms());
        boolean isADAM = farm.getServerProperties().getDirectoryType().equals(LDAPDirectories.TYPE_ADAM);

        // SIMPLE applies only to ADAM with a DN-shaped name. Any other SIMPLE attempt falls
        // through to the final else, and the loop counts that as a failed mode.
        if (authMode.equals("SIMPLE") && DN_PATTERN.matcher(username).matches() && isADAM) {
            AbstractAuthenticationRequest attempt = new SimpleRequest(username, password, true);
            InvalidCredentialsException result = executeRequest(attempt);
            if (result == null) {
                if (targetSubject == null) {
                    targetSubject = new Subject();
                }
                addToSubject(targetSubject, username, password, false);
                return targetSubject;
            } else {
                throw result;
            }
        } else if (authMode.equals("DIGEST")
                && (supportedSASLMethods.isEmpty() || supportedSASLMethods.contains("DIGEST-MD5"))) {
            String userDN = username.toLowerCase();
            String baseDN = farm.getServerProperties().getUsersDN();
            if (!isADAM && baseDN != null) {
                // we need to set the username to cn=<username>,<usersdn>
                if (!DN_PATTERN.matcher(username).matches()) {
                    userDN = ("cn=" + username + "," + baseDN).toLowerCase();
                }
            }
            AbstractAuthenticationRequest attempt = new DigestMD5Request(userDN, password, true);
            InvalidCredentialsException result = executeRequest(attempt);
            if (result == null) {
                if (targetSubject == null) {
                    targetSubject = new Subject();
                }
                addToSubject(targetSubject, username, password, false);
                return targetSubject;
            } else {
                throw result;
            }
        } else if (authMode.equals("KERBEROS")
                && (supportedSASLMethods.isEmpty() || supportedSASLMethods.contains("GSSAPI"))) {

            // Only one thread at a time can search the realms and set the realm field. Once it is
            // set, later calls skip the search.
            synchronized (this) {
                // search the realms until one has been found
                if (realm == null && KerberosUtil.isDynamic()) {
                    // searchRealms has already bound successfully, so no second request is made
                    // here.
                    Subject subject = searchRealms(targetSubject, username, password);
                    addToSubject(subject, username, password, true);
                    return subject;
                }
            }
            Subject subject = KerberosUtil.loginToRealm(targetSubject, username, password, realm);
            AbstractAuthenticationRequest attempt = new KerberosRequest(subject, this, true);
            InvalidCredentialsException result = executeRequest(attempt);
            if (result == null) {
                addToSubject(subject, username, password, true);
                return subject;
            } else {
                throw result;
            }

        } else {
            throw new InvalidCredentialsException(logger, "Unsupported authentication mode (" + authMode + ')');
        }
    }

    /**
     * Searches for a proper realm using Kerberos.
     * 
     * Each candidate realm is tested in turn; realms that are unknown are
     * skipped. The first realm for which authentication succeeds is
     * remembered.
     * 
     * @param targetSubject
     *            to authenticate
     * @param username
     *            to log in with
     * @param password
     *            to log in with
     * @return an authenticated subject
     * @throws InvalidServerException
     *             if no realms could be identified or none of them could be
     *             located
     * @throws InvalidCredentialsException
     *             if credentials are invalid for the realms tested
     * @throws NamingException
     *             for other LDAP errors.
     */
    private Subject searchRealms(Subject targetSubject, String username, String password)
            throws InvalidServerException, InvalidCredentialsException, NamingException {
        List<String> servers = KerberosUtil.buildServerList(farm.getURLs());
        List<String> realms = KerberosUtil.buildRealmList(farm, servers);
        if (realms.isEmpty()) {
            throw new InvalidServerException(logger, "No server realms identified!");
        }
        InvalidCredentialsException invalidCreds = null;
        Iterator<String> it = realms.iterator();
        while (it.hasNext()) {
            String realmName = it.next();
            Subject subject;
            try {
                subject = KerberosUtil.testRealm(targetSubject, username, password, realmName,
                        servers);
            } catch (UnknownRealmException e) {
                // Unknown realms are skipped without recording a failure.
                continue;
            }
            AbstractAuthenticationRequest attempt = new KerberosRequest(subject, this, true);
            invalidCreds = executeRequest(attempt);
            if (invalidCreds == null) {
                // The remembered realm is used by all later Kerberos logins through this
                // authenticator.
                realm = realmName;
                return subject;
            }
        }
        // if we had a problem, report it.
        if (invalidCreds != null) {
            throw invalidCreds;
        }
        throw new InvalidServerException(logger, "Could not locate any of the potential realms: "
                + realms);
    }

    /**
     * Executes an authentication request.
     * 
     * @param attempt
     *            the AuthenticationRequest to use
     * @return an InvalidCredentialsException thrown by the request, or null
     *         otherwise
     * @throws InvalidServerException
     *             if the server is down
     * @throws NamingException
     *             if some other error occured.
     */
    private InvalidCredentialsException executeRequest(AuthenticationRequest attempt)
            throws InvalidServerException, NamingException {
        try {
            farm.executeRequest(attempt);
        } catch (InvalidCredentialsException e) {
            // A credential failure is returned, not thrown, so callers can try the next mode.
            // These catches sit ahead of the broader ManagementException catch, which turns
            // anything else into an unchecked exception.
            return e;
        } catch (InvalidServerException e) {
            throw e;
        } catch (ManagementException e) {
            throw new ManagementRuntimeException("Unexpected exception!", e);
        }
        return null;
    }

    /**
     * Adds the given user credentials to a given {@link Subject}
     * 
     * @param targetSubject
     *            the Subject to use
     * @param username
     *            to add
     * @param password
     *            to add
     * @param kerberos
     *            true if the credentials were verified through Kerberos, false
     *            otherwise.
     */
    private void addToSubject(Subject targetSubject, String username, String password, boolean kerberos) {
        // The principal records this authenticator and whether Kerberos verified it.
        // getAuthenticationRequest reads both to pick Kerberos, and the stored password is reused
        // by later requests and by Kerberos renewal.
        UsernamePrincipal principal = new UsernamePrincipal(username, this, kerberos);
        targetSubject.getPrincipals().add(principal);
        targetSubject.getPrivateCredentials().add(new PasswordCredential(password, principal));
    }

    /**
     * @return the {@link LDAPFarm} for this object
     */
    public LDAPFarm getFarm() {
        return farm;
    }

}
