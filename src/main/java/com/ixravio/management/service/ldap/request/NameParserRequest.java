/*
 * Returns the name parser the directory uses for the given name, so callers can turn string names
 * into Name objects with that directory's syntax. The string field is used when set; otherwise the
 * Name is used.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.ldap.AbstractLDAPRequest;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class NameParserRequest extends AbstractLDAPRequest<NameParser> {
	private String nameS;
	private Name nameN;

    public NameParserRequest(String name){
    	nameS = name;
    }
    public NameParserRequest(Name name){
    	nameN = name;
    }

	@Override
	protected NameParser doWork(DirContext target) throws NamingException {
		if (nameS != null)
			return target.getNameParser(nameS);
		else
			return target.getNameParser(nameN);
	}
}
