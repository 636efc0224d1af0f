/*
 * Keeps a chained hash table of EntryImpl objects, each a weak reference to its key registered on
 * keyQueue and placed by the key's masked identity hash modulo the table length. The garbage
 * collector queues entries whose keys have died, and reap unlinks them at the start of get, put,
 * remove, size, isEmpty, containsKey and containsValue. Lookups go through findEntry and removals
 * through removeImpl, which the key and entry views also call directly. Iteration walks buckets in
 * index order, skips entries whose key is already gone, and hands out CloneEntry wrappers that
 * hold the key strongly and read and write the value on the underlying entry.
 */
package com.ixravio.management.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * <p>
 * An implementation of the Map interface where the keys
 * are weakly referenced.  An entry will be automatically removed
 * once its key has been garbage collected.
 * </p><p>
 * Unlike java.util.WeakHashMap, keys are compared by reference
 * (<b>==</b>) and hashed by identity rather than by
 * <b>.equals()</b> and <b>.hashCode()</b>.  Null keys are not
 * permitted.
 * </p>
 *
 * @see java.util.WeakHashMap
 */
public class WeakIdentityHashMap<K,V> extends AbstractMap<K,V>
                                      implements Map<K,V> {

   /**
    * Each EntryImpl is registered here when created, so the collector enqueues it once its key is
    * collected; reap polls this queue to find entries to unlink.
    */
   private ReferenceQueue<K> keyQueue = new ReferenceQueue<K>();

   /**
    * Each slot heads a singly linked chain through EntryImpl.next, newest first because put links
    * at the head. Lengths run 13, 27, 55 and so on, staying odd because resize uses 2n+1.
    */
   private EntryImpl<K,V>[] table;
   /**
    * Counts linked entries, including those whose key is collected but not yet reaped; reap and
    * removeImpl decrement it only when they actually unlink an entry.
    */
   private int size;
   /**
    * With 13 buckets this is (int)9.75 = 9, and put grows the table only when size exceeds it, so
    * the eleventh distinct key (size 10) triggers a resize to 27 buckets with threshold 20.
    */
   private int threshold;
   private static final float loadFactor = 0.75f;
   
   public WeakIdentityHashMap() {
      table = new EntryImpl[13];
      size = 0;
      threshold = (int)(table.length*loadFactor);
   }

   @Override
   public void clear() {
      keyQueue = new ReferenceQueue<K>(); // discard pending entries
      Arrays.fill( table, null );
      size = 0;
   }

   private void resize() {
      EntryImpl<K,V>[] oldTable = table;
      table = new EntryImpl[oldTable.length*2+1];
      threshold = (int)(table.length*loadFactor);
      for( int i=0; i<oldTable.length; i++ ) {
         EntryImpl<K,V> curEntry = oldTable[i];
         while( curEntry != null ) {
            EntryImpl<K,V> nextEntry = curEntry.next;
            // Uses the stored keyHashCode, so entries whose key is already collected still land in
            // the bucket where reap will later look; entries are pushed onto the new chain's head,
            // so order within a chain is not kept.
            int index = curEntry.keyHashCode % table.length;
            curEntry.next = table[index];
            table[index] = curEntry;
            curEntry = nextEntry;
         }
      }
   }

   /**
    * Unlinks each dequeued entry from its chain by comparing entry objects, since the key itself
    * is gone. When the entry is not in its chain the loop moves on without touching size, so no
    * entry is counted off twice.
    */
   private void reap() {
      EntryImpl<K,V> entry = (EntryImpl<K,V>)keyQueue.poll();
      while( entry != null ) {
         // The hash was saved at creation because get() now returns null; resize relinks by the
         // same hash, so this index matches the current table.
         int index = entry.keyHashCode % table.length;
         EntryImpl<K,V> head = table[index];
         if( head == entry ) {
            // The dead entry keeps its next link, as in the middle of a chain below, so an
            // iterator that stands on it still reaches the rest of the bucket.
            table[index] = head.next;
            --size;
         }
         else if( head == null ) {
            entry = (EntryImpl<K,V>)keyQueue.poll();
            continue;
         }
         else {
            EntryImpl<K,V> prev = head;
            head = head.next;
            while( head != entry ) {
               if( head == null ) break;
               prev = head;
               head = head.next;
            }
            if( head != entry ) {
               entry = (EntryImpl<K,V>)keyQueue.poll();
               continue;
            }
            prev.next = head.next;
            --size;
         }
         entry = (EntryImpl<K,V>)keyQueue.poll();
      }
   }

   /**
    * Does not reap, so callers wanting dead entries gone call reap first. The unlinked entry is
    * cleared so the collector will not queue it later, while its value field stays readable for
    * remove's return value.
    */
   private EntryImpl<K,V> removeImpl( Object key ) {
      if( key == null ) return null;
      int index = hash(key) % table.length;
      EntryImpl<K,V> head = table[index];
      if( head == null ) return null;
      if( head.getKey() == key ) {
         table[index] = head.next;
         --size;
         head.clear();
         return head;
      }
      else {
         EntryImpl<K,V> prev = head;
         while( prev != null ) {
            head = prev.next;
            if( head != null && head.getKey() == key ) {
               // The removed entry keeps its next link, so an EntryIterator resuming from the last
               // returned entry's original still reaches the rest of the bucket.
               prev.next = head.next;
               --size;
               head.clear();
               return head;
            }
            prev = head;
         }
         return null;
      }
   }

   /**
    * Entries with collected keys return null from getKey and so never match the non-null key being
    * sought.
    */
   private EntryImpl<K, V> findEntry(Object key) {
      if(key==null) return null;
      int index = hash(key) % table.length;
      EntryImpl<K,V> head = table[index];
      while( head != null ) {
         if(key == head.getKey()) return head;
         head = head.next;
      }
      return null;
   }

   public boolean containsKey(Object key) {
      reap();
      return findEntry(key) != null;
   }

   /**
    * Scans every live entry, comparing values with equals (null matches null), unlike keys, which
    * match only by identity.
    */
   public boolean containsValue(Object value) {
      reap();
      ValueIterator it = new ValueIterator();
      while( it.hasNext() ) {
         if( objectsEqual( it.next(), value ) ) return true;
      }
      return false;
   }

   /**
   * The entries handed out by this set write value changes
   * through to the map itself.
   */
   public Set<Map.Entry<K,V>> entrySet() {
      // A fresh view on each call; its contains and remove use findEntry and removeImpl directly,
      // without reaping first.
      return new AbstractSet<Map.Entry<K,V>>() {
         @Override
         public Iterator<Map.Entry<K,V>> iterator() {
            return new WeakIdentityHashMap.EntryIterator();
         }

         @Override
         public int size() { return WeakIdentityHashMap.this.size(); }

         @Override
         public void clear() { WeakIdentityHashMap.this.clear(); }

         @Override
         public boolean contains( Object o ) {
            // The key must be the very same object while the value only has to be equal, so an
            // entry holding an equal but distinct key object is reported as absent.
            if( o instanceof Map.Entry ) {
               Map.Entry<K,V> entry = (Map.Entry<K,V>)o;
               EntryImpl<K,V> match = findEntry( entry.getKey() );
               return match != null &&
                        objectsEqual( match.getValue(), entry.getValue() );
            }
            return false;
         }

         @Override
         public boolean remove( Object o ) {
            // Removal happens only when the value also matches; an entry with the right key but a
            // different value leaves the map unchanged.
            if( o instanceof Map.Entry && contains( o ) ) {
               return removeImpl( ((Map.Entry<?,?>)o).getKey() )!=null;
            }
            return false;
         }
      };
   } // entrySet()

   /**
    * Returns null both for an absent key and for a key mapped to null; containsKey tells the two
    * apart.
    */
   public V get( Object key ) {
      reap();
      EntryImpl<K,V > entry = findEntry( key );
      if( entry != null ) return entry.getValue();
      else return null;
   }

   public boolean isEmpty() {
      reap();
      return size == 0;
   }


   public Set<K> keySet() {
      return new AbstractSet<K>() {
         @Override
         public Iterator<K> iterator() { return new WeakIdentityHashMap.KeyIterator(); }

         @Override
         public int size() { return WeakIdentityHashMap.this.size(); }

         @Override
         public boolean contains(Object o) { return WeakIdentityHashMap.this.containsKey(o); }

         @Override
         public boolean remove(Object o) {
            return WeakIdentityHashMap.this.removeImpl(o) != null;
         }

         @Override
         public void clear() { WeakIdentityHashMap.this.clear(); }
      };
   }

   public V put(K key, V value) {
      reap();
      if( key == null ) throw new IllegalArgumentException(
                                       "Null keys not permitted in " +
                                       "WeakIdentityHashMap!" );
      int hash = hash(key);
      int index = hash % table.length;
      EntryImpl<K, V> head = table[index];
      while( head != null ) {
         // An existing mapping keeps its entry and only has its value replaced, so size is
         // unchanged and no growth check is made.
         if( key == head.get() ) {
            return head.setValue(value);
         }
         head = head.next;
      }
      if( size > threshold ) {
         resize();
         // The table length has changed, so the bucket index is recomputed from the same hash.
         index = hash % table.length;
      }
      EntryImpl<K,V> entry = new EntryImpl<K,V>( key, value, hash, keyQueue );
      entry.next =  table[index];
      table[index] = entry;
      ++size;
      return null;
   }

   /**
    * Clearing the sign bit keeps the value non-negative so hash % table.length is a valid index;
    * an identity hash of -5 (0xFFFFFFFB) becomes 0x7FFFFFFB.
    */
   private static int hash( Object key ) {
      return System.identityHashCode(key) & 0x7fffffff;
   }

   public V remove( Object key ) {
      reap();
      EntryImpl<K,V> removedEntry = removeImpl(key);
      if (removedEntry!=null) return removedEntry.getValue();
      else return null;
   }

   /**
    * Only entries the collector has already queued are dropped; keys that became unreachable but
    * are not yet queued still count.
    */
   public int size() {
      reap();
      return size;
   }

   public Collection<V> values() {
      return new AbstractCollection<V>() {
         @Override
         public Iterator<V> iterator() { return new ValueIterator(); }

         @Override
         public int size() { return WeakIdentityHashMap.this.size(); }

         @Override
         public void clear() { WeakIdentityHashMap.this.clear(); }
      };
   }

   /**
    * Null-safe equality: two nulls are equal, a null and a non-null are not, otherwise
    * o1.equals(o2) decides.
    */
   static boolean objectsEqual( Object o1, Object o2 ) {
      return o1==null? o2==null : o1.equals(o2);
   }

   // KeySet, EntrySet and ValueSet Iterators
   protected class EntryIterator
            implements Iterator<Map.Entry<K,V>> {

      /**
       * The index moves past a bucket as soon as an entry there is found; later entries in that
       * bucket are reached through prevEntry instead.
       */
      private int index = 0;
      /**
       * Entry found by hasNext but not yet returned; caching it makes repeated hasNext calls agree
       * on the same element.
       */
      private CloneEntry<K,V> curEntry = null;
      /**
       * Last entry handed out by next; its original's next link is where the chain scan resumes,
       * and remove acts on its key.
       */
      private CloneEntry<K,V> prevEntry = null;

      /**
       * Skips entries whose key is already collected and wraps the first live one, so its key is
       * held strongly from then on.
       */
      private boolean chainHasNext( EntryImpl<K,V> impl ){
         while( impl != null ) {
            Object key = impl.getKey();
            if( key != null ) {
               curEntry = new CloneEntry<K, V>(impl);
               return true;
            }
            impl = impl.next;
         }
         return false;
      }

      public boolean hasNext() {
         if( curEntry != null ) return true;
         // Continues along the chain of the last returned entry before scanning any later bucket.
         if( prevEntry != null
                  && chainHasNext( prevEntry.getOriginal().next ) ) return true;
         while( index < table.length ) {
            if( chainHasNext( table[index] ) ) {
               ++index;
               return true;
            }
            ++index;
         }

         return false;
      }

      public Map.Entry<K, V> next() {
         if( hasNext() ) {
            prevEntry = curEntry;
            curEntry = null;
            return prevEntry;
         }
         else throw new NoSuchElementException("Iterating past end of list!");
      }

      /**
       * curEntry is left as is, so a following hasNext resumes from the removed entry's next link,
       * which removeImpl leaves in place.
       */
      public void remove() {
         WeakIdentityHashMap.this.removeImpl( prevEntry.getKey() );
      }
   }

   /**
    * This and ValueIterator delegate every call to a private EntryIterator and project its entries
    * to keys or values.
    */
   protected class KeyIterator implements Iterator<K> {
      private EntryIterator it = new EntryIterator();
      public K next() { return it.next().getKey(); }
      public boolean hasNext() { return it.hasNext(); }
      public void remove() { it.remove(); }
   }

   protected class ValueIterator implements Iterator<V> {
      private EntryIterator it = new EntryIterator();
      public V next() { return it.next().getValue(); }
      public boolean hasNext() { return it.hasNext(); }
      public void remove() { it.remove(); }
   }

   /**
    * This entry object holds a weak reference to its key.
    * It incorporates a "next" object for linking entries
    * that share the same bucket.
    */
   protected static class EntryImpl<K,V>
                        extends WeakReference<K>
                        implements Map.Entry<K,V> {

      private V value;
      EntryImpl<K,V> next;
      /**
       * Kept because get() returns null once the key is collected, yet resize and reap still need
       * the bucket.
       */
      int keyHashCode;

      public EntryImpl( K key, V value, int hash,
                        ReferenceQueue<K> q) {
         // Passing q makes the collector enqueue this entry once the key is collected.
         super( key, q );
         this.value = value;
         this.keyHashCode = hash;
      }

      public K getKey() {
         return get();
      }

      public V getValue() {
         return value;
      }

      public V setValue(V value) {
         V oldValue = this.value;
         this.value = value;
         return oldValue;
      }

      /**
       * Compares keys with equals through objectsEqual, not by identity as the map itself does.
       */
      @Override
      public boolean equals( Object obj ) {
         if (obj instanceof Map.Entry) {
            Map.Entry<?,?> e = (Map.Entry<?,?>)obj;
            return objectsEqual( getKey(), e.getKey() ) &&
                    objectsEqual( getValue(), e.getValue() );
         }
         else return false;
      }

      /**
       * XORs the stored identity hash with the value's hashCode, using 0 for a null value.
       */
      @Override
      public int hashCode() {
         return keyHashCode ^ (value==null? 0 : value.hashCode());
      }
   } // inner class EntryImpl

   /**
    * Iterator snapshot: the key is fixed strongly at construction, while the value is read and
    * written on the original entry.
    */
   protected static class CloneEntry<K,V> implements Map.Entry<K,V> {
      private K key;
      private EntryImpl<K,V> original;
      public CloneEntry( EntryImpl<K,V> original ) {
         key = original.get();
         this.original = original;
      }

      public K getKey() { return key; }

      public V getValue() { return original.getValue(); }

      public V setValue( V value ) { return original.setValue( value ); }

      public EntryImpl<K,V> getOriginal() { return original; }

      @Override
      public boolean equals( Object obj ) {
         if( obj instanceof Map.Entry ) {
            Map.Entry<?,?> e = (Map.Entry<?,?>)obj;
            return objectsEqual( getKey(), e.getKey() )
                     && objectsEqual( getValue(), e.getValue() );
         }
         return false;
      }

      @Override
      public int hashCode() {
         // XORs the key's own hashCode with the value's, treating null as 0.
         Object value = original.getValue();
         return (key==null? 0 : key.hashCode())
                  ^ (value==null? 0 : value.hashCode());
      }
   } // inner class CloneEntry
}
