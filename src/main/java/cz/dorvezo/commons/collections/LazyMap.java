package cz.dorvezo.commons.collections;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A {@link Map} extension that intercepts unknown keys and calls the loader function
 * to avoid {@link Map#get(Object)} returning {@code null}.
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 * @see Map
 */
public class LazyMap<K, V> extends MapWrapper<K, V> {
    private final Function<K, V> mLoader;

    /**
     * Returns a new {@link Map} with the {@link LazyMap} behaviour.
     *
     * <pre>
     *  final Function&lt;String, Object&gt; loadNumber = name -&gt; name // name an uninitialized variable
     *                   .chars() // IntStream of characters
     *                   .map(it -&gt; Character.getNumericValue((char) it)) // Map every character to numeric value
     *                   .sum(); // Sum all the numeric values
     *  final Map&lt;String, Object&gt; myMap = LazyMap.empty(loadNumber);
     *  myMap.get("hello"); // Calls loadNumber("hello") and returns the result
     * </pre>
     *
     * @param loader used to load if absent
     * @param <K> the type of keys maintained by this map
     * @param <V> the type of mapped values
     *
     * @return an empty {@link Map} that loads when get() is called
     */
    public static <K, V> Map<K, V> empty(final Function<K, V> loader) {
        return new LazyMap<>(new HashMap<>(), loader);
    }

    /**
     * Returns a new {@link Map} with the {@link LazyMap} behaviour.
     *
     * <pre>
     *  final Function&lt;String, Object&gt; loadNumber = name -&gt; name // name an uninitialized variable
     *                   .chars() // IntStream of characters
     *                   .map(it -&gt; Character.getNumericValue((char) it)) // Map every character to numeric value
     *                   .sum(); // Sum all the numeric values
     *  final Map&lt;String, Object&gt; myMap = LazyMap.leastRecentlyUsed(2, loadNumber);
     *
     *  myMap.get("hello");   // Cache: { hello }
     *  myMap.get("hello2");  // Cache: { hello2, hello }
     *  myMap.get("hello3");  // Cache: { hello3, hello2 } (because hello was used the least recently)
     *  myMap.remove("hello2");
     *  myMap.get("hello4");  // Cache: { hello4, hello3 }
     * </pre>
     *
     * @param maxCapacity how many entries will be stored
     * @param loader      used to load if absent or when it was removed due to capacity limit reached
     * @param <K>         the type of keys maintained by this map
     * @param <V>         the type of mapped values
     * @return a new map
     */
    public static <K, V> Map<K, V> leastRecentlyUsed(final int maxCapacity, final Function<K, V> loader) {
        // Zero or less would make removeEldestEntry drop every entry right after it is inserted.
        if (maxCapacity <= 0) {
            throw new IllegalArgumentException("maxCapacity is outside its range");
        }

        // The third argument selects access order: every get or put moves the entry to the end, so
        // the eldest entry is the least recently used. 16 and 0.75 are the usual initial capacity
        // and load factor.
        return new LazyMap<>(new LinkedHashMap<K, V>(16, .75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
                // Checked after each insert. With maxCapacity 2, a third distinct key makes size 3
                // and evicts the eldest, leaving 2.
                return size() > maxCapacity;
            }
        }, loader);
    }

    /**
     * Constructs a {@link LazyMap}.
     *
     * @param wrapped the delegate map
     * @param loader function to load on demand
     */
    public LazyMap(final Map<K, V> wrapped, final Function<K, V> loader) {
        super(wrapped);
        this.mLoader = loader;
    }

    @Override
    public V get(final Object key) {
        // Uses containsKey rather than a null check, so a key mapped to null, including a null the
        // loader returned, is served without reloading.
        if (containsKey(key)) {
            return super.get(key);
        } else {
            // The casts to K are unchecked, so a key of another type is passed to the loader as
            // is.
            final V loaded = mLoader.apply((K) key);
            // Stored so the next get is served from the map. In the LRU form this put may evict
            // the eldest entry.
            super.put((K) key, loaded);
            return loaded;
        }
    }
}
