// Stand-in for the in-house framework's static access to the Spring environment (fr.valnoren.boot).
package fr.valnoren.boot.spring;

import fr.valnoren.boot.bean.ApplicationContextHolder;
import fr.valnoren.boot.util.Version;

import java.util.Properties;
import java.util.function.Predicate;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

/** Application properties and version, read from the Spring environment. */
public final class ApplicationContext {

    private ApplicationContext() {
    }

    /** The properties, from every enumerable source, whose name passes the filter; values as the environment resolves them. */
    public static Properties findProperties(final Predicate<String> filter) {
        final var environment = (ConfigurableEnvironment) ApplicationContextHolder.getContext().getEnvironment();
        final var properties = new Properties();
        for (final PropertySource<?> source : environment.getPropertySources()) {
            if (source instanceof EnumerablePropertySource<?> enumerableSource) {
                for (final String name : enumerableSource.getPropertyNames()) {
                    if (!properties.containsKey(name) && filter.test(name)) {
                        String value;
                        try {
                            value = environment.getProperty(name);
                        } catch (IllegalArgumentException ex) {
                            // An unresolvable placeholder: keep the value as written
                            value = String.valueOf(enumerableSource.getProperty(name));
                        }
                        if (value != null) {
                            properties.setProperty(name, value);
                        }
                    }
                }
            }
        }
        return properties;
    }

    public static Properties getProperties() {
        return findProperties(name -> true);
    }

    public static Version getApplicationVersion() {
        return Version.parse(ApplicationContextHolder.getContext().getEnvironment()
                .getRequiredProperty("application.version"));
    }
}
