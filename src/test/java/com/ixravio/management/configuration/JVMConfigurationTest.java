/*
 * Sets system properties and reads them back through JVMConfiguration's string, int and boolean
 * getters, with and without defaults.
 */
package com.ixravio.management.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With no ConfigurationProvider registered, values come from the system properties.
 */
public class JVMConfigurationTest {

    @Test
    public void readsSystemProperties() {
        System.setProperty("test.string", "value");
        System.setProperty("test.int", "42");
        // The leading space makes the int unparsable, so getInt returns the default 7 rather than
        // trimming.
        System.setProperty("test.badint", " 42");
        System.setProperty("test.bool", "TRUE");
        // TRUE is read as true ignoring case, while yes counts as false even with a default of
        // true; only unset keys fall back to the default.
        System.setProperty("test.notbool", "yes");

        assertEquals("value", JVMConfiguration.getString("test.string"));
        assertNull(JVMConfiguration.getString("test.unset"));
        assertEquals("default", JVMConfiguration.getString("test.unset", "default"));
        assertEquals(42, JVMConfiguration.getInt("test.int", 7));
        assertEquals(7, JVMConfiguration.getInt("test.badint", 7));
        assertEquals(7, JVMConfiguration.getInt("test.unset", 7));
        assertTrue(JVMConfiguration.getBoolean("test.bool", false));
        assertFalse(JVMConfiguration.getBoolean("test.notbool", true));
        assertTrue(JVMConfiguration.getBoolean("test.unset", true));
    }
}
