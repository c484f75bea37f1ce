// Stand-in for the in-house framework's button (fr.valnoren.boot).
package fr.valnoren.boot.ui;

import fr.valnoren.boot.ui.event.ClickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

/** A button; its click handlers run when a request names it (see UiEvents). */
@Getter
public abstract class Button extends AbstractComponent {

    private final String label;
    @Setter
    private boolean enabled = true;
    private final List<Consumer<ClickEvent>> clickEventHandlers = new ArrayList<>();

    protected Button(final String label) {
        this.label = label;
    }

    public void addClickEventHandler(final Consumer<ClickEvent> handler) {
        clickEventHandlers.add(handler);
    }
}
