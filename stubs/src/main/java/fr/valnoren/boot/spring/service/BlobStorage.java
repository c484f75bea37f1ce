// Stand-in for the in-house framework's blob storage (fr.valnoren.boot).
package fr.valnoren.boot.spring.service;

import fr.valnoren.boot.web.http.HttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/** Stores uploaded contents under ids (file names below a base folder). */
public interface BlobStorage {

    /** Stores the content under a new unique id that keeps the original file's extension, and returns the id. */
    String storeBlob(HttpClient.FilePart part) throws IOException;

    /** Stores the content under the given id, replacing what it held. */
    void storeBlob(HttpClient.FilePart part, String blobId) throws IOException;

    /** Creates an empty blob with a new unique id {@code prefix…suffix} and returns that id. */
    String reserveBlobId(String prefix, String suffix) throws IOException;

    Path getBasePath();

    InputStream readBlob(String blobId) throws IOException;

    void deleteBlob(String blobId) throws IOException;
}
