// Stand-in for the signing library's SBPAdES (PAdES module initialization).
package SecureBlackbox.PKIPDF;

/** The PAdES module; it must be initialized before use. */
public final class SBPAdES {

    private static boolean initialized;

    private SBPAdES() {
    }

    public static void initialize() {
        initialized = true;
    }

    static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("The PAdES module is not initialized.");
        }
    }
}
