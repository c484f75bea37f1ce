// Stand-in for the signing library's SBUtils (licensing utilities).
package SecureBlackbox.Base;

/** Library-wide settings. */
public final class SBUtils {

    private static String licenseKey;

    private SBUtils() {
    }

    public static void setLicenseKey(String key) {
        licenseKey = key;
    }
}
