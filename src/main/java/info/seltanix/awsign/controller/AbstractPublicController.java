/*
 * Base controller for the public pages, sharing a start-up gate, installer link building,
 * signature-format choice and archive-name expansion. isStartable checks the application version
 * first and then the license, and tells the view why it stops. Two exception handlers each
 * redirect. Version and license errors become a failed connect event and a redirect to settings.
 * Authorization errors become a redirect to a configured URL. The application bean is looked up
 * from the component registry on each call rather than injected.
 */
package info.seltanix.awsign.controller;

import fr.valnoren.boot.cdi.Component;
import fr.valnoren.boot.convert.ConversionService;
import fr.valnoren.boot.enterprise.dms.DocumentManager;
import fr.valnoren.boot.enterprise.licensing.ApplicationLicenseManager;
import fr.valnoren.boot.enterprise.licensing.LicenseManager;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.enterprise.versioning.ApplicationVersionManager;
import fr.valnoren.boot.enterprise.versioning.VersionManager;
import fr.valnoren.boot.io.FilePaths;
import fr.valnoren.boot.mvc.controller.AbstractController;
import fr.valnoren.boot.mvc.event.CommandExecutionEvent;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.spring.ApplicationContext;
import fr.valnoren.boot.tasking.ExecutionStatus;
import fr.valnoren.boot.text.SimpleVariableExpander;
import fr.valnoren.boot.text.VariableExpander;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.util.Version;
import fr.valnoren.boot.web.Urls;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.view.Commands;
import info.seltanix.awsign.view.PublicView;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public class AbstractPublicController<V extends PublicView> extends AbstractController<V> {

    private static final String INSTALLER_FILE_NAME_WITHOUT_EXTENSION = "AWSignSetup";

    private final ApplicationLicenseManager licenseManager;
    private final ApplicationVersionManager versionManager;
    private final VariableExpander pathVariableExpander;

    protected AwSignApplication getApplication() {
        return Component.get(AwSignApplication.class);
    }

    @Lazy
    @Autowired
    public AbstractPublicController(DispatchEventBus eventBus, V view,
                                    @NonNull ApplicationLicenseManager licenseManager,
                                    @NonNull ApplicationVersionManager versionManager) {
        super(eventBus, view);
        this.licenseManager = licenseManager;
        this.versionManager = versionManager;
        // Expansion uses '@' as the variable marker and a named conversion service from the
        // component registry to turn values such as the date-time into text.
        this.pathVariableExpander = new SimpleVariableExpander('@',
                Component.get("pathVariableConversionService", ConversionService.class));
    }

    protected boolean isStartable() throws Exception {
        var view = getView();
        var currentVersion = ApplicationContext.getApplicationVersion();
        var lastVersion = versionManager.getLastVersion();
        // If the running version is older than the latest one, start-up stops before the license
        // is checked, and the view offers the installer for the latest version instead.
        if (currentVersion.compareTo(lastVersion) < 0) {
            view.showLastVersionDownloadLink(createInstallerDownloadUrl(lastVersion));
            return false;
        }
        if (!licenseManager.isUsageAllowed()) {
            view.showInvalidLicenseMessage();
            return false;
        }
        return true;
    }

    protected String createInstallerDownloadUrl(@NonNull Version version) {
        // The file name is the base name, a dash and the version text with the exe extension,
        // joined to the configured download base URL.
        var installerFileName = FilePaths.createName(INSTALLER_FILE_NAME_WITHOUT_EXTENSION + "-" + version.toString(), "exe");
        return Urls.create(getApplication().getInstallerDownloadBaseUrl().toString(), installerFileName);
    }

    protected SignatureFormat resolveSignatureFormat(String fileName) {
        // Only a pdf extension yields PAdES; every other file name gets CAdES.
        return FilePaths.hasExtension(fileName, "pdf") ? SignatureFormat.PADES : SignatureFormat.CADES;
    }

    protected String expandArchiveFileName(@NonNull String expandableFileName) {
        // Both values are taken at call time, so each call gets a fresh millisecond id and
        // timestamp.
        Map<String, Object> propertyMap = Map.of(
                AwSignApplication.DOWNLOAD_ID_PROPERTY_NAME, Long.toString(System.currentTimeMillis()),
                AwSignApplication.DATE_TIME_PROPERTY_NAME, LocalDateTime.now()
        );
        return pathVariableExpander.expand(expandableFileName, propertyMap);
    }

    @ExceptionHandler({
            VersionManager.Exception.class,
            LicenseManager.Exception.class
    })
    protected String onConnectionException(Exception ex, RedirectAttributes redirectAttributes) {
        // The failure event is attached to the redirect attributes so it travels with the redirect
        // to the settings route.
        getEventBus().postEvent(
                new CommandExecutionEvent(Commands.CONNECT, ExecutionStatus.FAILURE, ex.getLocalizedMessage()),
                redirectAttributes
        );
        return redirectToRoute(new RouteCommand(Routes.SETTINGS, false).toLink());
    }

    @ExceptionHandler(DocumentManager.AuthorizationException.class)
    protected String onAuthorizationException() {
        // The target comes from the application's authorization-denied URL instead of a fixed
        // route.
        return redirectToRoute(new RouteCommand(getApplication().getAuthorizationDeniedRedirectUrl().toString(), false).toLink());
    }
}
