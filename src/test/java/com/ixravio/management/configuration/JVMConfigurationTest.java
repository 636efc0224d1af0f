package com.ixravio.management.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * C1: with no ConfigurationProvider registered, values come from the system properties.
 */
public class JVMConfigurationTest {

    @Test
    public void readsSystemProperties() {
        System.setProperty("c1.string", "value");
        System.setProperty("c1.int", "42");
        System.setProperty("c1.badint", " 42");
        System.setProperty("c1.bool", "TRUE");
        System.setProperty("c1.notbool", "yes");

        assertEquals("value", JVMConfiguration.getString("c1.string"));
        assertNull(JVMConfiguration.getString("c1.unset"));
        assertEquals("default", JVMConfiguration.getString("c1.unset", "default"));
        assertEquals(42, JVMConfiguration.getInt("c1.int", 7));
        assertEquals(7, JVMConfiguration.getInt("c1.badint", 7));
        assertEquals(7, JVMConfiguration.getInt("c1.unset", 7));
        assertTrue(JVMConfiguration.getBoolean("c1.bool", false));
        assertFalse(JVMConfiguration.getBoolean("c1.notbool", true));
        assertTrue(JVMConfiguration.getBoolean("c1.unset", true));
    }
}
