// Stand-in for the in-house framework's label (fr.valnoren.boot).
package fr.valnoren.boot.ui.display;

import fr.valnoren.boot.ui.AbstractComponent;

import lombok.Getter;

/** A text: the string form of a value. */
@Getter
public class Label extends AbstractComponent {

    private final String text;

    public Label(final Object value) {
        this.text = String.valueOf(value);
    }
}
