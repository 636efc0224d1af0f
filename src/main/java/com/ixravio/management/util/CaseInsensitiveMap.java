package com.ixravio.management.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Case Insensitive Map!
 *
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> implements Map<String, V> {

    private static final long serialVersionUID = 8737041701949880092L;
    /**
     * Creates a case-insensitive map with the same values as the given map.
     * 
     * @param m the map to copy values from.
     */
    public CaseInsensitiveMap(Map<? extends String, ? extends V> m) {
        super(String.CASE_INSENSITIVE_ORDER);
        putAll(m);
    }

    /**
     * Creates a blank CaseInsensitiveMap.
     */
    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }



}
