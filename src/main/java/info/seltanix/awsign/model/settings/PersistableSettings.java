/*
 * Contract for a settings group that reads and writes its own keys in shared Properties.
 */
package info.seltanix.awsign.model.settings;

import java.util.Properties;

public interface PersistableSettings {

  void load(Properties properties);

  void save(Properties properties);
}
