package com.ixravio.management.util;

import com.ixravio.management.configuration.JVMConfiguration;

import java.security.Provider;
import java.security.Security;

/**
 * Utility class for discovering aspects of the current Java environment, and making some adaptations to the
 * environment to safely use this library.
 */
public class JREUtil
{
	/**
	 * JVM configuration option to force the condition to be J2EE or not.
	 */
	public static final String PROP_IS_J2EE = "com.ixravio.management.isJ2EE";
	
	/**
	 * Constant returned by {@link #getJRE()} for Sun Java.
	 */
	public static final int JRE_SUN = 1;
	
	/**
	 * Constant returned by {@link #getJRE()} for IBM Java.
	 */
	public static final int JRE_IBM = 2;
	
	private static int jre;
	
	static
	{
		// An absent property reads as empty and so counts as Sun. Any vendor string containing
		// "IBM", in any case, counts as IBM.
		String vendor = System.getProperty("java.vendor", "");
		
		if (vendor.toUpperCase().indexOf("IBM") >= 0)
			jre = JRE_IBM;
		else
			jre = JRE_SUN;
	}
	
	private static final int version;
	
	static
	{
		// Older specifications read "1.N" and later ones read "N", so "1.6" gives 6 and "11" gives
		// 11. An absent property splits to a single empty string, which fails to parse and leaves
		// -1.
		String[] spec = System.getProperty("java.specification.version", "").split("\\.");
		
		int result = -1;
		
		if (spec[0].equals("1"))
		{
			try
			{
				result = Integer.parseInt(spec[1]);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		else
		{
			try
			{
				result = Integer.parseInt(spec[0]);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		
		version = result;
	}
	
	
	/**
	 * Returns whether the Java environment is the Sun Java environment or IBM's.
	 * 
	 * @return One of {@link #JRE_SUN} or {@link #JRE_IBM}.
	 */
	public static int getJRE()
	{
		return jre;
	}
	
	
	/**
	 * Returns the version number of the java environment, as represented by the portion of the "java.specification.version" system
	 * property directly after the period. Thus for "1.6", this method returns 6. If the property does not appear to be in a format
	 * recognized by this method, then -1 is returned.
	 * 
	 * @return The version number of the java environment, possibly -1 if unknown.
	 */
	public static int getJREVersion()
	{
		return version;
	}
	
	private static boolean isJ2EE;
	
	static
	{
		// An explicit setting wins over detection. Boolean.valueOf treats any text other than
		// "true", ignoring case, as false.
		String j2eeProp = JVMConfiguration.getString(PROP_IS_J2EE);
		
		if (j2eeProp != null)
		{
			isJ2EE = Boolean.valueOf(j2eeProp);
		}
		else
		{
			boolean foundServlet = false;
			
			try
			{
				// Only whether the servlet API can be loaded by this class's own loader decides
				// the result.
				Class.forName("javax.servlet.Servlet");
				foundServlet = true;
			}
			catch (ClassNotFoundException ignored)
			{
			}
			
			isJ2EE = foundServlet;
		}
	}
	
	/**
	 * Checks to be sure that the security provider with the given class name is installed, and if not, tries to instantiate it and
	 * insert it in the list of security providers. This is useful to ensure that a security provider that is necessary later is already
	 * installed and available for use.
	 * <p>
	 * For an Application Server context (I.E. environment understood by {@link #isJ2EE()} to be J2EE), no action is taken.
	 * In this case you should rely on the administrators of the AS to install it.
	 * 
	 * @param className
	 *        A fully-qualified classname of the security provider to install, if it is not already present.
	 * @param forceToTop
	 *        Whether to insert the provider at the head of the list. If true, and security providers were already present, I.E.
	 *        Provider list is non-empty, then the given provider will be placed at the beginning of the list, and therefore be the
	 *        first choice                 for security implementations. If this is false then the provider will
	 *                be appended to the end of the list. If this parameter true and the provider is already installed, and
	 *                it is not the first provider, it is moved to the first position in the list.
	 * @throws InstantiationException
	 *         If an error occurs trying to instantiate the provider.
	 * @throws IllegalAccessException
	 *         If an error occurs trying to instantiate the provider.
	 * @throws ClassNotFoundException
	 *         If the provider doesn't appear to be in the classpath.
	 */
	@SuppressWarnings("deprecation")
	public static void checkForAndAddProvider(String className, boolean forceToTop) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException
	{
		// In a J2EE environment the provider list is never touched, even when the provider is
		// absent.
		if (isJ2EE)
			return;
		
		Provider[] providers = Security.getProviders();
		for (int i = 0; i < providers.length; i++)
		{
			// Providers are matched on class name, not on the provider name that removeProvider
			// takes below.
			if (providers[i].getClass().getName().equals(className))
			{
				if (forceToTop)
				{
					if (i == 0)
						return;
					else
					{
						// A provider that is installed but not first is removed, and a new
						// instance is created below rather than moving the existing one.
						Security.removeProvider(providers[i].getName());
						break;
					}
				}
				else
				{
					return;
				}
			}
		}
		
		Provider provider = (Provider) Class.forName(className).newInstance();
		
		// insertProviderAt positions are 1-based, so 1 is the head of the list, which is array
		// index 0 above.
		if (forceToTop)
			Security.insertProviderAt(provider, 1);
		else
			Security.addProvider(provider);
	}
	
	
	/**
	 * Returns true if the JRE is believed to be J2EE. Only use this when absolutely necessary.
	 * 
	 * @return <b>true</b> if it is likely that the JRE is J2EE.
	 */
	public static boolean isJ2EE()
	{
		return isJ2EE;
	}
}
