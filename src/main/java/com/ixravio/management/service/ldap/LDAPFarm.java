package com.ixravio.management.service.ldap;

import com.ixravio.management.configuration.JVMConfiguration;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.impl.ldap.DomainLDAPFarm;
import com.ixravio.management.service.impl.ldap.PropertyLDAPFarm;
import com.ixravio.management.service.impl.ldap.ServerEntry;
import com.ixravio.management.service.impl.ldap.URLLDAPFarm;
import com.ixravio.management.service.ldap.auth.InvalidCredentialsException;
import com.ixravio.management.service.ldap.auth.LDAPAuthenticator;
import com.ixravio.management.service.ldap.request.NullRequest;
import com.ixravio.management.util.CaseInsensitiveMap;
import com.ixravio.management.util.CaseInsensitiveSet;
import com.ixravio.management.util.InterruptTask;
import com.ixravio.management.util.JREUtil;
import com.ixravio.management.util.Scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;

/**
 * A server farm keeps track of a collection of LDAPConnections.
 * 
 */
public abstract class LDAPFarm {
    /**
     * Read through JVMConfiguration; numbered variants with the suffixes ".1", ".2" and so on list
     * further domains.
     */
    public static final String PROPERTY_MANAGEMENT_DOMAIN = "ixravio.management.domain";
    /**
     * Read with System.getProperty, not JVMConfiguration. It holds the reference of the farm that
     * getPrimaryFarm prefers.
     */
    public static final String PROPERTY_MANAGEMENT_PRIMARY_LDAP = "ixravio.management.ldap";

    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.impl.ldap");

    /**
     * Keys are matched without regard to case. Every access after class initialization locks this
     * map. The default farm is never stored here.
     */
    private static final CaseInsensitiveMap<LDAPFarm> domainFarms = new CaseInsensitiveMap<LDAPFarm>();
    /**
     * Kept in configuration order, and index 0 is what getInstance() returns first. Every access
     * after class initialization locks this list.
     */
    private static final ArrayList<LDAPFarm> urlFarms = new ArrayList<LDAPFarm>();
    /**
     * Farm used for a null or blank domain; it is never null once initFarms has run.
     */
    private static DomainLDAPFarm defaultDomainLdap;

    /**
     * Milliseconds a single request may run before its thread is interrupted: 120000 ms is two
     * minutes.
     */
    private static long INTERRUPT_TIMEOUT = 120000;

    static {
        LDAPFarm.initFarms();
    }

    /**
     * Adds to urlFarms and domainFarms without clearing them first, and replaces
     * defaultDomainLdap.
     */
    public static void initFarms() {
        initUrlFarms();
        initDomainFarms();
    }

    /**
     * The unnumbered farm wins over farm 1; when it exists, farm 1 is never added. With neither
     * present nothing is added. The scan stops at the first missing number: with farms 1, 2 and 4
     * configured, only 1 and 2 are added.
     */
    private static void initUrlFarms() {
        PropertyLDAPFarm serverFarm = null;
        PropertyLDAPFarm firstServerFarm = PropertyLDAPFarm.getDefaultInstance();
        PropertyLDAPFarm numberedServerFarm = PropertyLDAPFarm.getInstance(1);
        // Numbered farms after the first one start at 2
        int id = 2;

        if (firstServerFarm != null) {
            urlFarms.add(firstServerFarm);
        } else {
            if (numberedServerFarm != null) {
                urlFarms.add(numberedServerFarm);
            } else {
                return;
            }
        }

        while ((serverFarm = PropertyLDAPFarm.getInstance(id++)) != null) {
            urlFarms.add(serverFarm);
        }
    }

    /**
     * Same rules as initUrlFarms: the unnumbered domain wins over ".1", and a missing, empty or
     * whitespace-only value ends the scan. Domains are kept trimmed, as getInstance(String) looks
     * them up.
     */
    private static void initDomainFarms() {
        // Created even when no domain is configured, so getInstance(String) and getInstance() can
        // always fall back to it.
        defaultDomainLdap = new DomainLDAPFarm(null);

        String firstManagementDomain = JVMConfiguration.getString(PROPERTY_MANAGEMENT_DOMAIN);
        String numberedManagementDomain = JVMConfiguration.getString(PROPERTY_MANAGEMENT_DOMAIN + ".1");
        // Numbered domains after the first one start at 2
        int id = 2;

        if (firstManagementDomain != null && !firstManagementDomain.trim().equals(""))
            domainFarms.put(firstManagementDomain.trim(), new DomainLDAPFarm(firstManagementDomain.trim()));
        else {
            if (numberedManagementDomain != null && !numberedManagementDomain.trim().equals(""))
                domainFarms.put(numberedManagementDomain.trim(), new DomainLDAPFarm(numberedManagementDomain.trim()));
            else
                return;
        }

        String domain = null;
        while ((domain = JVMConfiguration.getString(PROPERTY_MANAGEMENT_DOMAIN + "." + id++)) != null
                && !domain.trim().equals("")) {
            domainFarms.put(domain.trim(), new DomainLDAPFarm(domain.trim()));
        }
    }

    /**
     * Never returns null. An unknown domain gets a new farm that is cached, so later calls with
     * the same name, in any case, get the same instance.
     */
    public static LDAPFarm getInstance(String domain) {
        synchronized (domainFarms) {
            if (domain == null || domain.trim().length() == 0) {
                return defaultDomainLdap;
            }

            // Surrounding whitespace is dropped before lookup and is not part of the stored key.
            domain = domain.trim();
            LDAPFarm result = domainFarms.get(domain);

            if (result == null) {
                result = new DomainLDAPFarm(domain);
                domainFarms.put(domain, result);
            }

            return result;
        }
    }

    /**
     * URL farms are searched before domain farms, and the first farm listing the URL wins. An
     * unmatched URL gets a new URLLDAPFarm that is not cached, so each such call returns a
     * separate instance.
     */
    public static LDAPFarm getInstanceByURL(String url) {
        synchronized (urlFarms) {
            for (LDAPFarm farm : urlFarms) {
                if (farm.containsURL(url))
                    return farm;
            }
        }
        synchronized (domainFarms) {
            for (LDAPFarm farm : domainFarms.values()) {
                if (farm.containsURL(url))
                    return farm;
            }
        }

        return new URLLDAPFarm(url);
    }

    /**
     * URL farm references are compared with case, domain farm references without. Returns null
     * when nothing matches, including for a null reference. The default farm is never found here.
     */
    public static LDAPFarm getInstanceByReference(String reference) {
        synchronized (urlFarms) {
            for (LDAPFarm farm : urlFarms) {
                if (farm.getReference().equals(reference))
                    return farm;
            }
        }

        synchronized (domainFarms) {
            for (LDAPFarm farm : domainFarms.values()) {
                if (farm.getReference().equalsIgnoreCase(reference)) {
                    return farm;
                }
            }
        }

        return null;
    }

    public abstract String getReference();

    /**
     * Preference order: the first URL farm, then the first domain farm the map's iterator yields,
     * then the default farm. The class monitor stays held while each collection's lock is taken.
     */
    public static synchronized LDAPFarm getInstance() {
        synchronized (urlFarms) {
            if (urlFarms.size() > 0)
                return urlFarms.get(0);
        }

        synchronized (domainFarms) {
            if (domainFarms.size() > 0)
                return domainFarms.values().iterator().next();
        }

        return defaultDomainLdap;
    }

    /**
     * An unset property and a reference that no farm matches both fall back to getInstance().
     */
    public static LDAPFarm getPrimaryFarm() {
        String ldapRef = System.getProperty(PROPERTY_MANAGEMENT_PRIMARY_LDAP);
        LDAPFarm targetFarm = null;

        if (ldapRef == null || (targetFarm = getInstanceByReference(ldapRef)) == null) {
            // ldap with reference can't be resolved
            targetFarm = getInstance();
        }

        return targetFarm;
    }

    /**
     * Called afresh on each URLIterator reset and by getURLs and containsURL, so those always see
     * the current server list.
     */
    protected abstract Iterator<String> createURLIterator() throws InvalidServerException;

    // Map from URL to ServerEntry for that URL
    protected final Map<String, ServerEntry> servers = new CaseInsensitiveMap<ServerEntry>();

    // The iterator state for performing this request on
    // all servers.
    protected final URLIterator iterator = new URLIterator();

    /**
     * Walks the URLs of createURLIterator, skipping those next() has returned since the last
     * reset. lastURL is the server in use; it survives between requests, so the next request tries
     * it first. This class holds no lock of its own; the callers shown hold the farm's monitor.
     */
    private class URLIterator {
        private Iterator<String> currentIterator = null;
        private final Set<String> tried = new CaseInsensitiveSet();

        protected String lastURL = null;
        protected String nextURL = null;

        public URLIterator() {
        }

        public String last() {
            return lastURL;
        }

        public boolean hasNext() {
            return nextURL != null;
        }

        /**
         * Creates the source iterator only when needed, and leaves nextURL null once the source
         * runs out.
         */
        private void moveToNext() throws InvalidServerException {
            if (currentIterator == null)
                currentIterator = createURLIterator();

            while (currentIterator.hasNext()) {
                nextURL = currentIterator.next();
                if (!tried.contains(nextURL))
                    return;
            }

            nextURL = null;
            return;
        }

        /**
         * Clears tried, so a URL that just failed as lastURL is eligible again in the following
         * pass. It also fetches a fresh source iterator.
         */
        public void reset() throws InvalidServerException {
            tried.clear();
            lastURL = null;
            currentIterator = null;
            nextURL = null;
            moveToNext();
        }

        /**
         * Throws NoSuchElementException when exhausted, so callers check hasNext first. The
         * returned URL stays lastURL until forget() or reset().
         */
        public String next() throws InvalidServerException {
            if (nextURL == null)
                throw new NoSuchElementException("No more elements!");

            lastURL = nextURL;
            moveToNext();
            tried.add(lastURL);
            return lastURL;
        }

        /**
         * Called after a failure so the failed server is not the first choice for the next
         * request; last() then returns null.
         */
        public void forget() {
            lastURL = null;
        }
    }

    /**
     * Receives this while the farm is still being constructed, before any subclass constructor
     * body has run.
     */
    protected final LDAPAuthenticator authenticator = new LDAPAuthenticator(this);

    // Class loader installed as the thread context class loader while
    // talking to the LDAP servers; not used in J2EE.
    private static final ClassLoader LDAP_CLASSLOADER;

    static {
        // Null in J2EE, or when creating a class loader is refused with SecurityException. Null
        // means the thread context class loader is left as it is.
        if (JREUtil.isJ2EE())
            LDAP_CLASSLOADER = null;
        else {
            ClassLoader newCL = null;
            try {
                newCL = new SimpleClassLoader();
            } catch (SecurityException e) {
                newCL = null;
            }
            LDAP_CLASSLOADER = newCL;
        }
    }

    /**
     * Both the parent and findClass go to the system class loader, so classes resolve there
     * whatever the caller's context loader was.
     */
    private static class SimpleClassLoader extends ClassLoader {
        public SimpleClassLoader() {
            super(ClassLoader.getSystemClassLoader());
        }

        protected Class<?> findClass(String name) throws ClassNotFoundException {
            return ClassLoader.getSystemClassLoader().loadClass(name);
        }
    }

    /**
     * Get all URL's associated with this farm.
     * 
     * @return The set of URLs for this farm at the current instance, copied so
     *         that this list will not change even if the farm changes later.
     * @throws InvalidServerException
     */
    public Collection<String> getURLs() throws InvalidServerException {
        // Returns a new list on each call, in the source iterator's order and including any
        // duplicates. It ignores which servers have failed.
        List<String> urls = new ArrayList<String>();
        for (Iterator<String> it = createURLIterator(); it.hasNext();) {
            String url = it.next();
            urls.add(url);
        }
        return urls;
    }

    /**
     * Returns the server that last answered, or throws InvalidServerException when none answers.
     */
    public synchronized String getActiveURL() throws InvalidServerException {
        // Try hard to refresh the server properties for this
        // farm.
        this.getServerProperties();

        // Return non-null URL if possible.
        return iterator.last();
    }

    /**
     * Matches without regard to case. A farm whose URL list cannot be built counts as not
     * containing the URL.
     */
    protected boolean containsURL(String url) {
        try {
            for (Iterator<String> it = createURLIterator(); it.hasNext();) {
                if (url.equalsIgnoreCase(it.next()))
                    return true;
            }
        } catch (InvalidServerException e) {
            // this is acceptable.
        }
        return false;
    }

    /**
     * May return null when the directory type is unknown.
     */
    public String getVendor() throws InvalidServerException {
        return getServerProperties().getDirectoryType();
    }

    /**
     * Get the server properties for this server farm, trying each server of
     * the farm in turn until one answers.
     * 
     * @return A ServerProperties instance with the most recent configuration
     *         results for the farm.
     * @throws InvalidServerException
     */
    public synchronized ServerProperties getServerProperties() throws InvalidServerException {
        // Switch to the LDAP class loader while talking to the servers
        ClassLoader oldLoader = null;
        // Set before any server contact and restored in finally, also when an exception or a
        // return leaves the try.
        if (LDAP_CLASSLOADER != null) {
            oldLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(LDAP_CLASSLOADER);
        }

        try {
            // current URL being used
            String lastURL = iterator.last();
            NamingException lastException = null;

            // If the current URL is not null, try to use it.
            if (lastURL != null) {
                // Get server properties of the current server.
                try {
                    // The server in use is tried first. On failure it is tried again in the full
                    // pass below, because reset clears tried.
                    ServerEntry entry = this.getEntry(lastURL);
                    return entry.getProperties();
                } catch (NamingException e) {
                    lastException = e;
                }
            }
            // Try all the servers, in order, until one is up.
            for (iterator.reset(); iterator.hasNext();) {
                String url = iterator.next();
                // Try this server for the request.
                try {
                    ServerEntry entry = this.getEntry(url);
                    return entry.getProperties();
                } catch (NamingException e) {
                    lastException = e;
                    iterator.forget();
                }
            }
            // Only the most recent failure is kept as the cause. The second message arises only
            // when no server was in use and the farm lists no URLs.
            if (lastException != null)
                throw new InvalidServerException(logger, "Error communicating with server", lastException);
            else
                throw new InvalidServerException(logger, "No usable server found.");
        } finally {
            // Return to the previous classloader
            if (LDAP_CLASSLOADER != null)
                Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    /**
     * Reset all of the LDAP server entries for the farm, forcing all plugins to
     * recheck default settings when next synchronized.
     * 
     * @throws NamingServiceException
     * @throws NamingException
     */
    public synchronized void reloadConfig() throws NamingServiceException, NamingException {
        // Reset and drop every cached server entry.
        for (Iterator<ServerEntry> it = servers.values().iterator(); it.hasNext();) {
            ServerEntry entry = it.next();

            // Each entry is reset, then removed through the iterator, which is the way to drop map
            // entries during traversal. lastURL stays set, so the NullRequest afterwards reaches
            // the same server first, and getEntry rebuilds its entry.
            entry.reset();
            it.remove();
        }
        // Run an empty request so that the entries are created again.
        executeRequest(new NullRequest());
    }

    /**
     * Perform authentication for the given user and password.
     * 
     * @param subject
     *            Subject to receive the user information.
     * @param userReference
     *            User reference being authenticated for this operation to
     *            perform.
     * @param password
     *            Password to use for establishing the connection.
     * @return Subject modified to contain the correct user information.
     * @throws InvalidServerException
     * @throws InvalidCredentialsException
     * @throws NamingException
     */
    public Subject performAuthentication(Subject subject, String userReference, String password)
            throws InvalidServerException, InvalidCredentialsException, NamingException {
        // Not synchronized on the farm, unlike executeRequest and getServerProperties.
        return authenticator.authenticate(subject, userReference, password);
    }

    /**
     * Execute a request against the servers of this farm, trying each server
     * in turn until the request is completed.
     * 
     * @param request
     *            The request to perform.
     * @return The result of the request.
     * @throws NamingServiceException
     *             when the request failed with a service error.
     * @throws NamingException
     *             when the request failed or no server could be used.
     */
    public synchronized <T> T executeRequest(LDAPRequest<T> request) throws NamingServiceException,
            NamingException {
        // The farm's monitor serializes all requests, because the URLIterator and the server map
        // are shared.
        Executor<T> executor = new Executor<T>(request);
        return execute(executor);
    }

    /**
     * Holds one executeRequest call's state from its latest attempt: operationResult and result
     * come from perform, and urlResult from failing to get an entry or context.
     */
    private class Executor<T> {
        protected Exception operationResult = null;
        protected Exception urlResult = null;
        protected final LDAPRequest<T> request;
        protected boolean called = false;
        protected T result = null;

        public Executor(LDAPRequest<T> request) {
            this.request = request;
        }

        /**
         * Actually execute the request, remembering failures in the object.
         * 
         * @return true if the request is complete on this server, false if it
         *         should be tried on another server.
         * @throws InvalidCredentialsException
         */
        public boolean attemptRequest(String url) throws InvalidCredentialsException {
            // Switch to the LDAP class loader while talking to the server
            ClassLoader oldLoader = null;
            if (LDAP_CLASSLOADER != null) {
                oldLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(LDAP_CLASSLOADER);
            }

            try {
                ServerEntry entry = getEntry(url);
                DirContext ctx = getContext(entry);
                // Interrupt this thread if the request runs past the timeout
                Object cancelToken = Scheduler.schedule(new InterruptTask(Thread.currentThread()),
                        INTERRUPT_TIMEOUT);
                try {
                    // Set before perform, so completeCall reports this operation's outcome even
                    // when perform throws.
                    called = true;
                    // Clears an error from an earlier server, so a later success is returned.
                    operationResult = null;
                    result = request.perform(ctx);
                    // The request decides completion. A thrown error may end the search, with
                    // completeCall rethrowing it, and a result may still send the request on to
                    // the next server.
                    return request.requestCompleted();
                } catch (NamingServiceException e) {
                    operationResult = e;
                    return request.requestCompleted();
                } catch (NamingException e) {
                    operationResult = e;
                    return request.requestCompleted();
                } finally {
                    // When the timeout task could not be cancelled, the thread is treated as
                    // interrupted. Its interrupt status is cleared so it does not disturb later
                    // work, and the context is dropped.
                    if (!Scheduler.cancelTask(cancelToken)) {
                        // Handle the interrupted case.
                        Thread.interrupted();
                        entry.discardContext(ctx);
                    } else if (request.connectionFailed()) {
                        entry.discardContext(ctx);
                    }
                }
            } catch (NamingException e) {
                // Only failures to get the entry or context land here, and the server is skipped.
                urlResult = e;
                return false;
            } finally {
                if (LDAP_CLASSLOADER != null)
                    Thread.currentThread().setContextClassLoader(oldLoader);
            }
        }

        protected DirContext getContext(ServerEntry entry) throws NamingException, InvalidCredentialsException {
            return entry.getContext();
        }

        /**
         * Call this method to complete the call sequence. This method will
         * return the result of the original call, setting the state as needed
         * for the next call.
         * 
         * @return The result of the performed request.
         * @throws NamingServiceException
         * @throws NamingException
         */
        public T completeCall() throws NamingServiceException, NamingException {
            // The last attempt that reached perform wins over later connection failures. If server
            // A ran the request but asked for a retry, and server B could not be reached, A's
            // result or error is returned.
            if (called) {
                if (operationResult instanceof NamingServiceException)
                    throw (NamingServiceException) operationResult;
                else if (operationResult instanceof NamingException)
                    throw (NamingException) operationResult;
                else
                    return result;
            } else {
                // No attempt reached perform, so the last connection failure is reported.
                if (urlResult instanceof NamingException)
                    throw new InvalidServerException(logger, "Error connecting to server.", urlResult);
                throw new IllegalStateException("completeCall called without a call to attemptRequest!");
            }
        }
    }

    /**
     * The server in use is tried first, then every listed server in order, including that one
     * again. With no server in use and no URLs, InvalidServerException is thrown. Otherwise, after
     * all attempts, completeCall reports what the attempts left.
     */
    private <T> T execute(Executor<T> executor) throws NamingServiceException, NamingException {
        // current URL being used
        String lastURL = iterator.last();
        // Indicate whether anything was tried.
        boolean serverTried = false;

        // If the current URL is not null, try to use it.
        if (lastURL != null) {
            serverTried = true;
            if (executor.attemptRequest(lastURL))
                return executor.completeCall();
        }
        // Reset the URLIterator to start from the beginning.
        iterator.reset();
        while (iterator.hasNext()) {
            String url = iterator.next();
            serverTried = true;
            if (executor.attemptRequest(url))
                return executor.completeCall();
            // Failed to use the new URL, forget what it is.
            iterator.forget();
        }
        if (serverTried)
            return executor.completeCall();
        else
            throw new InvalidServerException(logger, "No LDAP server found.");
    }

    /**
     * Creates and caches one entry per URL, matched without regard to case. Callers in this class
     * hold the farm's monitor.
     */
    protected ServerEntry getEntry(String URL) throws NamingException {
        ServerEntry entry = servers.get(URL);
        if (entry == null) {
            entry = new ServerEntry(authenticator, URL);
            servers.put(URL, entry);
        }
        return entry;
    }

    /**
     * Returns a new FarmContext on each call.
     */
    public LdapContext getRootContext() throws NamingException {
        return new FarmContext(this);
    }

    /**
     * Throws InvalidSchemaException when the answering server is not configured.
     */
    public LdapContext getIxravioContext() throws NamingException, InvalidServerException {
        ServerProperties props = this.getServerProperties();

        if (props.isConfigured()) {
            FarmContext context = new FarmContext(this);
            return (LdapContext) context.lookup(this.getServerProperties().getSystemManagementDN());
        }
        throw new InvalidSchemaException(logger, "No system management root found.");
    }
}
