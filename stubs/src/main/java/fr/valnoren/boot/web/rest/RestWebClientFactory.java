// Stand-in for the in-house framework's REST client factory (fr.valnoren.boot).
package fr.valnoren.boot.web.rest;

import fr.valnoren.boot.cdi.Component;
import fr.valnoren.boot.web.http.HttpClient;

/** Makes the HTTP clients of the REST service clients. */
public interface RestWebClientFactory {

    HttpClient createHttpClient();

    /** The factory bean, or the default factory where no Spring context provides one. */
    static RestWebClientFactory getInstance() {
        try {
            return Component.get(RestWebClientFactory.class);
        } catch (RuntimeException ex) {
            return new DefaultRestWebClientFactory();
        }
    }
}
