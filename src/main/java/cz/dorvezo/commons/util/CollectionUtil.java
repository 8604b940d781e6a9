package cz.dorvezo.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Collection of static utility functions working on {@link java.util.Collection}. This also include
 * arrays.
 */
public final class CollectionUtil {
	private CollectionUtil() { }

	/**
	 * Returns the value stored under the key, inserting the given value first when the key is absent
	 *
	 * @param map   Map in which the value will be eventually saved and which will be also returned
	 * @param key   Key to check for presence and as a key for insertion
	 * @param value Value to put in when the key was not yet in map
	 * @return Value found or inserted
	 */
	public static <K, V> V getPutIfAbsent(Map<K, V> map, K key, V value) {
		// Uses containsKey, so a key already mapped to null keeps null and null is returned.
		if(!map.containsKey(key)) {
			map.put(key, value);
		}
		return map.get(key);
	}

	/**
	 * Merges map with another list of entries while the keys must be unique
	 */
	@SafeVarargs
	public static <K, V> Map<K, V> merge(Map<K, V> base, Map.Entry<K, V>... additional) {
		// Map.ofEntries throws on duplicate or null keys among the additional entries. toMap
		// throws IllegalStateException when an additional key already exists in base, and
		// NullPointerException on null values.
		return Stream.concat(
						base.entrySet().stream(), Map.ofEntries(additional).entrySet().stream())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Loader function for list. This method explicitly demands that the expected list
	 * has fixed length and the items of such list can be loaded from its indexes.
	 * This method also explicitly disallows loading of empty lists
	 */
	public static <T> List<T> loadList(int length, IntFunction<T> loader) {
		Objects.requireNonNull(loader, "loader is null");
		// Rejects zero as well as negative lengths.
		if(length <= 0) {
			throw new IllegalArgumentException("length is lower than 1");
		}
		// The loader is called once for each index from 0 to length - 1, in order.
		return IntStream.range(0, length).mapToObj(loader).collect(Collectors.toList());
	}

	/**
	 * Check if value is present in collection
	 *
	 * @param collection Collection to check for presence of value
	 * @param value      value which might be present in collection
	 * @return This value is present in collection
	 */
	public static boolean contains(byte[] collection, byte value) {
		// An empty array returns false; a null array throws NullPointerException.
		for(byte b : collection) {
			if(b == value)
				return true;
		}

		return false;
	}

	/**
	 * Check if value is present in collection
	 *
	 * @param collection Collection to check for presence of value
	 * @param value      value which might be present in collection
	 * @return This value is present in collection
	 */
	public static boolean contains(char[] collection, char value) {
		for(char c : collection) {
			if(c == value)
				return true;
		}

		return false;
	}

	/**
	 * Check if value is present in collection
	 *
	 * @param collection Collection to check for presence of value
	 * @param value      value which might be present in collection
	 * @return This value is present in collection
	 */
	public static boolean contains(short[] collection, short value) {
		for(short s : collection) {
			if(s == value)
				return true;
		}

		return false;
	}

	/**
	 * Check if value is present in collection
	 *
	 * @param collection Collection to check for presence of value
	 * @param value      value which might be present in collection
	 * @return This value is present in collection
	 */
	public static boolean contains(int[] collection, int value) {
		for(int i : collection) {
			if(i == value)
				return true;
		}

		return false;
	}

	/**
	 * Check if value is present in collection
	 *
	 * @param collection Collection to check for presence of value
	 * @param value      value which might be present in collection
	 * @return This value is present in collection
	 */
	public static boolean contains(long[] collection, long value) {
		for(long l : collection) {
			if(l == value)
				return true;
		}

		return false;
	}

	/**
	 * Check if value is present in collection
	 *
	 * @param collection Collection to check for presence of value
	 * @param value      value which might be present in collection
	 * @return This value is present in collection
	 */
	public static boolean contains(float[] collection, float value) {
		for(float f : collection) {
			// Compared with ==, so NaN is never found, while 0.0f and -0.0f match each other.
			if(f == value)
				return true;
		}

		return false;
	}

	/**
	 * Check if value is present in collection
	 *
	 * @param collection Collection to check for presence of value
	 * @param value      value which might be present in collection
	 * @return This value is present in collection
	 */
	public static boolean contains(double[] collection, double value) {
		for(double d : collection) {
			// Compared with ==, so NaN is never found, while 0.0 and -0.0 match each other.
			if(d == value)
				return true;
		}

		return false;
	}

	/**
	 * Check if value is present in collection
	 *
	 * @param collection Collection to check for presence of value
	 * @param value      value which might be present in collection
	 * @return This value is present in collection
	 */
	public static <T> boolean contains(T[] collection, T value) {
		for(T b : collection) {
			// A null element in the array throws NullPointerException. A null value is never
			// found.
			if(b.equals(value))
				return true;
		}

		return false;
	}


	/**
	 * Creates a new distinct list from saved collection, eliminating duplicates
	 *
	 * @param collection Collection to check for duplicates and copy
	 * @return A copy of the collection in its original order, with duplicates eliminated
	 */
	public static <T, R extends Collection<T>> List<T> distinct(R collection) {
		//This eliminates duplicates and keeps the original order
		Set<T> temp = new LinkedHashSet<>(collection);

		// Duplicates are detected with equals and hashCode, and the first occurrence wins.
		return new ArrayList<>(temp);
	}

	/**
	 * Returns the default value if original is null, otherwise returns the original.
	 */
	public static <T> T coalesce(T original, T def) {
		// Returns null when both arguments are null.
		return original != null ? original : def;
	}

	public static <T> T coalesce(T original, T fallback1, T fallback2) {
		// Picks the first non-null argument from the left. The last fallback is returned even when
		// it is null.
		return original != null
				? original
				: fallback1 != null
						? fallback1
						: fallback2;
	}

	public static <T> T coalesce(T original, T fallback1, T fallback2, T fallback3) {
		return original != null
				? original
				: fallback1 != null
						? fallback1
						: fallback2 != null
								? fallback2
								: fallback3;
	}

	public static <T> T coalesce(T original, T fallback1, T fallback2, T fallback3, T fallback4) {
		return original != null
				? original
				: fallback1 != null
						? fallback1
						: fallback2 != null
								? fallback2
								: fallback3 != null
										? fallback3
										: fallback4;
	}
}
