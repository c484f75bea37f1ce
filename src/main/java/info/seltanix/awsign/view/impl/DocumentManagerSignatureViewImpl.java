/*
 * Signature view used when the profile that also hides the verification tab is active. It is
 * registered as the lazy, request-scoped "signatureView" bean in place of
 * FileSystemSignatureViewImpl. It replaces the base handling of command results: connect results
 * and failed saves are ignored. Every other result gets a dialog whose validate command posts an
 * exit request to the page on success, or routes to "/" on failure. The table lists document
 * metadata.
 */
package info.seltanix.awsign.view.impl;

import fr.valnoren.boot.i18n.MessageSource;
import fr.valnoren.boot.i18n.StandardMessageSources;
import fr.valnoren.boot.mvc.event.CommandExecutionEvent;
import fr.valnoren.boot.mvc.util.CommandResult;
import fr.valnoren.boot.tasking.ExecutionStatus;
import fr.valnoren.boot.ui.Command;
import fr.valnoren.boot.ui.command.JavaScriptCommand;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.ui.data.DataColumn;
import fr.valnoren.boot.ui.data.DataTable;
import fr.valnoren.boot.ui.dialog.MessageDialog;
import fr.valnoren.boot.ui.rendering.CellRenderers;
import fr.valnoren.boot.util.Resources;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.model.DocumentSignature;
import info.seltanix.awsign.view.AbstractSignatureView;
import info.seltanix.awsign.view.Commands;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * The other implementation uses the negated profile, so only one "signatureView" bean exists for
 * any set of profiles.
 */
@Profile(AwSignApplication.VALNOREN_PROFILE)
@Lazy
@RequestScope
@Component(AwSignApplication.SIGNATURE_VIEW)
public class DocumentManagerSignatureViewImpl extends AbstractSignatureView {

    @Override
    protected void onCommandExecutionEvent(CommandExecutionEvent event) {
        CommandResult result = event.getResult();
        String commandId = result.getCommandId();
        ExecutionStatus status = result.getStatus();
        Command validationCommand;

        // Worked cases: "connect" with any status returns; "save" with FAILURE returns; "save"
        // with SUCCESS goes on and shows a dialog, which the base class would have hidden.
        if (commandId.equals(Commands.CONNECT) || (commandId.equals("save") && status == ExecutionStatus.FAILURE)) {
            return;
        }

        // Any status other than SUCCESS or FAILURE throws from inside the listener, but only after
        // the early return, so connect results never throw.
        switch (status) {
            case SUCCESS:
                // On success, validating the dialog posts a message of type ExitRequest to the
                // current window with target origin '*'.
                validationCommand = new JavaScriptCommand("window.postMessage({ '@type': 'ExitRequest' }, '*')");
                break;

            case FAILURE:
                validationCommand = new RouteCommand("/", true);
                break;

            default:
                throw new IllegalStateException("Unexpected execution status.");
        }

        MessageDialog messageDialog = getMessageDialog();
        // The validate command is set before show so that it replaces whatever command an earlier
        // dialog left behind.
        messageDialog.setValidateCommand(validationCommand);
        messageDialog.show(getCommandMessage(Resources.getPropertyPath(commandId, status.name().toLowerCase()), result.getText()));
    }

    @Override
    protected List<DataTable.Column> createDataTableColumns() {
        // Column headers come from the DocumentSignature model messages; the widths are fixed
        // strings, and columns without one are left unsized.
        MessageSource messageSource = StandardMessageSources.forModel(DocumentSignature.class);
        DataColumn fileLengthColumn = new DataColumn("documentInfo.fileSize", messageSource, "50px");
        // The size column shows the file size as a formatted label rather than the raw number.
        fileLengthColumn.setCellRenderer(CellRenderers.forFileSizeLabel());

        return List.of(
                new DataColumn("documentInfo.name", messageSource),
                new DataColumn("documentInfo.fileName", messageSource),
                fileLengthColumn,
                new DataColumn("documentInfo.createdBy", messageSource, "100px"),
                new DataColumn("documentInfo.createdAt", messageSource, "60px"),
                new DataColumn("format", messageSource, "50px")
        );
    }

}
