/*
 * Settings page with three parts. A version panel shows the application version. A signature form
 * holds a background image preview, an upload input, a reset button and a macOS token library
 * path. A proxy form holds the proxy type, host, port and credentials. Both forms submit to
 * "/save", and the base class hides the message for a successful save. Changing the proxy type
 * drives the visibility and required flags of the proxy fields, which start hidden. The Settings
 * edition model is stored as given through setEditionModel. The bean is lazy and request scoped.
 */
package info.seltanix.awsign.view.impl;

import fr.valnoren.boot.data.source.EnumDataSource;
import fr.valnoren.boot.net.Proxy;
import fr.valnoren.boot.spring.ApplicationContext;
import fr.valnoren.boot.ui.Button;
import fr.valnoren.boot.ui.Form;
import fr.valnoren.boot.ui.Input;
import fr.valnoren.boot.ui.button.IconButton;
import fr.valnoren.boot.ui.button.SimpleButton;
import fr.valnoren.boot.ui.button.SubmitButton;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.ui.display.Image;
import fr.valnoren.boot.ui.display.Label;
import fr.valnoren.boot.ui.form.FormPanel;
import fr.valnoren.boot.ui.form.input.FileUploader;
import fr.valnoren.boot.ui.form.input.NumberBox;
import fr.valnoren.boot.ui.form.input.PasswordBox;
import fr.valnoren.boot.ui.form.input.TextBox;
import fr.valnoren.boot.ui.form.input.selection.SelectionBox;
import fr.valnoren.boot.ui.panel.CardPanel;
import fr.valnoren.boot.ui.util.Size;

import info.seltanix.awsign.model.settings.Settings;
import info.seltanix.awsign.view.AbstractPublicView;
import info.seltanix.awsign.view.SettingsEditionView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

@Lazy
@RequestScope
@Component
public class SettingsEditionViewImpl extends AbstractPublicView implements SettingsEditionView {

    /**
     * Message keys for the form and panel titles, resolved through getMessage in initComponents.
     */
    private static final String SIGNATURE_FORM_NAME_MESSAGE_CODE = "signatureFormName";
    private static final String PROXY_FORM_NAME_MESSAGE_CODE = "proxyFormName";
    private static final String VERSION_PANEL_NAME_MESSAGE_CODE = "versionPanelName";

    /**
     * The model is held by reference; this class neither copies nor checks it.
     */
    private Settings editionModel;

    private CardPanel versionPanel;
    private Label versionLabel;

    private FormPanel signatureFormPanel;
    private Image signatureBackgroundImage;
    private FileUploader signatureBackgroundFileInput;
    private Button signatureBackgroundResetButton;
    private Input<String> signatureMacOsTokenLibraryPathInput;

    private FormPanel proxyFormPanel;
    private SelectionBox<Proxy.Type> proxyTypeInput;
    private Input<String> proxyHostInput;
    /**
     * The port input holds a Short, which matches the NumberBox created for it.
     */
    private Input<Short> proxyPortInput;
    private Input<String> proxyUserNameInput;
    private Input<String> proxyUserPasswordInput;
    private SimpleButton cancelButton;
    private Button saveProxyButton;
    private Button saveSignatureButton;

    /**
     * Returns the proxy form panel as the view's Form. The signature form is reached only through
     * getSignatureFormPanel.
     */
    public Form getForm() {
        return proxyFormPanel;
    }

    @Override
    public void setSignatureBackgroundImageSource(String source) {
        signatureBackgroundImage.setSource(source);
        // Each call sets the source and reapplies a fixed 200 by 90 pixel size.
        signatureBackgroundImage.setWidth(Size.pixels(200));
        signatureBackgroundImage.setHeight(Size.pixels(90));
    }

    @Override
    public void setSignatureBackgroundImageResetAction(Runnable action) {
        // Each call adds another click handler, so calling it twice makes one click run both
        // actions.
        signatureBackgroundResetButton.addClickEventHandler(event -> action.run());
    }

    @Override
    public void setProxySettingVisible(boolean visible) {
        proxyHostInput.setVisible(visible);
        // Host and port switch visibility and required together, so a hidden field can never block
        // submission. User name and password only switch visibility and stay optional.
        proxyHostInput.setRequired(visible);
        proxyPortInput.setVisible(visible);
        proxyPortInput.setRequired(visible);
        proxyUserNameInput.setVisible(visible);
        proxyUserPasswordInput.setVisible(visible);
    }

    @Override
    protected void initComponents() {
        // super runs first so that the shared dialog and tabs exist before the forms are built.
        super.initComponents();
        versionPanel = new CardPanel(getMessage(VERSION_PANEL_NAME_MESSAGE_CODE));
        // The version text is read once, when the view is built.
        versionLabel = new Label(ApplicationContext.getApplicationVersion());

        //
        // Signature
        //

        signatureFormPanel = new FormPanel(getMessage(SIGNATURE_FORM_NAME_MESSAGE_CODE));
        // The signature form and the proxy form both submit to "/save".
        signatureFormPanel.setSubmitCommand(new RouteCommand("/save", true));

        signatureBackgroundImage = new Image();
        signatureBackgroundFileInput = new FileUploader("signature.backgroundFile");
        signatureBackgroundFileInput.setAutoSubmit(false);
        // Only image MIME types are offered in the file picker.
        signatureBackgroundFileInput.setAcceptTypes("image/*");
        signatureBackgroundResetButton = new IconButton("/images/icons/delete.svg");
        signatureMacOsTokenLibraryPathInput = new TextBox("signature.macOsTokenLibraryPath");
        saveSignatureButton = new SubmitButton(getCommandMessage("save"));

        proxyFormPanel = new FormPanel(getMessage(PROXY_FORM_NAME_MESSAGE_CODE));
        proxyFormPanel.setSubmitCommand(new RouteCommand("/save", true));

        // The choices are the constants of Proxy.Type.
        proxyTypeInput = new SelectionBox<>("proxy.type", new EnumDataSource<>(Proxy.Type.class));
        proxyTypeInput.addValueChangeEventHandler(event -> {
            Proxy.Type proxyType = event.getValue();
            // Worked cases: DIRECT and SYSTEM give false, so the fields are hidden and not required;
            // any other type gives true. A null value also gives true.
            setProxySettingVisible(proxyType != Proxy.Type.DIRECT && proxyType != Proxy.Type.SYSTEM);
        });

        proxyHostInput = new TextBox("proxy.host");
        proxyPortInput = new NumberBox("proxy.port");
        proxyUserNameInput = new TextBox("proxy.userName");
        proxyUserPasswordInput = new PasswordBox("proxy.userPassword");

        saveProxyButton = new SubmitButton(getCommandMessage("save"));

        cancelButton = new SimpleButton(getCommandMessage("cancel"));
        // Cancel routes back to "/edit" and is styled as a secondary button.
        cancelButton.setCommand(new RouteCommand("/edit", true));
        cancelButton.setPrimary(false);

        // This must come after all four proxy inputs exist. The fields stay hidden until the type
        // input reports a change, whatever proxy type the model holds.
        setProxySettingVisible(false);
    }

    @Override
    public Settings getEditionModel() {
        return editionModel;
    }

    @Override
    public void setEditionModel(final Settings editionModel) {
        // This stores the reference only; nothing here pushes its values into the inputs.
        this.editionModel = editionModel;
    }

    public CardPanel getVersionPanel() {
        return versionPanel;
    }

    public Label getVersionLabel() {
        return versionLabel;
    }

    public FormPanel getSignatureFormPanel() {
        return signatureFormPanel;
    }

    public Image getSignatureBackgroundImage() {
        return signatureBackgroundImage;
    }

    public FileUploader getSignatureBackgroundFileInput() {
        return signatureBackgroundFileInput;
    }

    public Button getSignatureBackgroundResetButton() {
        return signatureBackgroundResetButton;
    }

    public Input<String> getSignatureMacOsTokenLibraryPathInput() {
        return signatureMacOsTokenLibraryPathInput;
    }

    public FormPanel getProxyFormPanel() {
        return proxyFormPanel;
    }

    public SelectionBox<Proxy.Type> getProxyTypeInput() {
        return proxyTypeInput;
    }

    public Input<String> getProxyHostInput() {
        return proxyHostInput;
    }

    public Input<Short> getProxyPortInput() {
        return proxyPortInput;
    }

    public Input<String> getProxyUserNameInput() {
        return proxyUserNameInput;
    }

    public Input<String> getProxyUserPasswordInput() {
        return proxyUserPasswordInput;
    }

    public SimpleButton getCancelButton() {
        return cancelButton;
    }

    public Button getSaveProxyButton() {
        return saveProxyButton;
    }

    public Button getSaveSignatureButton() {
        return saveSignatureButton;
    }

}
