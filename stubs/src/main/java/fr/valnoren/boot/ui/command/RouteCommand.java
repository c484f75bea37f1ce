// Stand-in for the in-house framework's route command (fr.valnoren.boot).
package fr.valnoren.boot.ui.command;

import fr.valnoren.boot.ui.Command;

import lombok.RequiredArgsConstructor;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/** Goes to a route; a relative route is under the handling controller's base path. */
@RequiredArgsConstructor
public class RouteCommand implements Command {

    /** Request attribute holding the handling controller's base path ("/signature", "" for "/"). */
    public static final String BASE_PATH_ATTRIBUTE = "fr.valnoren.boot.controllerBasePath";

    private final String route;
    private final boolean relative;

    @Override
    public String toLink() {
        if (!relative) {
            return route;
        }
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        final Object basePath = attributes != null
                ? attributes.getAttribute(BASE_PATH_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST) : null;
        return (basePath != null ? basePath : "") + route;
    }
}
