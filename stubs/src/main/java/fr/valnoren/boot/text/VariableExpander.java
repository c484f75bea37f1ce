// Stand-in for the in-house framework's variable expander (fr.valnoren.boot).
package fr.valnoren.boot.text;

import java.util.Map;

/** Replaces the variables of a template by their values. */
public interface VariableExpander {

    String expand(String template, Map<String, Object> values);
}
