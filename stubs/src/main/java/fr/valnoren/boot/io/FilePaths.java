// Stand-in for the in-house framework's file name helpers (fr.valnoren.boot).
package fr.valnoren.boot.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

/** File names: extensions, unique names, quiet deletion. */
public final class FilePaths {

    public static final String EXTENSION_SEPARATOR = ".";

    private FilePaths() {
    }

    /** {@code baseName.extension} */
    public static String createName(String baseName, String extension) {
        return baseName + EXTENSION_SEPARATOR + extension;
    }

    /** The sibling of {@code basePath} named {@code <its name>.extension}. */
    public static Path createName(Path basePath, String extension) {
        return Paths.get(createName(basePath.toString(), extension));
    }

    /** The last element of a path written with / or \ separators. */
    public static String getName(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    public static String getNameWithoutExtension(String path) {
        final String name = getName(path);
        final int index = name.lastIndexOf(EXTENSION_SEPARATOR);
        return index > 0 ? name.substring(0, index) : name;
    }

    public static String getNameWithoutExtension(Path path) {
        return getNameWithoutExtension(path.getFileName().toString());
    }

    /** The extension without its separator, or "" when there is none. */
    public static String getExtension(String path) {
        final String name = getName(path);
        final int index = name.lastIndexOf(EXTENSION_SEPARATOR);
        return index > 0 ? name.substring(index + 1) : "";
    }

    public static String getExtension(Path path) {
        return getExtension(path.getFileName().toString());
    }

    /** The same path without the extension of its last element. */
    public static Path getWithoutExtension(Path path) {
        return path.resolveSibling(getNameWithoutExtension(path));
    }

    public static Path replaceExtension(Path path, String extension) {
        return path.resolveSibling(createName(getNameWithoutExtension(path), extension));
    }

    public static boolean hasExtension(String fileName, String extension) {
        return getExtension(fileName).equalsIgnoreCase(extension);
    }

    /** {@code name} itself when free, else {@code "<name> (n).<ext>"} with the first free n from 1. */
    public static String createUniqueIndexedName(String name, Set<String> existingNames) {
        final String baseName = getNameWithoutExtension(name);
        final String extension = getExtension(name);
        String uniqueName = name;
        for (int index = 1; existingNames.contains(uniqueName); index++) {
            uniqueName = baseName + " (" + index + ")" + (extension.isEmpty() ? "" : EXTENSION_SEPARATOR + extension);
        }
        return uniqueName;
    }

    /** Deletes the file if it exists; true when it was deleted, false when absent or undeletable. */
    public static boolean tryDelete(Path path) {
        try {
            return Files.deleteIfExists(path);
        } catch (IOException ex) {
            return false;
        }
    }
}
