// Stand-in for the in-house framework's password input (fr.valnoren.boot).
package fr.valnoren.boot.ui.form.input;

/** A password input. */
public class PasswordBox extends AbstractInput<String> {

    public PasswordBox(final String name) {
        super(name);
    }
}
