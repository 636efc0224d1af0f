package com.ixravio.management.service.dns.impl;

import com.ixravio.management.configuration.JVMConfiguration;
import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.service.dns.DNSService;
import com.ixravio.management.service.dns.DNSUtil;
import com.ixravio.management.service.dns.SRVRecord;
import com.ixravio.management.service.impl.ldap.AWTFreeInitialDirContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Allows lookup and reverse lookup of IP addresses by using the DNS server specified in the JVM
 * using a Java name service provider.
 * 
 * @see java.net.InetAddress
 */
public class DNSServiceImpl implements DNSService
{
	/**
	 * Logger used with this class.
	 */
	private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.service.dns.impl");

	/**
	 * Property key to override the nameserver used with a drop-in DNS implementation.
	 */
	private static final String PROP_NAMESERVERS = "com.ixravio.management.DNS.URL";

	/**
	 * Property key to configure the time to live of the cached nameserver list.
	 */
	private static final String PROP_CACHE_INTERVAL = "com.ixravio.management.DNS.TTL";

	/**
	 * Property to have this implementation determine DNS suffixes using the network interfaces.
	 */
	private static final String PROP_USE_OTHER_INTERFACES = "com.ixravio.management.DNS.UseNetInterfaces";

	/**
	 * Lookup table used for reverse IPv6 lookups.
	 */
	private final static char[] HEX_LOOKUP =
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * The byte array representation of 127.0.0.1.
	 */
	private final static byte[] IPV4_LOCALHOST = new byte[]
	{ 127, 0, 0, 1 };

	/**
	 * The byte array representation of 0:0:0:0:0:0:0:1.
	 */
	private final static byte[] IPV6_LOCALHOST = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };

	/**
	 * DNS record type used by {@link DirContext} lookups.
	 */
	private final static String A = "A";

	/**
	 * String array of DNS record types used by {@link DirContext} lookups.
	 */
	private final static String[] A_LOOKUP = new String[]
	{ A };

	/**
	 * DNS record type used by {@link DirContext} lookups.
	 */
	private final static String AAAA = "AAAA";

	/**
	 * String array of DNS record types used by {@link DirContext} lookups.
	 */
	private final static String[] AAAA_LOOKUP = new String[]
	{ AAAA };

	/**
	 * DNS record type used by {@link DirContext} lookups.
	 */
	private final static String PTR = "PTR";

	/**
	 * String array of DNS record types used by {@link DirContext} lookups.
	 */
	private final static String[] PTR_LOOKUP = new String[]
	{ PTR };

	/**
	 * DNS record type used by {@link DirContext} lookups.
	 */
	private final static String SRV = "SRV";

	/**
	 * String array of DNS record types used by {@link DirContext} lookups.
	 */
	private final static String[] SRV_LOOKUP = new String[]
	{ SRV };

	/**
	 * The default cache interval for a nameserver list.
	 */
	private static final Long DEFAULT_CACHE_INTERVAL = new Long(/*5 minutes in ms*/5 * 60 * 1000);

	/**
	 * Caches the list of domain names used by {@link #getDomainSearchOrder()}.
	 */
	private String[] cachedSearchList;

	/**
	 * The timestamp of the last cache update.
	 */
	private long lastUpdate;

	/**
	 * Caches the nameserver URL used for queries.
	 */
	private String cachedNameserverURL;

	/**
	 * Creates the DNSService and initializes the cache.
	 */
	public DNSServiceImpl()
	{
		cachedSearchList = null;
		// With the list still null, the first call to refreshCache always computes, so this
		// timestamp is never added to the interval.
		lastUpdate = Long.MIN_VALUE;
		cachedNameserverURL = null;
	}

	/**
	 * Refreshes the cachedSearchList if necessary.
	 */
	protected synchronized void refreshCache()
	{
		if (cachedSearchList != null)
		{
			// Has the cache expired yet?
			long cacheInterval =
					Long.getLong(PROP_CACHE_INTERVAL, DEFAULT_CACHE_INTERVAL.longValue()).longValue();

			// A negative TTL keeps the first computed values for good. Otherwise the cache stays
			// valid while now <= lastUpdate + interval; with the 300000 ms default and lastUpdate
			// 1000, the next refresh happens once the clock passes 301000.
			if (cacheInterval < 0 || (lastUpdate + cacheInterval) >= System.currentTimeMillis())
			{
				// Do not update the cache at this time.
				return;
			}
		}

		// The timestamp and the search list are set before the nameserver URL is computed.
		// getNameServers can fall back to getDomainSearchOrder, which re-enters this method on the
		// same thread (the lock is reentrant); with a non-null list and a fresh timestamp that
		// call returns at once instead of recomputing.
		lastUpdate = System.currentTimeMillis();

		// Calculate domain search order.
		cachedSearchList = computeDomainSearchOrder();

		// Calculate nameserver URL to use.
		cachedNameserverURL = computeNameserverURL();
	}

	/**
	 * Creates a DNS directory context that queries the configured nameservers.
	 *
	 * @return The DNS context.
	 * @throws NamingException If the context cannot be created.
	 */
	protected DirContext createDNSContext()
			throws NamingException
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		// This uses the JDK's JNDI DNS provider. Non-authoritative answers are accepted and
		// recursion is requested.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		env.put("java.naming.authoritative", "false");
		env.put("com.sun.jndi.dns.recursion", "true");
		// This may trigger refreshCache, so creating a context can recompute both cached values.
		env.put(Context.PROVIDER_URL, getNameserverURL());

		return new AWTFreeInitialDirContext(env);
	}

	/**
	 * Adds all suffixes of the specified domain name to the specified {@link Set}. For example,
	 * for host.dept.example.com both dept.example.com and example.com will be added to the Set.
	 * This will not add the top level domain name.
	 *
	 * @param nodename The domain name
	 * @param names The list to add the domain names to.
	 */
	protected void addSuffixes(String nodename, Set<String> names)
	{
		// Make sure the name isn't an IPv4 address.
		if (DNSUtil.isIPv4Address(nodename))
		{
			// Dotted IPv4 text would otherwise yield numeric fragments as suffixes.
			return;
		}

		// Get the last period in the domain name.
		int lastperiod = nodename.lastIndexOf('.');

		// Get the first period in the domain name.
		int period = nodename.indexOf('.');

		// Add all suffixes in between the top level domain and the host name to the list.
		while (period != lastperiod)
		{
			// For "host.dept.example.com" this adds "dept.example.com" then "example.com". A name
			// with no dot, or with a single dot, adds nothing.
			names.add(nodename.substring(period + 1).toLowerCase());

			period = nodename.indexOf('.', period + 1);
		}
	}

	/**
	 * Builds a search order of domain names based on the system configuration.
	 * @return A list of domain names in the order they should be searched.
	 * @see sun.net.dns.ResolverConfiguration
	 */
	protected String[] computeDomainSearchOrder()
	{
		// Use a ordered hash set so the order is preserved and duplicates are eliminated.
		Set<String> suffixes = new LinkedHashSet<String>();

		// Lookup the local host name to add the domain name suffixes to the list.
		try
		{
			// Local host suffixes are inserted first, so the set's insertion order tries them
			// before the resolver search list.
			addSuffixes(DNSUtil.getHostName(InetAddress.getLocalHost()), suffixes);
		}
		catch (UnknownHostException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getDNSSuffixes", "Could not get local host name.", e);
			}
		}

		// Use reflection to load the ResolverConfiguration class.
		try
		{
			// Load the ResolverConfiguration class.
			Class<?> resolverConfigClass = Class.forName(RESOLVER_CONFIG_CLASS);

			// Get the open method.
			Method openMethod = resolverConfigClass.getMethod(OPEN_METHOD);

			// Call the open() method.
			Object resolverConfig = openMethod.invoke(null);

			if (resolverConfig == null)
			{
				// IllegalStateException is not among the caught types below, so it propagates out
				// of this method and refreshCache.
				throw new IllegalStateException("ResolverConfiguation.open() returned null.");
			}

			// Get the searchlist method for instances of ResolverConfiguration.
			Method searchlistMethod = resolverConfigClass.getMethod("searchlist");

			// The cast is unchecked; a non-String element fails with ClassCastException at
			// it.next() below.
			@SuppressWarnings("unchecked")
			List<String> results = (List<String>)searchlistMethod.invoke(resolverConfig);

			if (results == null)
			{
				throw new IllegalStateException("ResolverConfiguation.searchlist() returned null.");
			}

			// convert to lower case and store in our array
			for (Iterator<String> it = results.iterator(); it.hasNext();)
			{
				String domainName = it.next().toLowerCase();
				// The search domain is added before its parent suffixes. A duplicate keeps its
				// first position in the set.
				suffixes.add(domainName);
				addSuffixes(domainName, suffixes);
			}
		}
		catch (IllegalArgumentException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getDNSSuffixes", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (IllegalAccessException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getDNSSuffixes", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (InvocationTargetException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getDNSSuffixes", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (NoSuchMethodException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getDNSSuffixes", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (SecurityException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getDNSSuffixes", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (ClassNotFoundException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getDNSSuffixes", "Could not load ResolverConfiguration.", e);
			}
		}

		// Attempt to add all domain suffixes defined in the network interfaces.
		if (JVMConfiguration.getBoolean(PROP_USE_OTHER_INTERFACES, false))
		{
			try
			{
				Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
				while (networkInterfaces.hasMoreElements())
				{
					NetworkInterface iface = networkInterfaces.nextElement();
					Enumeration<InetAddress> addresses = iface.getInetAddresses();
					while (addresses.hasMoreElements())
					{
						InetAddress currentAddress = addresses.nextElement();
						// Interface host names are added only when the property is set, and only
						// after the resolver search list.
						addSuffixes(DNSUtil.getHostName(currentAddress), suffixes);
					}
				}
			}
			catch (SocketException e)
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.logp(Level.FINE, "DNS", "getDNSSuffixes", "Error reading network interfaces.", e);
				}
			}
		}

		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, "DNS", "getDNSSuffixes", "DNS suffixes are: " + suffixes);
		}

		// The final order is local host suffixes, resolver search domains with their parents, then
		// interface suffixes.
		return suffixes.toArray(new String[suffixes.size()]);
	}

	/* (non-Javadoc)
	 * @see com.ixravio.management.service.dns.DNSService#reverseLookup(byte[])
	 */
	@Override
	public String[] reverseLookup(byte[] addr)
			throws NamingException
	{
		if (addr == null)
		{
			throw new NullPointerException("addr is null");
		}

		// addr must be an IPv4 or IPv6 address
		if (addr.length != 4 && addr.length != 16)
		{
			throw new IllegalArgumentException("addr is invalid");
		}

		boolean v4 = (addr.length == 4);

		// build lookup string - for IPv6 we build a hex-based lookup with one node per nibble

		StringBuffer lookup = new StringBuffer();

		for (int i = addr.length - 1; i >= 0; i--)
		{
			// extract value of each byte (may be -ve)
			int value = (addr[i] < 0) ? addr[i] + 256 : addr[i];

			if (v4)
			{
				// IPV4 map component to name
				lookup.append(value);
			}
			else
			{
				// IPV6 map two nibbles to nodes in DNS (hex loopup)
				lookup.append(HEX_LOOKUP[value & 0x0f]);
				lookup.append('.');
				lookup.append(HEX_LOOKUP[value >> 4]);
			}
			lookup.append('.');
		}

		if (v4)
		{
			lookup.append("in-addr.arpa");
		}
		else
		{
			lookup.append("ip6.arpa");
		}

		DirContext ctx = createDNSContext();

		// The context is closed however the lookup ends.
		try
		{
			// An unknown name can throw NameNotFoundException from getAttributes itself, as well as
			// from the empty-result check below.
			Attributes attrs = ctx.getAttributes(lookup.toString(), PTR_LOOKUP);
			Attribute attr = attrs.get(PTR);
			if (attr == null || attr.size() == 0)
			{
				throw new NameNotFoundException("No results returned from DNS query for " + lookup);
			}
			String[] results = attributeValuesToArray(attr);

			// Make sure that all results do not have a trailing . character.
			for (int i = 0; i < results.length; i++)
			{
				// A value ending in the root dot, such as "host.example.com.", is returned as
				// "host.example.com".
				if (results[i].charAt(results[i].length() - 1) == '.')
				{
					results[i] = results[i].substring(0, results[i].length() - 1);
				}
			}

			return results;
		}
		finally
		{
			ctx.close();
		}
	}

	/**
	 * Converts from the array of Object back into a String[]. The values are expected to be
	 * Strings.
	 *
	 * @param attr The attribute to convert from.
	 * @return The array of attribute values.
	 * @throws NamingException
	 */
	private static String[] attributeValuesToArray(Attribute attr)
			throws NamingException
	{
		// The values are copied into a String[], so a non-String value raises ArrayStoreException.
		List<?> values = Collections.list(attr.getAll());
		String[] results = new String[values.size()];
		values.toArray(results);
		return results;
	}

	/**
	 * Performs a lookup of a name and adds all resulting values to the results list. If the name
	 * does not exist or the DNS service is unavailable, no values are added for that record type.
	 *
	 * @param ctx The DNS DirContext to perform queries with.
	 * @param name The name to query against.
	 * @param results The list to add all values to.
	 *
	 * @throws NamingException If an error occurs during the queries.
	 */
	protected void lookup(DirContext ctx, String name, List<byte[]> results)
			throws NamingException
	{
		// A and AAAA are queried separately so that a missing name or unavailable service on one
		// still lets the other run. IPv4 results are always added before IPv6. Other
		// NamingExceptions propagate.
		try
		{
			Attributes attrs = ctx.getAttributes(name, A_LOOKUP);
			Attribute attr = attrs.get(A);
			if (attr != null && attr.size() > 0)
			{
				for (NamingEnumeration<?> it = attr.getAll(); it.hasMore();)
				{
					String ip = (String)it.next();
					results.add(DNSUtil.convertIPv4(ip));
				}
			}
		}
		catch (NameNotFoundException e)
		{
			// Do nothing.
		}
		catch (ServiceUnavailableException sue)
		{
			// Do nothing.
		}

		Attribute attr = null;
		try
		{
			Attributes attrs = ctx.getAttributes(name, AAAA_LOOKUP);
			attr = attrs.get(AAAA);
			if (attr != null && attr.size() > 0)
			{
				for (NamingEnumeration<?> it = attr.getAll(); it.hasMore();)
				{
					String ip = (String)it.next();
					results.add(DNSUtil.convertIPv6(ip));
				}
			}
		}
		catch (NameNotFoundException e)
		{
			// Do nothing.
		}
		catch (ServiceUnavailableException sue)
		{
			// Do nothing.
		}
	}

	/* (non-Javadoc)
	 * @see com.ixravio.management.service.dns.DNSService#lookup(java.lang.String)
	 */
	@Override
	public byte[][] lookup(String name)
			throws NameNotFoundException, NamingException
	{
		// A single context serves the bare name and every search-domain query.
		DirContext searchContext = createDNSContext();

		// The context is closed however the lookup ends.
		try
		{
			// Create a list to hold all results.
			List<byte[]> results = new ArrayList<byte[]>();

			// Lookup the unqualified name first.
			lookup(searchContext, name, results);

			// If no results are returned then search through the domain list provided by the system
			// config.
			String[] searchlist = getDomainSearchOrder();
			// The search stops at the first name that yields any record, so results are never merged
			// across domains. For "db" the order is "db", then "db.<first suffix>", and so on; with an
			// empty search list only the bare name is tried.
			for (int i = 0; results.isEmpty() && i < searchlist.length; i++)
			{
				lookup(searchContext, name + "." + searchlist[i], results);
			}

			// None found so far, throw an exception.
			if (results.isEmpty())
			{
				throw new NameNotFoundException("No DNS records found for " + name +
						" when searching " + Arrays.asList(searchlist));
			}

			// Transform the List<byte[]> into byte[][].
			return results.toArray(new byte[results.size()][]);
		}
		finally
		{
			searchContext.close();
		}
	}

	/**
	 * Performs a lookup of a service name and adds all resulting SRV records to the results list.
	 * If the name does not exist, no records are added.
	 *
	 * @param ctx The DNS DirContext to perform queries with.
	 * @param name The name to query against.
	 * @param results The list to add all values to.
	 *
	 * @throws NamingException If an error occurs during the queries.
	 */
	protected void lookupService(DirContext ctx, String name, List<SRVRecord> results)
			throws NamingException
	{
		// Only NameNotFoundException is swallowed here; ServiceUnavailableException propagates,
		// unlike in lookup(DirContext, String, List).
		try
		{
			Attributes attrs = ctx.getAttributes(name, SRV_LOOKUP);
			Attribute attr = attrs.get(SRV);

			if (attr != null && attr.size() > 0)
			{
				for (NamingEnumeration<?> it = attr.getAll(); it.hasMore();)
				{
					String record = (String)it.next();
					// SRV text is "priority weight port target". For example, "10 5 389
					// ldap.example.com." gives priority 10, weight 5, port 389 and target
					// "ldap.example.com".
					String[] tokens = record.split(" ");

					int priority = Integer.parseInt(tokens[0]);
					int weight = Integer.parseInt(tokens[1]);
					int port = Integer.parseInt(tokens[2]);
					String nodename = tokens[3];

					// Remove trailing '.' if necessary.
					if (nodename.endsWith("."))
					{
						nodename = nodename.substring(0, nodename.length() -1);
					}

					results.add(new SRVRecord(nodename, port, priority, weight));
				}
			}
		}
		catch (NameNotFoundException e)
		{
			// Do nothing.
		}
	}

	/* (non-Javadoc)
	 * @see com.ixravio.management.service.dns.DNSService#lookupService(java.lang.String)
	 */
	@Override
	public SRVRecord[] lookupService(String name)
			throws NameNotFoundException, NamingException
	{
		DirContext searchContext = createDNSContext();

		// The context is closed however the lookup ends.
		try
		{
			// Create a list to hold all results.
			List<SRVRecord> results = new ArrayList<SRVRecord>();

			// Lookup the unqualified name first.
			lookupService(searchContext, name, results);

			// If no results are returned then search through the domain list provided by the system
			// config.
			String[] searchlist = getDomainSearchOrder();
			for (int i = 0; results.isEmpty() && i < searchlist.length; i++)
			{
				lookupService(searchContext, name + "." + searchlist[i], results);
			}

			// None found so far, throw an exception.
			if (results.isEmpty())
			{
				throw new NameNotFoundException("No SRV records found for " + name +
						" when searching " + Arrays.asList(searchlist));
			}

			// Transform the List<SRVRecord> into SRVRecord[].
			return results.toArray(new SRVRecord[results.size()]);
		}
		finally
		{
			searchContext.close();
		}
	}

	/**
	 * Gets the nameserver URL to use to perform queries.
	 *
	 * @return The url to use for queries.
	 */
	protected String getNameserverURL()
	{
		refreshCache();

		return cachedNameserverURL;
	}

	/**
	 * Computes the nameserver url property to use.
	 *
	 * @return The nameserver(s) to use for queries.
	 */
	protected String computeNameserverURL()
	{
		// An explicit property value is used verbatim and skips all resolver discovery.
		String property = JVMConfiguration.getString(PROP_NAMESERVERS);
		if (property != null)
		{
			return property;
		}

		byte[][] servers;
		try
		{
			servers = getNameServers();
		}
		catch (ServiceUnavailableException sue)
		{
			// A URL with no host leaves the choice of server to the DNS provider.
			return "dns:";
		}

		// If one of the servers is localhost then we have to tell DNS to query to localhost last.
		boolean localhost = false;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < servers.length; i++)
		{
			if (Arrays.equals(servers[i], IPV4_LOCALHOST) ||
					Arrays.equals(servers[i], IPV6_LOCALHOST))
			{
				localhost = true;
				continue;
			}

			if (result.length() > 0)
			{
				// PROVIDER_URL takes a space-separated list of DNS URLs, tried in order.
				result.append(' ');
			}

			result.append("dns://");
			result.append(DNSUtil.convertIPToString(servers[i]));
		}

		if (localhost)
		{
			if (result.length() > 0)
			{
				result.append(' ');
			}
			result.append("dns://localhost");
		}

		return result.toString();
	}

	/**
	 * The name of the class that is loaded using reflection.
	 */
	private final static String RESOLVER_CONFIG_CLASS = "sun.net.dns.ResolverConfiguration";

	/**
	 * The name of the static method that returns the resolver configuration.
	 */
	private final static String OPEN_METHOD = "open";

	/**
	 * The name of the method to call to get a list of all nameservers.
	 */
	private final static String NAMESERVERS_METHOD = "nameservers";

	/**
	 * Using reflection calls ResolverConfiguration.open().nameservers() to get a list of all
	 * DNS nameservers of the system configuration and does a forward lookup of each value that
	 * is not an IP address.
	 *
	 * @return A list of IP's for the nameservers
	 * @throws ServiceUnavailableException
	 */
	protected byte[][] getNameServers()
			throws ServiceUnavailableException
	{
		try
		{
			// Load the ResolverConfiguration class.
			Class<?> resolverConfigClass = Class.forName(RESOLVER_CONFIG_CLASS);

			// Get the open method.
			Method openMethod = resolverConfigClass.getMethod(OPEN_METHOD);

			// Call the open() method.
			Object resolverConfig = openMethod.invoke(null);

			if (resolverConfig == null)
			{
				throw new IllegalStateException("ResolverConfiguation.open() returned null.");
			}

			// Get the nameservers method for instances of ResolverConfiguration.
			Method nameserversMethod = resolverConfigClass.getMethod(NAMESERVERS_METHOD);

			@SuppressWarnings("unchecked")
			List<String> nameservers = (List<String>)nameserversMethod.invoke(resolverConfig);

			if (nameservers == null)
			{
				throw new IllegalStateException("ResolverConfiguation.nameservers() returned null.");
			}

			// Convert all nameservers to IP addresses if necessary.
			if (!nameservers.isEmpty())
			{
				String[] addresses = nameservers.toArray(new String[nameservers.size()]);

				List<byte[]> result = new ArrayList<byte[]>();
				for (int i = 0; i < addresses.length; i++)
				{
					// convert IP addresses, lookup symbolic names
					if (DNSUtil.isIPv4Address(addresses[i]))
					{
						result.add(DNSUtil.convertIPv4(addresses[i]));
					}
					else if (DNSUtil.isIPv6Address(addresses[i]))
					{
						result.add(DNSUtil.convertIPv6(addresses[i]));
					}
					else
					{
						try
						{
							InetAddress[] ips = InetAddress.getAllByName(addresses[i]);

							// add all IP addresses to the result because the name may resolve to
							// more than one address
							for (int j = 0; j < ips.length; j++)
							{
								result.add(ips[j].getAddress());
							}
						}
						catch (UnknownHostException uhex)
						{
							// An unresolvable nameserver name is skipped, so the returned array
							// can hold fewer entries than the configured list.
							logger.logp(Level.WARNING, "DNSServiceImpl", "getNameServers",
									"Could not find nameserver " + addresses[i]);
						}
					}
				}

				return result.toArray(new byte[result.size()][]);
			}
		}
		catch (IllegalAccessException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getNameServers", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (IllegalArgumentException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getNameServers", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (InvocationTargetException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getNameServers", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (ClassNotFoundException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getNameServers", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (NoSuchMethodException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getNameServers", "Could not load ResolverConfiguration.", e);
			}
		}
		catch (SecurityException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, "DNS", "getNameServers", "Could not load ResolverConfiguration.", e);
			}
		}

		// If we still don't have a nameserver then try to resolve the domains of the search order.
		String[] searchOrder = getDomainSearchOrder();
		// The addresses of the first search domain that resolves are used as the nameservers;
		// later domains are not tried.
		for (int i = 0; i < searchOrder.length; i++)
		{
			try
			{
				InetAddress[] addresses = InetAddress.getAllByName(searchOrder[i]);
				if (addresses.length <= 0)
				{
					continue;
				}

				byte[][] result = new byte[addresses.length][];
				for (int j = 0; j < addresses.length; j++)
				{
					result[j] = addresses[j].getAddress();
				}
				return result;
			}
			catch (UnknownHostException e)
			{
				// Ignore.
			}
		}

		// computeNameserverURL turns this into the host-less "dns:" URL.
		throw new ServiceUnavailableException("Cannot locate a nameserver!");
	}

	/* (non-Javadoc)
	 * @see com.ixravio.management.service.dns.DNSService#getDomainSearchOrder()
	 */
	@Override
	public String[] getDomainSearchOrder()
	{
		refreshCache();

		// The clone keeps callers from altering the cached array.
		return cachedSearchList.clone();
	}
}
