package com.ixravio.management.service.kerberos;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.util.CaseInsensitiveMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * KerberosFile is a class that is used to parse and write krb5.conf files.
 *
 * This class is <em>not</em> thread-safe.
 */
public class KerberosFile {

    /** Logger for this class. */
    private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.impl.ldap");

    /** Contains a list of stanzas which correspond to the realm section */
    private static final List REALM_STANZAS = Arrays.asList(new Object[]{"realms"});

    /**
     * The stanzas that make up this Kerberos configuration file
     */
    protected final Map stanzas = new CaseInsensitiveMap();

    /**
     * Constructs a new KerberosFile with an empty stanza set.
     */
    public KerberosFile() {
        // Nothing to do here.
    }

    /**
     * Constructs a new KerberosFile with the given krb5.conf file loaded
     * as the contents.
     *
     * @param	diskFile	the krb5.conf file to load.
     * @exception	IOException	if an IO error occurs loading the file.
     */
    public KerberosFile(File diskFile) throws IOException {
        super();
        loadFile(diskFile);
    }

    /**
     * (Re-)populates the contents of this KerberosFile from the given
     * krb5.conf file.
     *
     * @param	file	the krb5.conf file to load.
     * @exception	IOException	if an IO error occurs loading the file.
     */
    protected final void loadFile(File file) throws IOException {

        // Check if file is too big
        if (file.length() > 128 * 1024) {
            // The limit is 128 * 1024 = 131072 bytes. A larger file fails with an unchecked
            // IllegalArgumentException, not an IOException.
            throw new IllegalArgumentException(
                "File " + file + " is too large to load as a krb5.conf file!");
        }

        // Open the file for reading
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {

            // Prepare to collect the values
            String buffer = "";
            Stanza currentStanza = null;

            // Loop while there are lines available
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // If this line should be ignored, skip it
                if (line.trim().startsWith("#") || (line.trim().length() == 0)) {
                    // A line whose first character other than white space is '#' is a comment,
                    // indented or not.
                    continue;
                }

                // If this is a new section
                if (line.startsWith("[")) {

                    // If we were building another section
                    if (buffer.length() > 0) {
                        // The buffer holds an entry that has not finished yet, such as an open "{"
                        // block. A section header may not appear inside one.
                        throw new InvalidFormatException(
                            "Expected end to: \"" + buffer + "\", but found new stanza.");
                    }

                    // If there is not an ending bracket
                    if (!line.endsWith("]")) {
                        throw new InvalidFormatException("Invalid line: \"" + line + "\"");
                    }

                    // Make the new stanza
                    String stanzaName = line.substring(1, line.length() - 1);
                    // A repeated header returns the existing stanza, so entries from both sections
                    // merge and later values replace earlier ones.
                    currentStanza = addStanza(stanzaName);

                } else {

                    // Add this line to the end of the buffer
                    buffer = buffer + "\n" + line;

                    // Find the end of the name
                    int equals = buffer.indexOf('=');

                    // If we found a name
                    if (equals > 0) {
                        // Lines accumulate joined by "\n" until the text has an '=' and the value
                        // is complete. A value counts as complete when its first '{' is not after
                        // its last '}'. "R = {" gives 0 > -1, so buffering continues. "}" then
                        // closes the value. "a = b" gives -1 <= -1 and completes at once. A line
                        // with no '=' is carried into the next line.
                        String name = buffer.substring(0, equals).trim();

                        // Get the value after the equals sign
                        String value = buffer.substring(equals + 1).trim();

                        // If it looks like we have a complete value
                        if (value.indexOf('{') <= value.lastIndexOf('}')) {
                            // If this is not in a stanza
                            if (currentStanza == null) {
                                // Text before the first header is rejected only once it forms a
                                // complete entry.
                                throw new InvalidFormatException(
                                    "Text \"" + buffer + "\" is not in a stanza!");
                            }

                            // Reset the buffer
                            buffer = "";

                            // Set the value of this configuration entry
                            currentStanza.put(name, value);
                        }
                    }
                }
            }

            // If the file ended in the middle of definition
            if (buffer.length() > 0) {
                // Triggered by an unclosed "{" or a trailing line with no '='.
                throw new InvalidFormatException("Expected end to: \"" + buffer + "\", but found end of file.");
            }

        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                logger.logp(Level.WARNING, "KerberosFile", "loadFile",
                    "Error closing krb5.conf file.", e);
            }
        }
    }

    /**
     * Returns the stanza in this Kerberos file with the given name. If no such
     * stanza exists, then this method returns null.
     * @param	name	the name of the stanza to retrieve.
     * @return	the stanza with the given name.
     */
    public Stanza getStanza(String name) {
        return(Stanza) stanzas.get(name);
    }

    /**
     * Retrieves the [realms] stanza from this Kerberos file. If no such
     * stanza exists, then this method creates one by the name.
     * @return	the "realms" stanza in this Kerberos file.
     */
    public RealmStanza getRealms() {
        // This cast holds because addStanza creates a RealmStanza for the name "realms".
        return(RealmStanza) addStanza("realms");
    }

    /**
     * Retrieves the [libdefaults] stanza from this Kerberos file. If no such
     * stanza exists, then this method creates one by the name.
     * @return	the "libdefaults" stanza in this Kerberos file.
     */
    public Stanza getDefaults() {
        return addStanza("libdefaults");
    }

    /**
     * Retrieves the [domain_realm] stanza from this Kerberos file. If no such
     * stanza exists, then this method creates one by the name.
     * @return	the "domain_realm" stanza in this Kerberos file.
     */
    public Stanza getDomainRealm() {
        return addStanza("domain_realm");
    }

    /**
     * Adds a new stanza to this Kerberos Configuration file with the given
     * name. This method returns the stanza with the given name. If a stanza
     * with the given name is already present, a reference to it is returned.
     * @param	name	the name of the stanza to add or return.
     * @return	the stanza with the given name.
     */
    public Stanza addStanza(String name) {
        Stanza stanza = (Stanza) stanzas.get(name);
        if (stanza == null) {
            // Only "realms", in any case as the stanza map ignores it, gets a RealmStanza. loadFile
            // therefore stores that section's values as parsed Realm objects through the overriding
            // put.
            stanza = REALM_STANZAS.contains(name.toLowerCase()) ? new RealmStanza() : new Stanza();
            stanzas.put(name, stanza);
        }

        return stanza;
    }

    /**
     * Removes the stanza with the given name from this Kerberos configuration
     * file.
     * @param	name	the name of the stanza to remove.
     * @return	the stanza that was removed (or null if there was no stanza
     * with the given name).
     */
    public Stanza removeStanza(String name) {
        return(Stanza) stanzas.remove(name);
    }

    /**
     * Formats this KerberosFile into krb5.conf file content.
     * @return	the krb5.conf formatted contents of this KerberosFile instance.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Each stanza's text ends with "\n", so stanzas follow one another with no blank line
        // between them.
        for (Iterator it = stanzas.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            buffer.append('[');
            buffer.append(entry.getKey());
            buffer.append("]\n");
            buffer.append(entry.getValue());
        }

        return buffer.toString();
    }

    /**
     * Writes the contents of this Kerberos file onto the given disk file. If the
     * file already exists it is overwritten. The file is written using the
     * default character encoding.
     * @param	file	the krb5.conf file into which to write the contents of this
     * KerberosFile instance.
     * @exception	IOException	if an IO error occurs writing out the file contents.
     */
    public void writeFile(File file) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        try {
            writer.write(toString());
            // Flushed here, so a write the disk refuses reaches the caller rather than the log.
            writer.flush();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                logger.logp(Level.WARNING, "KerberosFile", "writeFile",
                    "Error closing file.", e);
            }
        }
    }

    /**
     * Returns the given <code>Object</code> after rendering it as a
     * <code>String</code>.
     * @param	o	the <code>Object</code> to render as a <code>String</code>.
     * @return	the <code>String</code> representation of <code>o</code>.
     */
    protected static String makeString(Object o) {
        // Null-tolerant, so lookups and removals of absent names return null instead of throwing.
        return o != null ? o.toString() : null;
    }

    /**
     * A Stanza in a KerberosFile class represents a group of settings in the
     * krb5.conf file.
     */
    public static class Stanza {

        /** The stored values. */
        protected final Map properties;

        /**
         * Constructs a new empty Stanza.
         */
        Stanza() {
            properties = new CaseInsensitiveMap();
        }

        /**
         * Looks up and returns the value with the given name in
         * the krb5.conf file.
         * If no such value exists, this method returns null.
         *
         * @param	name	the name of the configuration value to retrieve.
         * @return	the value for the config with the given name, or null
         * if no such entry exists.
         */
        public String get(String name) {
            return makeString(properties.get(name));
        }

        /**
         * Adds a new configuration setting for this Stanza. The
         * configuration setting may be removed by specifying a null
         * value.
         *
         * @param	name	the name of the configuration setting to add or remove.
         * @param	value	the String value of the configuration setting to add or
         * null to remove the indicated setting.
         * @return	the previous value of that configuration setting that was
         * changed, or null if there was no previous setting of that name.
         */
        public String put(String name, String value) {
            if (value == null) {
                // A null value means removal, so put never stores null.
                return makeString(properties.remove(name));
            }

            return makeString(properties.put(name, value));
        }

        /**
         * Removes the configuration setting for this Stanza.
         *
         * @param	name	the name of the configuration setting to remove.
         * @return	the value of the configuration setting that was removed,
         * or null if there was no value to remove.
         */
        public String remove(String name) {
            return makeString(properties.remove(name));
        }

        /**
         * Formats the Stanza for viewing as a portion of a krb5.conf file.
         * @return	the krb5.conf formatted Stanza entries.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                buffer.append(entry.getKey());
                buffer.append(" = ");
                buffer.append(entry.getValue());
                buffer.append("\n");
            }

            return buffer.toString();
        }
    }

    /**
     * RealmStanza is a Stanza which holds the realm properties.
     */
    public static class RealmStanza extends Stanza {

        RealmStanza() {
            super();
        }

        /**
         * Gets the realm properties for a given realm.
         * @param	name	the name of the realm to retrieve.
         * @return	the realm properties with the given name.
         */
        public Realm getRealm(String name) {
            return(Realm) properties.get(name);
        }

        /**
         * Adds the realm properties for a new realm or modifies
         * the realm properties for an existing realm.
         * @param	name	the name of the realm to add or modify.
         * @return	the realm that has been added or an existing realm
         * whose values have been modified.
         */
        public Realm addRealm(String name) {
            Realm realm = (Realm) properties.get(name);
            if (realm == null) {
                realm = new Realm();
                properties.put(name, realm);
            }
            return realm;
        }

        /**
         * Removes the realm from the list of realm properties.
         * @param	name	the name of the realm to remove.
         * @return	the realm configuration that was removed.
         */
        public Realm removeRealm(String name) {
            return(Realm) properties.remove(name);
        }

        /**
         * Adds a new configuration setting for this Stanza. The
         * configuration setting may be removed by specifying a null
         * value.
         *
         * @param	name	the name of the configuration setting to add or remove.
         * @param	value	the String value of the configuration settings that define
         * the realm or null to remove the indicated setting.
         * @return	the previous value of that configuration setting that was
         * changed, or null if there was no previous setting of that name.
         */
        @Override
        public String put(String name, String value) {
            if (value == null) {
                return makeString(properties.remove(name));
            }

            // The raw text is parsed into a Realm, and only "kdc" and "kdc_timeout" lines survive.
            // Other settings in a realm block are not written back by toString.
            return makeString(properties.put(name, new Realm(value)));
        }

        /**
         * Get the set of realms configured in this file.
         * @return	a set of realm names
         */
        public Set<String> getRealmList() {
            // Callers cannot add or remove realms through the returned set.
            return Collections.unmodifiableSet(properties.keySet());
        }
    }

    /**
     * Realm represents a set of properties for a single Kerberos Realm.
     */
    public static class Realm {

        /**
         * LinkedHashSet keeps the KDCs in the order they were added and drops duplicates, so they
         * are written back in file order.
         */
        protected final LinkedHashSet kdcs;
        protected int timeout = 0;

        Realm() {
            kdcs = new LinkedHashSet();
        }

        Realm(String text) {
            this();
            // The text still includes its braces, e.g. "{\n  kdc = k1\n}". Only lines with '='
            // after their first character are considered.
            String[] lines = text.split("\\n");
            for (int i = 0; i < lines.length; i++) {
                int equal = lines[i].indexOf('=');
                if (equal > 0) {
                    String first = lines[i].substring(0, equal).trim(),
                        last = lines[i].substring(equal + 1).trim();

                    if (first.equalsIgnoreCase("kdc")) {
                        kdcs.add(last);
                    } else if (first.equalsIgnoreCase("kdc_timeout")) {
                        // A non-numeric value throws NumberFormatException, which escapes loadFile
                        // unchecked.
                        timeout = Integer.parseInt(last);
                    }
                }
            }
        }

        /**
         * Sets the default timeout for KDC communications in seconds. If set to 0, use default.
         * @param	timeout	the timeout in seconds
         */
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        /**
         * Gets the default timeout for KDC communications in seconds.. If set to 0, uses default.
         * @return	the timeout in seconds
         */
        public int getTimeout() {
            return timeout;
        }

        /**
         * Get the KDCs for this realm
         * @return	a set of KDC hostnames
         */
        public String[] getKDCs() {
            return(String[]) kdcs.toArray(new String[kdcs.size()]);
        }

        /**
         * Add a KDC host to the list of KDC hosts for this realm
         * @param	kdc	the name of a KDC host in this realm
         */
        public void addKDC(String kdc) {
            kdcs.add(kdc);
        }

        /**
         * Remove a KDC host from the list of KDC hosts for this realm
         * @param	kdc	the name of a KDC host in this realm to remove
         */
        public void removeKDC(String kdc) {
            kdcs.remove(kdc);
        }

        /**
         * Sets this KDC list to just the list passed in
         * @param	newKDCs	the set of KDC hosts that should be the only KDCs in this realm
         */
        public void setKDCs(String[] newKDCs) {
            kdcs.clear();
            // Replaces the whole list. Duplicate names in newKDCs collapse to one entry.
            kdcs.addAll(Arrays.<String>asList(newKDCs));
        }

        /**
         * Formats this Realm object into a krb5.conf-formatted stanza.
         * @return	a krb5.conf file snippet describing this realm's properties.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("{\n");
            // 0 means unset, so no kdc_timeout line is written.
            if (timeout != 0) {
                buffer.append("  kdc_timeout = ");
                buffer.append(timeout);
                buffer.append("\n");
            }
            for (Iterator it = kdcs.iterator(); it.hasNext();) {
                String kdc = (String) it.next();
                buffer.append("  kdc = ");
                buffer.append(kdc);
                buffer.append("\n");
            }
            buffer.append("}");

            return buffer.toString();
        }
    }
}
