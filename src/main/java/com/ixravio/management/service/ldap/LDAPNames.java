package com.ixravio.management.service.ldap;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Utilities for building LDAP Names
 */
public class LDAPNames {

    /**
     * Create a new Name representing [suffix],[parent].
     * 
     * @param parser a parser to use for any parsing that might need to be done to create the result
     * @param parent the name that should be appended to
     * @param suffix the name to be appended
     * @return a new name representing [suffix],[parent] 
     * @throws NamingException
     */
    public static Name combine(NameParser parser, Name parent, Name suffix) throws NamingException {
        // Both overloads return a new Name the caller may modify. An empty side yields a clone of
        // the other; otherwise "suffix,parent" is parsed, so suffix cn=a and parent dc=x give
        // cn=a,dc=x.
        if (parent.isEmpty())
            return (Name) suffix.clone();
        if (suffix.isEmpty())
            return (Name) parent.clone();
        else
            return parser.parse(suffix + "," + parent);
    }

    /**
     * Create a new Name representing [suffix],[parent].
     * 
     * @param parser a parser to use for any parsing that might need to be done to create the result
     * @param parent the name that should be appended to
     * @param suffix the string representing the Name to be appended
     * @return a new name representing [suffix],[parent] 
     * @throws NamingException
     */
    public static Name combine(NameParser parser, Name parent, String suffix) throws NamingException {
        // Only the exact empty string counts as empty, so a blank suffix is parsed. A null suffix
        // throws NullPointerException.
        if (suffix.equals(""))
            return (Name) parent.clone();
        else if (parent.isEmpty())
            return parser.parse(suffix);
        else
            return parser.parse(suffix + "," + parent);
    }
}
