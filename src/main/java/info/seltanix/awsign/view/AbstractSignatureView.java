/*
 * Base for the signature list page. It holds a table and a numeric pager fed by one
 * DocumentSignature source, an information alert, a signature form with a certificate selection
 * and a PIN box that submits to "/sign", and a sign button. Subclasses supply the table columns
 * through createDataTableColumns, which is called from inside initComponents.
 * setSignCertificateDataSource either fills the certificate choices or, when there are none, shows
 * a dialog and leaves the input untouched. All fields are null until initComponents has run.
 */
package info.seltanix.awsign.view;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.ui.Button;
import fr.valnoren.boot.ui.Input;
import fr.valnoren.boot.ui.button.SubmitButton;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.ui.data.DataPager;
import fr.valnoren.boot.ui.data.DataTable;
import fr.valnoren.boot.ui.data.NumericDataPager;
import fr.valnoren.boot.ui.dialog.MessageDialog;
import fr.valnoren.boot.ui.display.Alert;
import fr.valnoren.boot.ui.form.FormPanel;
import fr.valnoren.boot.ui.form.input.PasswordBox;
import fr.valnoren.boot.ui.form.input.selection.SelectionBox;
import fr.valnoren.boot.ui.form.input.selection.SingleSelectionInput;
import fr.valnoren.boot.ui.panel.CardPanel;
import fr.valnoren.boot.util.Resources;

import info.seltanix.awsign.controller.CommandRoutes;
import info.seltanix.awsign.model.DocumentSignature;

import java.util.List;

public abstract class AbstractSignatureView extends AbstractPublicView implements SignatureView {

    private CardPanel listPanel;
    private DataTable<DocumentSignature> dataTable;
    private DataPager dataPager;
    private Alert alert;

    private FormPanel signatureFormPanel;
    private SingleSelectionInput<SignatureCertificate> certificateInput;
    private Input<String> certificatePinInput;

    /**
     * This field is protected so subclasses can change its enabled state directly;
     * FileSystemSignatureViewImpl disables it during setup.
     */
    protected Button signButton;

    @Override
    public DataSource<DocumentSignature> getDataSource() {
        // Returns whatever source the table was last given through setDataSource.
        return dataTable.getDataSource();
    }

    @Override
    public void setDataSource(DataSource<DocumentSignature> dataSource) {
        // The table and the pager get the same source so that the rows shown and the page count
        // agree. This needs initComponents to have run first.
        dataTable.setDataSource(dataSource);
        dataPager.setDataSource(dataSource);
    }

    @Override
    public void setSignCertificateDataSource(DataSource<SignatureCertificate> dataSource) {
        // A null source throws here. With zero certificates, the user sees the "requestKeyMessage"
        // dialog and the return keeps the empty source off the input.
        if (dataSource.getItemCount() == 0) {
            MessageDialog messageDialog = getMessageDialog();
            messageDialog.setValidateCommand(new RouteCommand("", true));
            messageDialog.show(getMessage("requestKeyMessage"));
            return;
        }

        certificateInput.setDataSource(dataSource);
    }

    @Override
    protected void initComponents() {
        // super runs first so that the dialog, the spinner and the tabs exist before this class
        // adds its own parts.
        super.initComponents();
        listPanel = new CardPanel(getMessage("description"));
        // The subclass override runs here, before the subclass's own initComponents continues, so
        // it must not rely on fields that the subclass sets later.
        dataTable = new DataTable<>(createDataTableColumns());

        dataPager = new NumericDataPager(getUrlParameterContext());

        alert = new Alert();
        // The alert is shown right away with the "documentList"/"description" text.
        alert.show(Alert.Type.INFORMATION, getMessage(Resources.getPropertyPath("documentList", "description")));

        signatureFormPanel = new FormPanel(getMessage("signatureFormName"), "signatureFormData");
        certificateInput = new SelectionBox<>("certificate");
        certificatePinInput = new PasswordBox("certificatePin");

        // Submitting the signature form goes to the "/sign" route.
        signatureFormPanel.setSubmitCommand(new RouteCommand(CommandRoutes.SIGN, true));
        // The button label comes from the command message for Commands.SIGN.
        signButton = new SubmitButton(getCommandMessage(Commands.SIGN));
    }

    /**
     * Called exactly once, during initComponents. The returned list becomes the table's columns.
     */
    protected abstract List<DataTable.Column> createDataTableColumns();

    public CardPanel getListPanel() {
        return listPanel;
    }

    public DataTable<DocumentSignature> getDataTable() {
        return dataTable;
    }

    public DataPager getDataPager() {
        return dataPager;
    }

    public Alert getAlert() {
        return alert;
    }

    public FormPanel getSignatureFormPanel() {
        return signatureFormPanel;
    }

    public SingleSelectionInput<SignatureCertificate> getCertificateInput() {
        return certificateInput;
    }

    public Input<String> getCertificatePinInput() {
        return certificatePinInput;
    }

    public Button getSignButton() {
        return signButton;
    }

}
