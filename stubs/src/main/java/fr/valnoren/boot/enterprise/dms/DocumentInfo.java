// Stand-in for the in-house framework's document description (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.dms;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;

import lombok.Value;

/** A document of the document manager: its identity, its file and its metadata. */
@Value
public class DocumentInfo {

    String id;
    String name;
    String description;
    String version;
    String fileName;
    String mimeType;
    long fileSize;
    String createdBy;
    LocalDateTime createdAt;
    String modifiedBy;
    LocalDateTime modifiedAt;
    @JsonProperty("metadata")
    Map<String, String> metadataMap;

    @JsonCreator
    public DocumentInfo(@JsonProperty("id") String id, @JsonProperty("name") String name,
            @JsonProperty("description") String description, @JsonProperty("version") String version,
            @JsonProperty("fileName") String fileName, @JsonProperty("mimeType") String mimeType,
            @JsonProperty("fileSize") long fileSize, @JsonProperty("createdBy") String createdBy,
            @JsonProperty("createdAt") LocalDateTime createdAt, @JsonProperty("modifiedBy") String modifiedBy,
            @JsonProperty("modifiedAt") LocalDateTime modifiedAt, @JsonProperty("metadata") Map<String, String> metadata) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.modifiedBy = modifiedBy;
        this.modifiedAt = modifiedAt;
        this.metadataMap = metadata != null ? metadata : Collections.emptyMap();
    }
}
