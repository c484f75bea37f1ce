// Stand-in for the in-house framework's base page controller (fr.valnoren.boot).
package fr.valnoren.boot.mvc.controller;

import fr.valnoren.boot.mvc.View;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.ui.event.UiEvents;

import java.util.List;

import lombok.Getter;

import org.springframework.aop.framework.Advised;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/** A controller showing one view on the GET of its root route. */
public abstract class AbstractController<V extends View> extends DispatchController {

    @Getter
    private final V view;

    protected AbstractController(final DispatchEventBus eventBus, final V view) {
        super(eventBus);
        this.view = view;
    }

    @GetMapping
    public String startRoute(final Model model, final RedirectAttributes redirectAttributes) throws Exception {
        onStart();
        return goToView(getView(), model);
    }

    /** Hook run by the start route before the view is shown. */
    protected void onStart() throws Exception {
        // Nothing to prepare by default
    }

    /**
     * Publishes the events waiting for this page, runs the UI events the request carries (then publishes the events
     * that their handlers left for this page), exposes the view (without its proxies) as {@code view} and returns its
     * template.
     */
    protected String goToView(final View view, final Model model) {
        publishPendingEvents(model);
        final Object target = unwrap(view);
        UiEvents.dispatch(target, ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                .getRequest());
        publishPendingEvents(model);
        model.addAttribute("view", target);
        return view.getName();
    }

    private void publishPendingEvents(final Model model) {
        if (model.asMap().remove(DispatchEventBus.PENDING_EVENTS_ATTRIBUTE) instanceof List<?> events) {
            events.forEach(getEventBus()::postEvent);
        }
    }

    /** The object behind the lazy-resolution and scoped proxies. */
    private static Object unwrap(final Object proxy) {
        try {
            Object target = proxy;
            while (target instanceof Advised advised) {
                target = advised.getTargetSource().getTarget();
            }
            return target;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
