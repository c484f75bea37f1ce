// Stand-in for the in-house framework's simple variable expander (fr.valnoren.boot).
package fr.valnoren.boot.text;

import fr.valnoren.boot.convert.ConversionService;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/** Replaces each {@code <prefix><name>} (the longest name among the values) by its value converted to a string. */
@RequiredArgsConstructor
public class SimpleVariableExpander implements VariableExpander {

    private final char prefix;
    @NonNull
    private final ConversionService conversionService;

    @Override
    public String expand(@NonNull final String template, @NonNull final Map<String, Object> values) {
        if (values.isEmpty()) {
            return template;
        }
        final String names = values.keySet().stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote)
                .collect(Collectors.joining("|"));
        return Pattern.compile(Pattern.quote(String.valueOf(prefix)) + "(" + names + ")").matcher(template)
                .replaceAll(match -> Matcher.quoteReplacement(
                        String.valueOf(conversionService.convert(values.get(match.group(1)), String.class))));
    }
}
