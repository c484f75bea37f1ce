// Stand-in for the in-house framework's document manager client (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.service.rest;

import fr.valnoren.boot.data.DataQuery;
import fr.valnoren.boot.enterprise.dms.DocumentInfo;
import fr.valnoren.boot.enterprise.dms.DocumentManager;
import fr.valnoren.boot.web.Urls;
import fr.valnoren.boot.web.http.HttpClient;
import fr.valnoren.boot.web.rest.RestWebClientFactory;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.RequiredArgsConstructor;

/** Talks to the document manager at its base URL, each request changed by the transformer (credentials, headers). */
@RequiredArgsConstructor
public class RestDocumentManagerClient implements DocumentManager.Client {

    private final URL serviceUrl;
    private final HttpClient.RequestTransformer requestTransformer;

    @Override
    public DocumentManager.QueryResult executeQuery(DataQuery<DocumentInfo> query) throws DocumentManager.Exception {
        try {
            return check(client().sendJson(url("documents/query"), requestTransformer, query))
                    .readJson(DocumentManager.QueryResult.class);
        } catch (IOException ex) {
            throw unreachable(ex);
        }
    }

    @Override
    public void downloadDocumentArchive(List<String> ids, String archivePath, boolean history, boolean manifest)
            throws DocumentManager.Exception {
        try {
            Files.write(Path.of(archivePath), check(client().sendJson(url("archives/download"), requestTransformer,
                    new DownloadRequest(ids, history, manifest))).body());
        } catch (IOException ex) {
            throw unreachable(ex);
        }
    }

    @Override
    public void uploadDocumentArchive(String archivePath, boolean newVersion) throws DocumentManager.Exception {
        try {
            check(client().send("POST", url("archives/upload?newVersion=" + newVersion), requestTransformer,
                    "application/zip", Files.readAllBytes(Path.of(archivePath))));
        } catch (IOException ex) {
            throw unreachable(ex);
        }
    }

    private static HttpClient client() {
        return RestWebClientFactory.getInstance().createHttpClient();
    }

    private String url(String path) {
        return Urls.create(serviceUrl.toString(), path);
    }

    private static HttpClient.Response check(HttpClient.Response response) throws DocumentManager.Exception {
        if (response.status() == 401) {
            throw new DocumentManager.AuthorizationException("Document manager refused the credentials: " + response);
        }
        if (!response.isSuccessful()) {
            throw new DocumentManager.Exception("Document manager failure: " + response, null);
        }
        return response;
    }

    private static DocumentManager.Exception unreachable(IOException ex) {
        return new DocumentManager.Exception("Document manager unreachable: " + ex.getMessage(), ex);
    }

    private record DownloadRequest(List<String> ids, boolean history, boolean manifest) {
    }
}
