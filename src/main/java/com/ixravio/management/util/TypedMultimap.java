/*
 * Keeps a map from each key to a set of values, along with a running count of all values across
 * every key. Each key's set is an inner Multiset that puts itself into the backing map on its
 * first add and takes itself out when its last value goes, so a key is present only while it has
 * values. The shared size field is updated by the outer removals and by every add or removal in a
 * set, including removals through iterators, and values() reads it. Sets returned by get(Object)
 * and entrySet are the live Multisets, so changing them changes the multimap.
 */
package com.ixravio.management.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A map from each key to a set of values.
 */
public class TypedMultimap<K, V>
{
	/**
	 * Backing map; each set placed here by put is a Multiset that knows its own key.
	 */
	private final Map<K, Set<V>> map;
	
	
	public TypedMultimap()
	{
		map = new HashMap<K, Set<V>>();
	}
	
	
	@SuppressWarnings("unchecked")
	public TypedMultimap(Map<? super K, ? super Set<V>> map)
	{
		// The given map becomes the backing store rather than being copied, and it is emptied so
		// no entry skips the Multiset bookkeeping or the zero starting count.
		this.map = (Map<K, Set<V>>) (Object) map;
		
		this.map.clear();
	}
	
	
	/**
	 * Counts keys, not values; the total number of values is values().size().
	 */
	public int size()
	{
		return map.size();
	}
	
	
	public boolean isEmpty()
	{
		return map.isEmpty();
	}
	
	
	public boolean containsKey(Object key)
	{
		return map.containsKey(key);
	}
	
	
	public boolean containsValue(Object value)
	{
		// Scans every set through the values view, so the cost grows with the total number of
		// values.
		return valuesImpl.contains(value);
	}
	
	
	public boolean contains(Object key, Object value)
	{
		Set<V> values = map.get(key);
		
		if (values == null)
			return false;
		
		return values.contains(value);
	}
	
	
	/**
	 * Returns the stored instance equal to value, which may be a different object from the
	 * argument, or null if none matches; value must not be null.
	 */
	private V fetchEqualFromSet(Set<V> values, V value)
	{
		for (Iterator<V> it = values.iterator(); it.hasNext();)
		{
			V obj = it.next();
			if (value.equals(obj))
			{
				return obj;
			}
		}
		
		return null;
	}
	
	
	public V get(K key, V value)
	{
		// Returning early for null keeps fetchEqualFromSet from calling equals on null.
		if (value == null)
			return null;
		
		Multiset values = (Multiset) map.get(key);
		
		if (values == null)
			return null;
		
		return fetchEqualFromSet(values, value);
	}
	
	
	public Set<V> get(Object key)
	{
		return map.get(key);
	}
	
	
	public V put(K key, V value)
	{
		Set<V> current = map.get(key);
		
		if (current == null)
		{
			// The new set is not yet in the map; Multiset.add inserts it on the first successful
			// add.
			current = new Multiset(key);
		}
		
		if (current.add(value))
		{
			return null;
		}
		
		// An equal value is already stored, so the stored instance is swapped for the new one and
		// returned. With "a" alone under k, putting another equal "a" removes the old one, which
		// drops size by one and takes k out of the map. The add then puts the set back under k and
		// raises size by one, so the count is unchanged and the new instance is the one kept.
		V result = fetchEqualFromSet(current, value);
		
		current.remove(result);
		current.add(value);
		
		return result;
	}
	
	
	public void putAll(K key, Collection<V> values)
	{
		for (V v : values)
		{
			put(key, v);
		}
	}
	
	
	public void putAll(K key, V[] values)
	{
		for (V v : values)
		{
			put(key, v);
		}
	}
	
	
	
	public Set<V> remove(Object key)
	{
		Set<V> result = map.remove(key);
		if (result != null)
		{
			// Values in the removed set leave the running total, and the caller gets a HashSet
			// copy so the detached Multiset cannot alter this multimap.
			this.size -= result.size();
			
			result = new HashSet<V>(result);
		}
		return result;
	}
	
	
	public void remove(Object key, Object value)
	{
		Set<V> values = map.get(key);
		
		// Multiset.remove updates size and drops the key once its set is empty.
		if (values != null)
			values.remove(value);
	}
	
	
	public void putAll(Map<? extends K, ? extends V> map)
	{
		if (map instanceof TypedMultimap)
		{
			putAll((TypedMultimap<K, V>) map);
		}
		else
		{
			Set<? extends Entry<? extends K, ? extends V>> entries = map.entrySet();
			
			for (Iterator<? extends Entry<? extends K, ? extends V>> it = entries.iterator(); it.hasNext();)
			{
				Entry<? extends K, ? extends V> entry = it.next();
				
				put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	
	public void putAll(TypedMultimap<? extends K, ? extends V> map)
	{
		Set<? extends Entry<? extends K, ? extends Set<? extends V>>> entries = map.entrySet();
		
		for (Iterator<? extends Entry<? extends K, ? extends Set<? extends V>>> it = entries.iterator(); it.hasNext();)
		{
			Entry<? extends K, ? extends Set<? extends V>> entry = it.next();
			
			for (Iterator<? extends V> vit = entry.getValue().iterator(); vit.hasNext();)
			{
				put(entry.getKey(), vit.next());
			}
		}
	}
	
	
	public void clear()
	{
		this.size = 0;
		
		map.clear();
	}
	
	
	public Set<K> keySet()
	{
		return map.keySet();
	}
	
	
	public Collection<V> values()
	{
		return this.valuesImpl;
	}
	
	
	public Set<Entry<K, Set<V>>> entrySet()
	{
		return map.entrySet();
	}
	
	
	@Override
	public boolean equals(Object other)
	{
		if (other == null)
			return false;
		
		if (other instanceof TypedMultimap)
			return map.equals(((TypedMultimap<K, V>) other).map);
		
		return false;
	}
	
	
	@Override
	public int hashCode()
	{
		return map.hashCode();
	}
	
	
	@Override
	public String toString()
	{
		return map.toString();
	}
	
	/**
	 * Total number of values across all keys, kept current by Multiset and the removal paths;
	 * values().size() returns it.
	 */
	private int size = 0;
	
	private class Multiset implements Set<V>
	{
		private final HashSet<V> impl;
		private final K key;
		
		
		Multiset(K key)
		{
			this.impl = new HashSet<V>(4);
			this.key = key;
		}
		
		
		public boolean add(V o)
		{
			// An empty set is not in the map, so the first add registers it; finding another set
			// already under the key means the map was changed alongside this set.
			if (impl.isEmpty())
			{
				if (map.put(key, this) != null)
					throw new ConcurrentModificationException(
							"Modifying a set of a multimap and the multimap simultaneously is not permitted!");
			}
			
			if (impl.add(o))
			{
				size++;
				
				return true;
			}
			
			return false;
		}
		
		
		public boolean addAll(Collection<? extends V> c)
		{
			boolean result = false;
			
			for (V v : c)
			{
				result = this.add(v) || result;
			}
			
			return result;
		}
		
		
		public void clear()
		{
			TypedMultimap.this.size -= this.impl.size();
			this.impl.clear();
			
			if (map.remove(key) != this)
				throw new ConcurrentModificationException(
						"Simultaneous changes to a Multimap and a set contained within it!");
		}
		
		
		public boolean contains(Object o)
		{
			return impl.contains(o);
		}
		
		
		public boolean containsAll(Collection<?> c)
		{
			return impl.containsAll(c);
		}
		
		
		@Override
		public boolean equals(Object o)
		{
			return impl.equals(o);
		}
		
		
		@Override
		public int hashCode()
		{
			return impl.hashCode();
		}
		
		
		public boolean isEmpty()
		{
			return impl.isEmpty();
		}
		
		
		public Iterator<V> iterator()
		{
			return new Iterator<V>()
			{
				private final Iterator<V> it = impl.iterator();
				
				
				public void remove()
				{
					it.remove();
					// The HashSet iterator does not update the count, so shrink decrements size
					// and unregisters the set once it is empty.
					shrink();
				}
				
				
				public boolean hasNext()
				{
					return it.hasNext();
				}
				
				
				public V next()
				{
					return it.next();
				}
			};
		}
		
		
		/**
		 * Expects exactly one element to have just left impl.
		 */
		void shrink()
		{
			size--;
			
			if (this.impl.size() == 0)
			{
				if (map.remove(this.key) != this)
					throw new ConcurrentModificationException(
							"Simultaneous changes to a Multimap and a set contained within it!");
			}
		}
		
		
		public boolean remove(Object o)
		{
			if (impl.remove(o))
			{
				shrink();
				
				return true;
			}
			return false;
		}
		
		
		public boolean removeAll(Collection<?> c)
		{
			boolean result = false;
			
			for (Object o : c)
			{
				result = this.remove(o) || result;
			}
			
			return result;
		}
		
		
		public boolean retainAll(Collection<?> c)
		{
			boolean change = false;
			
			for (Iterator<?> it = impl.iterator(); it.hasNext();)
			{
				V v = (V) it.next();
				
				if (!c.contains(v))
				{
					it.remove();
					
					// Each removal shrinks the count once; when the last element goes the set
					// leaves the map, which is fine mid-loop because the loop walks impl, not the
					// map.
					shrink();
					change = true;
				}
			}
			
			return change;
		}
		
		
		public int size()
		{
			return impl.size();
		}
		
		
		public Object[] toArray()
		{
			return impl.toArray();
		}
		
		
		public <T> T[] toArray(T[] a)
		{
			return impl.toArray(a);
		}
		
		
		@Override
		public String toString()
		{
			return impl.toString();
		}
	}
	
	/**
	 * View over the values of every key, walked key by key; adding through it is unsupported, but
	 * removal through its iterator works.
	 */
	private Collection<V> valuesImpl = new AbstractCollection<V>()
	{
		@Override
		public Iterator<V> iterator()
		{
			return new MapIterator();
		}
		
		
		@Override
		public int size()
		{
			return size;
		}
	};
	
	private class MapIterator implements Iterator<V>
	{
		private Iterator<Set<V>> mapIterator = map.values().iterator();
		private Multiset values = null;
		private Iterator<V> valueIterator = null;
		
		
		public boolean hasNext()
		{
			// Checking mapIterator is enough here because sets kept in the map are not empty, so
			// another key means another value.
			if (valueIterator == null)
				//No current value set
				return mapIterator.hasNext();
			else
				return mapIterator.hasNext() || valueIterator.hasNext();
		}
		
		
		public V next()
		{
			if (valueIterator == null || !valueIterator.hasNext())
			{
				values = (Multiset) mapIterator.next();
				valueIterator = values.impl.iterator();
			}
			
			return valueIterator.next();
		}
		
		
		public void remove()
		{
			// Removing through impl's iterator bypasses shrink, so the count and the removal of an
			// emptied key happen here, through mapIterator, so the map iteration stays valid.
			valueIterator.remove();
			
			size--;
			
			if (values.isEmpty())
			{
				mapIterator.remove();
				valueIterator = null;
			}
		}
	}
}
