/*
 * Pins down the rules of the utility collections: TypedMultimap keeps a set of values per key and
 * drops a key once its set is empty, WeakIdentityHashMap matches keys by reference and loses
 * entries whose keys are collected, the case-insensitive map and set fold keys that differ only in
 * case, and StringUtil parses comma-separated key=value lists with backslash escapes.
 */
package com.ixravio.management.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

/**
 * The rules of TypedMultimap, WeakIdentityHashMap, CaseInsensitiveMap and CaseInsensitiveSet,
 * and property lists with escapes.
 */
public class CollectionsTest {

    @Test
    public void multimapKeepsSetsPerKey() {
        TypedMultimap<String, String> multimap = new TypedMultimap<String, String>();
        // new String gives an equal but distinct object, so later asserts can tell which instance
        // is stored.
        String first = new String("a");
        multimap.put("k", first);
        multimap.put("k", "b");
        multimap.putAll("j", Arrays.asList("c", "d"));
        // size counts keys while values() counts every value across all keys.
        assertEquals(2, multimap.size());
        assertEquals(4, multimap.values().size());
        assertTrue(multimap.contains("k", "a"));
        assertTrue(multimap.containsValue("d"));

        String second = new String("a");
        // Putting an equal value replaces the stored instance and returns the old one, so the set
        // now holds second and the total stays at 4.
        assertSame(first, multimap.put("k", second));
        assertSame(second, multimap.get("k", "a"));
        assertEquals(4, multimap.values().size());

        multimap.remove("j", "c");
        // Emptying a key's set through the returned view also removes the key, so the view writes
        // through.
        multimap.get("j").remove("d");
        assertFalse(multimap.containsKey("j"));
        // remove(key) returns the removed value set.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), multimap.remove("k"));
        assertTrue(multimap.isEmpty());
        assertEquals(0, multimap.values().size());

        multimap.putAll("x", new String[] {"1", "2"});
        // Removing through the values() iterator also empties the map.
        for (Iterator<String> it = multimap.values().iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }
        assertTrue(multimap.isEmpty());
    }

    @Test
    public void weakIdentityMapComparesByIdentityAndDropsCollectedKeys() throws Exception {
        WeakIdentityHashMap<Object, String> map = new WeakIdentityHashMap<Object, String>();
        // Two equal strings are still two keys, since lookup goes by identity, not equals.
        String one = new String("key");
        String two = new String("key");
        map.put(one, "one");
        map.put(two, "two");
        assertEquals(2, map.size());
        assertEquals("one", map.get(one));
        // The literal "key" is a third object, so the lookup misses.
        assertNull(map.get("key"));
        assertEquals("two", map.remove(two));

        // The 100 new Object() keys have no other reference and may be collected; the loop below
        // calls System.gc up to 100 times with short sleeps, as gc is only a request.
        for (int i = 0; i < 100; i++) {
            map.put(new Object(), "dropped");
        }
        for (int i = 0; i < 100 && map.size() > 1; i++) {
            System.gc();
            Thread.sleep(20);
        }
        // one is still held by a local variable, so its entry survives.
        assertEquals(1, map.size());
        assertEquals("one", map.get(one));
    }

    @Test
    public void caseInsensitiveCollectionsIgnoreCase() {
        CaseInsensitiveMap<Integer> map = new CaseInsensitiveMap<Integer>();
        // The second put lands on the same folded key, leaving one entry with value 2.
        map.put("Key", 1);
        map.put("KEY", 2);
        assertEquals(1, map.size());
        assertEquals(Integer.valueOf(2), map.get("key"));
        Map<String, Integer> plain = new HashMap<String, Integer>();
        plain.put("A", 1);
        // The copy constructor folds the keys of a plain map.
        assertTrue(new CaseInsensitiveMap<Integer>(plain).containsKey("a"));

        CaseInsensitiveSet set = new CaseInsensitiveSet(Arrays.asList("One", "ONE", "two"));
        assertEquals(2, set.size());
        assertTrue(set.contains("one"));
        assertTrue(set.remove("TWO"));
    }

    @Test
    public void parsesPropertyListsWithEscapes() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("a,b", "c");
        expected.put("d=e", "f\\");
        expected.put("g", "h");
        // Traced: a\,b=c gives key a,b; d\=e = f\\ gives key d=e and value f\ with spaces trimmed;
        // no-equals has no = and is dropped; g=h is kept.
        assertEquals(expected, StringUtil.parsePropertyList("a\\,b=c, d\\=e = f\\\\ ,no-equals,g=h"));
        // A backslash followed by t becomes a tab.
        assertEquals("tab\there", StringUtil.processEscapeSequences("tab\\there"));
    }
}
