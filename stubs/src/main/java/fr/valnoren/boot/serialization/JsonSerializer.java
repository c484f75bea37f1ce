// Stand-in for the in-house framework's JSON serializer (fr.valnoren.boot).
package fr.valnoren.boot.serialization;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;

/**
 * JSON serializer on Jackson, honouring the Jackson annotations of the classes. A JSON object without its type
 * property is read into the requested class itself.
 */
public class JsonSerializer implements TextualSerializer {

    private final ObjectMapper mapper;

    public JsonSerializer(boolean indent, ObjectWriter.ValueInclusion inclusion) {
        final JsonInclude.Include include = JsonInclude.Include.valueOf(inclusion.name());
        mapper = JsonMapper.builder()
                .enable(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL)
                .configure(SerializationFeature.INDENT_OUTPUT, indent)
                .defaultPropertyInclusion(JsonInclude.Value.construct(include, include))
                .build();
    }

    @Override
    public <T> T fromString(String text, Class<T> type) throws IOException {
        return mapper.readValue(text, type);
    }

    @Override
    public String toString(Object object) throws IOException {
        return mapper.writeValueAsString(object);
    }
}
