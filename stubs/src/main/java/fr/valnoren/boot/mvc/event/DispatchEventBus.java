// Stand-in for the in-house framework's dispatch event bus (fr.valnoren.boot).
package fr.valnoren.boot.mvc.event;

import fr.valnoren.boot.ui.event.DispatchableEvent;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Publishes events to the Spring listeners, either now or when the page is rendered: for this request's page (Model)
 * or for the page after the redirect (RedirectAttributes, as a flash attribute).
 */
@RequiredArgsConstructor
public class DispatchEventBus {

    /** Model (and flash) attribute holding the events that wait for the page. */
    public static final String PENDING_EVENTS_ATTRIBUTE = "boot.pendingEvents";

    @NonNull
    private final ApplicationEventPublisher publisher;

    public void postEvent(final Object event) {
        publisher.publishEvent(event);
    }

    @SuppressWarnings("unchecked")
    public void postEvent(final DispatchableEvent event, final Model model) {
        final boolean redirect = model instanceof RedirectAttributes;
        final Object pending = redirect ? ((RedirectAttributes) model).getFlashAttributes().get(PENDING_EVENTS_ATTRIBUTE)
                : model.getAttribute(PENDING_EVENTS_ATTRIBUTE);
        final List<DispatchableEvent> events = pending != null ? (List<DispatchableEvent>) pending : new ArrayList<>();
        events.add(event);
        if (redirect) {
            ((RedirectAttributes) model).addFlashAttribute(PENDING_EVENTS_ATTRIBUTE, events);
        } else {
            model.addAttribute(PENDING_EVENTS_ATTRIBUTE, events);
        }
    }
}
