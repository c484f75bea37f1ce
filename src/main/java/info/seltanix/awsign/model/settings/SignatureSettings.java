/*
 * Signature settings group in which only the macOS token library path is stored, under one fixed
 * key, while the background file stays in memory.
 */
package info.seltanix.awsign.model.settings;

import fr.valnoren.boot.web.http.HttpClient;

import java.util.Properties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SignatureSettings implements PersistableSettings {

  @Override
  public void load(Properties properties) {
    macOsTokenLibraryPath =
        properties.getProperty("signer.secureBlackbox.macOs.tokenLibraryPath");
  }

  @Override
  public void save(Properties properties) {
    // A null path writes no key, since Properties refuses null values, and loading a file without
    // the key sets it back to null.
    if (macOsTokenLibraryPath != null) {
      properties.put("signer.secureBlackbox.macOs.tokenLibraryPath", macOsTokenLibraryPath);
    }
  }

  @NonNull private HttpClient.FilePart backgroundFile;
  private String macOsTokenLibraryPath;
}
