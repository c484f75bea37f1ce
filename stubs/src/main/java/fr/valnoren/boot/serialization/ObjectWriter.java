// Stand-in for the in-house framework's object writer options (fr.valnoren.boot).
package fr.valnoren.boot.serialization;

/** Options of the object writers. */
public interface ObjectWriter {

    /** Which property values are written. */
    enum ValueInclusion { ALWAYS, NON_NULL, NON_EMPTY }
}
