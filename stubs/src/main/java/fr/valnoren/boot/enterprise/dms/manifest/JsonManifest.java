// Stand-in for the in-house framework's JSON archive manifest (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.dms.manifest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import fr.valnoren.boot.enterprise.dms.DocumentInfo;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/** A manifest written as {@code {"properties":{...},"documents":[...]}}. */
@Getter
public class JsonManifest implements Manifest {

    @JsonProperty("properties")
    private final Map<String, Object> propertyMap;
    @JsonProperty("documents")
    private final List<DocumentInfo> documentInfos;

    public JsonManifest(List<DocumentInfo> documentInfos) {
        this(Map.of(), documentInfos);
    }

    @JsonCreator
    public JsonManifest(@JsonProperty("properties") Map<String, Object> propertyMap,
            @JsonProperty("documents") List<DocumentInfo> documentInfos) {
        this.propertyMap = propertyMap != null ? propertyMap : Map.of();
        this.documentInfos = documentInfos != null ? documentInfos : List.of();
    }
}
