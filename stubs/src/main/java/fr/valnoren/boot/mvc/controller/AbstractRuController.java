// Stand-in for the in-house framework's read-update controller (fr.valnoren.boot).
package fr.valnoren.boot.mvc.controller;

import fr.valnoren.boot.mvc.View;
import fr.valnoren.boot.mvc.controller.support.PostBackSupport;
import fr.valnoren.boot.mvc.event.ApplicationEvent;
import fr.valnoren.boot.mvc.event.CommandExecutionEvent;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.mvc.util.CommandResult;
import fr.valnoren.boot.mvc.view.EditionView;
import fr.valnoren.boot.tasking.ExecutionStatus;
import fr.valnoren.boot.ui.command.RouteCommand;

import jakarta.servlet.http.HttpServletRequest;

import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.convert.ConversionService;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * A controller that edits one model: its start route shows the edition view ({@code /edit}, also re-rendered on a
 * post-back), {@code /save} binds the posted form onto the model, saves it and reports the outcome on the start page.
 */
public abstract class AbstractRuController<M, V extends View, E extends EditionView<M>> extends AbstractController<V>
        implements PostBackSupport<M> {

    private static final String EDITION_MODEL_ATTRIBUTE = "editionModel";
    private static final String SAVE_COMMAND = "save";

    @Getter
    private final E editionView;

    /** The MVC conversion service, which binds uploaded files to file parts. */
    @Autowired
    @Qualifier("mvcConversionService")
    private ConversionService conversionService;

    protected AbstractRuController(final DispatchEventBus eventBus, final V view, final E editionView) {
        super(eventBus, view);
        this.editionView = editionView;
    }

    @Override
    public String startRoute(final Model springModel, final RedirectAttributes redirectAttributes) throws Exception {
        return editRoute(springModel, redirectAttributes);
    }

    @RequestMapping(value = "/edit", method = {RequestMethod.GET, RequestMethod.POST})
    public String editRoute(final Model springModel, final RedirectAttributes redirectAttributes) throws Exception {
        final M model = loadModel();
        if (isPostBack()) {
            bindRequest(model);
        }
        editionView.setEditionModel(model);
        springModel.addAttribute(EDITION_MODEL_ATTRIBUTE, model);
        onEdit(springModel);
        return goToView(editionView, springModel);
    }

    @PostMapping("/save")
    public String saveRoute(final Model springModel, final RedirectAttributes redirectAttributes) throws Exception {
        final M model = loadModel();
        final BindingResult binding = bindRequest(model);
        CommandResult result;
        try {
            if (binding.hasErrors()) {
                throw new IllegalArgumentException(binding.getFieldErrors().stream().map(FieldError::getField)
                                                          .distinct().collect(Collectors.joining(", ")));
            }
            saveModel(model);
            result = new CommandResult(SAVE_COMMAND, ExecutionStatus.SUCCESS, null);
        } catch (Exception ex) {
            result = new CommandResult(SAVE_COMMAND, ExecutionStatus.FAILURE, ex.getLocalizedMessage());
        }
        getEventBus().postEvent(toApplicationEvent(result, model), redirectAttributes);
        return redirectToRoute(new RouteCommand("", true));
    }

    /** The stored model, else (none, or unreadable) a new one. */
    private M loadModel() throws Exception {
        M model;
        try {
            model = getModel();
        } catch (Exception ex) {
            model = null;
        }
        if (model == null) {
            model = createModel();
        }
        return model;
    }

    /** Binds the posted form onto the model. */
    private BindingResult bindRequest(final M model) {
        final HttpServletRequest request =
                ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        final ServletRequestDataBinder binder = new ServletRequestDataBinder(model, EDITION_MODEL_ATTRIBUTE);
        binder.setConversionService(conversionService);
        // The request held by the context is the raw one: wrap it so that its files bind as MultipartFile
        final boolean unresolvedMultipart = !(request instanceof MultipartRequest)
                && StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/");
        binder.bind(unresolvedMultipart ? new StandardMultipartHttpServletRequest(request) : request);
        return binder.getBindingResult();
    }

    /** A model with the defaults, when none is stored. */
    protected abstract M createModel();

    /** The stored model, or null. */
    protected abstract M getModel() throws Exception;

    protected abstract void saveModel(M model) throws Exception;

    /** Prepares the edition view; the model is under {@code editionModel}. */
    protected abstract void onEdit(Model springModel);

    protected ApplicationEvent toApplicationEvent(final CommandResult result, final M model) {
        return new CommandExecutionEvent(result);
    }
}
