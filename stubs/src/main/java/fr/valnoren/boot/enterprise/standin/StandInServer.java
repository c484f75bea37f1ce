// Stand-in for the in-house framework's enterprise services (licence, version, signature manager, document manager) — a local test server.
package fr.valnoren.boot.enterprise.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StandInServer {

    static final ObjectMapper JSON = new ObjectMapper();

    record Reply(int status, String contentType, byte[] body) {
    }

    private final Path dataDir;
    private final SignatureVerifier verifier;
    private final DocumentStore documents;

    private StandInServer(Path dataDir) {
        this.dataDir = dataDir;
        verifier = new SignatureVerifier(dataDir.resolve("reports"));
        documents = new DocumentStore(dataDir.resolve("documents"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path dataDir = Path.of(args.length > 1 ? args[1] : "standin-data");
        start(port, dataDir);
        System.out.println(LocalDateTime.now() + " stand-in server on 127.0.0.1:" + port + ", data in " + dataDir);
    }

    public static HttpServer start(int port, Path dataDir) throws IOException {
        var standIn = new StandInServer(dataDir);
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    static Reply json(int status, Object value) throws JsonProcessingException {
        return new Reply(status, "application/json", JSON.writeValueAsBytes(value));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        } catch (IllegalArgumentException | JsonProcessingException ex) { // unreadable request data
            reply = json(400, Map.of("error", "BAD_REQUEST", "message", String.valueOf(ex.getMessage())));
        } catch (Exception ex) {
            ex.printStackTrace();
            reply = json(500, Map.of("error", "INTERNAL_ERROR", "message", String.valueOf(ex.getMessage())));
        }
        try (exchange) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        }
        System.out.println(LocalDateTime.now() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " " + reply.status());
    }

    private Reply route(HttpExchange exchange, String route) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (route.equals("POST /license/usage")) {
            JSON.readTree(body);
            return json(200, Map.of("allowed", false));
        }
        if (route.equals("GET /version/last")) {
            var versions = new Properties();
            versions.load(new StringReader(Files.readString(dataDir.resolve("versions.properties")))); // re-read each time
            String version = versions.getProperty(query.get("branch") + "." + query.get("application"));
            return version == null ? json(404, Map.of("error", "VERSION_NOT_FOUND")) : json(200, Map.of("version", version));
        }
        if (route.equals("POST /signature-manager/verify")) {
            return verifier.verify(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }
        if (route.matches("GET /signature-manager/reports/[\\w-]+\\.pdf")) {
            Path report = dataDir.resolve("reports").resolve(route.substring(route.lastIndexOf('/') + 1));
            return Files.exists(report) ? new Reply(200, "application/pdf", Files.readAllBytes(report))
                    : json(404, Map.of("error", "REPORT_NOT_FOUND"));
        }
        if (route.equals("GET /Marco")) {
            return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"utf-8\">"
                    + "<title>Accès refusé</title></head><body><h1>Accès refusé — reconnectez-vous</h1>"
                    + "<p>Reconnectez-vous au portail puis relancez la signature.</p>"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        if (route.matches("\\w+ /dms/.*")) {
            String user = exchange.getRequestHeaders().getFirst("Authorization");
            if (user == null || user.isBlank()) {
                return json(401, Map.of("error", "UNAUTHORIZED"));
            }
            return documents.handle(route.replaceFirst(" /dms/", " /"), query, body, user);
        }
        return json(404, Map.of("error", "NOT_FOUND"));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}
