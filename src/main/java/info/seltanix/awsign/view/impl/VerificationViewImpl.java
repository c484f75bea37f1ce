/*
 * Verification page. Documents are uploaded through a form that submits to "/store-document": the
 * document file first, then, when asked for, its signature file (or the choice to ignore it, for a
 * PDF). The list has a delete column and a verify button, enabled once the list has items. An alert
 * reports an unavailable verification service, with a button that tests it again. A
 * VerificationEvent listener shows each document's result and offers the reports for download.
 */
package info.seltanix.awsign.view.impl;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.i18n.MessageSource;
import fr.valnoren.boot.i18n.StandardMessageSources;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.ui.button.SimpleButton;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.ui.data.CommandColumn;
import fr.valnoren.boot.ui.data.DataColumn;
import fr.valnoren.boot.ui.data.DataPager;
import fr.valnoren.boot.ui.data.DataTable;
import fr.valnoren.boot.ui.data.NumericDataPager;
import fr.valnoren.boot.ui.dialog.MessageDialog;
import fr.valnoren.boot.ui.display.Alert;
import fr.valnoren.boot.ui.form.FormPanel;
import fr.valnoren.boot.ui.form.input.FileUploader;
import fr.valnoren.boot.ui.panel.CardPanel;
import fr.valnoren.boot.ui.rendering.CellRenderers;

import info.seltanix.awsign.controller.CommandRoutes;
import info.seltanix.awsign.event.DocumentFileChangeEvent;
import info.seltanix.awsign.event.IgnoreSignatureFileEvent;
import info.seltanix.awsign.event.TestVerificationServiceEvent;
import info.seltanix.awsign.event.VerificationEvent;
import info.seltanix.awsign.model.DocumentVerification;
import info.seltanix.awsign.view.AbstractPublicView;
import info.seltanix.awsign.view.Commands;
import info.seltanix.awsign.view.VerificationView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Request-scoped and lazy, so each HTTP request builds its own view; the setters and getters use
 * components that stay null until initComponents runs.
 */
@Lazy
@RequestScope
@Component
public class VerificationViewImpl extends AbstractPublicView implements VerificationView {

    /**
     * Handlers only post events on this bus; they never change the view themselves.
     */
    @Autowired
    private DispatchEventBus eventBus;

    private CardPanel listPanel;
    private DataTable<DocumentVerification> dataTable;
    private DataPager dataPager;
    private Alert alert;
    private SimpleButton testServiceButton;
    private SimpleButton verifyButton;

    private FormPanel uploadFormPanel;
    private FileUploader documentFileInput;
    private FileUploader signatureFileInput;
    private SimpleButton ignoreSignatureFileButton;

    /**
     * The table holds the source; the pager gets the same one only through setDataSource.
     */
    @Override
    public DataSource<DocumentVerification> getDataSource() {
        return dataTable.getDataSource();
    }

    /**
     * Table and pager share one source so paging matches the rows shown.
     */
    @Override
    public void setDataSource(DataSource<DocumentVerification> dataSource) {
        dataTable.setDataSource(dataSource);
        dataPager.setDataSource(dataSource);
        // A null or empty source disables verifying; one item or more enables it.
        verifyButton.setEnabled(dataSource != null && dataSource.getItemCount() > 0);
    }

    @Override
    public void setVerificationServiceAvailable(boolean verificationServiceAvailable) {
        // Hiding clears a warning left by an earlier failed test of the service.
        if (verificationServiceAvailable) {
            alert.setVisible(false);
        } else {
            // A failure shows a WARNING with the serviceUnavailable message.
            alert.show(Alert.Type.WARNING, getMessage("serviceUnavailable"));
        }
    }

    @Override
    public void setSignatureFileInputVisible(boolean signatureFileInputVisible) {
        signatureFileInput.setVisible(signatureFileInputVisible);
    }

    @Override
    public void setIgnoreSignatureFile(boolean ignoreSignatureFile) {
        // The flag drives only the button's visibility; the choice itself comes later, as an
        // IgnoreSignatureFileEvent posted on click.
        ignoreSignatureFileButton.setVisible(ignoreSignatureFile);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        listPanel = new CardPanel(getMessage("description"));
        dataTable = new DataTable<>(createDataTableColumns());
        dataPager = new NumericDataPager(getUrlParameterContext());

        alert = new Alert();
        testServiceButton = new SimpleButton(getCommandMessage(Commands.TEST_VERIFICATION_SERVICE));
        // The click runs no test itself; it only posts a TestVerificationServiceEvent.
        testServiceButton.addClickEventHandler(event -> eventBus.postEvent(new TestVerificationServiceEvent()));

        verifyButton = new SimpleButton(getCommandMessage(Commands.VERIFY));
        verifyButton.setCommand(new RouteCommand(CommandRoutes.VERIFY, true));
        // Stays disabled until setDataSource receives a source with at least one item.
        verifyButton.setEnabled(false);

        uploadFormPanel = new FormPanel(getMessage("uploadFormName"), "uploadFormData");
        // The form's field names documentFile and signatureFile name the uploaded files in the
        // submitted data.
        uploadFormPanel.setSubmitCommand(new RouteCommand(CommandRoutes.STORE_DOCUMENT, true));
        documentFileInput = new FileUploader("documentFile");
        // Each newly chosen document file posts its FileInfo in a DocumentFileChangeEvent.
        documentFileInput.addValueChangeEventHandler(
                event -> eventBus.postEvent(new DocumentFileChangeEvent(event.getValue())));
        signatureFileInput = new FileUploader("signatureFile");
        // Hidden at first; only setSignatureFileInputVisible shows it.
        signatureFileInput.setVisible(false);

        ignoreSignatureFileButton = new SimpleButton(getMessage("ignoreSignatureFile"));
        // Secondary style, hidden until setIgnoreSignatureFile(true).
        ignoreSignatureFileButton.setPrimary(false);
        ignoreSignatureFileButton.setVisible(false);
        ignoreSignatureFileButton.addClickEventHandler(event -> eventBus.postEvent(new IgnoreSignatureFileEvent()));
    }

    /**
     * Columns read properties of DocumentVerification by path, nested ones through a dot, with
     * headers from that model's message source.
     */
    private List<DataTable.Column> createDataTableColumns() {
        MessageSource messageSource = StandardMessageSources.forModel(DocumentVerification.class);
        DataColumn fileLengthColumn = new DataColumn("documentInfo.fileSize", messageSource);
        // The size column shows the raw number as a file-size label.
        fileLengthColumn.setCellRenderer(CellRenderers.forFileSizeLabel());

        // The last column has no header and no property; each row's command routes to /delete.
        return List.of(
                new DataColumn("documentInfo.fileName", messageSource, "250px"),
                fileLengthColumn,
                new DataColumn("format", messageSource),
                new CommandColumn(null, null, new RouteCommand("/delete", true))
        );
    }

    /**
     * Spring calls this for every VerificationEvent: the dialog lists each document's result and its
     * validate command downloads the reports.
     */
    @EventListener(VerificationEvent.class)
    public void onVerificationEvent(VerificationEvent event) {
        // One line per result; for example report.pdf with REPORT_GENERATED gives "report.pdf : "
        // then the status.REPORT_GENERATED message, lines joined by newlines, so no results give
        // an empty text.
        String results = event.getResults().stream()
                .map(result -> result.getFileName() + " : " + getMessage("status." + result.getStatus().name()))
                .collect(Collectors.joining("\n"));
        MessageDialog messageDialog = getMessageDialog();
        // Validating routes to the event's download link; the flag is false here, where the page's
        // other RouteCommands pass true.
        messageDialog.setValidateCommand(new RouteCommand(event.getDownloadLink(), false));
        messageDialog.show(getMessage("results", results));
    }

    /**
     * Each of these getters returns null before initComponents has run.
     */
    public CardPanel getListPanel() {
        return listPanel;
    }

    public DataTable<DocumentVerification> getDataTable() {
        return dataTable;
    }

    public DataPager getDataPager() {
        return dataPager;
    }

    public Alert getAlert() {
        return alert;
    }

    public SimpleButton getTestServiceButton() {
        return testServiceButton;
    }

    public SimpleButton getVerifyButton() {
        return verifyButton;
    }

    public FormPanel getUploadFormPanel() {
        return uploadFormPanel;
    }

    public FileUploader getDocumentFileInput() {
        return documentFileInput;
    }

    public FileUploader getSignatureFileInput() {
        return signatureFileInput;
    }

    public SimpleButton getIgnoreSignatureFileButton() {
        return ignoreSignatureFileButton;
    }

}
