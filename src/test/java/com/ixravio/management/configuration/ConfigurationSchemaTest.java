/*
 * Starts three directories once for the class: the embedded one and two in-memory ones whose root
 * entries carry the attributes this test pairs with the OID and ADAM vendors, each loaded with the
 * same settings LDIF. Each vendor test reads the Logging schema through ProfileManager and checks
 * it with assertLoggingSchema. A separate test converts dates on two threads at once. Only the two
 * in-memory directories are shut down after the class; the embedded one keeps running.
 */
package com.ixravio.management.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.configuration.ConfigurationServiceFactory;
import com.ixravio.management.service.ldap.LDAPFarm;
import com.ixravio.management.test.TestDirectory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration schema as read from an ODS (the embedded directory), an OID and an ADAM
 * directory, each holding the test settings.
 */
public class ConfigurationSchemaTest {

    /**
     * A URL for the embedded directory, while the other two hold running servers whose URLs come
     * from TestDirectory.url.
     */
    private static String ods;
    private static InMemoryDirectoryServer oid;
    private static InMemoryDirectoryServer adam;

    @BeforeClass
    public static void start() throws Exception {
        ods = TestDirectory.useEmbedded();
        TestDirectory.load(ods, "configuration/settings.ldif");
        oid = TestDirectory.start(new Attribute("supportedExtension", "2.16.840.1.113894.1.9.1"));
        TestDirectory.load(TestDirectory.url(oid), "configuration/settings.ldif");
        adam = TestDirectory.start(new Attribute("supportedCapabilities", "1.2.840.113556.1.4.1851"),
                new Attribute("schemaNamingContext", "cn=AdamSchema,dc=ixravio,dc=test"));
        // Besides the settings, the ADAM directory is loaded with adam-schema.ldif, and its root
        // entry names cn=AdamSchema as its schema naming context.
        TestDirectory.load(TestDirectory.url(adam), "configuration/settings.ldif", "configuration/adam-schema.ldif");
    }

    @AfterClass
    public static void stop() {
        // shutDown(true) also closes open client connections; the embedded directory is left
        // running for the rest of the JVM.
        oid.shutDown(true);
        adam.shutDown(true);
    }

    /**
     * Checks the vendor first, then that the Logging schema is reached three ways: as a child of
     * the root schema, by the Configuration/Settings/Logging path, and by name, with LogLevel an
     * optional, modifiable single String, LogFiles an array, MaxLogSize a Long and ConsoleEnabled
     * a Boolean.
     */
    private static void assertLoggingSchema(LDAPFarm farm, String vendor) throws Exception {
        assertEquals(vendor, farm.getVendor());
        EntrySchema root = ProfileManager.getRootSchema(farm);
        assertEquals("Settings", root.getName());
        assertTrue(Arrays.asList(root.getChildNames()).contains("Logging"));

        Path path = new Path(ElementType.Configuration);
        path.add(ElementType.Settings);
        path.add("Logging", ElementType.Setting);
        EntrySchema logging = ProfileManager.getSchemaByPath(path, farm);
        assertEquals("Logging", logging.getName());
        assertTrue(logging.isOptionalValue("LogLevel"));
        assertFalse(logging.isRequiredValue("LogLevel"));
        assertTrue(logging.allowedNames().contains("Logging"));

        Map<String, ValueSchema> values = ProfileManager.getEntrySchemaByName("Logging", farm).getValues();
        assertEquals(String.class, values.get("LogLevel").getType());
        assertFalse(values.get("LogLevel").isArray());
        assertTrue(values.get("LogFiles").isArray());
        assertEquals(Long.class, values.get("MaxLogSize").getType());
        assertEquals(Boolean.class, values.get("ConsoleEnabled").getType());
        assertTrue(values.get("LogLevel").isModifiable());
    }

    @Test
    public void readsOpenDSSchema() throws Exception {
        assertLoggingSchema(LDAPFarm.getInstanceByURL(ods), "ODS");
    }

    @Test
    public void readsOracleSchema() throws Exception {
        LDAPFarm oracle = LDAPFarm.getInstanceByURL(TestDirectory.url(oid));
        // A schema of another vendor made before this one loads must not change what it reads.
        ConfigurationServiceFactory.getConfigurationService(oracle).getSchema();
        // Only the loading matters here; both returned schemas are discarded.
        ConfigurationServiceFactory.getConfigurationService(LDAPFarm.getInstanceByURL(TestDirectory.url(adam))).getSchema();
        assertLoggingSchema(oracle, "OID");
    }

    @Test
    public void convertsDatesOnSeveralThreads() throws Exception {
        // Each thread turns its own stored date into a Date and back; all date schemas share one
        // formatter.
        ValueSchema schema = ValueSchema.getInstance("When", Date.class, true);
        ExecutorService threads = Executors.newFixedThreadPool(2);
        List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
        // Two threads, one per stored text, each making 2000 round trips; a task returns false at
        // the first text that comes back different.
        for (String text : new String[] {"20200131235959.123Z", "19991201080000.000Z"}) {
            results.add(threads.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    // convertToObject parses the text into a Date and convertToValue formats it
                    // back, so the milliseconds and the trailing Z must survive, e.g.
                    // 20200131235959.123Z must return unchanged.
                    if (!text.equals(schema.convertToValue(schema.convertToObject(text)))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        // shutdown lets both submitted tasks finish; get then waits for each result and rethrows a
        // task's exception wrapped in an ExecutionException.
        threads.shutdown();
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
    }

    @Test
    public void readsMicrosoftSchema() throws Exception {
        assertLoggingSchema(LDAPFarm.getInstanceByURL(TestDirectory.url(adam)), "ADAM");
    }
}
