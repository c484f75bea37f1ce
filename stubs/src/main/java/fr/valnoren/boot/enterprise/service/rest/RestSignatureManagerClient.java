// Stand-in for the in-house framework's signature verification service client (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.service.rest;

import com.fasterxml.jackson.databind.JsonNode;

import fr.valnoren.boot.enterprise.signing.SignatureManager;
import fr.valnoren.boot.web.Urls;
import fr.valnoren.boot.web.http.HttpClient;
import fr.valnoren.boot.web.rest.RestWebClientFactory;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/** Sends documents to the verification service: multipart {@code POST {url}/verify}. */
@RequiredArgsConstructor
public class RestSignatureManagerClient implements SignatureManager.Client {

    private final URL serviceUrl;

    @Override
    public SignatureManager.ReportVerificationResult verifySignature(HttpClient.FilePart document,
            HttpClient.FilePart signature) throws IOException {
        final Map<String, HttpClient.FilePart> parts = new LinkedHashMap<>();
        parts.put("documentFile", document);
        parts.put("signatureFile", signature);
        final HttpClient.Response response = RestWebClientFactory.getInstance().createHttpClient()
                .sendMultipart(Urls.create(serviceUrl.toString(), "verify"), HttpClient.RequestTransformer.IDENTITY,
                        parts);
        if (response.isSuccessful()) {
            final String link = response.readJson(JsonNode.class).path("reportDownloadLink").asText();
            return () -> link;
        }
        if (response.status() == 404
                && "SIGNATURE_NOT_FOUND".equals(response.readJson(JsonNode.class).path("error").asText())) {
            throw new SignatureManager.SignatureNotFoundException(
                    "No signature found in " + document.getOriginalFileName());
        }
        throw new IOException("Verification service failure: " + response);
    }
}
