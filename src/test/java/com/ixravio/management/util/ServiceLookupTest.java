package com.ixravio.management.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Providers listed in META-INF/services files of the test resources.
 */
public class ServiceLookupTest {

	/** Listed with comments and blank lines around its two providers. */
	public interface Probe {}

	/** Listed nowhere. */
	public interface Unlisted {}

	/** Listed with a class that does not exist. */
	public interface Broken {}

	public static class FirstProbe implements Probe {}

	public static class SecondProbe implements Probe {}

	@Test
	public void findsListedProvidersInOrder() {
		assertArrayEquals(new Class<?>[] {FirstProbe.class, SecondProbe.class}, ServiceLookup.listAll(Probe.class));
		assertEquals(FirstProbe.class, ServiceLookup.lookup(Probe.class));
	}

	@Test
	public void refusesUnlistedAndMissingProviders() {
		assertEquals(0, ServiceLookup.listAll(Unlisted.class).length);
		assertThrows(ServiceLookupException.class, () -> ServiceLookup.lookup(Unlisted.class));
		assertThrows(ServiceLookupException.class, () -> ServiceLookup.listAll(Broken.class));
	}
}
