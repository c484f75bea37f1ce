// Stand-in for the in-house framework's network proxy value (fr.valnoren.boot).
package fr.valnoren.boot.net;

import lombok.ToString;
import lombok.Value;

/** An immutable proxy description. */
@Value
public class SimpleProxy implements Proxy {

    public static final SimpleProxy DIRECT = new SimpleProxy(Type.DIRECT, null, null, null, null);

    Type type;
    String host;
    Short port;
    String userName;
    @ToString.Exclude
    String userPassword;

    @Override
    public boolean isSystem() {
        return type == Type.SYSTEM;
    }
}
