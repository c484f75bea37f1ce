// Stand-in for the in-house framework's dispatch controller (fr.valnoren.boot).
package fr.valnoren.boot.mvc.controller;

import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.ui.command.RouteCommand;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/** A controller that only sends to other routes; it maps no route itself. */
@Getter
@RequiredArgsConstructor
public abstract class DispatchController {

    @NonNull
    private final DispatchEventBus eventBus;

    protected String redirectToRoute(final RouteCommand command) {
        return redirectToRoute(command.toLink());
    }

    protected String redirectToRoute(final String link) {
        return "redirect:" + link;
    }
}
