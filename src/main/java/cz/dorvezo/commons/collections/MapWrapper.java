/*
 * Forwards every Map operation to the map given at construction, so a subclass overrides only what
 * it changes. The views returned by keySet, values and entrySet come from the wrapped map, so
 * changes made through them bypass any overridden put or remove.
 */
package cz.dorvezo.commons.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Map} that hands every call to the wrapped map; subclasses override what they change.
 */
public abstract class MapWrapper<K, V> implements Map<K, V> {
	private final Map<K, V> mWrapped;

	protected MapWrapper(Map<K, V> wrapped) {
		mWrapped = wrapped;
	}

	@Override
	public int size() {
		return mWrapped.size();
	}

	@Override
	public boolean isEmpty() {
		return mWrapped.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return mWrapped.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return mWrapped.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return mWrapped.get(key);
	}

	@Override
	public V put(K key, V value) {
		return mWrapped.put(key, value);
	}

	@Override
	public V remove(Object key) {
		return mWrapped.remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		mWrapped.putAll(m);
	}

	@Override
	public void clear() {
		mWrapped.clear();
	}

	@Override
	public Set<K> keySet() {
		return mWrapped.keySet();
	}

	@Override
	public Collection<V> values() {
		return mWrapped.values();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return mWrapped.entrySet();
	}

	/**
	 * Equality and hash code are those of the wrapped map, so a wrapper equals any map with the
	 * same entries, including the map it wraps.
	 */
	@Override
	public boolean equals(Object o) {
		return mWrapped.equals(o);
	}

	@Override
	public int hashCode() {
		return mWrapped.hashCode();
	}

	@Override
	public String toString() {
		return mWrapped.toString();
	}
}
