// Stand-in for the in-house framework's value change event (fr.valnoren.boot).
package fr.valnoren.boot.ui.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The value an input received from the request. */
@Getter
@RequiredArgsConstructor
public class ValueChangeEvent<T> {

    private final Object source;
    private final T value;
}
