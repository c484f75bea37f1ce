// Stand-in for the in-house framework's standard message sources (fr.valnoren.boot).
package fr.valnoren.boot.i18n;

import fr.valnoren.boot.bean.ApplicationContextHolder;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

/** Message sources over the application's messages. */
public final class StandardMessageSources {

    private StandardMessageSources() {
    }

    /** Messages of a model's properties: {@code model.<model class, first letter lower>.<code>}. */
    public static MessageSource forModel(final Class<?> modelClass) {
        final String prefix = "model." + StringUtils.uncapitalize(modelClass.getSimpleName()) + ".";
        return (code, args) -> ApplicationContextHolder.getContext()
                .getMessage(prefix + code, args, code, LocaleContextHolder.getLocale());
    }
}
