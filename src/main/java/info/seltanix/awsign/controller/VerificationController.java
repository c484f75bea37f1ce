/*
 * Runs a signature verification page where users queue uploaded documents and then verify them all
 * in one step. Three boxes hold the shared state: whether the verification service is available, a
 * document that is waiting to be paired with a signature file, and the list of queued
 * verifications. An uploaded document stays pending until a later post adds a CAdES signature file
 * or the ignore-signature event queues it as PAdES. The verify route sends each queued entry to
 * the signature manager client and collects the PDF reports into a zip archive. It then posts the
 * per-document results and a download URL as an event and clears the queue.
 */
package info.seltanix.awsign.controller;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.data.source.InMemoryDataSource;
import fr.valnoren.boot.enterprise.dms.DocumentArchive;
import fr.valnoren.boot.enterprise.dms.DocumentInfo;
import fr.valnoren.boot.enterprise.dms.manifest.JsonManifest;
import fr.valnoren.boot.enterprise.licensing.ApplicationLicenseManager;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.enterprise.signing.SignatureManager;
import fr.valnoren.boot.enterprise.versioning.ApplicationVersionManager;
import fr.valnoren.boot.functional.Box;
import fr.valnoren.boot.io.FilePaths;
import fr.valnoren.boot.mvc.controller.support.PostBackSupport;
import fr.valnoren.boot.mvc.event.CommandExecutionEvent;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.spring.service.BlobStorage;
import fr.valnoren.boot.spring.service.impl.FileSystemStorage;
import fr.valnoren.boot.spring.web.service.BlobService;
import fr.valnoren.boot.tasking.ExecutionStatus;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.ui.form.data.FileInfo;
import fr.valnoren.boot.web.http.HttpClient;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.event.DocumentFileChangeEvent;
import info.seltanix.awsign.event.IgnoreSignatureFileEvent;
import info.seltanix.awsign.event.TestVerificationServiceEvent;
import info.seltanix.awsign.event.VerificationEvent;
import info.seltanix.awsign.model.DocumentVerification;
import info.seltanix.awsign.model.DocumentVerificationResult;
import info.seltanix.awsign.model.form.UploadFormData;
import info.seltanix.awsign.view.Commands;
import info.seltanix.awsign.view.VerificationView;

import jakarta.validation.Valid;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(Routes.VERIFICATION)
public class VerificationController extends AbstractPublicController<VerificationView>
        implements PostBackSupport<UploadFormData>, BlobService {

    /**
     * Appended to a document's base name to name its report, so "contract.pdf" yields a report
     * named from "contract_Report" with the pdf extension.
     */
    private static final String REPORT_NAME_SUFFIX = "_Report";

    /**
     * Holds uploaded documents and signature files under ids from reserveBlobId, and its base path
     * also hosts the verification archive.
     */
    private final FileSystemStorage fileSystemStorage;

    private final SignatureManager.Client signatureManagerClient;

    /**
     * Null means the service has not been tested yet, which is what makes the start-time test run
     * only once unless forced.
     */
    private final Box<Boolean> boxedVerificationServiceAvailability;

    /**
     * Null when no document is pending; otherwise it holds the document that is waiting for a
     * signature file or the ignore choice.
     */
    private final Box<DocumentInfo> boxedTemporaryDocumentInfo;

    /**
     * The list is changed in place by add, removeIf and clear, so the boxed list must be mutable
     * and is shared with the view's data source.
     */
    private final Box<List<DocumentVerification>> boxedDocumentVerifications;

    /** {@inheritDoc} */
    @Override
    public BlobStorage getStorage() {

        // Blobs served through BlobService, including the archive named by getArchiveDownloadUrl,
        // are resolved against this storage.
        return fileSystemStorage;
    }

    /**
     * Lombok's NonNull makes the constructor throw NullPointerException when any marked argument
     * is null.
     */
    @Autowired
    @Lazy
    public VerificationController(final DispatchEventBus eventBus, final VerificationView view,
                                  final ApplicationLicenseManager licenseManager,
                                  final ApplicationVersionManager versionManager,
                                  @NonNull final FileSystemStorage fileSystemStorage,
                                  @NonNull final SignatureManager.Client signatureManagerClient,
                                  @NonNull final Box<Boolean> boxedVerificationServiceAvailability,
                                  @NonNull final Box<DocumentInfo> boxedTemporaryDocumentInfo,
                                  @NonNull final Box<List<DocumentVerification>> boxedDocumentVerifications) {
        super(eventBus, view, licenseManager, versionManager);

        this.fileSystemStorage = fileSystemStorage;
        this.signatureManagerClient = signatureManagerClient;
        this.boxedVerificationServiceAvailability = boxedVerificationServiceAvailability;
        this.boxedTemporaryDocumentInfo = boxedTemporaryDocumentInfo;
        this.boxedDocumentVerifications = boxedDocumentVerifications;
    }

    @ModelAttribute
    public UploadFormData uploadForm() {

        // A fresh empty form is bound for each request, so nothing from a previous upload carries
        // over.
        return new UploadFormData();
    }

    @Override
    protected void onStart() throws Exception {

        if (!isStartable()) {

            return;
        }

        super.onStart();

        final VerificationView view = getView();

        // Not forced, so the service is only contacted when no availability result is cached yet.
        testVerificationService(false);

        // The view wraps the live boxed list, so later additions and removals show up without
        // copying the data.
        view.setDataSource(new InMemoryDataSource<>(boxedDocumentVerifications.getValue()));
    }

    @EventListener(TestVerificationServiceEvent.class)
    protected void onTestVerificationServiceEvent(final TestVerificationServiceEvent event) {

        // Forces a new test even when a result is cached, replacing the earlier availability
        // value.
        testVerificationService(true);
    }

    @EventListener(IgnoreSignatureFileEvent.class)
    protected void onIgnoreSignatureFileEvent(final IgnoreSignatureFileEvent event) {

        final List<DocumentVerification> documentVerifications = boxedDocumentVerifications.getValue();
        final DocumentInfo documentInfo = boxedTemporaryDocumentInfo.getValue();

        // No signature path is given because a PAdES signature is expected to be embedded in the
        // document itself.
        documentVerifications.add(new DocumentVerification(documentInfo, null, SignatureFormat.PADES));

        // Clearing the pending document ends the pairing step, so a later signature file is
        // ignored until a new document is uploaded.
        boxedTemporaryDocumentInfo.setValue(null);

        final VerificationView view = getView();
        final DataSource<DocumentVerification> dataSource = view.getDataSource();

        // Setting null and then the same data source makes the view take the source again and show
        // the new entry.
        view.setDataSource(null);
        view.setDataSource(dataSource);
    }

    @EventListener(DocumentFileChangeEvent.class)
    protected void onDocumentFileChangeEvent(final DocumentFileChangeEvent event) {

        final VerificationView view = getView();
        final FileInfo fileInfo = event.getValue();
        final SignatureFormat signatureFormat = resolveSignatureFormat(fileInfo.getName());

        // The ignore option is offered only when the document name resolves to PAdES; other
        // formats need a separate signature file.
        view.setSignatureFileInputVisible(true);
        view.setIgnoreSignatureFile(signatureFormat == SignatureFormat.PADES);
    }

    @PostMapping(CommandRoutes.STORE_DOCUMENT)
    public String storeDocumentRoute(@Valid @ModelAttribute final UploadFormData uploadFormData,
                                     final BindingResult bindingResult, final Model springModel,
                                     final RedirectAttributes redirectAttributes) throws Exception {

        // On validation errors the start view is rendered directly instead of redirecting, so the
        // binding errors stay available to the page.
        if (bindingResult.hasErrors()) {

            return startRoute(springModel, redirectAttributes);
        }

        final List<DocumentVerification> documentVerifications = boxedDocumentVerifications.getValue();
        final HttpClient.FilePart documentFile = uploadFormData.getDocumentFile();

        // Add the document.
        if ((documentFile != null) && !documentFile.isEmpty()) {

            // The names already queued are collected so the new name can be made unique, which
            // keeps report names distinct as well.
            final Set<String> existingFileNames = documentVerifications.stream()
                    .map(documentVerification -> documentVerification.getDocumentInfo().getFileName())
                    .collect(Collectors.toSet());

            final String originalFileName = documentFile.getOriginalFileName();
            final String fileName = FilePaths
                    .createUniqueIndexedName(FilePaths.getName(originalFileName), existingFileNames);

            // The blob id keeps the original extension, so the stored file has the same type
            // suffix as the upload.
            final String documentFileId = fileSystemStorage.reserveBlobId("",
                    FilePaths.EXTENSION_SEPARATOR + FilePaths.getExtension(originalFileName));

            fileSystemStorage.storeBlob(documentFile, documentFileId);

            final DocumentInfo documentInfo =
                    createDocumentInfo(documentFileId, FilePaths.getNameWithoutExtension(fileName), fileName,
                            documentFile.getContentType(), documentFile.getSize());

            // The document is only held as pending and is not queued yet. Rendering the start view
            // lets the user choose a signature file or ignore it.
            boxedTemporaryDocumentInfo.setValue(documentInfo);

            return startRoute(springModel, redirectAttributes);
        }

        // Close the current document with a CAdES signature file.
        final HttpClient.FilePart signatureFile = uploadFormData.getSignatureFile();

        // A signature file is used only while a document is pending. A document upload in the same
        // post takes the earlier branch, so the signature file is skipped.
        if ((signatureFile != null) && !signatureFile.isEmpty() && (boxedTemporaryDocumentInfo.getValue() != null)) {

            final String signatureFileId = fileSystemStorage.reserveBlobId("",
                    FilePaths.EXTENSION_SEPARATOR + FilePaths.getExtension(signatureFile.getOriginalFileName()));

            fileSystemStorage.storeBlob(signatureFile, signatureFileId);

            // The absolute path is stored because the verify route reads the signature file by
            // path rather than by blob id.
            final Path signatureFilePath = fileSystemStorage.getBasePath().resolve(signatureFileId);
            final DocumentInfo documentInfo = boxedTemporaryDocumentInfo.getValue();

            documentVerifications
                    .add(new DocumentVerification(documentInfo, signatureFilePath, SignatureFormat.CADES));

            boxedTemporaryDocumentInfo.setValue(null);
        }

        return redirectToRoute(new RouteCommand("", true));
    }

    private DocumentInfo createDocumentInfo(final String id, final String name, final String fileName,
                                            final String fileMimeType, final long fileSize) {

        // Every DocumentInfo built here has version "1.0", an empty metadata map and null for the
        // fields that are not passed in.
        return new DocumentInfo(id, name, null, "1.0", fileName, fileMimeType, fileSize, null, null,
                null, null, Collections.emptyMap());
    }

    @GetMapping(CommandRoutes.VERIFY)
    public String verifyRoute(final RedirectAttributes redirectAttributes) throws Exception {

        final List<DocumentVerification> documentVerifications = boxedDocumentVerifications.getValue();
        final Path fileSystemStorageBasePath = fileSystemStorage.getBasePath();
        // The archive takes the path of a fresh temporary directory under the storage base plus a
        // zip extension, so its file name can serve as a blob id in that storage.
        final Path archivePath = Paths.get(FilePaths
                .createName(Files.createTempDirectory(fileSystemStorageBasePath, "").toString(),
                        "zip"));
        final DocumentArchive archive = new DocumentArchive(archivePath);
        final Path archiveBasePath = archive.getBasePath();
        final ArrayList<DocumentInfo> reportDocumentInfos = new ArrayList<>();

        // The automatic manifest is turned off because writeManifest is called explicitly after
        // the loop with only the reports that were written.
        archive.setIncludeManifest(false);

        try {

            final AwSignApplication application = getApplication();
            final var results = new ArrayList<DocumentVerificationResult>();

            for (final DocumentVerification documentVerification : documentVerifications) {

                final DocumentInfo documentInfo = documentVerification.getDocumentInfo();
                final Path documentFilePath = fileSystemStorageBasePath.resolve(documentInfo.getId());
                final Path signatureFilePath = documentVerification.getSignatureFilePath();
                final String reportFileName = FilePaths.createName(
                        FilePaths.getNameWithoutExtension(documentInfo.getFileName()) + REPORT_NAME_SUFFIX,
                        "pdf");
                final Path reportFilePath = archiveBasePath.resolve(reportFileName);

                try {

                    // The signature part is null for PAdES entries, so only the document is sent
                    // in that case.
                    final SignatureManager.ReportVerificationResult result =
                            (SignatureManager.ReportVerificationResult) signatureManagerClient
                            .verifySignature(
                                    HttpClient.FilePart
                                            .of("documentFile", documentInfo.getFileName(), documentFilePath),
                                    signatureFilePath != null
                                            ? HttpClient.FilePart.of("signatureFile", signatureFilePath)
                                            : null);

                    // The report is fetched from the URL the application derives from the result
                    // and written into the archive folder under the report name.
                    try (final InputStream inputStream = application.getReportDownloadUrl(result)
                            .openStream()) {

                        Files.copy(inputStream, reportFilePath);
                    }

                    results.add(
                            new DocumentVerificationResult(documentInfo.getFileName(),
                                    DocumentVerificationResult.Status.REPORT_GENERATED));
                } catch (final SignatureManager.SignatureNotFoundException ex) {

                    results.add(
                            new DocumentVerificationResult(documentInfo.getFileName(),
                                    DocumentVerificationResult.Status.SIGNATURE_NOT_FOUND));

                    continue;
                } catch (final Exception ex) {

                    results.add(new DocumentVerificationResult(documentInfo.getFileName(),
                            DocumentVerificationResult.Status.SERVICE_ERROR));

                    continue;
                }

                // The size is read from the copied report, so only reports that actually reached
                // the archive folder get manifest entries.
                reportDocumentInfos.add(
                        createDocumentInfo(FilePaths.getNameWithoutExtension(reportFileName), reportFileName,
                                reportFileName, "application/pdf", Files.size(reportFilePath)));
            }

            archive.writeManifest(new JsonManifest(reportDocumentInfos));
            archive.pack(true);

            // The queue is cleared only after the archive is packed. If packing fails, the outer
            // catch posts a failure event and leaves the queue intact for another try.
            documentVerifications.clear();
            getEventBus()
                    .postEvent(new VerificationEvent(getArchiveDownloadUrl(archive), results), redirectAttributes);
        } catch (final Exception ex) {
            getEventBus().postEvent(
                    new CommandExecutionEvent(Commands.VERIFY, ExecutionStatus.FAILURE, ex.getLocalizedMessage()),
                    redirectAttributes);
        }

        return redirectToRoute(new RouteCommand("", true));
    }

    /**
     * The bundled test PDF is sent with no signature file. Any exception, including a missing
     * signature, marks the service unavailable.
     */
    private void testVerificationService(final boolean force) {

        final VerificationView view = getView();

        if (force || (boxedVerificationServiceAvailability.getValue() == null)) {

            try {

                final Resource verificationTestPdfResource =
                        getApplication().getVerificationTestPdfResource();
                final String fileName = verificationTestPdfResource.getFilename();
                final HttpClient.FilePart testFilePart =
                        HttpClient.FilePart.of(FilePaths.getName(fileName), fileName, "application/pdf",
                                verificationTestPdfResource.getContentAsByteArray());

                signatureManagerClient.verifySignature(testFilePart, null);
                boxedVerificationServiceAvailability.setValue(true);
            } catch (final Exception ex) {

                boxedVerificationServiceAvailability.setValue(false);
            }
        }

        // The value is non-null here, because it was either cached earlier or just set by the test
        // above.
        view.setVerificationServiceAvailable(boxedVerificationServiceAvailability.getValue());
    }

    @GetMapping("/delete")
    public String deleteRoute(@RequestParam final String uid) {

        // Entries are matched by uid. An unknown uid leaves the list unchanged and still
        // redirects.
        boxedDocumentVerifications.getValue().removeIf(documentVerification -> {

            return documentVerification.getUid().equals(uid);
        });

        return redirectToRoute(new RouteCommand("", true));
    }

    private String getArchiveDownloadUrl(final DocumentArchive archive) {

        final String archiveFileName =
                expandArchiveFileName(getApplication().getExpandableVerificationArchiveFileName());

        // The blob id is the archive's file name within the storage. The download name comes from
        // the application's expandable archive name with the zip extension.
        return createBlobServiceUrl(archive.getPath().getFileName().toString(),
                FilePaths.createName(archiveFileName, "zip"), "application/zip", true,
                true);
    }
}
