// Stand-in for the in-house framework's version numbers (fr.valnoren.boot).
package fr.valnoren.boot.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/** A dotted numeric version ("1.2.10"), compared component by component (missing ones count as 0). */
public final class Version implements Comparable<Version> {

    private final int[] components;

    private Version(int[] components) {
        this.components = components;
    }

    /** @throws NumberFormatException when a component is not a number */
    public static Version parse(String text) {
        return new Version(Arrays.stream(text.trim().split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(components.length, other.components.length); i++) {
            final int result = Integer.compare(i < components.length ? components[i] : 0,
                    i < other.components.length ? other.components[i] : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return Arrays.stream(components).mapToObj(Integer::toString).collect(Collectors.joining("."));
    }
}
