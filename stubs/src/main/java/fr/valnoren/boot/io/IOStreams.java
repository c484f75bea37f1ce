// Stand-in for the in-house framework's stream helpers (fr.valnoren.boot).
package fr.valnoren.boot.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class IOStreams {

    private IOStreams() {
    }

    /** Reads exactly {@code length} bytes and decodes them; EOFException if the stream ends before. */
    public static String readString(InputStream inputStream, Charset charset, int length) throws IOException {
        final byte[] bytes = inputStream.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException("Expected " + length + " bytes, got " + bytes.length + ".");
        }
        return new String(bytes, charset);
    }
}
