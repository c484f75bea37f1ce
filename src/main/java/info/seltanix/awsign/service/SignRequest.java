/*
 * Defines what a signature needs (branch id, account RID, principal and document ids) and lets one
 * request be written to, and read back from, a single cache file in the platform temporary
 * directory. cache() overwrites that file and loadCache() reads it and then deletes it, so each
 * cached request is loaded at most once. Both use the same SimpleObjectSerializer, so
 * implementations must serialize with it.
 */
package info.seltanix.awsign.service;

import fr.valnoren.boot.serialization.Serializer;
import fr.valnoren.boot.serialization.SimpleObjectSerializer;
import fr.valnoren.boot.util.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sign request with all useful informations to sign documents.
 */
public interface SignRequest extends Serializable {

  /**
   * Default path of the file for cache.
   */
  Path DEFAULT_CACHE_FILE_PATH = Platform.getInstance().getTemporaryDirectoryPath().resolve("signRequest.cache");

  /**
   * Serializer for sign request.
   */
  Serializer SERIALIZER = new SimpleObjectSerializer();


  /**
   * <p>loadCache.</p>
   *
   * @return Cached sign request.
   * @throws IOException if the cache file cannot be read or deleted.
   */
  static SignRequest loadCache() throws IOException {
    // Throws an IOException when no cache file exists, either because cache() was never called or
    // because an earlier load already consumed it.
    try (InputStream inputStream = Files.newInputStream(DEFAULT_CACHE_FILE_PATH)) {
      SignRequest signRequest = SERIALIZER.deserialize(inputStream, SignRequest.class);
      // Reached only when deserialization succeeds, so an unreadable file stays in place, while a
      // second load after a success fails instead of returning the same request again.
      Files.delete(DEFAULT_CACHE_FILE_PATH);
      return signRequest;
    }
  }

  /**
   * <p>cache.</p>
   *
   * @throws IOException if the cache file cannot be written.
   */
  default void cache() throws IOException {
    // CREATE with TRUNCATE_EXISTING replaces any earlier content, so the file only ever holds the
    // latest request.
    try (OutputStream outputStream = Files.newOutputStream(DEFAULT_CACHE_FILE_PATH, StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING)) {
      SERIALIZER.serialize(outputStream, this);
    }
  }

  /**
   * <p>getBranchId.</p>
   *
   * @return a {@link String} object.
   */
  String getBranchId();

  /**
   * <p>getAccountRid.</p>
   *
   * @return a {@link String} object.
   */
  String getAccountRid();

  /**
   * <p>getPrincipal.</p>
   *
   * @return a {@link Principal} object.
   */
  Principal getPrincipal();

  /**
   * <p>getDocumentIds.</p>
   *
   * @return a {@link List} object.
   */
  List<String> getDocumentIds();

  default URL getServiceUrl() { return null; }

  default Map<String, String> getServiceRequestHeaderMap() { return Collections.emptyMap(); }
}
