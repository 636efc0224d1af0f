/*
 * Reads the attributes of one directory entry and returns them. A null attribute-name array
 * selects the one-argument overload, which fetches every attribute. A non-null array limits the
 * result to those names. The string name is used when set; otherwise the Name is used.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.ldap.AbstractLDAPRequest;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class GetAttributesRequest extends AbstractLDAPRequest<Attributes> {
	private String nameS;
	private Name nameN;
	private String[] attributeNames;

    public GetAttributesRequest(String name){
    	nameS = name;
    }
    public GetAttributesRequest(Name name){
    	nameN = name;
    }
    public GetAttributesRequest(String name, String[] attributeNames){
    	nameS = name;
    	this.attributeNames = attributeNames;
    }
    public GetAttributesRequest(Name name, String[] attributeNames){
    	nameN = name;
    	this.attributeNames = attributeNames;
    }

	@Override
	protected Attributes doWork(DirContext target) throws NamingException {
		// An empty array is still non-null, so it goes to the filtered overload rather than the
		// fetch-everything one.
		if (attributeNames != null){
			if (nameS != null)
				return target.getAttributes(nameS, attributeNames);
			else
				return target.getAttributes(nameN, attributeNames);
		} else {
			if (nameS != null)
				return target.getAttributes(nameS);
			else
				return target.getAttributes(nameN);
		}
	}
}
