/*
 * Signing controller used when the document-manager profile is active; the documents to sign are
 * the ids held by the SignRequest. On start it checks isStartable, then fills the view with the
 * signer's certificates and with the matching document descriptions queried from the document
 * manager. Signing downloads those documents as a temporary zip, keeps only non-CAdES documents in
 * the manifest, and uploads the result back. The local copies are deleted whether or not the
 * upload succeeds.
 */
package info.seltanix.awsign.controller;

import fr.valnoren.boot.data.DataQuery;
import fr.valnoren.boot.data.filtering.dsl.BooleanExpression;
import fr.valnoren.boot.data.filtering.dsl.ComparisonExpression;
import fr.valnoren.boot.data.filtering.dsl.ComparisonOperator;
import fr.valnoren.boot.data.filtering.dsl.LogicalExpression;
import fr.valnoren.boot.data.filtering.dsl.LogicalOperator;
import fr.valnoren.boot.data.source.InMemoryDataSource;
import fr.valnoren.boot.data.source.MappedDataSource;
import fr.valnoren.boot.enterprise.dms.DocumentArchive;
import fr.valnoren.boot.enterprise.dms.DocumentInfo;
import fr.valnoren.boot.enterprise.dms.DocumentManager;
import fr.valnoren.boot.enterprise.licensing.ApplicationLicenseManager;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.enterprise.signing.Signer;
import fr.valnoren.boot.enterprise.versioning.ApplicationVersionManager;
import fr.valnoren.boot.mvc.event.DispatchEventBus;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.service.SignRequest;
import info.seltanix.awsign.view.SignatureView;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.bind.annotation.RequestMapping;

@Profile(AwSignApplication.DOCUMENT_MANAGER_PROFILE)
@Controller(AwSignApplication.SIGNATURE_CONTROLLER)
@RequestMapping(Routes.SIGNATURE)
public class DocumentManagerSignatureController extends AbstractSignatureController {

    private final DocumentManager.Client documentManagerClient;
    private final SignRequest signRequest;

    public List<String> getDocumentIds() {
        return signRequest.getDocumentIds();
    }

    private List<DocumentInfo> getDocumentInfos() {
        try {
            // The ids are joined with OR, so a request for ids 7 and 9 queries documentId equal to
            // 7 or documentId equal to 9.
            BooleanExpression condition = LogicalExpression.combine(LogicalOperator.OR,
                    getDocumentIds().stream()
                            .map(id -> new ComparisonExpression("documentId", ComparisonOperator.EQUALS, id))
                            .toList());
            DataQuery<DocumentInfo> query = DataQuery.<DocumentInfo>builder()
                    .where(condition)
                    .build();
            // When combine yields no condition, no query is run and an empty list is returned
            // instead.
            return condition != null ? documentManagerClient.executeQuery(query).getData() : Collections.emptyList();
        } catch (DocumentManager.Exception ex) {
            // Query failures surface as an unchecked IllegalStateException wrapping the
            // document-manager exception.
            throw new IllegalStateException(ex);
        }
    }

    @Lazy
    @Autowired
    public DocumentManagerSignatureController(DispatchEventBus eventBus, SignatureView view,
                                              ApplicationLicenseManager licenseManager,
                                              ApplicationVersionManager versionManager,
                                              @NonNull DocumentManager.Client documentManagerClient,
                                              Signer signer,
                                              @NonNull SignRequest signRequest) {
        super(eventBus, view, licenseManager, versionManager, signer);
        this.documentManagerClient = documentManagerClient;
        this.signRequest = signRequest;
    }

    @Override
    protected void onStart() throws Exception {
        // When start-up is refused, the view has already been told why, and neither super.onStart
        // nor the data sources are set up.
        if (!isStartable()) {
            return;
        }
        super.onStart();
        var view = getView();
        view.setSignCertificateDataSource(new InMemoryDataSource<>(getSignatureCertificates()));
        view.setDataSource(new MappedDataSource<>(new InMemoryDataSource<>(getDocumentInfos()), this::toDocumentSignature));
    }

    @Override
    protected DocumentArchive loadDocumentArchive() throws Exception {
        // The empty prefix leaves the temporary name as the generated part followed by .zip.
        var archive = new DocumentArchive(Files.createTempFile("", ".zip"));
        documentManagerClient.downloadDocumentArchive(
                getDocumentIds(),
                archive.getPath().toString(),
                false,
                true
        );
        return archive;
    }

    @Override
    protected boolean acceptDocumentInArchive(SignatureFormat signatureFormat, DocumentInfo documentInfo) {
        return signatureFormat != SignatureFormat.CADES;
    }

    @Override
    protected boolean storeDocumentArchive(DocumentArchive archive) throws Exception {
        try {
            documentManagerClient.uploadDocumentArchive(archive.getPath().toString(), true);
        } finally {
            // The temporary archive and its working folder are of no further use once sent
            FileSystemUtils.deleteRecursively(archive.getBasePath());
            // Both the base path and the zip are removed even when the upload throws, and that
            // exception still reaches signRoute, which posts it as a failure event.
            Files.deleteIfExists(archive.getPath());
        }
        // Always false, so signRoute posts a plain success event and never asks for a download
        // URL.
        return false;
    }
}
