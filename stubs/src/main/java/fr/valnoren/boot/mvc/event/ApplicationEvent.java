// Stand-in for the in-house framework's application event (fr.valnoren.boot).
package fr.valnoren.boot.mvc.event;

import fr.valnoren.boot.ui.event.DispatchableEvent;

import java.io.Serializable;

/** Base of the application's events; serializable so that it can wait in flash attributes across a redirect. */
public class ApplicationEvent implements DispatchableEvent, Serializable {

    private static final long serialVersionUID = 1L;
}
