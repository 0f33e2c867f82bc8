/*
 * Multimap from each key to an ArrayList of values, with count holding the total number of values
 * across all lists. put appends and allows duplicates, set replaces a key's whole list, and the
 * remove methods drop lists that become empty. keySet, entrySet and values return the live HashMap
 * views; changes made through them do not update count.
 */
package com.zenvalin.medialib.audio.parser.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListMap<K, V> {
	/**
	 * Used as the starting capacity of each new per-key list; the constructor's capacity argument
	 * sizes the HashMap instead.
	 */
	public int initialCapacity = 0;
	public HashMap<K, List<V>> map;
	public volatile int count = 0;

	public ListMap(int capacity, int initialCapacity) {
		this.initialCapacity = initialCapacity;
		map = new HashMap<K, List<V>>(capacity);
	}

	public void clear() {
		map.clear();
		count = 0;
	}

	public boolean containsKey(K key) {
		return map.containsKey(key);
	}


	public Set<Map.Entry<K, List<V>>> entrySet() {
		return map.entrySet();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (ListMap.class != obj.getClass())
			return false;
		ListMap<K, V> other = (ListMap<K, V>) obj;
		if (initialCapacity != other.initialCapacity)
			return false;
		if (map == null) {
			if (other.map != null)
				return false;
		} else if (!map.equals(other.map))
			return false;
		if (count != other.count)
			return false;
		return true;
	}

	public List<V> get(K key) {
		return map.get(key);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + initialCapacity;
		result = prime * result + ((map == null) ? 0 : map.hashCode());
		result = prime * result + count;
		return result;
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public void put(K key, V val) {
		List<V> v = map.get(key);
		if (v == null) {
			v = new ArrayList<V>(initialCapacity);
			map.put(key, v);
		}
		v.add(val);
		count++;
	}

	public void remove(K key, V val) {
		List<V> list = map.get(key);
		if (list != null) {
			// List.remove drops only the first equal value, so count falls by at most one.
			if (list.remove(val))
				count--;

			if (list.size() == 0)
				map.remove(key);
		}
	}

	public void remove(V val) {
		// removing through the iterator avoids a ConcurrentModificationException
		Iterator<Map.Entry<K, List<V>>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<K, List<V>> entry = it.next();
			List<V> list = entry.getValue();
			if (list != null) {
				// Removes one occurrence from every list. Example: 'a' -> [x, x] and 'b' -> [x]
				// become 'a' -> [x], with 'b' dropped and count falling by 2.
				if (list.remove(val))
					count--;

				if (list.size() == 0)
					it.remove();
			}
		}
	}

	public void set(K key, V val) {
		List<V> v = new ArrayList<V>(initialCapacity);
		v.add(val);
		List<V> old = map.put(key, v);
		// Example: replacing a key that held 3 values changes count by -3 + 1 = -2.
		if (old != null)
			count -= old.size();
		count++;
	}

	public int size() {
		return count;
	}

	@Override
	public String toString() {
		return map.toString();
	}
	
	
	public Collection<List<V>> values() {
		return map.values();
	}

}
