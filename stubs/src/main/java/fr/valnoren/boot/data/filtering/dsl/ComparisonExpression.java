// Stand-in for the in-house framework's filter language (fr.valnoren.boot).
package fr.valnoren.boot.data.filtering.dsl;

import lombok.Value;

/** {@code field operator value}, e.g. {@code documentId EQUALS "42"}. */
@Value
public class ComparisonExpression implements BooleanExpression {

    String field;
    ComparisonOperator operator;
    Object value;
}
