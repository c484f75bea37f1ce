// Stand-in for the in-house framework's alert (fr.valnoren.boot).
package fr.valnoren.boot.ui.display;

import fr.valnoren.boot.ui.AbstractComponent;

import lombok.Getter;

/** A message banner, hidden until shown. */
@Getter
public class Alert extends AbstractComponent {

    public enum Type {
        INFORMATION, WARNING
    }

    private Type type;
    private String text;

    public Alert() {
        setVisible(false);
    }

    public void show(final Type type, final String text) {
        this.type = type;
        this.text = text;
        setVisible(true);
    }
}
