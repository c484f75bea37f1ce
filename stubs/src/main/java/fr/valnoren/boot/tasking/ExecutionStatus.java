// Stand-in for the in-house framework's execution status (fr.valnoren.boot).
package fr.valnoren.boot.tasking;

/** Outcome of a command. */
public enum ExecutionStatus {
    SUCCESS,
    FAILURE
}
