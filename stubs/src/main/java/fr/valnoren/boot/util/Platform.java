// Stand-in for the in-house framework's platform description (fr.valnoren.boot).
package fr.valnoren.boot.util;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;

/** The running platform, read from the JVM's system properties. */
public final class Platform {

    public enum OperatingSystem { WINDOWS, MAC_OS, LINUX, OTHER }

    public enum Architecture { X86, AMD64, ARM64, OTHER }

    private static final Platform INSTANCE = new Platform();

    private Platform() {
    }

    public static Platform getInstance() {
        return INSTANCE;
    }

    /** From {@code os.name}: "Windows…", "Mac…", "Linux…". */
    public OperatingSystem getOperatingSystem() {
        final String name = System.getProperty("os.name", "");
        return name.startsWith("Windows") ? OperatingSystem.WINDOWS
                : name.startsWith("Mac") ? OperatingSystem.MAC_OS
                : name.startsWith("Linux") ? OperatingSystem.LINUX : OperatingSystem.OTHER;
    }

    /** From {@code os.arch}. */
    public Architecture getArchitecture() {
        return switch (System.getProperty("os.arch", "")) {
            case "amd64", "x86_64" -> Architecture.AMD64;
            case "x86", "i386", "i486", "i586", "i686" -> Architecture.X86;
            case "aarch64", "arm64" -> Architecture.ARM64;
            default -> Architecture.OTHER;
        };
    }

    public Path getTemporaryDirectoryPath() {
        return Paths.get(System.getProperty("java.io.tmpdir"));
    }

    /** A short SHA-256 hex digest of {@code user.name@hostname}; empty when the host name is unknown. */
    public Optional<String> computeFingerprint() {
        try {
            final String identity = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
            return Optional.of(HexFormat.of().formatHex(digest).substring(0, 16));
        } catch (Exception ex) {
            return Optional.empty();
        }
    }
}
