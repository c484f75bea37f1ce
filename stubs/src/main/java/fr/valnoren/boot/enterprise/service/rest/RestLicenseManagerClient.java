// Stand-in for the in-house framework's licence service client (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.service.rest;

import com.fasterxml.jackson.databind.JsonNode;

import fr.valnoren.boot.enterprise.Application;
import fr.valnoren.boot.enterprise.Branch;
import fr.valnoren.boot.enterprise.licensing.LicenseManager;
import fr.valnoren.boot.web.Urls;
import fr.valnoren.boot.web.http.HttpClient;
import fr.valnoren.boot.web.rest.RestWebClientFactory;

import java.io.IOException;
import java.net.URL;

import lombok.RequiredArgsConstructor;

/** Asks the licence service: {@code POST {url}/usage}. */
@RequiredArgsConstructor
public class RestLicenseManagerClient implements LicenseManager {

    private final URL serviceUrl;
    private final HttpClient.RequestTransformer requestTransformer;

    @Override
    public boolean isUsageAllowed(Branch branch, Application application, String accountId)
            throws LicenseManager.Exception {
        final HttpClient.Response response;
        try {
            response = RestWebClientFactory.getInstance().createHttpClient().sendJson(
                    Urls.create(serviceUrl.toString(), "usage"), requestTransformer,
                    new UsageRequest(branch.getId(), application.getId(), accountId));
            if (response.isSuccessful()) {
                return response.readJson(JsonNode.class).path("allowed").asBoolean(false);
            }
        } catch (IOException ex) {
            throw new LicenseManager.Exception("Licence service unreachable: " + ex.getMessage(), ex);
        }
        throw new LicenseManager.Exception("Licence service failure: " + response, null);
    }

    private record UsageRequest(String branch, String application, String accountId) {
    }
}
