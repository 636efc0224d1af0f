/*
 * Presents an LDAPFarm as a JNDI LdapContext rooted at baseName. Most operations combine the
 * caller's name with baseName, wrap the work in an LDAPRequest and hand it to execute. execute
 * runs the request on the farm, adds and collects controls when request controls are set, and
 * turns NamingServiceException into ServiceUnavailableException. Child contexts returned from
 * lookup, createSubcontext, search and listBindings share the farm, parser and request-control
 * array of the context that made them, but have their own baseName and start with no response
 * controls. Binding, renaming, link lookup, environment changes and extended operations throw
 * OperationNotSupportedException, and result names from the farm are cleaned of quoting and
 * backslash forms before being returned.
 */
package com.ixravio.management.service.ldap;

import com.ixravio.management.service.NamingServiceException;
import com.ixravio.management.service.ldap.request.CreateSubcontextRequest;
import com.ixravio.management.service.ldap.request.DestroySubcontextRequest;
import com.ixravio.management.service.ldap.request.GetAttributesRequest;
import com.ixravio.management.service.ldap.request.GetSchemaRequest;
import com.ixravio.management.service.ldap.request.ListRequest;
import com.ixravio.management.service.ldap.request.ModifyAttributesRequest;
import com.ixravio.management.service.ldap.request.NameParserRequest;
import com.ixravio.management.service.ldap.request.ResultWithControls;
import com.ixravio.management.service.ldap.request.SearchRequest;
import com.ixravio.management.service.ldap.request.WithControlsRequest;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapContext;

class FarmContext implements LdapContext {
    /**
     * Absolute name of this context; compositeName resolves caller names against it, and
     * getNameInNamespace reports it.
     */
    private Name baseName;
    private LDAPFarm farm;
    /**
     * Parser fetched from the farm by the root constructor and passed unchanged to every child, so
     * all contexts of one tree parse names alike.
     */
    private NameParser parser;
    /**
     * When non-null, every execute call wraps its request with these controls; the array is shared
     * by reference with children made after it was set.
     */
    private Control[] requestControls = null;
    /**
     * Controls returned by the most recent controlled request on this instance; a plain request
     * leaves the earlier value in place.
     */
    private Control[] responseControls = null;
    
    /**
     * Child context at an absolute name; its responseControls stays null until the child itself
     * runs a controlled request.
     */
    private FarmContext(Name name, FarmContext parent) {
        this.farm = parent.farm;
        this.baseName = name;
        this.parser = parent.parser;
        this.requestControls = parent.requestControls;
    }
    
    /**
     * Context at the same name with its own request controls, used by newInstance so the parent's
     * controls are left alone.
     */
    private FarmContext(Control[] controls, FarmContext parent) {
        this.farm = parent.farm;
        this.baseName = parent.baseName;
        this.parser = parent.parser;
        this.requestControls = controls;
    }
    
    /**
     * Root context: requestControls is still null here, so the parser request goes through the
     * plain branch of execute, and the parser must be assigned before it can parse the empty base
     * name.
     */
    FarmContext(LDAPFarm farm) throws NamingException {
        this.farm = farm;
        this.parser = execute(new NameParserRequest(""));
        this.baseName = this.parser.parse("");
    }
    
    /**
     * Sends one request to the farm and returns its result. With request controls, the request is
     * wrapped so the farm returns a ResultWithControls, and the response controls are stored on
     * this instance before the inner result is handed back. In both branches a
     * NamingServiceException is rethrown as ServiceUnavailableException with the original as its
     * cause, so callers of this JNDI interface only see NamingException.
     */
    private <T> T execute(LDAPRequest<T> request) throws NamingException {
        if (this.requestControls != null) {
            LDAPRequest<ResultWithControls<T>> conRequest = new WithControlsRequest<T>(requestControls, request);
            try {
                ResultWithControls<T> result = farm.executeRequest(conRequest);
                this.responseControls = result.getResponseControls();
                return result.getRequestResult();
            } catch (NamingServiceException e) {
                NamingException ne = new ServiceUnavailableException(e.getMessage());
                ne.initCause(e);
                throw ne;
            }
        } else {
            try {
                return farm.executeRequest(request);
            } catch (NamingServiceException e) {
                NamingException ne = new ServiceUnavailableException(e.getMessage());
                ne.initCause(e);
                throw ne;
            }
        }
    }
    
    /**
     * Resolves a caller-relative name to an absolute one by combining it with baseName through
     * LDAPNames.combine; the Name overload below follows the same rule.
     */
    private Name compositeName(String name) throws NamingException {
        return LDAPNames.combine(parser, baseName, name);
    }
    
    private Name compositeName(Name name) throws NamingException {
        return LDAPNames.combine(parser, baseName, name);
    }
    
    /**
     * Storing Java objects is not supported here; each bind overload throws
     * OperationNotSupportedException, as do rebind, rename, unbind and lookupLink.
     */
    public void bind(String name, Object obj, Attributes attrs)
            throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void bind(Name name, Object obj, Attributes attrs)
            throws NamingException {
        throw new OperationNotSupportedException();
    }
    
    public void bind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void bind(Name name, Object obj)
            throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * The entry is created at the absolute name first, so if the farm request fails no context is
     * returned; on success the new context is rooted at that name.
     */
    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        Name created = compositeName(name);
        execute(new CreateSubcontextRequest(created, attrs));
        return new FarmContext(created, this);
    }

    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
        Name created = compositeName(name);
        execute(new CreateSubcontextRequest(created, attrs));
        return new FarmContext(created, this);
    }

    public Context createSubcontext(String name) throws NamingException {
        Name created = compositeName(name);
        execute(new CreateSubcontextRequest(created));
        return new FarmContext(created, this);
    }

    public Context createSubcontext(Name name) throws NamingException {
        Name created = compositeName(name);
        execute(new CreateSubcontextRequest(created));
        return new FarmContext(created, this);
    }

    /**
     * Attribute reads use the caller's name resolved against baseName; the overloads with attrIds
     * put the requested ids into the request.
     */
    public Attributes getAttributes(String name) throws NamingException {
        return execute(new GetAttributesRequest(compositeName(name)));
    }

    public Attributes getAttributes(Name name) throws NamingException {
        return execute(new GetAttributesRequest(compositeName(name)));
    }

    public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        return execute(new GetAttributesRequest(compositeName(name), attrIds));
    }

    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
        return execute(new GetAttributesRequest(compositeName(name), attrIds));
    }

    /**
     * Unlike most operations here, the schema name is passed to GetSchemaRequest as given, without
     * being combined with baseName.
     */
    public DirContext getSchema(String name) throws NamingException {
        return execute(new GetSchemaRequest(name));
    }

    public DirContext getSchema(Name name) throws NamingException {
        return execute(new GetSchemaRequest(name));
    }

    /**
     * Schema class definitions are not offered; both overloads throw
     * OperationNotSupportedException.
     */
    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Modifications target the absolute name; the forms differ only in whether a ModificationItem
     * array or one mod_op applied to an attribute set is sent.
     */
    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
        execute(new ModifyAttributesRequest(compositeName(name), mods));
    }

    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
        execute(new ModifyAttributesRequest(compositeName(name), mods));
    }

    public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
        execute(new ModifyAttributesRequest(compositeName(name), mod_op, attrs));
    }

    public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
        execute(new ModifyAttributesRequest(compositeName(name), mod_op, attrs));
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Works out the absolute name of a search or list result so a child context can be rooted
     * there; name is the already resolved base that was searched or listed.
     */
    private Name processResultName(Name name, NameClassPair result) throws NamingException {
        boolean relative = result.isRelative();
        // The name is cleaned first so quotes and trailing backslashes in the farm's result do not
        // reach combine or the parser.
        String nameString = cleanResultName(result);
        
        // If the result name is relative, we will combine it with the given name.
        // Otherwise, we parse it as a fully qualified LDAP name.
        if (relative) {
            return LDAPNames.combine(parser, name, nameString);
        } else {
            return parser.parse(nameString);
        }
    }


    /**
     * Runs a search and rewrites each result in place: the cleaned name, class name, attributes
     * and relative flag are kept, and the bound object becomes a FarmContext at the entry's full
     * name. All results are fetched before the enumeration is returned, so it iterates over a
     * fixed array with no further farm calls.
     */
    private NamingEnumeration<SearchResult> executeSearch(Name name, SearchRequest request) throws NamingException {
        SearchResult[] results = execute(request);

        for (int i = 0; i < results.length; i++) {
            Name fullName = processResultName(name, results[i]);
            results[i] = new SearchResult(cleanResultName(results[i]), results[i].getClassName(), new FarmContext(fullName, this), results[i].getAttributes(), results[i].isRelative());
        }

        return new NamingEnumerationImpl<SearchResult>(Arrays.asList(results).iterator());
    }
    
    /**
     * All eight search overloads resolve the base name once and use that same resolved name both
     * for the request and, inside executeSearch, for resolving relative result names.
     */
    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes)
            throws NamingException {
        Name searchName = compositeName(name);
        return executeSearch(searchName, new SearchRequest(searchName, matchingAttributes));
    }

    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes)
            throws NamingException {
        Name searchName = compositeName(name);
        return executeSearch(searchName, new SearchRequest(searchName, matchingAttributes));
    }

    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn)
            throws NamingException {
        Name searchName = compositeName(name);
        return executeSearch(searchName, new SearchRequest(searchName, matchingAttributes, attributesToReturn));
    }

    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn)
            throws NamingException {
        Name searchName = compositeName(name);
        return executeSearch(searchName, new SearchRequest(searchName, matchingAttributes, attributesToReturn));
    }

    public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons)
            throws NamingException {
        Name searchName = compositeName(name);
        return executeSearch(searchName, new SearchRequest(searchName, filter, cons));
    }

    public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons)
            throws NamingException {
        Name searchName = compositeName(name);
        return executeSearch(searchName, new SearchRequest(searchName, filter, cons));
    }

    public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons)
            throws NamingException {
        Name searchName = compositeName(name);
        return executeSearch(searchName, new SearchRequest(searchName, filterExpr, filterArgs, cons));
    }

    public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons)
            throws NamingException {
        Name searchName = compositeName(name);
        return executeSearch(searchName, new SearchRequest(searchName, filterExpr, filterArgs, cons));
    }

    /**
     * The environment cannot be changed; addToEnvironment and removeFromEnvironment throw, and
     * getEnvironment hands back a new empty table on each call.
     */
    public Object addToEnvironment(String propName, Object propVal)
            throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Does nothing, so closing a context leaves the farm and every other context that shares it
     * untouched.
     */
    public void close() throws NamingException {
    }

    /**
     * Both composeName forms combine prefix and name with the shared parser and ignore this
     * context's baseName; the string form parses the prefix first and returns the combined name as
     * text.
     */
    public String composeName(String name, String prefix) throws NamingException {
        return LDAPNames.combine(parser, parser.parse(prefix), name).toString();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return LDAPNames.combine(parser, prefix, name);
    }

    /**
     * Deletion targets the name resolved against baseName.
     */
    public void destroySubcontext(String name) throws NamingException {
        execute(new DestroySubcontextRequest(compositeName(name)));
    }

    public void destroySubcontext(Name name) throws NamingException {
        execute(new DestroySubcontextRequest(compositeName(name)));
    }

    /**
     * A new empty table on each call, so changes the caller makes to it reach no context.
     */
    public Hashtable<Object, Object> getEnvironment() throws NamingException {
        return new Hashtable<Object, Object>();
    }

    public String getNameInNamespace() throws NamingException {
        return baseName.toString();
    }

    /**
     * Asks the farm for a parser at the resolved name instead of returning the stored parser
     * field.
     */
    public NameParser getNameParser(String name) throws NamingException {
        return execute(new NameParserRequest(compositeName(name)));
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return execute(new NameParserRequest(compositeName(name)));
    }

    /**
     * Only names are returned here, so results are cleaned in place and no child contexts are
     * built, unlike listBindings.
     */
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        NameClassPair[] results = execute(new ListRequest(compositeName(name)));

        for (int i = 0; i < results.length; i++) {
            results[i].setName(cleanResultName(results[i]));
        }

        return new NamingEnumerationImpl<NameClassPair>(Arrays.asList(results).iterator());
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        NameClassPair[] results = execute(new ListRequest(compositeName(name)));

        for (int i = 0; i < results.length; i++) {
            results[i].setName(cleanResultName(results[i]));
        }

        return new NamingEnumerationImpl<NameClassPair>(Arrays.asList(results).iterator());
    }

    /**
     * Lists the children of the resolved name and pairs each cleaned name with a FarmContext at
     * its full name; relative results are combined with the listed name, others are parsed as
     * absolute names. Both overloads behave the same.
     */
    public NamingEnumeration<Binding> listBindings(String name)
            throws NamingException {
        Name compositeName = compositeName(name);
        NameClassPair[] results = execute(new ListRequest(compositeName));
        Binding[] bindings = new Binding[results.length];
        
        for (int i = 0; i < results.length; i++) {
            Name fullName = processResultName(compositeName, results[i]);
            bindings[i] = new Binding(cleanResultName(results[i]), results[i].getClassName(), new FarmContext(fullName, this), results[i].isRelative());
        }
        
        return new NamingEnumerationImpl<Binding>(Arrays.asList(bindings).iterator());
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        Name compositeName = compositeName(name);
        NameClassPair[] results = execute(new ListRequest(compositeName));
        Binding[] bindings = new Binding[results.length];
        
        for (int i = 0; i < results.length; i++) {
            Name fullName = processResultName(compositeName, results[i]);
            bindings[i] = new Binding(cleanResultName(results[i]), results[i].getClassName(), new FarmContext(fullName, this), results[i].isRelative());
        }
        
        return new NamingEnumerationImpl<Binding>(Arrays.asList(bindings).iterator());
    }

    /**
     * Requests the entry with an empty attribute-id list, so a failure from the farm is thrown
     * before any context is created; on success a context rooted at the resolved name is returned.
     */
    public Object lookup(String name) throws NamingException {
        execute(new GetAttributesRequest(compositeName(name), new String[0]));
        return new FarmContext(compositeName(name), this);
    }

    public Object lookup(Name name) throws NamingException {
        execute(new GetAttributesRequest(compositeName(name), new String[0]));
        return new FarmContext(compositeName(name), this);
    }

    public Object lookupLink(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Object lookupLink(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rebind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void unbind(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Extended operations and reconnect are not supported and throw
     * OperationNotSupportedException.
     */
    public ExtendedResponse extendedOperation(ExtendedRequest request) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * No connection controls are kept, so this always returns null.
     */
    public Control[] getConnectControls() throws NamingException {
        return null;
    }

    /**
     * Returns the stored array itself, so changes to its elements are seen by this context and by
     * any children sharing it.
     */
    public Control[] getRequestControls() throws NamingException {
        return requestControls;
    }

    /**
     * Holds the controls from the last controlled request on this instance; null until one has
     * run, and child contexts start with their own null value.
     */
    public Control[] getResponseControls() throws NamingException {
        return responseControls;
    }

    /**
     * The returned context shares farm, parser and baseName but sends reqControls; this context
     * keeps its own controls.
     */
    public LdapContext newInstance(Control[] reqControls) throws NamingException {
        return new FarmContext(reqControls, this);
    }

    public void reconnect(Control[] connCtls) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * Applies to later requests on this instance and to children created afterwards, while
     * children made earlier keep the old array; null switches back to plain requests.
     */
    public void setRequestControls(Control[] requestControls) throws NamingException {
        this.requestControls = requestControls;
    }
    
    /**
     * Turns a result name from the farm into the form handed to callers. A name starting with a
     * quote loses its first and last characters. Otherwise trailing backslashes are removed, runs
     * of three backslashes become two, and two backslashes are added back for each started group
     * of four removed: five trailing backslashes are removed, then pairs are appended at i = 0 and
     * i = 4, leaving four.
     */
    private static String cleanResultName(NameClassPair result) {
        String nameString = result.getName();
        
        // If the first character is a quotation mark, strip both the first
        // and last characters.
        if (nameString.startsWith("\"")) {
            nameString = nameString.substring(1, nameString.length() - 1);
        } else {
            // otherwise, we discard trailing backslashes.
            int trailingBackslashes = 0;
            // The count is bounded by the string length, so a name made only of backslashes is
            // counted whole and emptied before the pairs are added back.
            while (trailingBackslashes < nameString.length() && nameString.charAt(nameString.length() - 1 - trailingBackslashes) == '\\') {
                trailingBackslashes++;
            }
            
            if (trailingBackslashes > 0) {
                nameString = nameString.substring(0, nameString.length() - trailingBackslashes);
            }
            
            // We also convert \\\ to \\
            nameString = nameString.replaceAll("\\\\\\\\\\\\", "\\\\\\\\");
            
            // Two backslashes are appended for every four trailing backslashes
            // counted (rounded up), so a name that ended with one to four
            // backslashes now ends with two.
            for (int i = 0; i < trailingBackslashes; ++i) {
                // The pairs are appended after the three-to-two replacement, so they are never
                // reduced by it.
                if (i % 4 == 0) {
                    nameString += "\\\\";
                }
            }
        }
        
        // Applies to quoted and unquoted names alike: each newline becomes the text backslash-0A.
        // Replacement strings double their backslashes because replaceAll treats a backslash in
        // the replacement as an escape.
        nameString = nameString.replaceAll("[\n]", "\\\\0A");
        // An escaped backslash followed by a quote is reduced to an escaped quote.
        nameString = nameString.replaceAll("\\\\\\\\\"", "\\\\\"");
        return nameString;
    }
    
    /**
     * Adapts an iterator to NamingEnumeration: close does nothing, hasMore and hasMoreElements
     * give the same answer, and next past the end throws NoSuchElementException from the list
     * iterator.
     */
    private static class NamingEnumerationImpl<T> implements NamingEnumeration<T> {
        private final Iterator<T> it;

        public NamingEnumerationImpl(Iterator<T> it) {
            this.it = it;
        }

        public void close() {
        }

        public boolean hasMore() {
            return it.hasNext();
        }

        public T next() {
            return it.next();
        }

        public boolean hasMoreElements() {
            return it.hasNext();
        }

        public T nextElement() {
            return it.next();
        }
    }
}
