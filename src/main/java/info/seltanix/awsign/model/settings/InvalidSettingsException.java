/*
 * Checked exception for a settings file that exists but could not be read or parsed.
 */
package info.seltanix.awsign.model.settings;

import java.nio.file.Path;

public class InvalidSettingsException extends Exception {

  private static final long serialVersionUID = -7967398673820740928L;


  public InvalidSettingsException(Path filePath, Throwable cause) {
    super("Invalid settings at \"" + filePath + "\".", cause);
  }
}
