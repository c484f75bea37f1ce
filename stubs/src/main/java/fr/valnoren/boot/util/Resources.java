// Stand-in for the in-house framework's property naming helpers (fr.valnoren.boot).
package fr.valnoren.boot.util;

public final class Resources {

    private Resources() {
    }

    /** The class's simple name with a lower-case first letter ({@code LicenseManager} → {@code licenseManager}). */
    public static String getPropertyClassId(Class<?> type) {
        final String name = type.getSimpleName();
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** The parts joined with ".". */
    public static String getPropertyPath(String... parts) {
        return String.join(".", parts);
    }
}
