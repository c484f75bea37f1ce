// Stand-in for the in-house framework's multi-valued map (fr.valnoren.boot).
package fr.valnoren.boot.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map from each key to its list of values, in insertion order. */
public class MultiValueMap<K, V> extends LinkedHashMap<K, List<V>> {

    private static final long serialVersionUID = 1L;

    /** A map where each key of {@code map} has its one value. */
    public static MultiValueMap<String, String> fromSingleValuedMap(Map<String, String> map) {
        final MultiValueMap<String, String> result = new MultiValueMap<>();
        map.forEach(result::add);
        return result;
    }

    /** Appends a value to the key's list. */
    public void add(K key, V value) {
        computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** The key's first value, or null. */
    public V getFirst(K key) {
        final List<V> values = get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
