/*
 * Proxy settings group, stored under the boot.proxy.* keys. A missing type means DIRECT; a value
 * that cannot be parsed throws, which Settings.find reports as invalid settings.
 */
package info.seltanix.awsign.model.settings;

import fr.valnoren.boot.net.Proxy;

import java.util.Properties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ProxySettings implements PersistableSettings, Proxy {

  private static final String TYPE = "boot.proxy.type";
  private static final String HOST = "boot.proxy.host";
  private static final String PORT = "boot.proxy.port";
  private static final String USER_NAME = "boot.proxy.userName";
  private static final String USER_PASSWORD = "boot.proxy.userPassword";

  /**
   * True only for SYSTEM; DIRECT, the default, and any other type give false.
   */
  @Override
  public boolean isSystem() {
    return type == Proxy.Type.SYSTEM;
  }

  @Override
  public void load(Properties properties) {
    var typeName = properties.getProperty(TYPE);
    var portNumber = properties.getProperty(PORT);
    // valueOf needs the exact constant name once trimmed; an unknown name or an empty value throws
    // IllegalArgumentException.
    type = typeName != null ? Proxy.Type.valueOf(typeName.trim()) : Proxy.Type.DIRECT;
    // Every field is overwritten, so a missing key leaves null, not the value from an earlier
    // load.
    host = properties.getProperty(HOST);
    // An absent or blank port gives null; any other text must parse as a short or
    // NumberFormatException is thrown.
    port = portNumber != null && !portNumber.isBlank() ? Short.valueOf(portNumber.trim()) : null;
    userName = properties.getProperty(USER_NAME);
    userPassword = properties.getProperty(USER_PASSWORD);
  }

  @Override
  public void save(Properties properties) {
    // Properties refuses null values, so unset ones write no key.
    put(properties, TYPE, type != null ? type.name() : null);
    put(properties, HOST, host);
    put(properties, PORT, port != null ? port.toString() : null);
    put(properties, USER_NAME, userName);
    put(properties, USER_PASSWORD, userPassword);
  }

  private static void put(Properties properties, String key, String value) {
    if (value != null) {
      properties.setProperty(key, value);
    }
  }

  /**
   * A type set to null makes save write no type key, so the next load reads DIRECT.
   */
  private Proxy.Type type = Proxy.Type.DIRECT;
  private String host;
  private Short port;
  private String userName;
  /**
   * Left out of toString so it stays out of logs, but equals and hashCode still compare it.
   */
  @ToString.Exclude private String userPassword;
}
