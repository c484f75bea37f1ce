// Stand-in for the in-house framework's stream helpers (fr.valnoren.boot).
package fr.valnoren.boot.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Streams {

    private Streams() {
    }

    public static <T> Set<T> toSet(Stream<T> stream) {
        return stream.collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
