/*
 * Removes a directory subcontext: either just the named entry or, when recursion is requested, the
 * whole subtree beneath it. The recursive path needs a Name it can extend, so a string name is
 * first parsed with the target's name parser and stored in the Name field. recurse then walks the
 * bindings depth-first and deletes each child before its parent.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.service.ldap.AbstractLDAPRequest;

import javax.naming.Binding;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class DestroySubcontextRequest extends AbstractLDAPRequest<Object> {
	private String nameS;
	private Name nameN;
	private boolean recurse = false;

    public DestroySubcontextRequest(String name){
    	nameS = name;
    }
    public DestroySubcontextRequest(Name name){
    	nameN = name;
    }
    public DestroySubcontextRequest(String name, boolean recurse){
    	nameS = name;
    	this.recurse = recurse;
    }
    public DestroySubcontextRequest(Name name, boolean recurse){
    	nameN = name;
    	this.recurse = recurse;
    }

	@Override
	protected Object doWork(DirContext target) throws NamingException {
		if (recurse) {
			if (nameN == null) {
				// Parsing overwrites nameN, so a later doWork on the same request reuses the
				// parsed Name instead of parsing again.
				nameN = target.getNameParser(nameS).parse(nameS);
			}
			recurse(target, nameN);
			return null;
		} else {
			if (nameS != null)
				target.destroySubcontext(nameS);
			else
				target.destroySubcontext(nameN);
			
			return null;
		}
	}

	protected void recurse(DirContext target, Name targetName)
			throws NamingException {
		NamingEnumeration<Binding> ne = target.listBindings(targetName);
		
		try {
			while(ne.hasMore()) {
				Binding cur = ne.nextElement();
				
				// Skip null bindings returned by the enumeration.
				if (cur != null) {
					// Each child gets its own clone so that targetName stays unchanged across
					// iterations; adding to targetName directly would pile every sibling's
					// component onto one growing name.
					Name curName = (Name) targetName.clone();
					curName.add(cur.getName());
					recurse(target, curName);
				}
			}
		} finally {
			ne.close();
		}
		
		// The parent is destroyed only after its enumeration is closed and every child below it is
		// gone, because LDAP will not delete an entry that still has children.
		target.destroySubcontext(targetName);
	}
}
