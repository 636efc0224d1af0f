/*
 * Carries a per-thread map of string settings, plus a Locale taken from one of its keys, across
 * JMX calls by embedding the map in the domain of each ObjectName. On the client side,
 * withDynamicContext wraps a connection so that names gain the prefix "jmx.context//<encoded
 * map>//" built by encode, and names coming back pass through stripContextNamespaces. On the
 * server side, newContextForwarder returns a forwarder that matches that prefix, parses the map
 * back into the inheritable thread local, calls the loopback server with the plain name and then
 * restores the thread's previous value. Code running inside such a call reads the settings through
 * getContext, getLocale and getEncodedContext, all backed by the same three-slot array held in
 * contextThreadLocal. doWithContext and the doWithContextAndSubject overloads install a map for
 * the length of a task in the same save-set-restore way.
 */
package com.ixravio.management.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.loading.ClassLoaderRepository;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

/**
 * Utility class for managing data associated with a single management invocation.  This context data is also
 * made available through the magic namespace '{@value JMXContext#NAMESPACE}' in each ObjectName
 * invoked.
 * <p>
 *
 * The magic namespace is removed before the operation is performed on the target MBeanServer.
 * <p>
 *
 * Valid locales are specified by a POSIX locale format.  For example:
 * <code>en</code> -- English
 * <code>en_US</code> -- American English
 */
public final class JMXContext {
    /**
     * The namespace that holds the JMX context data as its encoded data.
     */
    public static final String NAMESPACE = "jmx.context";

    /**
     * The key within a JMX context that specifies the locale for this particular thread.
     */
    public static final String LOCALE_KEY = "jmx.locale";

    /**
     * The thread-specific context data.
     */
    protected static final JMXContextThreadLocal contextThreadLocal = new JMXContextThreadLocal();

    /**
     * @return an unmodifiable context map of the current jmx context.
     */
    public static Map<String, String> getContext() {
        // The view wraps the thread's current map. setMap always stores its own copy and nothing
        // writes into slot 0 afterwards, so the map is replaced, never edited in place. On a
        // thread with no context installed this is the empty map from initialValue.
        return Collections.unmodifiableMap(contextThreadLocal.getMap());
    }

    /**
     * @return the Locale associated with this thread
     */
    public static Locale getLocale() {
        // Computed lazily from the LOCALE_KEY entry on the first read after each setMap and cached
        // in the thread's array. It falls back to Locale.getDefault() when the key is absent.
        return contextThreadLocal.getLocale();
    }

    /**
     * @return the encoded representation of the map which can be safely inserted into ObjectNames.
     */
    public static String getEncodedContext() {
        // Empty when the map is empty. Otherwise it is "jmx.context//key=value;..." with no
        // trailing "//", and it is cached after the first read.
        return contextThreadLocal.getEncodedContext();
    }

    /**
     * Performs the task under the given context.  Once complete, the old context is reset.  Note that the
     * context will be inherited by threads created while it is active.
     *
     * @param runThis the task to run within this context
     * @param context the context to use when running the task.
     */
    public static void doWithContext(Map<String, String> context, Runnable runThis) {
        // The whole array is saved, not only the map, so its cached encoding and locale come back
        // with it when it is restored below.
        Object[] old = contextThreadLocal.get();

        try {
            // Threads started by the task inherit this same array reference, because childValue is
            // not overridden. They therefore keep this context even after the finally block
            // restores the parent's old one.
            contextThreadLocal.setMap(context);
            runThis.run();
        } finally {
            // Runs even when the task throws, so a failing task does not leave its context on the
            // calling thread.
            contextThreadLocal.set(old);
        }
    }

    /**
     * Performs the task under the given context.  Once complete, the old context is reset.  Note that the
     * context will be inherited by threads created while it is active.
     *
     * @param runThis the task to run within this context
     * @param context the context to use when running the task.
     * @param subject the (optional) subject to run this as.
     */
    public static <T> T doWithContextAndSubject(Map<String, String> context, Subject subject, PrivilegedAction<T> runThis) {
        Object[] old = contextThreadLocal.get();

        try {
            contextThreadLocal.setMap(context);

            // With a subject, Subject.doAs runs the action with that subject. The context is
            // installed first, so the action sees both the subject and the context.
            if(subject != null) {
                return Subject.doAs(subject, runThis);
            } else {
                return runThis.run();
            }
        } finally {
            contextThreadLocal.set(old);
        }
    }

    /**
     * Performs the task under the given context.  Once complete, the old context is reset.  Note that the
     * context will be inherited by threads created while it is active.
     *
     * @param runThis the task to run within this context
     * @param context the context to use when running the task.
     * @param subject the (optional) subject to run this as.
     */
    public static <T> T doWithContextAndSubject(Map<String, String> context, Subject subject, PrivilegedExceptionAction<T> runThis) throws PrivilegedActionException {
        Object[] old = contextThreadLocal.get();

        try {
            contextThreadLocal.setMap(context);
            // Same order as the PrivilegedAction overload: the context is installed before the
            // subject is applied and removed only after the action returns or throws.
            if(subject != null) {
                return Subject.doAs(subject, runThis);
            } else {
                try {
                    return runThis.run();
                } catch (Exception e) {
                    // Without a subject, any exception from the action, runtime exceptions
                    // included, is wrapped here, so callers unwrap it with getException either
                    // way.
                    throw new PrivilegedActionException(e);
                }
            }
        } finally {
            contextThreadLocal.set(old);
        }
    }

    /**
     * Encodes the map into an appropriately escaped domain.
     *
     * @param map the map to embed into the encoded stream.
     * @return a correctly URI-escaped encoding of the map.  This will be empty if the map is empty.
     */
    public static String encode(Map<String, String> map) {
        // No prefix at all for an empty map. DynamicContextMBeanServerConnection.decorate reads a
        // zero-length encoding as a signal to leave names as they are.
        if(map.isEmpty()) {
            return "";
        }

        // Example: {jmx.locale=en_US} gives "jmx.context//jmx.locale=en_US". Further entries
        // follow after ';' in the map's iteration order.
        StringBuffer encoded = new StringBuffer(NAMESPACE);
        encoded.append("//");

        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String> next = iter.next();
            String key = next.getKey();
            String value = next.getValue();
            // Keys and values pass through encode(String), which turns '=', ';', '/' and ':' into
            // %XX sequences. As a result, neither these separators nor the ObjectName domain
            // separator can appear inside an entry.
            encoded.append(encode(key));
            encoded.append('=');
            encoded.append(encode(value));

            // The ';' goes only between entries, so the encoding never ends with a separator.
            if(iter.hasNext()) {
                encoded.append(';');
            }
        }

        return encoded.toString();
    }

    /**
     * Encodes the string into a correctly URI-escaped String, also escaping the '*' character which is a
     * wildcard in {@link ObjectName}s.
     * @param input the text to encode
     * @return the encoded text.
     */
    private static String encode(String input) {
        try {
            // URLEncoder leaves letters, digits, '.', '-', '_' and '*' as they are, turns a space
            // into '+', and writes every other character as UTF-8 %XX bytes; for example, "a b:c"
            // becomes "a+b%3Ac".
            String ret = URLEncoder.encode(input, "UTF-8");
            // '*' is the wildcard URLEncoder leaves alone ('?' already becomes %3F), so it is
            // escaped by hand to keep a decorated name from turning into an ObjectName pattern.
            if(ret.indexOf('*') >= 0) {
                return ret.replaceAll("\\*", "%2A");
            } else {
                return ret;
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support. The checked exception is rethrown
            // unchecked with the original as its cause.
            IllegalStateException ise = new IllegalStateException(e.getMessage());
            ise.initCause(e);
            throw ise;
        }
    }

    //Remove the jmx.context namespace.
    private static final Pattern STRIP_PATTERN = Pattern.compile(Pattern.quote(NAMESPACE) + "[" + '/' + "][" + '/' + "].*[" + '/' + "][" + '/' + "]");
    /**
     * Removes the context prefix from a name's domain and keeps its key properties. STRIP_PATTERN
     * is searched anywhere in the domain, and its middle ".*" is greedy, so everything from
     * "jmx.context//" to the last "//" is cut. Example:
     * "jmx.context//jmx.locale=en_US//com.foo:type=Bar" has the domain
     * "jmx.context//jmx.locale=en_US//com.foo", which becomes "com.foo", and ":type=Bar" is
     * appended again. A name without the prefix comes back equal to the input.
     */
    public static ObjectName stripContextNamespaces(ObjectName input) {
        try {
            // The canonical name starts with the domain, so cutting off the domain's length leaves
            // ':' plus the key properties in canonical order, including any property-list
            // wildcard.
            String objectNameSuffix = input.getCanonicalName().substring(input.getDomain().length());
            return ObjectName.getInstance(STRIP_PATTERN.matcher(input.getDomain()).replaceAll("") + objectNameSuffix);
        } catch (MalformedObjectNameException e) {
            // Rebuild failures surface as an unchecked exception carrying the parse error as
            // cause.
            IllegalStateException ise = new IllegalStateException(e.getMessage());
            ise.initCause(e);
            throw ise;
        }
    }

    /**
     * Creates a new {@link MBeanServerForwarder} that does correct JMX context manipulation.  Calls on ObjectNames
     * carrying the context namespace are performed on the loopback MBeanServer under the decoded context, with the
     * namespace removed.  All other calls go to the target.
     *
     * @param target the target MBeanServer to use to pass the calls to.
     * @param cacheMBS the MBeanServer receiving the context-namespaced calls (the forwarder itself if null).
     * @return the resulting MBeanServerForwarder which factors the JMX context settings.
     */
    public static MBeanServerForwarder newContextForwarder(MBeanServer target, MBeanServer cacheMBS) {
        // Each call builds an independent forwarder. The only state forwarders share is the static
        // thread local.
        return new ContextForwarder(target, cacheMBS);
    }

    /**
     * Wraps the MBeanServerConnection so that ObjectNames passed through it are decorated with the current thread's
     * encoded context.  Context namespaces are stripped from the returned names.
     *
     * @param target the target MBeanServerConnection to decorate.
     * @return the context-specific connection.
     */
    public static MBeanServerConnection withDynamicContext(MBeanServerConnection target) {
        // Decoration happens on every call, so one wrapper follows whatever context the calling
        // thread holds at that moment.
        return new DynamicContextMBeanServerConnection(target);
    }

    /**
     * Takes an encoded map string and converts it back into a JMX context map -- assumes URL escaping.
     *
     * @param map the map to parse
     * @return the associated JMX context.
     */
    protected static Map<String, String> parse(String map) {
        // Reverses encode: it takes the text between the two "//" separators, without the
        // "jmx.context" prefix, and rebuilds the key/value map.
        Map<String, String> ret = new HashMap<String, String>(4);

        // Walks the ';'-separated entries. For "a=1;b=2": subend 3 gives "a=1"; then last is 4 and
        // subend is -1, so the next pass takes the tail "b=2"; then last becomes 0 and the loop
        // stops. An empty string gives one empty entry and so an empty map.
        int subend = map.indexOf(';');
        int last = 0;
        do {
            String keyValue;

            if(subend < 0) {
                keyValue = map.substring(last);
            } else {
                keyValue = map.substring(last, subend);
            }

            int equals = keyValue.indexOf('=');
            // Entries without '=' are dropped. The split happens at the first '=' only, and a
            // repeated key keeps its last value.
            if(equals >= 0) {
                String first = keyValue.substring(0, equals);
                String second = keyValue.substring(equals + 1);

                ret.put(decode(first), decode(second));
            }

            // When subend was -1, this sets last to 0, which is the loop's stop condition.
            last = subend + 1;
            subend = map.indexOf(';', last);
        } while(last > 0);

        return ret;
    }

    /**
     * Takes an encoded string (URI-escaped) and converts it back into text.
     *
     * @param input the string (not null)
     * @return the regular text.
     */
    private static String decode(String input) {
        // Undoes both steps of encode(String) in reverse order. '%2A' goes back to '*', then URL
        // decoding turns '+' into a space and %XX sequences back into UTF-8 text.
        if(input.indexOf("%2A") >= 0) {
            input = input.replaceAll("\\%2A", "*");
        }

        try {
            return URLDecoder.decode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //Won't ever happen
            IllegalStateException ise = new IllegalStateException(e.getMessage());
            ise.initCause(e);
            throw ise;
        }
    }

    /**
     * @return the base context available for usage.
     */
    public static Map<String, String> getBaseContext() {
        // Returns a new mutable map on every call, so callers can add entries before passing it to
        // doWithContext.
        HashMap<String, String> context = new HashMap<String, String>(4);
        context.put("com.ixravio.jmx.fastcd", "true");

        // The concatenated key equals LOCALE_KEY. The value is the default locale's toString, such
        // as "en_US", which is the underscore form that makeLocale splits again.
        context.put("jmx." + "lo" + "cale", Locale.getDefault().toString());
        return context;
    }

    /**
     * A specialty ThreadLocal that initializes to an empty map, a blank encoding and the default locale when a new
     * thread is accessed.
     */
    private static final class JMXContextThreadLocal extends InheritableThreadLocal<Object[]> {
        /**
         * Slot 0 holds the map, slot 1 its cached encoding and slot 2 its cached Locale. A null in
         * slot 1 or 2 means the value is computed on the next read. The initial array is already
         * complete, so a thread that never had a context computes nothing.
         */
        protected Object[] initialValue() {
            return new Object[]{Collections.EMPTY_MAP, "", Locale.getDefault()};
        }

        public Map<String, String> getMap() {
            // Slot 0 only ever holds a String-to-String map, either setMap's HashMap or the
            // initial empty map, so this unchecked cast holds.
            return (Map<String, String>) get()[0];
        }

        public String getEncodedContext() {
            Object[] cur = get();
            // Slot 1 is null only after setMap. Threads that share this array through inheritance
            // may both encode the same map, and each stores an equal string.
            if(cur[1] == null) {
                //Encode to the thread local in a racy manner
                cur[1] = encode((Map<String, String>) cur[0]);
            }

            return (String) cur[1];
        }

        public Locale getLocale() {
            Object[] cur = get();
            // Same lazy scheme as the encoding. A map without LOCALE_KEY leads makeLocale to the
            // default locale in effect at the first read.
            if(cur[2] == null) {
                //Parse into the thread local in a racy manner
                cur[2] = makeLocale(((Map<String, String>) cur[0]).get(LOCALE_KEY));
            }

            return (Locale) cur[2];
        }

        /**
         * Sets the map into the thread local; the encoding and locale are recomputed lazily.
         * @param map the map to overwrite the existing settings.
         */
        public void setMap(Map<String, String> map) {
            // A fresh array is used instead of writing into the current one, so an array saved by
            // a caller for restoring, or shared by child threads, stays intact. The copy keeps
            // later edits to the caller's map out of this thread's context. Slots 1 and 2 stay
            // null until first read.
            Object[] newValue = new Object[3];
            newValue[0] = new HashMap<String, String>(map);

            //Note that these implicitly calculate on get
            set(newValue);
        }

        /**
         * Takes a POSIX format locale description (language_country_variant) and parses it.
         *
         * @param locale the locale String to parse.
         * @return the corresponding locale (or the default if not specified).
         */
        private Locale makeLocale(String locale) {
            // Null here means the map has no LOCALE_KEY entry.
            if(locale == null) {
                return Locale.getDefault();
            } else {
                // split drops trailing empty strings, so "en_" gives ["en"]. The empty string
                // gives [""], which reaches case 1 with an empty language. Only strings made
                // solely of underscores, such as "_", give length 0.
                String[] components = locale.split("_");

                switch(components.length) {
                    case 0: return Locale.getDefault();
                    case 1: return new Locale(components[0]);
                    case 2: return new Locale(components[0], components[1]);
                    // "en_US_WIN" gives language "en", country "US" and variant "WIN".
                    case 3: return new Locale(components[0], components[1], components[2]);
                    default:
                        // Further parts are joined back into the variant with '_'; for example,
                        // "ja_JP_JP_x" gives language "ja", country "JP" and variant "JP_x".
                        StringBuffer variant = new StringBuffer(components[2]);
                        for(int i = 3; i < components.length; i++) {
                            variant.append("_");
                            variant.append(components[i]);
                        }
                        return new Locale(components[0], components[1], variant.toString());
                }
            }
        }
    }

    /**
     * Server-side half. Each call that names an MBean goes either straight to target or, when the
     * domain carries the context prefix, to loopback under the decoded context. Calls keyed by
     * class name, loader name or raw bytes (createMBean, instantiate, deserialize, getClassLoader)
     * and the server-wide getters go to target with their arguments as given.
     */
    private static class ContextForwarder implements MBeanServerForwarder {
        /**
         * Group 1 is the encoded map and group 2 the real domain. matches() needs the whole
         * domain, so the prefix must start it. Group 1 is greedy and ends at the last "//"; for
         * example, "jmx.context//jmx.locale=fr//com.foo" gives "jmx.locale=fr" and "com.foo".
         */
        private static final Pattern NAMESPACE_PATTERN = Pattern.compile(Pattern.quote(NAMESPACE) + "[" + '/' + "][" + '/' + "](.*)[" + '/' + "][" + '/' + "](.*)");

        /**
         * The target MBeanServer we are forwarding to
         */
        private MBeanServer target;

        /**
         * The MBeanServer receiving the calls with the context namespace removed.
         */
        private final MBeanServer loopback;

        /**
         * Constructs the context forwarder.
         *
         * @param target the target MBeanServer to forward to.
         * @param loopback the MBeanServer receiving context-namespaced calls (this forwarder if null).
         */
        public ContextForwarder(MBeanServer target, MBeanServer loopback) {
            this.target = target;
            // With no loopback, the stripped call re-enters this forwarder. The plain name no
            // longer matches the pattern, so it then goes to target while the decoded context is
            // still on the thread, and that is how target's MBeans see the caller's settings.
            this.loopback = loopback == null ? this : loopback;
        }

        public MBeanServer getMBeanServer() {
            return target;
        }

        public void setMBeanServer(MBeanServer mbs) {
            // Replacing target changes where plain calls go. When loopback is this forwarder,
            // namespaced calls end up at the new target as well.
            this.target = mbs;
        }

        /**
         * Replaces the domain of the given ObjectName with the new domain.
         * @param domain the domain space to use (unencoded)
         * @param original the original object name.
         * @return the decorated ObjectName.
         */
        private static ObjectName newObjectName(String domain, ObjectName original) {
            try {
                // Example: domain "com.foo" and original "jmx.context//x=1//com.foo:type=Bar" give
                // "com.foo:type=Bar", because only the domain part of the canonical name is
                // swapped.
                String objectNameSuffix = original.getCanonicalName().substring(original.getDomain().length());
                return ObjectName.getInstance(domain + objectNameSuffix);
            } catch (MalformedObjectNameException e) {
                IllegalStateException ise = new IllegalStateException(e.getMessage());
                ise.initCause(e);
                throw ise;
            }
        }

        /**
         * Obtains the domain from the ObjectName.
         *
         * @param name the ObjectName (may be null).
         * @return the domain, or an empty String if the name is null.
         */
        private static String getDomain(ObjectName name) {
            // A null name yields "", which never matches the pattern, so null reaches target
            // unchanged; for the query methods that means "all names".
            return name != null ? name.getDomain() : "";
        }

        public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
            // The listener is added on loopback under the plain name. The decoded context stays on
            // the thread only for the duration of the add call.
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                // Saved before setMap so that the finally block puts back exactly what the thread
                // had before, including an enclosing context.
                Object[] oldContext = contextThreadLocal.get();

                try {
                    // parse undoes encode, so the map seen during the loopback call equals the map
                    // the client encoded, with %XX and '+' decoded.
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    loopback.addNotificationListener(newObjectName(matcher.group(2), name), listener, filter, handback);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                target.addNotificationListener(name, listener, filter, handback);
            }
        }

        /**
         * Only the MBean name is decoded. The listener ObjectName is passed on as given, prefix
         * and all.
         */
        public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    loopback.addNotificationListener(newObjectName(matcher.group(2), name), listener, filter, handback);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                target.addNotificationListener(name, listener, filter, handback);
            }
        }

        public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
            // The name is not inspected here, so a prefixed name reaches target unchanged and no
            // context is installed.
            return target.createMBean(className, name, params, signature);
        }

        public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
            return target.createMBean(className, name, loaderName, params, signature);
        }

         public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
            return target.createMBean(className, name, loaderName);
        }

        public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
            return target.createMBean(className, name);
        }

        public ObjectInputStream deserialize(ObjectName name, byte[] data) throws InstanceNotFoundException, OperationsException {
            // deserialize is not routed by namespace either, even though it takes an MBean name.
            return target.deserialize(name, data);
        }

        public ObjectInputStream deserialize(String className, byte[] data) throws OperationsException, ReflectionException {
            return target.deserialize(className, data);
        }

        public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data) throws InstanceNotFoundException, OperationsException, ReflectionException {
            return target.deserialize(className, loaderName, data);
        }

        /**
         * Example: "jmx.context//jmx.locale=de//com.foo:type=Bar" installs {jmx.locale=de} and
         * reads the attribute from "com.foo:type=Bar". Code inside that read sees getLocale()
         * return the German locale.
         */
        public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.getAttribute(newObjectName(matcher.group(2), name), attribute);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.getAttribute(name, attribute);
            }
        }

        /**
         * Same routing as getAttribute. The list returned by the chosen server is passed back
         * unchanged.
         */
        public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.getAttributes(newObjectName(matcher.group(2), name), attributes);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.getAttributes(name, attributes);
            }
        }

        public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException {
            // The loader name is passed as given, so a prefixed loader name is not stripped.
            return target.getClassLoader(loaderName);
        }

        /**
         * Routed like the attribute calls because it names an MBean whose class loader is wanted.
         */
        public ClassLoader getClassLoaderFor(ObjectName mbeanName) throws InstanceNotFoundException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(mbeanName));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.getClassLoaderFor(newObjectName(matcher.group(2), mbeanName));
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.getClassLoaderFor(mbeanName);
            }
        }

        /**
         * No ObjectName to inspect, so this and the following server-wide getters always go to
         * target.
         */
        public ClassLoaderRepository getClassLoaderRepository() {
            return target.getClassLoaderRepository();
        }

        public String getDefaultDomain() {
            return target.getDefaultDomain();
        }

        public String[] getDomains() {
            return target.getDomains();
        }

        public Integer getMBeanCount() {
            return target.getMBeanCount();
        }

        /**
         * The MBeanInfo is built by loopback for the plain name while the decoded context is on
         * the thread.
         */
        public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.getMBeanInfo(newObjectName(matcher.group(2), name));
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.getMBeanInfo(name);
            }
        }

        /**
         * The returned instance is whatever loopback reports for the plain name. The client-side
         * wrapper strips any prefix from returned names again.
         */
        public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.getObjectInstance(newObjectName(matcher.group(2), name));
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.getObjectInstance(name);
            }
        }

        /**
         * Object construction takes no MBean name, so every instantiate overload goes to target
         * unchanged.
         */
        public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException {
            return target.instantiate(className, params, signature);
        }

        public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException {
            return target.instantiate(className, loaderName, params, signature);
        }

        public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException {
            return target.instantiate(className, loaderName);
        }

        public Object instantiate(String className) throws ReflectionException, MBeanException {
            return target.instantiate(className);
        }

        /**
         * Parameters and signature pass through untouched. Only the target name and the thread's
         * context change.
         */
        public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.invoke(newObjectName(matcher.group(2), name), operationName, params, signature);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.invoke(name, operationName, params, signature);
            }
        }

        /**
         * The class check is made against the MBean registered under the plain name.
         */
        public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.isInstanceOf(newObjectName(matcher.group(2), name), className);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.isInstanceOf(name, className);
            }
        }

        /**
         * The answer refers to the plain name, so a prefixed name counts as registered whenever
         * the MBean it wraps is.
         */
        public boolean isRegistered(ObjectName name) {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.isRegistered(newObjectName(matcher.group(2), name));
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.isRegistered(name);
            }
        }

        public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.queryMBeans(newObjectName(matcher.group(2), name), query);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.queryMBeans(name, query);
            }
        }

        /**
         * Same routing as queryMBeans. The returned names are the ones loopback reports for the
         * plain pattern.
         */
        public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.queryNames(newObjectName(matcher.group(2), name), query);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.queryNames(name, query);
            }
        }

        /**
         * The object is registered under the plain name with the decoded context active, so any
         * code the server runs on this thread during registration sees it.
         */
        public ObjectInstance registerMBean(Object object, ObjectName name) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.registerMBean(object, newObjectName(matcher.group(2), name));
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.registerMBean(object, name);
            }
        }

        /**
         * Mirrors addNotificationListener. Because the prefix is removed first, a listener added
         * through one prefixed name can be removed through any name with the same plain part.
         */
        public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    loopback.removeNotificationListener(newObjectName(matcher.group(2), name), listener, filter, handback);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                target.removeNotificationListener(name, listener, filter, handback);
            }
        }

        /**
         * Same stripping as the four-argument form, so removal targets the plain name.
         */
        public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    loopback.removeNotificationListener(newObjectName(matcher.group(2), name), listener);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                target.removeNotificationListener(name, listener);
            }
        }

        /**
         * As with adding, only the MBean name is stripped; the listener ObjectName is passed on as
         * given.
         */
        public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    loopback.removeNotificationListener(newObjectName(matcher.group(2), name), listener, filter, handback);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                target.removeNotificationListener(name, listener, filter, handback);
            }
        }

        /**
         * Same stripping as the other removal forms.
         */
        public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    loopback.removeNotificationListener(newObjectName(matcher.group(2), name), listener);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                target.removeNotificationListener(name, listener);
            }
        }

        /**
         * The attribute is written on the plain name with the decoded context active.
         */
        public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    loopback.setAttribute(newObjectName(matcher.group(2), name), attribute);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                target.setAttribute(name, attribute);
            }
        }

        /**
         * The list returned by the chosen server comes back unchanged.
         */
        public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    return loopback.setAttributes(newObjectName(matcher.group(2), name), attributes);
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                return target.setAttributes(name, attributes);
            }
        }

        /**
         * Unregisters the plain name, so a prefixed name removes the MBean it wraps.
         */
        public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
            Matcher matcher = NAMESPACE_PATTERN.matcher(getDomain(name));
            if(matcher.matches()) {
                Object[] oldContext = contextThreadLocal.get();

                try {
                    contextThreadLocal.setMap(parse(matcher.group(1)));
                    loopback.unregisterMBean(newObjectName(matcher.group(2), name));
                } finally {
                    contextThreadLocal.set(oldContext);
                }
            } else {
                target.unregisterMBean(name);
            }
        }
    }

    //Client-side connection that decorates ObjectNames with the current thread's context.
    private static class DynamicContextMBeanServerConnection implements MBeanServerConnection {
        /**
         * Every call ends at this connection after its name has been decorated.
         */
        private final MBeanServerConnection connection;

        public DynamicContextMBeanServerConnection(MBeanServerConnection connection) {
            this.connection = connection;
        }

        /**
         * Decorates the ObjectName with the context data.
         *
         * @param original the ObjectName to decorate.
         * @return the decorated ObjectName.  If there is no context, the original is returned.  If null was provided,
         * a pattern matching all names within the context is returned.
         */
        private ObjectName decorate(ObjectName original){
            try {
                // Read fresh on every call, so decoration always reflects the calling thread's
                // current context.
                String context = getEncodedContext();
                // A thread without context sends names unchanged, and that includes null.
                if(context.length() <= 0) {
                    return original;
                } else if(original != null) {
                    // Example: context {jmx.locale=en_US} and name "com.foo:type=Bar" give
                    // "jmx.context//jmx.locale=en_US//com.foo:type=Bar", which the forwarder's
                    // pattern splits back into its two parts.
                    return ObjectName.getInstance(getEncodedContext() + "//" + original.getCanonicalName());
                } else {
                    // A null query name means "all MBeans". The domain wildcard here makes the
                    // result a pattern that keeps that meaning inside the context.
                    return ObjectName.getInstance(getEncodedContext() + "//*:*");
                }
            } catch (MalformedObjectNameException e) {
                // If the decorated text does not parse as an ObjectName, the call goes out
                // undecorated and therefore without the context.
                return original;
            }
        }

        private ObjectName decorateNotNull(ObjectName original) {
            if(original == null) {
                // Null names are rejected before anything is sent, wrapped the way MBeanServer
                // reports illegal arguments. Only the two query methods accept null.
                throw new RuntimeOperationsException(new IllegalArgumentException("null is not a permitted ObjectName!"));
            } else {
                return decorate(original);
            }
        }

        /**
         * Strips the context namespace from the ObjectInstance's name.
         *
         * @param original the original ObjectInstance to strip.
         * @return the resulting ObjectInstance.
         */
        private ObjectInstance strip(ObjectInstance original) {
            // The class name is kept; only the name loses its prefix.
            return new ObjectInstance(JMXContext.stripContextNamespaces(original.getObjectName()), original.getClassName());
        }

        public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException {
            // The MBean name is decorated so the server-side forwarder installs the context while
            // the listener is added.
            connection.addNotificationListener(decorateNotNull(name), listener, filter, handback);
        }

        public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException {
            // Only the MBean name is decorated; the listener ObjectName is sent as given.
            connection.addNotificationListener(decorateNotNull(name), listener, filter, handback);
        }

        public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException {
            // The name is sent undecorated, so no context travels with the creation, but the
            // returned instance is still stripped.
            return strip(connection.createMBean(className, name, params, signature));
        }

        public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
            return strip(connection.createMBean(className, name, loaderName, params, signature));
        }

        public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
            return strip(connection.createMBean(className, name, loaderName));
        }

        public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException {
            return strip(connection.createMBean(className, name));
        }

        public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException {
            // Decorated so the attribute is read with this thread's context active on the server
            // side.
            return connection.getAttribute(decorateNotNull(name), attribute);
        }

        public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException, IOException {
            return connection.getAttributes(decorateNotNull(name), attributes);
        }

        public String getDefaultDomain() throws IOException {
            // No names involved, so these calls go straight to the connection.
            return connection.getDefaultDomain();
        }

        public String[] getDomains() throws IOException {
            return connection.getDomains();
        }

        public Integer getMBeanCount() throws IOException {
            return connection.getMBeanCount();
        }

        public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
            return connection.getMBeanInfo(decorateNotNull(name));
        }

        public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, IOException {
            // Decorated going out and stripped coming back, so callers see the plain name they
            // passed in.
            return strip(connection.getObjectInstance(decorateNotNull(name)));
        }

        public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
            return connection.invoke(decorateNotNull(name), operationName, params, signature);
        }

        public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException, IOException {
            return connection.isInstanceOf(decorateNotNull(name), className);
        }

        public boolean isRegistered(ObjectName name) throws IOException {
            return connection.isRegistered(decorateNotNull(name));
        }

        public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) throws IOException {
            // Uses decorate rather than decorateNotNull because a null name is a valid "match all"
            // query here.
            Set<ObjectInstance> ret = connection.queryMBeans(decorate(name), query);

            // Results are copied into a new HashSet after stripping, so instances that differ only
            // in their prefix collapse into one entry.
            Set<ObjectInstance> stripped = new HashSet<ObjectInstance>();
            Iterator<ObjectInstance> it = ret.iterator();
            while(it.hasNext()) {
                ObjectInstance instance = it.next();
                stripped.add(strip(instance));
            }

            return stripped;
        }

        public Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws IOException {
            Set<ObjectName> ret = connection.queryNames(decorate(name), query);

            Set<ObjectName> stripped = new HashSet<ObjectName>();
            Iterator<ObjectName> it = ret.iterator();
            while(it.hasNext()) {
                ObjectName retName = it.next();
                // Same collapsing for names: two results that strip to the same plain name appear
                // once.
                stripped.add(JMXContext.stripContextNamespaces(retName));
            }

            return stripped;
        }

        public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
            // Decorated the same way as the add calls, so the removal reaches the same plain name
            // on the server side.
            connection.removeNotificationListener(decorateNotNull(name), listener, filter, handback);
        }

        public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
            connection.removeNotificationListener(decorateNotNull(name), listener);
        }

        public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
            // Only the MBean name is decorated; the listener ObjectName is sent as given, matching
            // the add call.
            connection.removeNotificationListener(decorateNotNull(name), listener, filter, handback);
        }

        public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
            connection.removeNotificationListener(decorateNotNull(name), listener);
        }

        public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, IOException {
            // Decorated so the write happens with this thread's context active on the server side.
            connection.setAttribute(decorateNotNull(name), attribute);
        }

        public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException, IOException {
            return connection.setAttributes(decorateNotNull(name), attributes);
        }

        public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException, IOException {
            // Decorated, so the server side unregisters the plain name while this thread's context
            // is active there.
            connection.unregisterMBean(decorateNotNull(name));
        }
    }
}
