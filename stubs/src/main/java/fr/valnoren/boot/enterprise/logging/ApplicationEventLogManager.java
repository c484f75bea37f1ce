// Stand-in for the in-house framework's application event log (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.logging;

import fr.valnoren.boot.enterprise.Application;
import fr.valnoren.boot.enterprise.Branch;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes the events of one application as single lines of the event log (non-final: proxied by @Lazy). */
@RequiredArgsConstructor
public class ApplicationEventLogManager {

    private static final Logger LOG = LoggerFactory.getLogger(EventLog.class);

    private final Branch branch;
    private final Application application;
    private final Supplier<String> host;

    /** Logs an event; {@code ${user}}, {@code ${context}} and {@code ${target}} are expanded in the message. */
    public void log(EventLog.Level level, String context, String user, String operation, String source, String target,
            Object data, String message) {
        final String text = String.valueOf(message).replace("${user}", String.valueOf(user))
                .replace("${context}", String.valueOf(context)).replace("${target}", String.valueOf(target));
        final String line = String.format("%s %s/%s@%s context=%s user=%s operation=%s source=%s target=%s data=%s: %s",
                level, branch.getId(), application.getId(), host.get(), context, user, operation, source, target, data,
                text);
        LOG.info("{}", line.replace("\r", "").replace("\n", "\\n"));
    }
}
