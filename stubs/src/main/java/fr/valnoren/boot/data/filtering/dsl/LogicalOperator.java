// Stand-in for the in-house framework's filter language (fr.valnoren.boot).
package fr.valnoren.boot.data.filtering.dsl;

/** Combination of conditions. */
public enum LogicalOperator {
    AND,
    OR
}
