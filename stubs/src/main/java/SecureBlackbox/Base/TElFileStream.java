// Stand-in for the signing library's TElFileStream (file stream).
package SecureBlackbox.Base;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A file opened for reading (mode "r") or reading and writing ("rw", created when missing). */
public class TElFileStream {

    private final RandomAccessFile file;

    public TElFileStream(String path, String mode, boolean shareDenyWrite) throws IOException {
        file = new RandomAccessFile(path, mode);
    }

    public long getLength() throws IOException {
        return file.length();
    }

    /** The {@code length} bytes from {@code offset}. */
    public byte[] read(long offset, long length) throws IOException {
        final byte[] bytes = new byte[Math.toIntExact(length)];
        file.seek(offset);
        file.readFully(bytes);
        return bytes;
    }

    /** Replaces the whole content of the file. */
    public void write(byte[] bytes) throws IOException {
        file.setLength(0);
        file.write(bytes);
    }

    public void close() throws IOException {
        file.close();
    }
}
