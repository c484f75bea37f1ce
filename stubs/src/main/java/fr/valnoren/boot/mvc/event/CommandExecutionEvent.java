// Stand-in for the in-house framework's command execution event (fr.valnoren.boot).
package fr.valnoren.boot.mvc.event;

import fr.valnoren.boot.mvc.util.CommandResult;
import fr.valnoren.boot.tasking.ExecutionStatus;

import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/** Tells that a command ran, and how. */
@Getter
@ToString
public class CommandExecutionEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final CommandResult result;

    public CommandExecutionEvent(@NonNull final CommandResult result) {
        this.result = result;
    }

    public CommandExecutionEvent(final String commandId, final ExecutionStatus status) {
        this(commandId, status, null);
    }

    public CommandExecutionEvent(final String commandId, final ExecutionStatus status, final String message) {
        this(new CommandResult(commandId, status, message));
    }
}
