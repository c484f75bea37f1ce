// Stand-in for the in-house framework's command result (fr.valnoren.boot).
package fr.valnoren.boot.mvc.util;

import fr.valnoren.boot.tasking.ExecutionStatus;

import java.io.Serializable;

import lombok.Value;

/** What a command gave: its id, its status and a message (null when none). */
@Value
public class CommandResult implements Serializable {

    private static final long serialVersionUID = 1L;

    String commandId;
    ExecutionStatus status;
    String message;

    /** The message, under the name the views use. */
    public String getText() {
        return message;
    }
}
