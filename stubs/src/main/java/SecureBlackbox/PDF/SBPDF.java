// Stand-in for the signing library's SBPDF (PDF module initialization).
package SecureBlackbox.PDF;

/** The PDF module; it must be initialized before use. */
public final class SBPDF {

    private static boolean initialized;

    private SBPDF() {
    }

    public static void initialize() {
        initialized = true;
    }

    static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("The PDF module is not initialized.");
        }
    }
}
