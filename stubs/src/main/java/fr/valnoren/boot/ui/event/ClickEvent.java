// Stand-in for the in-house framework's click event (fr.valnoren.boot).
package fr.valnoren.boot.ui.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** A component was clicked. */
@Getter
@RequiredArgsConstructor
public class ClickEvent {

    private final Object source;
}
