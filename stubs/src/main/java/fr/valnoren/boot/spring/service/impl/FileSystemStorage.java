// Stand-in for the in-house framework's blob storage on the file system (fr.valnoren.boot).
package fr.valnoren.boot.spring.service.impl;

import fr.valnoren.boot.io.FilePaths;
import fr.valnoren.boot.spring.service.BlobStorage;
import fr.valnoren.boot.web.http.HttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Blob storage whose blobs are the files of a base folder, named by their ids. */
public class FileSystemStorage implements BlobStorage {

    private final Path basePath;

    /** Creates the base folder if missing. */
    public FileSystemStorage(Path basePath) throws IOException {
        this.basePath = Files.createDirectories(basePath.toAbsolutePath().normalize());
    }

    @Override
    public String storeBlob(HttpClient.FilePart part) throws IOException {
        final String extension = FilePaths.getExtension(String.valueOf(part.getOriginalFileName()));
        final String blobId = reserveBlobId("", extension.isEmpty() ? "" : FilePaths.EXTENSION_SEPARATOR + extension);
        storeBlob(part, blobId);
        return blobId;
    }

    @Override
    public void storeBlob(HttpClient.FilePart part, String blobId) throws IOException {
        try (InputStream inputStream = part.getInputStream()) {
            Files.copy(inputStream, basePath.resolve(blobId), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public String reserveBlobId(String prefix, String suffix) throws IOException {
        return Files.createTempFile(basePath, prefix, suffix).getFileName().toString();
    }

    @Override
    public Path getBasePath() {
        return basePath;
    }

    @Override
    public InputStream readBlob(String blobId) throws IOException {
        return Files.newInputStream(basePath.resolve(blobId));
    }

    @Override
    public void deleteBlob(String blobId) throws IOException {
        Files.deleteIfExists(basePath.resolve(blobId));
    }
}
