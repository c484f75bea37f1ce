// Stand-in for the in-house framework's Java-serialization serializer (fr.valnoren.boot).
package fr.valnoren.boot.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Serializer using Java object serialization. */
public class SimpleObjectSerializer implements Serializer {

    @Override
    public <T> T deserialize(InputStream inputStream, Class<T> type) throws IOException {
        try {
            return type.cast(new ObjectInputStream(inputStream).readObject());
        } catch (ClassNotFoundException | ClassCastException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void serialize(OutputStream outputStream, Object object) throws IOException {
        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
        objectOutputStream.writeObject(object);
        objectOutputStream.flush();
    }
}
