/*
 * Turns application events into MONITOR entries in the event log, with one handler per event type
 * and each handler passing its values to a single private helper. Every entry carries the same
 * user value, a fixed operation label, the simple name of a controller class as source and a route
 * as target. The French message templates hold ${...} placeholders named after the user, context
 * and target values passed beside them.
 */
package info.seltanix.awsign.bean;

import fr.valnoren.boot.enterprise.logging.ApplicationEventLogManager;
import fr.valnoren.boot.enterprise.logging.EventLog;
import fr.valnoren.boot.mvc.event.ConfigurationChangeEvent;
import fr.valnoren.boot.mvc.event.NavigationEvent;
import fr.valnoren.boot.mvc.event.UserAccessEvent;
import fr.valnoren.boot.util.Platform;

import info.seltanix.awsign.controller.AbstractSignatureController;
import info.seltanix.awsign.controller.HomeController;
import info.seltanix.awsign.controller.Routes;
import info.seltanix.awsign.controller.SettingsController;
import info.seltanix.awsign.controller.VerificationController;
import info.seltanix.awsign.event.ErrorEvent;
import info.seltanix.awsign.event.SignatureEvent;
import info.seltanix.awsign.event.VerificationEvent;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationEventLogListener {

    private final ApplicationEventLogManager logger;
    /**
     * Computed once per bean from the platform fingerprint; when no fingerprint is available,
     * every entry records UNKNOWN.
     */
    private final String user = Platform.getInstance().computeFingerprint().orElse("UNKNOWN");

    @Lazy
    @Autowired
    public ApplicationEventLogListener(@NonNull ApplicationEventLogManager applicationEventLogManager) {
        logger = applicationEventLogManager;
    }

    @EventListener({UserAccessEvent.class})
    protected void onUserAccessEvent(UserAccessEvent event) {
        // The browser name becomes the context, which the ${context} placeholder refers to, and
        // the target is always the root route.
        monitor(event.getBrowserName(), "CONNECTION", HomeController.class.getSimpleName(), "/",
                "L'utilisateur ${user} s'est connecté depuis le navigateur ${context}.");
    }

    @EventListener({NavigationEvent.class})
    protected void onNavigationEvent(NavigationEvent event) {
        monitor("Connexion", "NAVIGATION", HomeController.class.getSimpleName(), event.getTarget(),
                "Navigation de l'utilisateur ${user} vers ${target}.");
    }

    @EventListener({SignatureEvent.class})
    protected void onEvent(SignatureEvent event) {
        monitor("Signature", "SIGNATURE", AbstractSignatureController.class.getSimpleName(), Routes.SIGNATURE,
                "L'utilisateur ${user} a signé un document.");
    }

    @EventListener({VerificationEvent.class})
    protected void onEvent(VerificationEvent event) {
        monitor("Vérification", "VERIFICATION", VerificationController.class.getSimpleName(), Routes.VERIFICATION,
                "L'utilisateur ${user} a vérifié un document.");
    }

    @EventListener({ConfigurationChangeEvent.class})
    protected void onEvent(ConfigurationChangeEvent event) {
        // The changed target is appended to a fixed prefix, so a target X gives the context
        // "Configuration X" and the message can name what was modified.
        monitor("Configuration " + event.getTarget(), "CONFIGURATION", SettingsController.class.getSimpleName(),
                Routes.SETTINGS, "L'utilisateur ${user} a modifié la ${context}.");
    }

    @EventListener({ErrorEvent.class})
    protected void onEvent(ErrorEvent event) {
        // The context holds the error id in backticks, followed by the full trace on a new line.
        monitor("ErrorId: `" + event.getId() + "`\n" + event.getTrace(), "UNHANDLED OPERATION",
                SettingsController.class.getSimpleName(), "/error",
                "L'utilisateur ${user} a rencontré une erreur non gérée: ${context}.");
    }

    private void monitor(String context, String operation, String source, String target, String message) {
        // Only the level is fixed here; the null argument is the same for every handler.
        logger.log(EventLog.Level.MONITOR, context, user, operation, source, target, null, message);
    }
}
