// Stand-in for the in-house framework's UI component base (fr.valnoren.boot).
package fr.valnoren.boot.ui;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/** A component of a page: its id is its order of creation in the current request (0, 1, …). */
@Getter
public abstract class AbstractComponent {

    private static final String COUNTER_ATTRIBUTE = AbstractComponent.class.getName() + ".counter";
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final int id = nextId();
    @Setter
    private boolean visible = true;

    private static int nextId() {
        final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return COUNTER.getAndIncrement();
        }
        final Integer next = (Integer) attributes.getAttribute(COUNTER_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        final int id = next != null ? next : 0;
        attributes.setAttribute(COUNTER_ATTRIBUTE, id + 1, RequestAttributes.SCOPE_REQUEST);
        return id;
    }
}
