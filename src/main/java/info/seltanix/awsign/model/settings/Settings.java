/*
 * Groups the signature and proxy settings and stores them as a Java properties file. Reading goes
 * from find to load, where each group takes its own keys from one shared Properties. Writing runs
 * the other way: each non-null group adds its keys, and the result goes to disk.
 */
package info.seltanix.awsign.model.settings;

import fr.valnoren.boot.mvc.Model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Settings implements Model {

  public static Settings load(@NonNull Properties properties) {
    var signatureSettings = new SignatureSettings();
    signatureSettings.load(properties);

    var proxySettings = new ProxySettings();
    proxySettings.load(properties);

    return new Settings(signatureSettings, proxySettings);
  }

  public static Optional<Settings> find(@NonNull Path filePath) throws InvalidSettingsException {

    // A missing file gives an empty result, not an exception.
    if (!Files.exists(filePath)) {
      return Optional.empty();
    }

    var properties = new Properties();
    try (var reader = Files.newBufferedReader(filePath)) {
      properties.load(reader);
      return Optional.of(load(properties));
    } catch (Exception ex) {
      throw new InvalidSettingsException(filePath, ex);
    }
  }

  public void save(@NonNull Properties properties) {
    // Null groups are skipped, so a partly filled instance writes only the keys it has.
    if (signature != null) {
      signature.save(properties);
    }
    if (proxy != null) {
      proxy.save(properties);
    }
  }

  public void save(@NonNull Path filePath) throws IOException {
    var parentPath = filePath.getParent();
    // getParent is null for a bare file name, and no directory is created then.
    if (parentPath != null && !Files.exists(parentPath)) {
      Files.createDirectories(parentPath);
    }

    var properties = new Properties();
    save(properties);

    // Nothing is written when no setting is set, and an earlier file is removed
    if (!properties.isEmpty()) {
      // CREATE together with TRUNCATE_EXISTING replaces any earlier contents in full.
      try (var writer = Files.newBufferedWriter(filePath, StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING)) {
        properties.store(writer, "");
      }
    } else {
      Files.deleteIfExists(filePath);
    }
  }

  private SignatureSettings signature;
  private ProxySettings proxy;
}
