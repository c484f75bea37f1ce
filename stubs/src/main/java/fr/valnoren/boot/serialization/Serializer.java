// Stand-in for the in-house framework's binary serializer contract (fr.valnoren.boot).
package fr.valnoren.boot.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Writes objects to streams and reads them back; the streams are left open. */
public interface Serializer {

    <T> T deserialize(InputStream inputStream, Class<T> type) throws IOException;

    void serialize(OutputStream outputStream, Object object) throws IOException;
}
