// Stand-in for the signing library's SBPDFSecurity (PDF-security module initialization).
package SecureBlackbox.PDF;

/** The PDF-security module; it must be initialized before use. */
public final class SBPDFSecurity {

    private static boolean initialized;

    private SBPDFSecurity() {
    }

    public static void initialize() {
        initialized = true;
    }

    static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("The PDF-security module is not initialized.");
        }
    }
}
