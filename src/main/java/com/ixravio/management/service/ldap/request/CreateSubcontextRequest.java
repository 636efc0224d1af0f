/*
 * Creates a directory subcontext under a given name, optionally with initial attributes, and
 * returns null. Each constructor fills either the string name or the Name. doWork uses the string
 * form when it is set and falls back to the Name, and it closes the new context straight away.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.ldap.AbstractLDAPRequest;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class CreateSubcontextRequest extends AbstractLDAPRequest<Object> {
	private String nameS;
	private Name nameN;
	private Attributes attributes;

    public CreateSubcontextRequest(String name){
    	nameS = name;
    }
    public CreateSubcontextRequest(Name name){
    	nameN = name;
    }
    public CreateSubcontextRequest(String name, Attributes attributes){
    	nameS = name;
    	this.attributes = attributes;
    }
    public CreateSubcontextRequest(Name name, Attributes attributes){
    	nameN = name;
    	this.attributes = attributes;
    }

	@Override
	protected Object doWork(DirContext target) throws NamingException {
		// A null attributes field selects the plain createSubcontext overload, so the one-argument
		// constructors supply no initial attributes.
		if (attributes != null){
			if (nameS != null)
				close(target.createSubcontext(nameS, attributes));
			else
				close(target.createSubcontext(nameN, attributes));
		} else {
			if (nameS != null)
				close(target.createSubcontext(nameS));
			else
				close(target.createSubcontext(nameN));
		}
		
		return null;
	}

	/**
	 * Close failures are swallowed because the subcontext has already been created by then;
	 * reporting them would make a completed create look failed.
	 */
	protected void close(Context context) {
		try {
			context.close();
		} catch (NamingException ne) {
			// Ignore
		}
	} 
}
