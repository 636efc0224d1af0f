package com.ixravio.management.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility class for parsing strings with escape sequences in them.
 */
public class StringUtil
{
	/**
	 * Parses a comma-separated list of key=value pairs, where the , and = characters may be escaped with a backslash.
	 * 
	 * @param propList
	 *        The property list
	 * @return The map representing the property list.
	 */
	public static Map<String, String> parsePropertyList(String propList)
	{
		Map<String, String> props = new HashMap<String, String>();
		
		String[] tokens = propList.split("\\,");
		
		// For a\,b=c,d=e the first token "a\" ends in an escape and merges into the next, giving
		// {"a,b"="c", "d"="e"}. A last token ending in an odd run of backslashes has nothing to
		// merge with and is dropped.
		for (int i = 0; i < tokens.length; i++)
		{
			//If the token ended with an escaped comma
			if (charEndsEscapeSequence(tokens[i], tokens[i].length()))
			{
				//Merge it with the next token
				if (i < tokens.length - 1)
					tokens[i + 1] = tokens[i] + "," + tokens[i + 1];
			}
			else
			{
				//Find the first unescaped '='
				int equals = tokens[i].indexOf('=');
				while (equals >= 0 && charEndsEscapeSequence(tokens[i], equals))
				{
					equals = tokens[i].indexOf('=', equals + 1);
				}
				
				// Tokens without an unescaped '=' are ignored, and later duplicate keys overwrite
				// earlier ones. Keys and values are trimmed after unescaping.
				if (equals >= 0)
					props.put(processEscapeSequences(tokens[i].substring(0, equals)).trim(),
								processEscapeSequences(tokens[i].substring(equals + 1)).trim());
			}
		}
		
		return props;
	}
	
	
	/**
	 * Returns true when an odd number of backslashes directly precede index, so two backslashes
	 * before a comma leave it unescaped.
	 */
	private static boolean charEndsEscapeSequence(String text, int index)
	{
		int endingBackslashes = 0;
		int position = index - 1;
		
		while (position >= 0 && text.charAt(position) == '\\')
		{
			endingBackslashes++;
			position--;
		}
		
		return (endingBackslashes % 2 == 1);
	}
	
	
	
	/**
	 * Process the escape sequences found in the text.
	 * 
	 * @param text
	 *        The text to parse.
	 * @return The text after escape sequences have been processed.
	 */
	public static String processEscapeSequences(String text)
	{
		int length = text.length();
		
		StringBuffer result = new StringBuffer(length);
		
		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			
			// A lone backslash at the very end is kept literally.
			if (c == '\\' && i < length - 1)
			{
				c = text.charAt(++i);
				
				switch (c)
				{
					case 'b':
						result.append('\b');
						break;
					case 'f':
						result.append('\f');
						break;
					case 'n':
						result.append('\n');
						break;
					case 'r':
						result.append('\r');
						break;
					case 't':
						result.append('\t');
						break;
					case 'u':
						if (i + 5 <= length)
						{
							try
							{
								int code = Integer.parseInt(text.substring(i + 1, i + 5), 16);
								result.append((char) code);
							}
							catch (NumberFormatException ignored)
							{
							}
							i += 4;
						}
						else
						{
							i = length;
						}
						break;
					default:
						// Any other escaped character, including ',', '=' and a backslash, stands
						// for itself.
						result.append(c);
				}
			}
			else
			{
				result.append(c);
			}
		}
		
		return result.toString();
	}
}
