// Stand-in for the in-house framework's string helpers (fr.valnoren.boot).
package fr.valnoren.boot;

/** String helpers. */
public final class Strings {

    private static final String ELLIPSIS = "\u2026";

    private Strings() {
    }

    /**
     * Keeps the left part of {@code s}: at most {@code maxLength} characters, the last of which is an ellipsis when
     * {@code ellipsis} is true and the string was cut.
     */
    public static String truncateLeft(String s, int maxLength, boolean ellipsis) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return ellipsis ? s.substring(0, maxLength - ELLIPSIS.length()) + ELLIPSIS : s.substring(0, maxLength);
    }
}
