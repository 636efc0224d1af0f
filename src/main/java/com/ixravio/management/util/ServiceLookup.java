package com.ixravio.management.util;

import com.ixravio.management.logging.ManagementLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to use the Java Service provider mechanism, reading the
 * <code>META-INF/services</code> files directly.
 */
public class ServiceLookup
{
	private static final Logger logger = ManagementLogger.getLogger("com.ixravio.management.util");
	
	
	/**
	 * Locates the services of the type requested and returns the first one found. The context {@link ClassLoader} as returned by
	 * {@link Thread#getContextClassLoader()} is used to locate services via
	 * <code>contextClassLoader.getResources("META-INF/services/" + service.getName())</code> and this ClassLoader is used to load the
	 * class.
	 * 
	 * @param service
	 *        The service to locate.
	 * @return The first implementation of the service.
	 * @throws ServiceLookupException
	 *         If an error occurred during lookup or the service is not found.
	 */
	public static Class<?> lookup(Class<?> service)
	{
		// The context loader may be null, which listAll treats as a request for system resources.
		return lookup(service, Thread.currentThread().getContextClassLoader());
	}
	
	
	/**
	 * Locates the services of the type requested and returns the first one found. The given {@link ClassLoader} is used to call
	 * <code>loader.getResources("META-INF/services/" + service.getName())</code> to find services and this ClassLoader is
	 * used to load the class.
	 * 
	 * @param service
	 *        The service to locate.
	 * @param loader
	 *        The loader to check. If this is null, the system's {@link ClassLoader#getSystemResources(String)} method will be used to
	 *        find services and
	 *        the class loader of this class is used to load the class.
	 * @return The first implementation of the service.
	 * @throws ServiceLookupException
	 *         If an error occurred during lookup or the service is not found.
	 */
	public static Class<?> lookup(Class<?> service, ClassLoader loader)
	{
		Class<?>[] list = listAll(service, loader);
		
		if (list.length > 0)
		{
			// "First" means the first class line of the first resource the loader enumerates, so
			// which implementation wins depends on classpath order.
			return list[0];
		}
		else
		{
			throw new ServiceLookupException("No implementation of service " + service.getName() + " found.");
		}
	}
	
	
	/**
	 * Gets all available services from the context class loader at <code>Thread.currentThread().getContextClassLoader</code>. That
	 * {@link ClassLoader} is used to call <code>contextClassLoader.getResources("META-INF/services/" + service.getName())</code>
	 * to find services and this ClassLoader is used to load class.
	 * 
	 * @param service
	 *        The service class to locate
	 * @return An array of service class objects representing all of the available service providers for this service type.
	 */
	public static Class<?>[] listAll(Class<?> service)
	{
		return listAll(service, Thread.currentThread().getContextClassLoader());
	}
	
	
	/**
	 * Locates all available services of the type requested. The given {@link ClassLoader} is used to call
	 * <code>loader.getResources("META-INF/services/" + service.getName())</code> to find services.
	 * 
	 * @param service
	 *        The service to locate.
	 * @param loader
	 *        The loader to check. If this is null, the system's {@link ClassLoader#getSystemResources(String)} method will be used to
	 *        find services. The given ClassLoader will be used to load each class returned by the iterator.
	 * @return An array of service class objects representing all of the available service providers for this service type.
	 */
	public static Class<?>[] listAll(Class<?> service, ClassLoader loader)
	{
		String filename = "META-INF/services/" + service.getName();
		
		List<Class<?>> results = new ArrayList<Class<?>>();
		
		try
		{
			// A null loader searches system resources, and classes are then loaded with
			// Class.forName through this class's own loader.
			for (Enumeration<URL> resources = loader != null ? loader.getResources(filename) : ClassLoader.getSystemResources(filename); resources.hasMoreElements();)
			{
				URL url = resources.nextElement();
				try
				{
					// Resources are read in enumeration order, and each file's classes are
					// appended in line order. The same class listed in two files appears twice.
					loadFromURL(loader, url, results);
				}
				catch (IOException e)
				{
					String message = "Error reading from URL " + url;
					logger.logp(Level.WARNING, "ServiceLookup", "lookup", message, e);
					// One unreadable resource aborts the whole lookup instead of being skipped.
					throw new ServiceLookupException(message, e);
				}
			}
		}
		catch (IOException e)
		{
			String message = "Error locating service " + service.getName();
			logger.logp(Level.WARNING, "ServiceLookup", "lookup", message, e);
			throw new ServiceLookupException(message, e);
		}
		
		return results.toArray(new Class[results.size()]);
	}
	
	
	private static void loadFromURL(ClassLoader loader, URL url, List<Class<?>> results)
			throws IOException, UnsupportedEncodingException
	{
		InputStream stream = url.openStream();
		try
		{
			// Service files are read as UTF-8, the encoding the Java service file format
			// specifies.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Text after '#' is a comment, and lines left blank after trimming are skipped.
				int pound = line.indexOf('#');
				if (pound >= 0)
					line = line.substring(0, pound);
				
				line = line.trim();
				
				if (line.length() > 0)
				{
					try
					{
						// loadClass does not run static initializers, while Class.forName does.
						results.add(loader != null ? loader.loadClass(line) : Class.forName(line));
					}
					catch (ClassNotFoundException e)
					{
						// A single missing class fails the whole lookup, even if the other listed
						// classes would load.
						String message = "Class " + line + " from url " + url + " not found.";
						logger.logp(Level.FINE, "ServiceLookup", "loadFromURL", message, e);
						reader.close();
						throw new ServiceLookupException(message, e);
					}
				}
			}
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException ignored)
			{}
		}
	}
	
}
