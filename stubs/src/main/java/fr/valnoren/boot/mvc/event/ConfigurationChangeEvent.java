// Stand-in for the in-house framework's configuration change event (fr.valnoren.boot).
package fr.valnoren.boot.mvc.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/** Tells that a part of the configuration (the target) changed. */
@Getter
@ToString
@RequiredArgsConstructor
public class ConfigurationChangeEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final String target;
}
