// Stand-in for the in-house framework's navigation event (fr.valnoren.boot).
package fr.valnoren.boot.mvc.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/** Tells that the user went to a route (the target). */
@Getter
@ToString
@RequiredArgsConstructor
public class NavigationEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final String target;
}
