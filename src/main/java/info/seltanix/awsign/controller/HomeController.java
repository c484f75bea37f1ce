/*
 * Handles GET requests for the site root. Each request posts a user-access event and then a
 * navigation event for "/" to the dispatch event bus, and then redirects to the signature route.
 */
package info.seltanix.awsign.controller;

import fr.valnoren.boot.mvc.controller.DispatchController;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.mvc.event.NavigationEvent;
import fr.valnoren.boot.mvc.event.UserAccessEvent;
import fr.valnoren.boot.ui.command.RouteCommand;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller for the application home page.
 */
@Controller
@RequestMapping("/")
public class HomeController
        extends DispatchController {

    @Lazy
    @Autowired
    public HomeController(final DispatchEventBus eventBus) {
        super(eventBus);
    }

    /*-------------------------------------------------------------------------
     * ACTIONS
     *-----------------------------------------------------------------------*/

    @GetMapping
    public String startRoute() {
        // The access event is posted before the navigation event, and both are posted before the
        // redirect is returned.
        getEventBus().postEvent(new UserAccessEvent());
        getEventBus().postEvent(new NavigationEvent("/"));

        return redirectToRoute(new RouteCommand(Routes.SIGNATURE, false));
    }

}
