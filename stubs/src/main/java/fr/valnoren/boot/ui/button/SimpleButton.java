// Stand-in for the in-house framework's simple button (fr.valnoren.boot).
package fr.valnoren.boot.ui.button;

import fr.valnoren.boot.ui.Button;
import fr.valnoren.boot.ui.Command;

import lombok.Getter;
import lombok.Setter;

/** A button that follows its command, or else runs its click handlers. */
@Getter
@Setter
public class SimpleButton extends Button {

    private Command command;
    private boolean primary = true;

    public SimpleButton(final String label) {
        super(label);
    }
}
