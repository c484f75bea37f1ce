// Stand-in for the signing library's JNI (native library loader).
package SecureBlackbox.Base;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Binds the library to its native part; the stand-in only requires the library file to be there. */
public final class JNI {

    private static Path libraryPath;

    private JNI() {
    }

    public static void initialize(String nativeLibraryPath) throws FileNotFoundException {
        final Path path = Path.of(nativeLibraryPath);
        if (!Files.isRegularFile(path)) {
            throw new FileNotFoundException("Native library not found: " + nativeLibraryPath);
        }
        libraryPath = path;
    }
}
