/*
 * Builds the parts every public page shares: a message dialog, an overlay spinner, a card content
 * panel and a tab panel whose tabs point to the "/signature", "/verification" and "/settings"
 * routes. It also shows dialogs for the license and update prompts and for command results.
 * initComponents creates every field, so it must run before any getter or show method; subclasses
 * override it and call super first. onCommandExecutionEvent reacts to every CommandExecutionEvent
 * and shows a result message for all commands except a successful save. Which tabs appear depends
 * on the active profile.
 */
package info.seltanix.awsign.view;

import fr.valnoren.boot.i18n.MessageSource;
import fr.valnoren.boot.mvc.event.CommandExecutionEvent;
import fr.valnoren.boot.mvc.util.CommandResult;
import fr.valnoren.boot.mvc.view.AbstractView;
import fr.valnoren.boot.tasking.ExecutionStatus;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.ui.dialog.MessageDialog;
import fr.valnoren.boot.ui.loader.Spinner;
import fr.valnoren.boot.ui.panel.CardPanel;
import fr.valnoren.boot.ui.panel.TabPanel;
import fr.valnoren.boot.util.Resources;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.controller.Routes;

import java.util.List;

import org.springframework.context.event.EventListener;

public class AbstractPublicView extends AbstractView implements PublicView {

    private static final String SIGNATURE_TAB_NAME = "view.signature.name";
    private static final String VERIFICATION_TAB_NAME = "view.verification.name";
    private static final String SETTINGS_TAB_NAME = "view.settings.name";

    /**
     * The dialog is created in initComponents and shared by every show method here and in
     * subclasses, so a validate command set by one caller stays on it until another caller
     * replaces it.
     */
    private MessageDialog messageDialog;
    private Spinner spinner;
    private CardPanel contentPanel;
    private TabPanel tabPanel;

    protected void initComponents() {
        messageDialog = new MessageDialog();
        spinner = new Spinner();
        spinner.setOverlay(true);

        contentPanel = new CardPanel();

        // Tab labels are resolved from the base message source, while the route paths are fixed
        // strings.
        MessageSource messageSource = getBaseMessageSource();
        List<TabPanel.Tab> tabs;

        TabPanel.Tab signatureTab = new TabPanel.Tab(messageSource.getMessage(SIGNATURE_TAB_NAME), Routes.SIGNATURE);
        TabPanel.Tab verificationTab = new TabPanel.Tab(messageSource.getMessage(VERIFICATION_TAB_NAME), Routes.VERIFICATION);
        TabPanel.Tab settingsTab = new TabPanel.Tab(messageSource.getMessage(SETTINGS_TAB_NAME), Routes.SETTINGS);

        // The document manager profile has no verification tab
        if (isProfileActive(AwSignApplication.VALNOREN_PROFILE)) {
            // List.of gives a fixed, ordered list, so the tab order is exactly the order written
            // here.
            tabs = List.of(signatureTab, settingsTab);

        } else {
            tabs = List.of(signatureTab, verificationTab, settingsTab);
        }

        tabPanel = new TabPanel(tabs);
    }

    @Override
    public void showInvalidLicenseMessage() {
        MessageDialog messageDialog = getMessageDialog();
        // If this ran before initComponents, the dialog would still be null and this line would
        // throw a NullPointerException.
        messageDialog.setValidateCommand(new RouteCommand("", true));
        messageDialog.show(getMessage("requestLicense"));
    }

    @Override
    public void showLastVersionDownloadLink(String lastVersionLink) {
        // A null link shows no dialog at all; any other value, even an empty string, is passed
        // into the "requestUpdate" message.
        if (lastVersionLink == null) {
            return;
        }

        MessageDialog messageDialog = getMessageDialog();
        messageDialog.setValidateCommand(new RouteCommand("", true));
        messageDialog.show(getMessage("requestUpdate", lastVersionLink));
    }

    /**
     * Spring calls this for every CommandExecutionEvent published in the context; subclasses
     * override it to change which results are shown.
     */
    @EventListener(CommandExecutionEvent.class)
    protected void onCommandExecutionEvent(CommandExecutionEvent event) {
        CommandResult result = event.getResult();
        String commandId = result.getCommandId();
        ExecutionStatus status = result.getStatus();

        // commandId must not be null. Worked cases: "save" with SUCCESS shows nothing, "save" with
        // FAILURE shows a message, and "sign" with SUCCESS shows a message.
        if (!(commandId.equals("save") && status == ExecutionStatus.SUCCESS)) {
            MessageDialog messageDialog = getMessageDialog();
            // The message key comes from the command id and the lower-cased status name, for
            // example "sign" and "failure", with the result text passed as an argument. The
            // validate command is not reset here.
            messageDialog.show(getCommandMessage(Resources.getPropertyPath(commandId, status.name().toLowerCase()), result.getText()));

        }
    }

    public MessageDialog getMessageDialog() {
        return messageDialog;
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public CardPanel getContentPanel() {
        return contentPanel;
    }

    public TabPanel getTabPanel() {
        return tabPanel;
    }

}
