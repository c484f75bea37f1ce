// Stand-in for the in-house framework's number input (fr.valnoren.boot).
package fr.valnoren.boot.ui.form.input;

/** A number input. */
public class NumberBox<N extends Number> extends AbstractInput<N> {

    public NumberBox(final String name) {
        super(name);
    }
}
