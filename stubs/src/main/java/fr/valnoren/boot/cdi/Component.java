// Stand-in for the in-house framework's static bean locator (fr.valnoren.boot).
package fr.valnoren.boot.cdi;

import fr.valnoren.boot.bean.ApplicationContextHolder;

import java.util.Optional;

import org.springframework.context.ApplicationContext;

/** Looks beans up in the Spring context from anywhere, constructors included. */
public final class Component {

    private Component() {
    }

    public static <T> T get(final Class<T> type) {
        return ApplicationContextHolder.getContext().getBean(type);
    }

    public static <T> T get(final String name, final Class<T> type) {
        return ApplicationContextHolder.getContext().getBean(name, type);
    }

    public static <T> Optional<T> tryGet(final String name, final Class<T> type) {
        final ApplicationContext context = ApplicationContextHolder.getContext();
        return context.containsBean(name) ? Optional.of(context.getBean(name, type)) : Optional.empty();
    }
}
