/*
 * Catches any exception thrown by controllers (this is a controller advice handling Exception),
 * tags it with a random id, posts an ErrorEvent on the dispatch bus, then renders the error view
 * with the id and trace. A direct GET on /error has no exception to show, so it is redirected to
 * the settings route.
 */
package info.seltanix.awsign.controller;

import fr.valnoren.boot.mvc.controller.AbstractController;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.mvc.view.ErrorView;
import fr.valnoren.boot.ui.command.RouteCommand;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.event.ErrorEvent;

import java.util.UUID;

import lombok.NonNull;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller de la vue d'erreur
 */
@ControllerAdvice
@Controller(AwSignApplication.ERROR_CONTROLLER)
@RequestMapping("/error")
public class ErrorController extends AbstractController<ErrorView> {
    protected ErrorController(final DispatchEventBus eventBus, @NonNull final ErrorView view) {
        super(eventBus, view);
    }

    @Override
    @GetMapping
    public String startRoute(final Model springModel, final RedirectAttributes redirectAttributes) {
        return redirectToRoute(new RouteCommand(Routes.SETTINGS, false));
    }


    @ExceptionHandler(Exception.class)
    public String errorHandler(final Model model, final Exception ex) {
        // A random UUID gives each failure a distinct id, shown on the error view and carried in
        // the event so both can be matched.
        final String errorId = UUID.randomUUID().toString();

        final ErrorEvent event = new ErrorEvent(errorId, ex);

        // The event is posted before the view is filled; the view then reads the id and trace back
        // from the event.
        getEventBus().postEvent(event);


        getView().setErrorId(event.getId());
        getView().setErrorMessage(event.getTrace());
        // Renders the error view into the model of the failing request.
        return goToView(getView(), model);
    }
}
