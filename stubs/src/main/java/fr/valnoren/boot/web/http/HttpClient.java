// Stand-in for the in-house framework's HTTP client (fr.valnoren.boot).
package fr.valnoren.boot.web.http;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.valnoren.boot.net.Proxy;
import fr.valnoren.boot.util.MultiValueMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Sends JSON, multipart and byte requests over {@link HttpURLConnection}, through a {@link Proxy}. */
public class HttpClient {

    private static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final java.net.Proxy proxy;
    private final String proxyAuthorization;

    public HttpClient(Proxy proxy) {
        this.proxy = proxy.toJavaProxy();
        this.proxyAuthorization = proxy.getUserName() == null || proxy.getUserName().isBlank() ? null
                : "Basic " + Base64.getEncoder().encodeToString((proxy.getUserName() + ":"
                        + (proxy.getUserPassword() != null ? proxy.getUserPassword() : "")).getBytes(UTF_8));
    }

    /** Sends a request, its headers set by the transformer; the body and content type may be null. */
    public Response send(String method, String url, RequestTransformer transformer, String contentType, byte[] body)
            throws IOException {
        final MultiValueMap<String, String> headers = new MultiValueMap<>();
        if (contentType != null) {
            headers.add("Content-Type", contentType);
        }
        transformer.transform(() -> headers);
        final HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection(proxy);
        try {
            connection.setRequestMethod(method);
            if (proxyAuthorization != null) {
                connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
            }
            headers.forEach((name, values) -> values.forEach(value -> connection.addRequestProperty(name, value)));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (var out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            final int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new Response(method + " " + url, status, in != null ? in.readAllBytes() : new byte[0]);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** POSTs the value as JSON. */
    public Response sendJson(String url, RequestTransformer transformer, Object value) throws IOException {
        return send("POST", url, transformer, "application/json", JSON.writeValueAsBytes(value));
    }

    /** POSTs the files as multipart/form-data, each under its key as the part name; null files are left out. */
    public Response sendMultipart(String url, RequestTransformer transformer, Map<String, FilePart> parts)
            throws IOException {
        final String boundary = "----boot" + UUID.randomUUID();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, FilePart> part : parts.entrySet()) {
            if (part.getValue() != null) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                        + "\"; filename=\"" + part.getValue().getOriginalFileName() + "\"\r\nContent-Type: "
                        + part.getValue().getContentType() + "\r\n\r\n").getBytes(UTF_8));
                try (InputStream in = part.getValue().getInputStream()) {
                    in.transferTo(out);
                }
                out.write("\r\n".getBytes(UTF_8));
            }
        }
        out.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
        return send("POST", url, transformer, "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    /** A response: its status and its body. */
    public record Response(String request, int status, byte[] body) {

        public boolean isSuccessful() {
            return status / 100 == 2;
        }

        public <T> T readJson(Class<T> type) throws IOException {
            return JSON.readValue(body, type);
        }

        @Override
        public String toString() {
            return request + " -> HTTP " + status + " " + new String(body, UTF_8);
        }
    }

    /** An uploaded or uploadable file, held in memory or as a path. */
    @Getter
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static class FilePart {

        /** The form part name. */
        private final String name;
        private final String originalFileName;
        private final String contentType;
        @Getter(AccessLevel.NONE)
        private final byte[] content;
        @Getter(AccessLevel.NONE)
        private final Path path;

        public static FilePart of(String part, String fileName, Path path) {
            final String contentType = URLConnection.guessContentTypeFromName(fileName);
            return new FilePart(part, fileName, contentType != null ? contentType : "application/octet-stream", null,
                    path);
        }

        public static FilePart of(String part, Path path) {
            return of(part, path.getFileName().toString(), path);
        }

        public static FilePart of(String part, String fileName, String contentType, byte[] content) {
            return new FilePart(part, fileName, contentType, content, null);
        }

        public long getSize() {
            try {
                return content != null ? content.length : Files.size(path);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        /** Whether the file is empty, as the part of a file input left blank. */
        public boolean isEmpty() {
            return getSize() == 0;
        }

        public InputStream getInputStream() throws IOException {
            return content != null ? new ByteArrayInputStream(content) : Files.newInputStream(path);
        }
    }

    /** A request being prepared: its headers. */
    public interface Request {
        MultiValueMap<String, String> getHeaderMap();
    }

    /** Changes a request before it is sent, e.g. adds its credentials. */
    @FunctionalInterface
    public interface RequestTransformer {

        RequestTransformer IDENTITY = request -> {
        };

        void transform(Request request);

        static RequestTransformer combine(RequestTransformer... transformers) {
            return request -> {
                for (RequestTransformer transformer : transformers) {
                    transformer.transform(request);
                }
            };
        }

        /** Sets the {@code Authorization} header, unless the authorization has no value. */
        static RequestTransformer forAuthorization(HttpAuthorization authorization) {
            return request -> {
                if (authorization.getHeaderValue() != null) {
                    request.getHeaderMap().remove("Authorization");
                    request.getHeaderMap().add("Authorization", authorization.getHeaderValue());
                }
            };
        }
    }
}
