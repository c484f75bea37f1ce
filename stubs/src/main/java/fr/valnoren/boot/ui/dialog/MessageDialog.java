// Stand-in for the in-house framework's message dialog (fr.valnoren.boot).
package fr.valnoren.boot.ui.dialog;

import fr.valnoren.boot.ui.AbstractComponent;
import fr.valnoren.boot.ui.Command;

import lombok.Getter;
import lombok.Setter;

/** A dialog showing a message, hidden until shown; validating it runs its command (or closes it). */
@Getter
public class MessageDialog extends AbstractComponent {

    private String text;
    @Setter
    private Command validateCommand;

    public MessageDialog() {
        setVisible(false);
    }

    public void show(final String text) {
        this.text = text;
        setVisible(true);
    }
}
