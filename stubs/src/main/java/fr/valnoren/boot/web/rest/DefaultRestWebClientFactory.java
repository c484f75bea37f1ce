// Stand-in for the in-house framework's default REST client factory (fr.valnoren.boot).
package fr.valnoren.boot.web.rest;

import fr.valnoren.boot.cdi.Component;
import fr.valnoren.boot.net.Proxy;
import fr.valnoren.boot.net.SimpleProxy;
import fr.valnoren.boot.web.http.HttpClient;

/** Makes clients that go through the current {@link Proxy} bean (direct where no Spring context provides one). */
public class DefaultRestWebClientFactory implements RestWebClientFactory {

    @Override
    public HttpClient createHttpClient() {
        Proxy proxy;
        try {
            proxy = Component.get(Proxy.class);
        } catch (RuntimeException ex) {
            proxy = SimpleProxy.DIRECT;
        }
        return new HttpClient(proxy);
    }
}
