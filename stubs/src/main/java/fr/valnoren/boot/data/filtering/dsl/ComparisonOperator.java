// Stand-in for the in-house framework's filter language (fr.valnoren.boot).
package fr.valnoren.boot.data.filtering.dsl;

/** Comparison of a field with a value. */
public enum ComparisonOperator {
    EQUALS
}
