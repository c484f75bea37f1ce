// Stand-in for the in-house framework's user access event (fr.valnoren.boot).
package fr.valnoren.boot.mvc.event;

import lombok.Getter;
import lombok.ToString;

import org.springframework.http.HttpHeaders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Tells that a user opened the application; made while handling that user's request. */
@Getter
@ToString
public class UserAccessEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /** The browser named by the request's User-Agent, or the agent itself when it is none of the known ones. */
    private final String browserName;

    public UserAccessEvent() {
        final String agent = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                .getRequest().getHeader(HttpHeaders.USER_AGENT);
        // Order matters: Edge names Chrome and Safari too, Chrome names Safari
        browserName = agent == null ? "" : agent.contains("Edg") ? "Edge" : agent.contains("Chrome") ? "Chrome"
                : agent.contains("Firefox") ? "Firefox" : agent.contains("Safari") ? "Safari" : agent;
    }
}
