/*
 * Fetches the schema tree for a named entry and returns it as a DirContext. The string name is
 * used when it is not null; otherwise the Name is used.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.ldap.AbstractLDAPRequest;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class GetSchemaRequest extends AbstractLDAPRequest<DirContext> {
	private String nameS;
	private Name nameN;

    public GetSchemaRequest(String name){
    	nameS = name;
    }
    public GetSchemaRequest(Name name){
    	nameN = name;
    }

	@Override
	protected DirContext doWork(DirContext target) throws NamingException {
		// If both name fields are null, the Name overload is called with null.
		if (nameS != null)
			return target.getSchema(nameS);
		else
			return target.getSchema(nameN);
	}
}
