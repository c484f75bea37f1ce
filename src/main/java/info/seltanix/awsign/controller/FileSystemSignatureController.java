/*
 * Keeps an in-memory list of uploaded documents waiting to be signed, stores each uploaded file in
 * file-system storage, and packs the listed files into a zip archive for signing. An upload posts
 * to storeDocumentRoute, which stores the blob, picks a file name not yet used in the list, and
 * appends a DocumentSignature whose metadata records where the blob lives. deleteRoute drops
 * entries by id. The overridden archive hooks work on the same list: loadDocumentArchive copies
 * every listed file into a new archive with a JSON manifest, processSignatureFile adds a timestamp
 * to signed output, storeDocumentArchive empties the list, and getArchiveDownloadUrl links the
 * archive through the blob service.
 */
package info.seltanix.awsign.controller;

import fr.valnoren.boot.data.source.InMemoryDataSource;
import fr.valnoren.boot.enterprise.dms.DocumentArchive;
import fr.valnoren.boot.enterprise.dms.DocumentInfo;
import fr.valnoren.boot.enterprise.dms.manifest.JsonManifest;
import fr.valnoren.boot.enterprise.licensing.ApplicationLicenseManager;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.enterprise.signing.Signer;
import fr.valnoren.boot.enterprise.versioning.ApplicationVersionManager;
import fr.valnoren.boot.functional.Box;
import fr.valnoren.boot.io.FilePaths;
import fr.valnoren.boot.mvc.controller.support.PostBackSupport;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.spring.service.BlobStorage;
import fr.valnoren.boot.spring.service.impl.FileSystemStorage;
import fr.valnoren.boot.spring.web.service.BlobService;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.util.Maps;
import fr.valnoren.boot.util.Streams;
import fr.valnoren.boot.web.http.HttpClient;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.model.DocumentSignature;
import info.seltanix.awsign.model.form.UploadFormData;
import info.seltanix.awsign.view.SignatureView;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * SignatureController using {@link FileSystemStorage}.
 */
@Profile(AwSignApplication.FILE_SYSTEM_PROFILE)
@Controller(AwSignApplication.SIGNATURE_CONTROLLER)
@RequestMapping(Routes.SIGNATURE)
public class FileSystemSignatureController
        extends AbstractSignatureController
        implements PostBackSupport<UploadFormData>, BlobService {

    /**
     * Metadata key under which each DocumentInfo keeps the path of its blob relative to the
     * storage base path. createDocumentInfo writes it and getRelativePath reads it.
     */
    private static final String RELATIVE_PATH_PROPERTY_NAME = "relativePath";

    /**
     * Receives uploads in storeDocumentRoute, and its base path is where loadDocumentArchive looks
     * for the stored files.
     */
    private final FileSystemStorage fileSystemStorage;
    private final BlobStorage storage;
    /**
     * The pending documents. The routes and the archive hooks change the list returned by
     * getValue() in place instead of replacing it.
     */
    private final Box<List<DocumentSignature>> boxedDocumentSignatures;

    @Lazy
    @Autowired
    public FileSystemSignatureController(final DispatchEventBus eventBus,
                                         final SignatureView view,
                                         final ApplicationLicenseManager licenseManager,
                                         final ApplicationVersionManager versionManager,
                                         @NonNull final FileSystemStorage fileSystemStorage,
                                         @NonNull final BlobStorage storage,
                                         @NonNull final Signer signer,
                                         @NonNull final Box<List<DocumentSignature>> boxedDocumentSignatures) {
        super(eventBus, view, licenseManager, versionManager, signer);

        this.fileSystemStorage = fileSystemStorage;
        this.boxedDocumentSignatures = boxedDocumentSignatures;
        this.storage = storage;
    }

    /*-------------------------------------------------------------------------
     * INITIALISATION
     *-----------------------------------------------------------------------*/

    @Override
    protected void onStart() throws Exception {
        // When the controller is not startable, super.onStart() is skipped and the view gets no
        // data sources.
        if (!isStartable()) {
            return;
        }

        super.onStart();

        final SignatureView view = getView();
        view.setSignCertificateDataSource(new InMemoryDataSource<>(getSignatureCertificates()));
        // The view's document table is built from the same list that uploads add to and deletes
        // remove from.
        view.setDataSource(new InMemoryDataSource<>(boxedDocumentSignatures.getValue()));
    }

    /*-------------------------------------------------------------------------
     * ACTIONS
     *-----------------------------------------------------------------------*/

    @ModelAttribute
    public UploadFormData uploadFormData() {
        // Gives every request in this controller an empty upload form, so a page that renders the
        // upload form always finds one in the model.
        return new UploadFormData();
    }

    @PostMapping(CommandRoutes.STORE_DOCUMENT)
    public String storeDocumentRoute(@Valid @ModelAttribute final UploadFormData uploadFormData,
                                     final BindingResult bindingResult,
                                     final Model springModel,
                                     final RedirectAttributes redirectAttributes) throws Exception {

        final HttpClient.FilePart documentFile = uploadFormData.getDocumentFile();

        // If validation fails or no file content was sent, nothing is stored or listed. The start
        // route is returned either way.
        if (!bindingResult.hasErrors() && !documentFile.isEmpty()) {
            // The id that storeBlob returns becomes the document id and also the relative path
            // used later to find the blob.
            final String documentId = fileSystemStorage.storeBlob(documentFile);

            final List<DocumentSignature> documentSignatures = boxedDocumentSignatures.getValue();

            // These are the file names already taken, so a second upload of the same file is given
            // a different name.
            final Set<String> existingFileNames =
                    Streams.toSet(documentSignatures.stream()
                                                    .map(ds -> ds.getDocumentInfo().getFileName()));

            // The name taken from the client's original file name is made unique against the list.
            // This matters later: loadDocumentArchive copies each file into one directory under
            // this name, and Files.copy fails if the target already exists.
            final String fileName = FilePaths.createUniqueIndexedName(FilePaths.getName(documentFile.getOriginalFileName()),
                                                                      existingFileNames);

            // The display name is the unique file name without its extension.
            documentSignatures.add(
                    toDocumentSignature(
                            createDocumentInfo(documentId,
                                               FilePaths.getNameWithoutExtension(fileName), fileName,
                                               documentFile.getContentType(),
                                               documentFile.getSize())));
        }

        return startRoute(springModel, redirectAttributes);
    }

    /**
     * Fills in only the id, name, version "1.0", file name, MIME type and size; the other
     * constructor arguments are null. The metadata maps the relative-path key to the id, because
     * loadDocumentArchive resolves that value against the storage base path to find the stored
     * file.
     */
    private DocumentInfo createDocumentInfo(final String id,
                                            final String name, final String fileName,
                                            final String fileMimeType, final long fileSize) {

        return new DocumentInfo(id, name, null, "1.0", fileName, fileMimeType, fileSize,
                                null, null, null, null,
                                Maps.of(RELATIVE_PATH_PROPERTY_NAME, id));
    }

    /**
     * Reads back the relative path that createDocumentInfo stored under
     * RELATIVE_PATH_PROPERTY_NAME.
     */
    private String getRelativePath(final DocumentInfo documentInfo) {
        return documentInfo.getMetadataMap().get(RELATIVE_PATH_PROPERTY_NAME);
    }

    @GetMapping("/delete")
    public String deleteRoute(@RequestParam final String uid) {
        // Removes every entry whose id equals uid. An unknown uid leaves the list unchanged.
        boxedDocumentSignatures.getValue().removeIf(documentSignature -> documentSignature.getDocumentInfo()
                                                                                          .getId()
                                                                                          .equals(uid));
        return redirectToRoute(new RouteCommand("", true));
    }

    @Override
    protected DocumentArchive loadDocumentArchive() throws Exception {
        final List<DocumentSignature> documentSignatures = boxedDocumentSignatures.getValue();
        final Path fileSystemStorageBasePath = fileSystemStorage.getBasePath();
        // The archive path comes from a new temporary directory created inside the storage base
        // path, combined with the zip extension.
        final Path archivePath = FilePaths.createName(Files.createTempDirectory(fileSystemStorageBasePath, ""), "zip");
        final DocumentArchive archive = new DocumentArchive(archivePath);
        final Path archiveBasePath = archive.getBasePath();

        // Automatic manifest inclusion is turned off. The manifest is written explicitly below
        // from the listed DocumentInfo objects.
        archive.setIncludeManifest(false);

        for (final DocumentSignature documentSignature : documentSignatures) {
            final DocumentInfo documentInfo = documentSignature.getDocumentInfo();
            // Each stored file is found by resolving its recorded relative path against the
            // storage base path.
            final Path filePath = fileSystemStorageBasePath.resolve(getRelativePath(documentInfo));

            // The copy is named with the unique file name from upload, so no two entries aim at
            // the same target.
            Files.copy(filePath, archiveBasePath.resolve(documentInfo.getFileName()));
        }

        // The manifest lists the DocumentInfo of every entry, in list order.
        archive.writeManifest(
                new JsonManifest(documentSignatures.stream()
                                                   .map(DocumentSignature::getDocumentInfo)
                                                   .toList()));
        return archive;
    }

    @Override
    protected boolean acceptDocumentInArchive(SignatureFormat signatureFormat, DocumentInfo documentInfo) {
        // Every document is kept in the archive, whatever the signature format.
        return true;
    }

    @Override
    protected Path processSignatureFile(final Path documentPath) throws IOException {
        final Path sourcePath = super.processSignatureFile(documentPath);
        // Puts the current time in milliseconds between the name and its extension. For example,
        // report.pdf at 1700000000000 becomes report_1700000000000 with the pdf extension, so
        // output files from different runs get different names.
        final Path targetPath = FilePaths.createName(Paths.get(FilePaths.getWithoutExtension(sourcePath) + "_" + System.currentTimeMillis()),
                                                     FilePaths.getExtension(sourcePath));

        // The signed file is moved, not copied, so only the timestamped path remains.
        Files.move(sourcePath, targetPath);

        return targetPath;
    }

    @Override
    protected boolean storeDocumentArchive(final DocumentArchive archive) {
        // Once the archive is stored, the pending list is emptied and the next upload starts a new
        // batch. The method always reports success.
        boxedDocumentSignatures.getValue().clear();
        return true;
    }

    @Override
    protected String getArchiveDownloadUrl(final DocumentArchive archive) {
        // The archive's download name comes from the application's expandable archive file name
        // pattern, with the zip extension added.
        final String archiveFileName = expandArchiveFileName(getApplication().getExpandableSignatureArchiveFileName());

        // Only the archive's file name is used as the blob key. It is served as application/zip.
        return createBlobServiceUrl(archive.getPath()
                                           .getFileName()
                                           .toString(),
                                    FilePaths.createName(archiveFileName, "zip"),
                                    "application/zip",
                                    true, true);
    }

    /**
     * Supplies the storage that BlobService uses to serve URLs built by createBlobServiceUrl.
     */
    public BlobStorage getStorage() {
        return storage;
    }
}
