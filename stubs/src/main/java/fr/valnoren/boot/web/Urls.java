// Stand-in for the in-house framework's URL helpers (fr.valnoren.boot).
package fr.valnoren.boot.web;

import java.net.URI;

/** Small URL helpers. */
public final class Urls {

    private Urls() {
    }

    /** {@code protocol://authority} of the URL. */
    public static String getRoot(String url) {
        final URI uri = URI.create(url);
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /** The base and the path joined with one "/". */
    public static String create(String base, String path) {
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
