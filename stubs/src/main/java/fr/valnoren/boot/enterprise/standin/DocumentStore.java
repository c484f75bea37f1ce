// Stand-in for the in-house framework's document manager service (documents, queries, archives) — part of a local test server.
package fr.valnoren.boot.enterprise.standin;

import static fr.valnoren.boot.enterprise.standin.StandInServer.JSON;
import static fr.valnoren.boot.enterprise.standin.StandInServer.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.valnoren.boot.enterprise.standin.StandInServer.Reply;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Documents kept in a folder: {@code <id>/<fileName>} for the contents, {@code index.json} for their DocumentInfo.
 */
class DocumentStore {

    private static final List<String> FIELDS = List.of("id", "name", "description", "version", "fileName", "mimeType",
            "fileSize", "createdBy", "createdAt", "modifiedBy", "modifiedAt", "metadata");

    private final Path dir;

    DocumentStore(Path dir) {
        this.dir = dir;
    }

    synchronized Reply handle(String route, Map<String, String> query, byte[] body, String user) throws IOException {
        if (route.startsWith("PUT /documents/")) {
            return json(200, add(Path.of(route.substring(4)).getFileName().toString(), body, user));
        }
        if (route.equals("POST /documents/query")) {
            return query(JSON.readTree(body));
        }
        if (route.equals("POST /archives/download")) {
            return download(JSON.readTree(body));
        }
        if (route.equals("POST /archives/upload")) {
            upload(body, "true".equals(query.get("newVersion")), user);
            return json(200, Map.of());
        }
        return json(404, Map.of("error", "NOT_FOUND"));
    }

    /** The DocumentInfo of each document, by id. */
    private Map<String, ObjectNode> index() throws IOException {
        Path index = dir.resolve("index.json");
        return Files.exists(index) ? JSON.readValue(index.toFile(), new TypeReference<LinkedHashMap<String, ObjectNode>>() { })
                : new LinkedHashMap<>();
    }

    private void save(Map<String, ObjectNode> index) throws IOException {
        Files.createDirectories(dir);
        JSON.writerWithDefaultPrettyPrinter().writeValue(dir.resolve("index.json").toFile(), index);
    }

    private Path file(JsonNode info) {
        return dir.resolve(info.path("id").asText()).resolve(info.path("fileName").asText());
    }

    private static String now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private void store(ObjectNode info, byte[] content) throws IOException {
        Files.createDirectories(file(info).getParent());
        Files.write(file(info), content);
        info.put("fileSize", content.length);
    }

    /** DocumentInfo from {@code source}; created by {@code user}, now, unless it says otherwise. */
    private static ObjectNode newInfo(JsonNode source, String id, String user) {
        ObjectNode info = JSON.createObjectNode();
        FIELDS.forEach(field -> info.set(field, source.get(field)));
        info.put("id", id);
        info.put("version", source.path("version").asText("1.0"));
        info.put("createdBy", source.path("createdBy").asText(user));
        info.put("createdAt", source.path("createdAt").asText(now()));
        if (!info.get("metadata").isObject()) {
            info.putObject("metadata");
        }
        return info;
    }

    private ObjectNode add(String fileName, byte[] content, String user) throws IOException {
        Map<String, ObjectNode> index = index();
        long id = 1 + index.keySet().stream().mapToLong(n -> n.matches("\\d+") ? Long.parseLong(n) : 0).max().orElse(0);
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ObjectNode info = newInfo(JSON.createObjectNode(), String.valueOf(id), user);
        info.put("name", fileName.replaceFirst("\\.[^.]*$", ""));
        info.put("fileName", fileName);
        info.put("mimeType", mimeType != null ? mimeType
                : fileName.endsWith(".p7s") ? "application/pkcs7-signature" : "application/octet-stream");
        store(info, content);
        index.put(String.valueOf(id), info);
        save(index);
        return info;
    }

    private Reply query(JsonNode query) throws IOException {
        List<ObjectNode> hits = index().values().stream().filter(info -> matches(query.get("where"), info)).toList();
        int offset = Math.min(query.path("offset").asInt(0), hits.size());
        int limit = query.path("limit").asInt(-1);
        return json(200, Map.of("data", hits.subList(offset, limit < 0 ? hits.size() : Math.min(hits.size(), offset + limit)),
                "total", hits.size()));
    }

    private static boolean matches(JsonNode expression, JsonNode info) {
        if (expression == null || expression.isNull()) {
            return true;
        }
        String operator = expression.path("operator").asText();
        if (expression.path("type").asText().equals("logical")) {
            var operands = new ArrayList<JsonNode>();
            expression.path("operands").forEach(operands::add);
            return switch (operator) {
                case "AND" -> operands.stream().allMatch(operand -> matches(operand, info));
                case "OR" -> operands.stream().anyMatch(operand -> matches(operand, info));
                default -> throw new IllegalArgumentException("unknown logical operator " + operator);
            };
        }
        String field = expression.path("field").asText();
        String key = field.equals("documentId") ? "id" : field;
        if (!expression.path("type").asText().equals("comparison") || !List.of("id", "name", "fileName", "mimeType").contains(key)) {
            throw new IllegalArgumentException("unsupported expression " + expression);
        }
        boolean equal = Objects.equals(info.path(key).asText(null), expression.path("value").asText(null));
        return switch (operator) {
            case "EQUALS" -> equal;
            case "NOT_EQUALS" -> !equal;
            default -> throw new IllegalArgumentException("unknown comparison operator " + operator);
        };
    }

    private Reply download(JsonNode request) throws IOException {
        Map<String, ObjectNode> index = index();
        List<ObjectNode> documents = new ArrayList<>();
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            for (JsonNode id : request.path("ids")) {
                ObjectNode info = index.get(id.asText());
                if (info == null) {
                    return json(404, Map.of("error", "DOCUMENT_NOT_FOUND", "id", id.asText()));
                }
                zip.putNextEntry(new ZipEntry(info.path("fileName").asText()));
                zip.write(Files.readAllBytes(file(info)));
                documents.add(info);
            }
            if (request.path("manifest").asBoolean(true)) {
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write(JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(
                        Map.of("properties", Map.of(), "documents", documents)));
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    private void upload(byte[] body, boolean newVersion, String user) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (var zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        if (!entries.containsKey("manifest.json")) {
            throw new IllegalArgumentException("manifest.json missing from the archive");
        }
        Map<String, ObjectNode> index = index();
        for (JsonNode listed : JSON.readTree(entries.get("manifest.json")).path("documents")) {
            String fileName = listed.path("fileName").asText();
            if (!entries.containsKey(fileName)) {
                throw new IllegalArgumentException("file missing from the archive: " + fileName);
            }
            String id = listed.path("id").asText();
            ObjectNode info = index.get(id);
            if (info == null) {
                index.put(id, info = newInfo(listed, id, user));
            } else {
                Files.deleteIfExists(file(info));
                if (newVersion) {
                    info.put("version", Integer.parseInt(info.path("version").asText("1").split("\\.")[0]) + 1 + ".0");
                }
                info.put("fileName", fileName);
                info.put("modifiedBy", user);
                info.put("modifiedAt", now());
            }
            store(info, entries.get(fileName));
        }
        save(index);
    }
}
