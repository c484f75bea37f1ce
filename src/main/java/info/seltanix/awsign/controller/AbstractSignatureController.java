/*
 * Shared signing flow for the signature pages: subclasses supply the archive of documents, decide
 * which signed documents stay listed, and store the result. signRoute signs each document in place
 * and removes the entries the subclass rejects from the manifest. It adds a description of the
 * detached p7s file for each CAdES document, then repacks the archive and passes it to
 * storeDocumentArchive. The store result picks the event: a SignatureEvent with a download URL
 * when it is true, a plain success otherwise. Any exception becomes a failed SIGN event, and the
 * request always ends with a redirect.
 */
package info.seltanix.awsign.controller;

import fr.valnoren.boot.enterprise.dms.DocumentArchive;
import fr.valnoren.boot.enterprise.dms.DocumentInfo;
import fr.valnoren.boot.enterprise.dms.impl.DocumentMetadata;
import fr.valnoren.boot.enterprise.dms.manifest.JsonManifest;
import fr.valnoren.boot.enterprise.licensing.ApplicationLicenseManager;
import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.enterprise.signing.Signer;
import fr.valnoren.boot.enterprise.versioning.ApplicationVersionManager;
import fr.valnoren.boot.io.FilePaths;
import fr.valnoren.boot.mvc.event.CommandExecutionEvent;
import fr.valnoren.boot.mvc.event.DispatchEventBus;
import fr.valnoren.boot.tasking.ExecutionStatus;
import fr.valnoren.boot.ui.command.RouteCommand;
import fr.valnoren.boot.ui.event.DispatchableEvent;

import info.seltanix.awsign.event.SignatureEvent;
import info.seltanix.awsign.model.DocumentSignature;
import info.seltanix.awsign.model.SimpleSignatureCertificate;
import info.seltanix.awsign.model.form.SignatureFormData;
import info.seltanix.awsign.view.Commands;
import info.seltanix.awsign.view.SignatureView;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.NonNull;

import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class AbstractSignatureController extends AbstractPublicController<SignatureView> {

    protected final Signer signer;

    public List<? extends SignatureCertificate> getSignatureCertificates() {
        List<SignatureCertificate> certificates = signer.getCertificates();
        // Each certificate is wrapped with its position in the signer's list as its id, so three
        // certificates get ids 0, 1 and 2.
        return IntStream.range(0, certificates.size()).mapToObj(i -> new SimpleSignatureCertificate((long) i, certificates.get(i))).toList();
    }

    protected AbstractSignatureController(DispatchEventBus eventBus, SignatureView view,
                                          ApplicationLicenseManager licenseManager,
                                          ApplicationVersionManager versionManager,
                                          @NonNull Signer signer) {
        super(eventBus, view, licenseManager, versionManager);
        this.signer = signer;
    }

    @ModelAttribute
    public SignatureFormData signatureFormData() {
        // Spring calls this before each handler of the controller, so every request starts with a
        // fresh, empty form object in the model.
        return new SignatureFormData();
    }

    protected DocumentSignature toDocumentSignature(DocumentInfo documentInfo) {
        return new DocumentSignature(documentInfo, resolveSignatureFormat(documentInfo.getFileName()));
    }

    @PostMapping(CommandRoutes.SIGN)
    public String signRoute(@Valid @ModelAttribute SignatureFormData signatureFormData,
                            BindingResult bindingResult,
                            Model springModel,
                            RedirectAttributes redirectAttributes) throws Exception {
        if (bindingResult.hasErrors()) {
            // On validation errors nothing is signed, and the start route is rendered again with
            // the same model.
            return startRoute(springModel, redirectAttributes);
        }
        try {
            getApplication().prepareSignatureBackgroundImage(false);
            var certificate = signatureFormData.getCertificate();
            // The PIN from the form is set on the chosen certificate before any signing call uses
            // it.
            certificate.setPin(signatureFormData.getCertificatePin());
            var archive = loadDocumentArchive();
            var externalDocumentInfos = new ArrayList<DocumentInfo>();
            var externalSignatureDocumentInfos = new ArrayList<DocumentInfo>();
            for (var documentInfo : archive.getDocumentInfos()) {
                var documentPath = archive.getDocumentPath(documentInfo);
                var documentSignature = toDocumentSignature(documentInfo);
                var format = documentSignature.getFormat();
                // Signing must come before the CAdES branch, which reads the size of the file at
                // the derived signature path; if that file does not exist, Files.size throws and
                // the whole request reports failure.
                signer.sign(documentPath, format, certificate);
                if (!acceptDocumentInArchive(format, documentInfo)) {
                    externalDocumentInfos.add(documentInfo);
                }
                if (format == SignatureFormat.CADES) {
                    var filePath = processSignatureFile(documentPath);
                    // The original's creation-date metadata is dropped and the remaining entries
                    // keep their order; the merge function is only there to satisfy toMap, since
                    // map entries have unique keys.
                    var metadataMap = documentInfo.getMetadataMap().entrySet().stream()
                            .filter(e -> !(e.getKey().equals(DocumentMetadata.CREATED_AT.getId())))
                            .collect(Collectors.toMap(Map.Entry::getKey,
                                    Map.Entry::getValue,
                                    (k1, k2) -> k1,
                                    LinkedHashMap::new));
                    // The signature entry takes its id from the p7s file name and gets version
                    // 1.0, the PKCS#7 signature MIME type and the file's current size, while name,
                    // description, authors and creation date come from the signed document.
                    externalSignatureDocumentInfos.add(new DocumentInfo(
                            FilePaths.getNameWithoutExtension(filePath),
                            documentInfo.getName(),
                            documentInfo.getDescription(),
                            "1.0",
                            filePath.getFileName().toString(),
                            "application/pkcs7-signature",
                            Files.size(filePath),
                            documentInfo.getCreatedBy(),
                            documentInfo.getCreatedAt(),
                            documentInfo.getModifiedBy(),
                            null,
                            metadataMap));
                }
            }
            var manifest = archive.readManifest();
            var documentInfos = new ArrayList<>(manifest.getDocumentInfos());
            // removeAll matches by DocumentInfo equality. With a subclass that rejects CAdES
            // documents, a manifest listing a.docx and b.pdf ends up listing b.pdf and a.p7s.
            documentInfos.removeAll(externalDocumentInfos);
            documentInfos.addAll(externalSignatureDocumentInfos);
            archive.writeManifest(new JsonManifest(manifest.getPropertyMap(), documentInfos));
            // The manifest is written before packing so that the archive handed to
            // storeDocumentArchive carries the new list.
            archive.pack(true);
            DispatchableEvent event;
            if (storeDocumentArchive(archive)) {
                event = new SignatureEvent(getArchiveDownloadUrl(archive));
            } else {
                event = new CommandExecutionEvent(Commands.SIGN, ExecutionStatus.SUCCESS);
            }
            getEventBus().postEvent(event, redirectAttributes);
        } catch (Exception ex) {
            getEventBus().postEvent(new CommandExecutionEvent(Commands.SIGN, ExecutionStatus.FAILURE, ex.getLocalizedMessage()),
                    redirectAttributes);
        }
        // Reached on both success and failure; the outcome travels only through the event placed
        // in the redirect attributes.
        return redirectToRoute(new RouteCommand("", true));
    }

    protected String getArchiveDownloadUrl(DocumentArchive archive) {
        // signRoute calls this only when storeDocumentArchive returns true, so a subclass that
        // returns true must override it.
        throw new UnsupportedOperationException();
    }

    protected abstract DocumentArchive loadDocumentArchive() throws Exception;

    protected abstract boolean acceptDocumentInArchive(SignatureFormat signatureFormat, DocumentInfo documentInfo);

    protected Path processSignatureFile(Path documentPath) throws IOException {
        // By default the signature file is looked for beside the document with the p7s extension,
        // so report.docx gives report.p7s.
        return FilePaths.replaceExtension(documentPath, "p7s");
    }

    protected abstract boolean storeDocumentArchive(DocumentArchive archive) throws Exception;
}
