// Stand-in for the in-house framework's base view (fr.valnoren.boot).
package fr.valnoren.boot.mvc.view;

import fr.valnoren.boot.i18n.MessageSource;
import fr.valnoren.boot.mvc.View;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.env.Environment;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Base of the (request-scoped) views: builds the components once injected, names the view after its class and reads
 * its messages ({@code view.<name>.<code>}, {@code command.<code>}).
 */
public abstract class AbstractView implements View {

    @Autowired
    private org.springframework.context.MessageSource messageSource;
    @Autowired
    private Environment environment;
    /** The current request (a proxy). */
    @Autowired
    private HttpServletRequest request;

    /** Hook run once the view is injected: subclasses create their components here. */
    @PostConstruct
    protected void initComponents() {
        // The base view has no component of its own
    }

    /** The class name less {@code Impl} and {@code View}, first letter lower case; also the template's name. */
    @Override
    public String getName() {
        String name = ClassUtils.getUserClass(this).getSimpleName();
        name = name.endsWith("Impl") ? name.substring(0, name.length() - 4) : name;
        name = name.endsWith("View") ? name.substring(0, name.length() - 4) : name;
        return StringUtils.uncapitalize(name);
    }

    public String getMessage(final String code, final Object... args) {
        return resolveMessage("view." + getName() + "." + code, code, args);
    }

    public String getCommandMessage(final String code, final Object... args) {
        return resolveMessage("command." + code, code, args);
    }

    /** Messages read by their code as it is. */
    public MessageSource getBaseMessageSource() {
        return (code, args) -> resolveMessage(code, code, args);
    }

    public boolean isProfileActive(final String profile) {
        return environment.matchesProfiles(profile);
    }

    /** The current request's parameters, first value of each. */
    public Map<String, String> getUrlParameterContext() {
        final Map<String, String> parameters = new LinkedHashMap<>();
        request.getParameterMap().forEach((name, values) -> parameters.put(name, values.length > 0 ? values[0] : null));
        return parameters;
    }

    private String resolveMessage(final String key, final String code, final Object[] args) {
        return messageSource.getMessage(key, args, code, LocaleContextHolder.getLocale());
    }
}
