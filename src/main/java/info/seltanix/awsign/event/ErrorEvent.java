package info.seltanix.awsign.event;

import fr.valnoren.boot.mvc.event.ApplicationEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

import lombok.Getter;
import lombok.NonNull;

/**
 * An unhandled error, known by its id, with the full stack trace of its exception.
 */
@Getter
public class ErrorEvent extends ApplicationEvent
{
    private static final long serialVersionUID = 1L;

    private final String id;

    private final String trace;

    public ErrorEvent(@NonNull final String errorId, @NonNull final Exception ex)
    {
        final StringWriter writer = new StringWriter();

        ex.printStackTrace(new PrintWriter(writer));
        this.id = errorId;
        this.trace = writer.toString();
    }
}
