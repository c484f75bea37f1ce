// Stand-in for the in-house framework's document archive (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.dms;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.valnoren.boot.enterprise.dms.manifest.JsonManifest;
import fr.valnoren.boot.enterprise.dms.manifest.Manifest;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.Setter;

/**
 * A zip of documents plus its working folder beside it (the zip's path less {@code .zip}). The folder is made on first
 * use and filled from the zip if that is not empty then; {@link #pack} zips the folder back.
 */
public class DocumentArchive {

    private static final String MANIFEST_FILE_NAME = "manifest.json";
    private static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** The zip. */
    @Getter
    private final Path path;
    private final Path basePath;
    /** Whether {@link #pack} puts the manifest in the zip (default true). */
    @Setter
    private boolean includeManifest = true;
    private boolean expanded;

    public DocumentArchive(Path path) {
        this.path = path;
        final String name = path.getFileName().toString();
        this.basePath = path.resolveSibling(name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name + ".d");
    }

    /** The working folder, made (and filled from the zip) on first use. */
    public Path getBasePath() throws IOException {
        if (!expanded) {
            Files.createDirectories(basePath);
            if (Files.exists(path) && Files.size(path) > 0) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(path))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        final Path target = basePath.resolve(entry.getName());
                        Files.createDirectories(entry.isDirectory() ? target : target.getParent());
                        if (!entry.isDirectory()) {
                            Files.copy(zip, target, REPLACE_EXISTING);
                        }
                    }
                }
            }
            expanded = true;
        }
        return basePath;
    }

    public void writeManifest(Manifest manifest) throws IOException {
        JSON.writerWithDefaultPrettyPrinter().writeValue(getBasePath().resolve(MANIFEST_FILE_NAME).toFile(), manifest);
    }

    public JsonManifest readManifest() throws IOException {
        return JSON.readValue(getBasePath().resolve(MANIFEST_FILE_NAME).toFile(), JsonManifest.class);
    }

    /** The documents that the manifest lists. */
    public List<DocumentInfo> getDocumentInfos() throws IOException {
        return readManifest().getDocumentInfos();
    }

    public Path getDocumentPath(DocumentInfo documentInfo) throws IOException {
        return getBasePath().resolve(documentInfo.getFileName());
    }

    /** Zips the working folder into the zip; a non-empty zip is replaced only when {@code overwrite}. */
    public void pack(boolean overwrite) throws IOException {
        final Path folder = getBasePath();
        if (!overwrite && Files.exists(path) && Files.size(path) > 0) {
            throw new FileAlreadyExistsException(path.toString());
        }
        final Path manifestPath = folder.resolve(MANIFEST_FILE_NAME);
        try (Stream<Path> files = Files.walk(folder);
                ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                if (includeManifest || !file.equals(manifestPath)) {
                    zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
        }
    }
}
