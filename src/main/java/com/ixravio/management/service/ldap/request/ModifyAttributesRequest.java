/*
 * Changes attributes on one directory entry in one of two forms. One form is an array of
 * modification items, each carrying its own operation. The other is a single operation code
 * applied to a whole attribute set. The constructor used decides which fields are filled, and
 * doWork checks the item array first to choose the matching modifyAttributes overload.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.ldap.AbstractLDAPRequest;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class ModifyAttributesRequest extends AbstractLDAPRequest<Object> {
	private String nameS;
	private Name nameN;
	private ModificationItem[] modificationItems;
	
	/**
	 * Read only when modificationItems is null, and passed on as the DirContext modification code
	 * for every attribute in the set; the item-array constructors leave it at 0.
	 */
	private int operation;
	private Attributes attributes;

    public ModifyAttributesRequest(String name, ModificationItem[] modificationItems){
    	nameS = name;
    	this.modificationItems = modificationItems;
    }
    public ModifyAttributesRequest(Name name, ModificationItem[] modificationItems){
    	nameN = name;
    	this.modificationItems = modificationItems;
    }
    public ModifyAttributesRequest(String name, int mod_op, Attributes attributes){
    	nameS = name;
    	this.operation = mod_op;
    	this.attributes = attributes;
    }
    public ModifyAttributesRequest(Name name, int mod_op, Attributes attributes){
    	nameN = name;
    	this.operation = mod_op;
    	this.attributes = attributes;
    }

	@Override
	protected Object doWork(DirContext target) throws NamingException {
		if (modificationItems != null){
			if (nameS != null)
				target.modifyAttributes(nameS, modificationItems);
			else
				target.modifyAttributes(nameN, modificationItems);
		} else {
			if (nameS != null)
				target.modifyAttributes(nameS, operation, attributes);
			else
				target.modifyAttributes(nameN, operation, attributes);
		}
		
		return null;
	}
}
