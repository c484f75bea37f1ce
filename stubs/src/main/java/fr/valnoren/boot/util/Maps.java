// Stand-in for the in-house framework's map helpers (fr.valnoren.boot).
package fr.valnoren.boot.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    /** A mutable map holding one entry. */
    public static <K, V> Map<K, V> of(K key, V value) {
        final Map<K, V> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
