// Stand-in for the in-house framework's data query (fr.valnoren.boot).
package fr.valnoren.boot.data;

import fr.valnoren.boot.data.filtering.dsl.BooleanExpression;

import lombok.Builder;
import lombok.Value;

/** A filter with a page window, sent as {@code {"where":...,"offset":0,"limit":-1}} (limit -1: no limit). */
@Value
@Builder
public class DataQuery<T> {

    BooleanExpression where;
    @Builder.Default
    int offset = 0;
    @Builder.Default
    int limit = -1;
}
