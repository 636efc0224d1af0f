/*
 * Runs a directory search in one of four forms and returns the matches as an array. The forms are
 * matching attributes, with or without a list of attributes to return, and a filter string, with
 * or without filter arguments. doWork derives a result limit from the search controls' count
 * limit. When that limit is at least the page size, it switches to a paged search that repeats the
 * query while the server hands back a non-empty cookie. Both paths fill one list through
 * executeQuery and enumerate, which stop adding at the limit.
 */
package com.ixravio.management.service.ldap.request;

import com.ixravio.management.configuration.JVMConfiguration;
import com.ixravio.management.service.ldap.AbstractLDAPRequest;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

public class SearchRequest extends AbstractLDAPRequest<SearchResult[]> {
    /**
     * Read once when the class loads, with a default of 500. It is both the page size sent to the
     * server and the threshold at or above which doWork pages.
     */
    private static final int PAGE_SIZE = JVMConfiguration.getInt("com.ixravio.management.ldap.SearchPageSize",500);
	private String nameS;
	private Name nameN;
	private Attributes attributes;
	private String[] returnAttributes;
	private String filter;
	private Object[] filterArgs;
	private SearchControls searchControls;

    public SearchRequest(String name, Attributes attributes, String[] returnAttributes){
    	nameS = name;
    	this.attributes = attributes;
    	this.returnAttributes = returnAttributes;
    }
    public SearchRequest(Name name, Attributes attributes, String[] returnAttributes){
    	nameN = name;
    	this.attributes = attributes;
    	this.returnAttributes = returnAttributes;
    }
    public SearchRequest(String name, Attributes attributes){
    	nameS = name;
    	this.attributes = attributes;
    }
    public SearchRequest(Name name, Attributes attributes){
    	nameN = name;
    	this.attributes = attributes;
    }
    public SearchRequest(String name, String filter, SearchControls searchControls){
    	nameS = name;
    	this.filter = filter;
    	this.searchControls = searchControls;
    }
    public SearchRequest(Name name, String filter, SearchControls searchControls){
    	nameN = name;
    	this.filter = filter;
    	this.searchControls = searchControls;
    }
    public SearchRequest(String name, String filterExpression, Object[] filterArgs, SearchControls searchControls){
    	nameS = name;
    	filter = filterExpression;
    	this.filterArgs = filterArgs;
    	this.searchControls = searchControls;
    }
    public SearchRequest(Name name, String filterExpression, Object[] filterArgs, SearchControls searchControls){
    	nameN = name;
    	filter = filterExpression;
    	this.filterArgs = filterArgs;
    	this.searchControls = searchControls;
    }

	/**
	 * Attributes take precedence over the filter forms, and only then does filterArgs choose the
	 * parameterised filter overload. Results are appended to the caller's list, so in a paged
	 * search each call adds one page to what earlier pages collected.
	 */
	protected void executeQuery(List<SearchResult> results, DirContext target, int searchLimit) throws NamingException {
		if (attributes != null) {
			if (returnAttributes != null) {
				if (nameS != null){
					enumerate(results, target.search(nameS, attributes, returnAttributes), searchLimit);
				} else{
					enumerate(results, target.search(nameN, attributes, returnAttributes), searchLimit);
				}
			} else {
				if (nameS != null){
					enumerate(results, target.search(nameS, attributes), searchLimit);
				} else{
					enumerate(results, target.search(nameN, attributes), searchLimit);
				}
			}
		} else {
			if (filterArgs != null) {
				if (nameS != null){
					enumerate(results, target.search(nameS, filter, filterArgs, searchControls), searchLimit);
				} else{
					enumerate(results, target.search(nameN, filter, filterArgs, searchControls), searchLimit);
				}
			} else {
				if (nameS != null){
					enumerate(results, target.search(nameS, filter, searchControls), searchLimit);
				} else{
					enumerate(results, target.search(nameN, filter, searchControls), searchLimit);
				}
			}
		}
	}
	    
	/**
	 * The context must be an LdapContext, or the cast throws ClassCastException. For example, with
	 * a page size of 500 and 1200 matching entries, the loop typically runs three times: 500, then
	 * 500, then 200 with an empty cookie, which ends it.
	 */
	protected SearchResult[] doPagedSearch(DirContext originContext, int searchLimit) throws NamingException{
		Control[] origControls = ((LdapContext) originContext).getRequestControls();
		List<SearchResult> results = new ArrayList<SearchResult>();
		((LdapContext) originContext).setRequestControls(new Control[]{new PagedResultsControl(PAGE_SIZE)});
		boolean cont;
		
		// The original controls are put back however the search ends.
		try {
			do {
				executeQuery(results, originContext, searchLimit);
				cont = false;
				Control resultingPagedControl = null;
				// Response controls describe the most recent operation on the context, so they are
				// read straight after executeQuery, before anything else can replace them.
				Control[] reply = ((LdapContext) originContext).getResponseControls();
				if (reply != null) {
					for(int i=0; i< reply.length; i++) {
						if (reply[i].getID().equals(PagedResultsControl.ID)) {
							resultingPagedControl = reply[i];
							break;
						}
					}
				}
			
				// If the server sent no paged control, for example because it ignored the
				// non-critical request, the loop runs once. An empty returned cookie also leaves
				// cont false and ends the loop.
				if (resultingPagedControl != null){
					PagedResultsControl newRequestControl = new PagedResultsControl(PAGE_SIZE, resultingPagedControl);
					if (newRequestControl.getCookie().length > 0) {
						cont = true;
						((LdapContext) originContext).setRequestControls(new Control[]{newRequestControl});
					}
				}
			} while (cont);
		} finally {
			((LdapContext) originContext).setRequestControls(origControls);
		}

		SearchResult[] ret = new SearchResult[results.size()];
		results.toArray(ret);
		return ret;
	}

	@Override
	protected SearchResult[] doWork(DirContext target) throws NamingException {	
		int searchLimit;
		// The attribute-based constructors leave searchControls null, so those searches always
		// take the paged path.
		if (searchControls!=null){
			// getCountLimit returns a long, which is clamped to Integer.MAX_VALUE before the cast.
			// A limit of 0 means unlimited in SearchControls, so 0 and negative values become
			// Integer.MAX_VALUE. For example, a count limit of 100 against a page size of 500
			// takes the unpaged path and caps results at 100, while 0 takes the paged path.
			searchLimit = (int) Math.min(searchControls.getCountLimit(), Integer.MAX_VALUE);
			if (searchLimit <= 0) searchLimit = Integer.MAX_VALUE;
		} else
			searchLimit = Integer.MAX_VALUE;
		
		// Decide if we should do a paged search
		if (searchLimit >= PAGE_SIZE)
			return doPagedSearch(target, searchLimit);
		else{
			List<SearchResult> results = new ArrayList<SearchResult>();
			executeQuery(results, target, searchLimit);
			SearchResult[] ret = new SearchResult[results.size()];
			results.toArray(ret);
			return ret;
		}
	}

	/**
	 * The size check counts entries gathered on earlier pages too. The enumeration is closed on
	 * every exit, so stopping at the limit abandons the rest of the server's results.
	 */
	private void enumerate(List<SearchResult> results, NamingEnumeration<SearchResult> e, int searchLimit) throws NamingException {
		try {
			while(results.size() < searchLimit && e.hasMore()) {
				results.add(e.next());
			}
		} finally {
			e.close();
		}
	}
}
