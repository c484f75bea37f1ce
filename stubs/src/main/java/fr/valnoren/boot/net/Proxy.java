// Stand-in for the in-house framework's network proxy description (fr.valnoren.boot).
package fr.valnoren.boot.net;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Optional;
import java.util.stream.Stream;

/** How to reach the network: directly, through the system's proxy, or through a given HTTP or SOCKS proxy. */
public interface Proxy {

    enum Type {
        DIRECT,
        SYSTEM,
        HTTP,
        SOCKS
    }

    Type getType();

    boolean isSystem();

    String getHost();

    Short getPort();

    String getUserName();

    String getUserPassword();

    /** The JDK proxy to open connections with; SYSTEM without a host asks the system for one. */
    default java.net.Proxy toJavaProxy() {
        final Type type = getType();
        if (type == Type.SYSTEM && getHost() == null) {
            return tryGetSystem().map(Proxy::toJavaProxy).orElse(java.net.Proxy.NO_PROXY);
        }
        if (type == null || type == Type.DIRECT) {
            return java.net.Proxy.NO_PROXY;
        }
        return new java.net.Proxy(type == Type.SOCKS ? java.net.Proxy.Type.SOCKS : java.net.Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved(getHost(), Short.toUnsignedInt(getPort())));
    }

    /** The HTTP proxy that the JVM's default selector gives for outside hosts (https?.proxyHost), if any. */
    static Optional<Proxy> tryGetSystem() {
        return Stream.of("https://example.org/", "http://example.org/")
                .flatMap(uri -> ProxySelector.getDefault().select(URI.create(uri)).stream())
                .filter(proxy -> proxy.type() == java.net.Proxy.Type.HTTP
                        && proxy.address() instanceof InetSocketAddress)
                .map(proxy -> (InetSocketAddress) proxy.address())
                .<Proxy>map(address -> new SimpleProxy(Type.SYSTEM, address.getHostString(),
                        (short) address.getPort(), null, null))
                .findFirst();
    }
}
