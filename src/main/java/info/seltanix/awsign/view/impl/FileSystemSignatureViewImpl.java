/*
 * Signature view used when that profile is not active. Documents are uploaded through a form that
 * submits to "/store-document" and listed with a delete column, then signed. initComponents
 * disables the sign button, and setDataSource enables it once a source with at least one item
 * arrives. Nothing here disables it again, but since the bean is request scoped each new instance
 * starts disabled. A SignatureEvent listener shows a dialog whose validate command routes to the
 * event's download link.
 */
package info.seltanix.awsign.view.impl;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.i18n.MessageSource;
import fr.valnoren.boot.i18n.StandardMessageSources;
import fr.valnoren.boot.tasking.ExecutionStatus;
import fr.valnoren.boot.ui.Input;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.ui.data.CommandColumn;
import fr.valnoren.boot.ui.data.DataColumn;
import fr.valnoren.boot.ui.data.DataTable;
import fr.valnoren.boot.ui.dialog.MessageDialog;
import fr.valnoren.boot.ui.form.FormPanel;
import fr.valnoren.boot.ui.form.data.FileInfo;
import fr.valnoren.boot.ui.form.input.FileUploader;
import fr.valnoren.boot.ui.rendering.CellRenderers;
import fr.valnoren.boot.util.Resources;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.controller.CommandRoutes;
import info.seltanix.awsign.event.SignatureEvent;
import info.seltanix.awsign.model.DocumentSignature;
import info.seltanix.awsign.view.AbstractSignatureView;
import info.seltanix.awsign.view.Commands;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

@Profile("!" + AwSignApplication.VALNOREN_PROFILE)
@Lazy
@RequestScope
@Component(AwSignApplication.SIGNATURE_VIEW)
public class FileSystemSignatureViewImpl extends AbstractSignatureView {

    private FormPanel uploadFormPanel;
    private Input<FileInfo> documentFileInput;

    @Override
    public void setDataSource(DataSource<DocumentSignature> dataSource) {
        // super runs first, so the table and the pager always receive the source, null included,
        // before the button check.
        super.setDataSource(dataSource);

        // A null or empty source leaves the button as it is. On a fresh instance that means
        // disabled. For example, 0 items keeps it off and 3 items turns it on.
        if (dataSource != null && dataSource.getItemCount() > 0) {
            getSignButton().setEnabled(true);
        }
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        uploadFormPanel = new FormPanel(getMessage("uploadFormName"), "uploadFormData");
        // The upload form submits to "/store-document", separately from the signature form built
        // by super.
        uploadFormPanel.setSubmitCommand(new RouteCommand(CommandRoutes.STORE_DOCUMENT, true));
        documentFileInput = new FileUploader("documentFile");

        // The button was created by super.initComponents, so this must come after that call.
        signButton.setEnabled(false);
    }

    /**
     * Spring calls this for every SignatureEvent. The dialog's validate command routes to the
     * download link with the flag false, and the message key is built from "sign", "success" and
     * "documentArchive".
     */
    @EventListener(SignatureEvent.class)
    public void onDocumentArchiveGenerationEvent(SignatureEvent event) {
        MessageDialog messageDialog = getMessageDialog();
        messageDialog.setValidateCommand(new RouteCommand(event.getDownloadLink(), false));
        messageDialog.show(getCommandMessage(Resources.getPropertyPath(Commands.SIGN, ExecutionStatus.SUCCESS.name().toLowerCase(), "documentArchive")));
    }

    @Override
    protected List<DataTable.Column> createDataTableColumns() {
        MessageSource messageSource = StandardMessageSources.forModel(DocumentSignature.class);
        // Only the file name column has a fixed width (250px); the others are left unsized.
        DataColumn fileLengthColumn = new DataColumn("documentInfo.fileSize", messageSource);
        fileLengthColumn.setCellRenderer(CellRenderers.forFileSizeLabel());

        return List.of(
                new DataColumn("documentInfo.fileName", messageSource, "250px"),
                fileLengthColumn,
                new DataColumn("format", messageSource),
                new CommandColumn(null, null, new RouteCommand("/delete", true))
        );
    }

    public FormPanel getUploadFormPanel() {
        return uploadFormPanel;
    }

    public Input<FileInfo> getDocumentFileInput() {
        return documentFileInput;
    }

}
