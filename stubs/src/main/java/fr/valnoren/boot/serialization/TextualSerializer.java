// Stand-in for the in-house framework's text serializer contract (fr.valnoren.boot).
package fr.valnoren.boot.serialization;

import java.io.IOException;

/** Writes objects to strings and reads them back. */
public interface TextualSerializer {

    <T> T fromString(String text, Class<T> type) throws IOException;

    String toString(Object object) throws IOException;
}
