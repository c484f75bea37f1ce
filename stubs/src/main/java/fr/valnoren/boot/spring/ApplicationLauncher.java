// Stand-in for the in-house framework's application launcher (fr.valnoren.boot).
package fr.valnoren.boot.spring;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Keeps an application to one running instance per user through a lock file in the temporary folder. */
public final class ApplicationLauncher {

    /** Held for the life of the JVM (the channel stays open). */
    private static FileLock lock;

    private ApplicationLauncher() {
    }

    /**
     * Takes the application's lock file; when another process holds it, exits if asked to. A JVM that already holds
     * the lock goes on.
     */
    public static synchronized void ensureSingleLaunch(final Class<?> applicationClass, final boolean exitIfRunning) {
        final Path lockPath = Path.of(System.getProperty("java.io.tmpdir"), applicationClass.getName() + ".lock");
        try {
            final FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            final FileLock fileLock;
            try {
                fileLock = channel.tryLock();
            } catch (OverlappingFileLockException ex) {
                // This JVM holds it already; closing this channel could release that lock
                return;
            }
            if (fileLock != null) {
                lock = fileLock;
            } else {
                channel.close();
                if (exitIfRunning) {
                    System.exit(0);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
