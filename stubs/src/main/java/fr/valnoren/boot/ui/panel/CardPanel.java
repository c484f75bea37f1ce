// Stand-in for the in-house framework's card panel (fr.valnoren.boot).
package fr.valnoren.boot.ui.panel;

import fr.valnoren.boot.ui.AbstractComponent;

import lombok.Getter;

/** A card with an optional title; the page lays out its content. */
@Getter
public class CardPanel extends AbstractComponent {

    private final String title;

    public CardPanel() {
        this(null);
    }

    public CardPanel(final String title) {
        this.title = title;
    }
}
