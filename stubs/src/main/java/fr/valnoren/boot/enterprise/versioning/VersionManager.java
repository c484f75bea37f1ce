// Stand-in for the in-house framework's version service contract (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.versioning;

import fr.valnoren.boot.enterprise.Application;
import fr.valnoren.boot.enterprise.Branch;
import fr.valnoren.boot.util.Version;

/** Knows the last released version of each application. */
public interface VersionManager {

    Version getLastVersion(Branch branch, Application application) throws Exception;

    /** The version service cannot answer. */
    class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 1L;

        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
