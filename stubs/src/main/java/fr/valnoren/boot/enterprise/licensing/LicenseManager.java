// Stand-in for the in-house framework's licence service contract (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.licensing;

import fr.valnoren.boot.enterprise.Application;
import fr.valnoren.boot.enterprise.Branch;

/** Tells whether an account may use an application. */
public interface LicenseManager {

    boolean isUsageAllowed(Branch branch, Application application, String accountId) throws Exception;

    /** The licence service cannot answer. */
    class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 1L;

        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
