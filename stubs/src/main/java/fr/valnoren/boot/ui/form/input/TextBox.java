// Stand-in for the in-house framework's text input (fr.valnoren.boot).
package fr.valnoren.boot.ui.form.input;

/** A text input. */
public class TextBox extends AbstractInput<String> {

    public TextBox(final String name) {
        super(name);
    }
}
