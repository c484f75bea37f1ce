// Stand-in for the in-house framework's input base (fr.valnoren.boot).
package fr.valnoren.boot.ui.form.input;

import fr.valnoren.boot.ui.AbstractComponent;
import fr.valnoren.boot.ui.Input;
import fr.valnoren.boot.ui.event.ValueChangeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

/** An input named as its form field; its value-change handlers run when a request carries a value for it. */
@Getter
public abstract class AbstractInput<T> extends AbstractComponent implements Input<T> {

    private final String name;
    @Setter
    private boolean required;
    private final List<Consumer<ValueChangeEvent<T>>> valueChangeEventHandlers = new ArrayList<>();

    protected AbstractInput(final String name) {
        this.name = name;
    }

    public void addValueChangeEventHandler(final Consumer<ValueChangeEvent<T>> handler) {
        valueChangeEventHandlers.add(handler);
    }
}
