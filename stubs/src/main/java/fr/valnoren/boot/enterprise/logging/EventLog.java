// Stand-in for the in-house framework's event log vocabulary (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.logging;

/** The application event log; its logger is named after this type. */
public interface EventLog {

    /** Level of an event. */
    enum Level {
        MONITOR
    }
}
