// Stand-in for the in-house framework's filter language (fr.valnoren.boot).
package fr.valnoren.boot.data.filtering.dsl;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A condition of a data query, written in JSON with its kind in {@code "type"}. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ComparisonExpression.class, name = "comparison"),
    @JsonSubTypes.Type(value = LogicalExpression.class, name = "logical")
})
public interface BooleanExpression {
}
