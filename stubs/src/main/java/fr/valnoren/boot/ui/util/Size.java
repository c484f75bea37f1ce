// Stand-in for the in-house framework's CSS size (fr.valnoren.boot).
package fr.valnoren.boot.ui.util;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/** A CSS length ("200px"). */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class Size {

    private final String value;

    public static Size pixels(final int pixels) {
        return new Size(pixels + "px");
    }

    @Override
    public String toString() {
        return value;
    }
}
