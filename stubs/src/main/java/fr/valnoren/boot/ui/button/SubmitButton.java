// Stand-in for the in-house framework's submit button (fr.valnoren.boot).
package fr.valnoren.boot.ui.button;

import fr.valnoren.boot.ui.Button;

/** A button that submits its form. */
public class SubmitButton extends Button {

    public SubmitButton(final String label) {
        super(label);
    }
}
