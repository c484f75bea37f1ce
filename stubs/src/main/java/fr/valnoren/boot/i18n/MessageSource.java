// Stand-in for the in-house framework's message source (fr.valnoren.boot).
package fr.valnoren.boot.i18n;

/** Localised messages by code; a missing message gives the code itself. */
public interface MessageSource {

    default String getMessage(final String code) {
        return getMessage(code, new Object[0]);
    }

    String getMessage(String code, Object... args);
}
