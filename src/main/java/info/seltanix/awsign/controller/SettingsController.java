/*
 * Edits the application settings. createModel builds defaults from the application-context
 * properties, getModel loads the saved settings file if there is one, and saveModel writes the
 * file and stores any uploaded signature background image. startRoute goes straight to editing.
 * onEdit sets up the background-image reset action, prepares the preview image on first display,
 * and shows the proxy fields only for proxy types other than DIRECT and SYSTEM. Image URLs are
 * served through BlobService from the "applicationStorage" file-system storage, which also
 * receives uploaded images.
 */
package info.seltanix.awsign.controller;

import fr.valnoren.boot.cdi.Component;
import fr.valnoren.boot.mvc.controller.AbstractRuController;
import fr.valnoren.boot.mvc.controller.support.PostBackSupport;
import fr.valnoren.boot.mvc.event.ApplicationEvent;
import fr.valnoren.boot.mvc.event.CommandExecutionEvent;
import fr.valnoren.boot.mvc.event.ConfigurationChangeEvent;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.mvc.util.CommandResult;
import fr.valnoren.boot.net.Proxy;
import fr.valnoren.boot.spring.ApplicationContext;
import fr.valnoren.boot.spring.service.impl.FileSystemStorage;
import fr.valnoren.boot.spring.web.service.BlobService;
import fr.valnoren.boot.tasking.ExecutionStatus;
import fr.valnoren.boot.web.http.HttpClient;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.model.settings.InvalidSettingsException;
import info.seltanix.awsign.model.settings.ProxySettings;
import info.seltanix.awsign.model.settings.Settings;
import info.seltanix.awsign.model.settings.SignatureSettings;
import info.seltanix.awsign.view.SettingsEditionView;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(Routes.SETTINGS)
public class SettingsController
        extends AbstractRuController<Settings, SettingsEditionView, SettingsEditionView>
        implements PostBackSupport<Settings>, BlobService {

    /**
     * The "applicationStorage" storage both receives uploaded background images and backs the blob
     * URLs through getStorage.
     */
    private final FileSystemStorage storage;
    /**
     * May be null; createModel checks for null before using it.
     */
    private final Proxy proxy;

    /**
     * Looks up the application component on every call instead of keeping a reference.
     */
    private AwSignApplication getApplication() {
        return Component.get(AwSignApplication.class);
    }

    @Lazy
    @Autowired
    public SettingsController(final DispatchEventBus eventBus,
                              final SettingsEditionView view,
                              final SettingsEditionView editionView,
                              @Qualifier("applicationStorage") @NonNull final FileSystemStorage fileSystemStorage,
                              final Proxy proxy) {
        // Lombok's @NonNull makes construction fail if the file-system storage is null.
        super(eventBus, view, editionView);
        this.storage = fileSystemStorage;
        this.proxy = proxy;
    }

    /*-------------------------------------------------------------------------
     * ACTIONS
     *-----------------------------------------------------------------------*/

    public String startRoute(final Model springModel, final RedirectAttributes redirectAttributes) throws Exception {
        return editRoute(springModel, redirectAttributes);
    }

    /*-------------------------------------------------------------------------
     * HELPERS
     *-----------------------------------------------------------------------*/

    protected void onEdit(final Model springModel) {
        final AwSignApplication application = getApplication();
        final SettingsEditionView view = getEditionView();
        // The reset action runs later, when it is triggered, and keeps this request's model. It
        // regenerates the image with the reset flag set and points the preview at it again. An
        // IOException is posted as a failed "edit" command event instead of being thrown.
        view.setSignatureBackgroundImageResetAction(
                () -> {
                    try {
                        application.prepareSignatureBackgroundImage(true);
                        view.setSignatureBackgroundImageSource(getSignatureBackgroundUrl());
                    } catch (IOException ex) {
                        getEventBus()
                                .postEvent(
                                        new CommandExecutionEvent("edit",
                                                                  ExecutionStatus.FAILURE, ex.getLocalizedMessage()),
                                        springModel);
                    }
                });

        try {
            // On a postback the image is not prepared again, and the preview source set earlier is
            // kept.
            if (!isPostBack()) {
                application.prepareSignatureBackgroundImage(false);
                view.setSignatureBackgroundImageSource(getSignatureBackgroundUrl());
            }

            // Fails with a NullPointerException when the model has no "editionModel" attribute.
            // The catch below handles only IOException, so this error propagates.
            final Settings settings = Objects.requireNonNull((Settings) springModel.getAttribute("editionModel"));
            // Example: DIRECT or SYSTEM hides the proxy fields, and any other type shows them. If
            // preparing the image throws, this step is skipped.
            view.setProxySettingVisible(settings.getProxy().getType() != Proxy.Type.DIRECT &&
                                        settings.getProxy().getType() != Proxy.Type.SYSTEM);
        } catch (IOException ex) {
            getEventBus()
                    .postEvent(new CommandExecutionEvent("edit",
                                                         ExecutionStatus.FAILURE,
                                                         ex.getLocalizedMessage()),
                               springModel);
        }
    }

    @Override
    protected Settings createModel() {
        // Works on a copy, so the SYSTEM override below does not touch the context's own
        // properties.
        final Properties properties = new Properties();
        properties.putAll(ApplicationContext.getProperties());

        // When the injected proxy reports system mode, the proxy type becomes SYSTEM, whatever
        // value is configured.
        if (proxy != null && proxy.isSystem()) {
            properties.setProperty("boot.proxy.type", Proxy.Type.SYSTEM.name());
        }

        return Settings.load(properties);
    }

    @Override
    protected Settings getModel() throws IOException, InvalidSettingsException {
        // Returns null when no settings file exists. Read and validation errors propagate as
        // exceptions.
        return Settings.find(getApplication().getSettingsFilePath())
                       .orElse(null);
    }

    @Override
    protected void saveModel(final Settings model) throws Exception {
        final AwSignApplication application = getApplication();

        // The settings file is written before the image is stored, so if storing the image fails,
        // the settings stay saved.
        model.save(application.getSettingsFilePath());

        final SignatureSettings signatureSettings = model.getSignature();

        if (signatureSettings != null) {
            final HttpClient.FilePart imageFile = signatureSettings.getBackgroundFile();
            final Path signatureBackgroundImagePath = application.getSignerBackgroundImagePath();

            // An empty upload leaves the current image in place and posts no event.
            if (!imageFile.isEmpty()) {
                // Stored under the file name that getSignatureBackgroundUrl uses as its blob key.
                storage.storeBlob(imageFile, signatureBackgroundImagePath.getFileName().toString());

                // The BACKGROUND change event is posted only after a new image has actually been
                // stored.
                getEventBus().postEvent(new ConfigurationChangeEvent("BACKGROUND"));
            }
        }
    }

    @Override
    protected ApplicationEvent toApplicationEvent(final CommandResult commandResult, final Settings model) {
        // A null model or a model without proxy settings passes the result through unchanged.
        final ProxySettings proxySettings = model != null ? model.getProxy() : null;

        // When proxy settings are present, the result is renamed "saveProxySettings" and keeps its
        // status and message.
        return proxySettings != null ? new CommandExecutionEvent(
                new CommandResult("saveProxySettings",
                                  commandResult.getStatus(), commandResult.getMessage())
        )
                                     : new CommandExecutionEvent(commandResult);
    }

    protected String getSignatureBackgroundUrl() {
        final Path imagePath = getApplication().getSignerBackgroundImagePath();
        final String imageFileName = imagePath.getFileName().toString();

        // The image's file name serves as both the blob key and the download name, and the MIME
        // type is always image/jpeg.
        return createBlobServiceUrl(imageFileName, imageFileName,
                                    "image/jpeg",
                                    false, false);
    }

    @Override
    public FileSystemStorage getStorage() {
        return storage;
    }

}
