// Stand-in for the in-house framework's tab panel (fr.valnoren.boot).
package fr.valnoren.boot.ui.panel;

import fr.valnoren.boot.ui.AbstractComponent;
import fr.valnoren.boot.ui.command.RouteCommand;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/** Tabs linking to routes. */
@Getter
@RequiredArgsConstructor
public class TabPanel extends AbstractComponent {

    /** A tab: its label and route; active when its route is the handling controller's. */
    @Getter
    @RequiredArgsConstructor
    public static class Tab {

        private final String label;
        private final String route;

        public boolean isActive() {
            final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
            return attributes != null && route.equals(
                    attributes.getAttribute(RouteCommand.BASE_PATH_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST));
        }
    }

    private final List<Tab> tabs;
}
