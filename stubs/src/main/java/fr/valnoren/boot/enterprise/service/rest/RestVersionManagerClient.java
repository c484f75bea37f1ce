// Stand-in for the in-house framework's version service client (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.service.rest;

import com.fasterxml.jackson.databind.JsonNode;

import fr.valnoren.boot.enterprise.Application;
import fr.valnoren.boot.enterprise.Branch;
import fr.valnoren.boot.enterprise.versioning.VersionManager;
import fr.valnoren.boot.util.Version;
import fr.valnoren.boot.web.Urls;
import fr.valnoren.boot.web.http.HttpClient;
import fr.valnoren.boot.web.rest.RestWebClientFactory;

import java.io.IOException;
import java.net.URL;

import lombok.RequiredArgsConstructor;

/** Asks the version service: {@code GET {url}/last?branch=..&application=..}. */
@RequiredArgsConstructor
public class RestVersionManagerClient implements VersionManager {

    private final URL serviceUrl;

    @Override
    public Version getLastVersion(Branch branch, Application application) throws VersionManager.Exception {
        final HttpClient.Response response;
        try {
            response = RestWebClientFactory.getInstance().createHttpClient().send("GET",
                    Urls.create(serviceUrl.toString(), "last?branch=" + branch.getId() + "&application="
                            + application.getId()), HttpClient.RequestTransformer.IDENTITY, null, null);
            if (response.isSuccessful()) {
                return Version.parse(response.readJson(JsonNode.class).path("version").asText());
            }
        } catch (IOException ex) {
            throw new VersionManager.Exception("Version service unreachable: " + ex.getMessage(), ex);
        }
        throw new VersionManager.Exception("Version service failure: " + response, null);
    }
}
