package com.ixravio.management.util;

import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Case Insensitive Set.
 *
 */
public class CaseInsensitiveSet extends TreeSet<String> implements SortedSet<String>, Set<String> {

    private static final long serialVersionUID = -6382738317611509167L;

    /**
     * Creates an empty set. 
     * 
     */
    public CaseInsensitiveSet() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Creates a new set with the items of the collection. 
     * 
     * @param values the collection to copy items from
     */
    public CaseInsensitiveSet(Collection<? extends String> values) {
        super(String.CASE_INSENSITIVE_ORDER);
        addAll(values);
    }
}
