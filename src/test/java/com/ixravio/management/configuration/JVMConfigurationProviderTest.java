package com.ixravio.management.configuration;

import static org.junit.Assert.assertEquals;

import com.ixravio.management.configuration.spi.ConfigurationProvider;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * A ConfigurationProvider registered in META-INF/services is read instead of the system
 * properties. The registration lies in a folder of its own, seen only through this test's
 * context class loader.
 */
public class JVMConfigurationProviderTest {

    /** Answers every key with its name, upper-cased. */
    public static class UpperCaseProvider implements ConfigurationProvider {
        @Override
        public String getValue(String key) {
            return key.toUpperCase();
        }
    }

    @Test
    public void readsRegisteredProvider() throws Exception {
        URL folder = getClass().getClassLoader().getResource("provider/");
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {folder}, getClass().getClassLoader()));
        System.setProperty("test.key", "from system");

        assertEquals("TEST.KEY", JVMConfiguration.getString("test.key"));
    }
}
