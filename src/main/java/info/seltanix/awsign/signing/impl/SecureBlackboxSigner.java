/*
 * Signs a file on disk with a certificate taken from the operating system's store, using the
 * SecureBlackbox library. The constructor reads the configuration, initializes the PDF and PAdES
 * modules, and loads the native library for the current platform from the classpath; it must run
 * before the other methods. getCertificates lists usable certificates, from the Windows personal
 * store or from a PKCS#11 token on macOS. sign then takes one of those certificates and either
 * writes a detached CAdES signature into a sibling .p7s file or adds a visible PAdES signature to
 * the PDF in place.
 */
package info.seltanix.awsign.signing.impl;

import SecureBlackbox.Base.JNI;
import SecureBlackbox.Base.SBUtils;
import SecureBlackbox.Base.TElCustomCertStorage;
import SecureBlackbox.Base.TElFileStream;
import SecureBlackbox.Base.TElMemoryCertStorage;
import SecureBlackbox.Base.TElWinCertStorage;
import SecureBlackbox.Base.TElX509Certificate;
import SecureBlackbox.Base.TElX509CertificateValidator;
import SecureBlackbox.Base.TElX509CertificateValidatorResult;
import SecureBlackbox.Base.TSBCertificateValidity;
import SecureBlackbox.PDF.SBPDF;
import SecureBlackbox.PDF.SBPDFSecurity;
import SecureBlackbox.PDF.TElPDFDocument;
import SecureBlackbox.PDF.TElPDFImage;
import SecureBlackbox.PDF.TElPDFSignature;
import SecureBlackbox.PDF.TElPDFSignatureWidgetProps;
import SecureBlackbox.PDF.TSBPDFImageType;
import SecureBlackbox.PDF.TSBPDFWidgetBackgroundStyle;
import SecureBlackbox.PKI.SBCMS;
import SecureBlackbox.PKI.SBPKCS11Base;
import SecureBlackbox.PKI.TElCAdESSignatureProcessor;
import SecureBlackbox.PKI.TElCMSCommitmentTypeIndication;
import SecureBlackbox.PKI.TElCMSSignature;
import SecureBlackbox.PKI.TElPKCS11CertStorage;
import SecureBlackbox.PKI.TElPKCS11SessionInfo;
import SecureBlackbox.PKI.TElSignedCMSMessage;
import SecureBlackbox.PKI.TSBCAdESBeforeSignEvent;
import SecureBlackbox.PKIPDF.SBPAdES;
import SecureBlackbox.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler;
import SecureBlackbox.PKIPDF.TSBPAdESSignatureType;

import fr.valnoren.boot.Strings;
import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.enterprise.signing.SignatureManager;
import fr.valnoren.boot.enterprise.signing.Signer;
import fr.valnoren.boot.functional.Result;
import fr.valnoren.boot.io.FilePaths;
import fr.valnoren.boot.media.image.Images;
import fr.valnoren.boot.util.Platform;

import info.seltanix.awsign.service.TextLocator;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import lombok.NonNull;

import org.springframework.core.io.ClassPathResource;

/**
 * Implementation of a {@link Signer} using the SecureBlackBox solution.
 */
public class SecureBlackboxSigner implements Signer {

    /**
     * Name of the property specifying the path of the background image for the signature appearance.
     */
    public static final String BACKGROUND_IMAGE_PATH_PROPERTY_NAME = "signer.backgroundImagePath";
    /**
     * Name of the property specifying the text tag to search in the document to sign in order to remplace it with the signature appearance.
     */
    public static final String SIGNATURE_TAG_PROPERTY_NAME = "signer.signatureTag";
    /**
     * Name of the property specifying whether the validity of the certificate need to be validated or not.
     */
    public static final String IGNORE_CERTIFICATE_VALIDATION_PROPERTY_NAME = "signer.ignoreCertificateValidation";
    /**
     * Name of the property specifying the SecureBlackBox licence.
     */
    public static final String LICENCE_KEY_PROPERTY_NAME = "signer.secureBlackbox.licenseKey";
    /**
     * Name of the property specifying the path of the PKCS#11 token library for MacOS.
     */
    public static final String MAC_OS_TOKEN_LIBRAY_PATH_PROPERTY_NAME = "signer.secureBlackbox.macOs.tokenLibraryPath";

    /**
     * Null when no background image is configured; sign then leaves the widget's default
     * background in place.
     */
    private final Path backgroundImagePath;
    /**
     * Text searched for in the PDF to position the signature widget; when null, no search is made
     * and the widget is placed automatically on the last page.
     */
    private final String signatureTagName;
    /**
     * When true, getCertificates returns every certificate in the store, whatever the validator
     * reports.
     */
    private final boolean ignoreCertificateValidation;
    /**
     * PKCS#11 module path given to the token storage on macOS; it is not used on Windows.
     */
    private final String macOsTokenLibraryPath;
    private final TextLocator.Factory textLocatorFactory;

    /**
     * Builds the signer initialized with the given properties.
     *
     * @param properties The properties used to initialized the signer.
     * @throws IOException If the signing library cannot be initialized.
     */
    public SecureBlackboxSigner(@NonNull Properties properties, @NonNull TextLocator.Factory textLocatorFactory) throws IOException {
        this.textLocatorFactory = textLocatorFactory;
        // The background image and signature tag are optional and stay null when their properties
        // are absent.
        String backgroundImagePathValue = (String) properties.get(BACKGROUND_IMAGE_PATH_PROPERTY_NAME);
        backgroundImagePath = backgroundImagePathValue != null ? Paths.get(backgroundImagePathValue) : null;
        signatureTagName = (String) properties.get(SIGNATURE_TAG_PROPERTY_NAME);
        // Defaults to false when absent, and Boolean.parseBoolean also gives false for any value
        // other than a case-insensitive "true".
        ignoreCertificateValidation = Boolean.parseBoolean((String) properties.getOrDefault(IGNORE_CERTIFICATE_VALIDATION_PROPERTY_NAME, Boolean.FALSE.toString()));
        macOsTokenLibraryPath = (String) properties.get(MAC_OS_TOKEN_LIBRAY_PATH_PROPERTY_NAME);

        // The license key is set before the library modules are initialized.
        SBUtils.setLicenseKey((String) properties.get(LICENCE_KEY_PROPERTY_NAME));
        SBPDF.initialize();
        SBPAdES.initialize();
        SBPDFSecurity.initialize();

        String libraryName;
        Platform platform = Platform.getInstance();

        switch (platform.getOperatingSystem()) {
            case WINDOWS: {
                // The key includes the lowercased architecture name, so an architecture constant
                // named AMD64 would read signer.secureBlackbox.windows.amd64.library.
                libraryName = (String) properties.get("signer.secureBlackbox.windows."
                        + platform.getArchitecture().name().toLowerCase()
                        + ".library");
                break;
            }
            case MAC_OS: {
                libraryName = (String) properties.get("signer.secureBlackbox.macOs.library");
                break;
            }
            // Only Windows and macOS have a native library, so construction fails on any other
            // system.
            default: {
                throw new UnsupportedOperationException("Unsupported operating system.");
            }
        }

        // The native library is extracted to a temporary file whose name keeps the library's base
        // name and extension, because it must be loaded from a real path, not from inside the
        // classpath.
        File sourceLibraryFile = File.createTempFile(FilePaths.getNameWithoutExtension(libraryName),
                FilePaths.EXTENSION_SEPARATOR + FilePaths.getExtension(libraryName));

        // REPLACE_EXISTING is needed because createTempFile has already created an empty file at
        // that path.
        try (InputStream libraryStream = new ClassPathResource("libraries/" + libraryName).getInputStream()) {
            Files.copy(libraryStream, sourceLibraryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // JNI is initialized only if the extracted file is present; otherwise construction fails
        // with an IOException.
        if (sourceLibraryFile.exists()) {
            JNI.initialize(sourceLibraryFile.getAbsolutePath());
        } else {
            throw new IOException("Unable to initialize signing required library.");
        }
    }

    @Override
    public List<SignatureCertificate> getCertificates() {
        TElCustomCertStorage certStorage;
        // Stays null on Windows; on macOS it holds the token session, which every returned
        // certificate shares.
        TElPKCS11SessionInfo session = null;

        Platform platform = Platform.getInstance();

        switch (platform.getOperatingSystem()) {
            case WINDOWS: {
                TElWinCertStorage windowsStorage = new TElWinCertStorage();
                // MY is the current user's personal certificate store on Windows.
                windowsStorage.getSystemStores().add("MY");
                certStorage = windowsStorage;
                break;
            }
            case MAC_OS: {
                TElPKCS11CertStorage pkcs11Storage = new TElPKCS11CertStorage();
                // The weakened key search flag is added to the storage's existing options by a
                // bitwise OR, so the options already set are kept.
                int options = pkcs11Storage.getPKCS11Options() | SBPKCS11Base.pcsoWeakenedKeySearchCriteria;
                pkcs11Storage.setPKCS11Options(options);
                pkcs11Storage.setDLLName(macOsTokenLibraryPath);
                pkcs11Storage.open();

                // The storage is opened and a session is started with slot argument 0 before any
                // certificate is counted or read.
                session = pkcs11Storage.openSession(0, true);

                certStorage = pkcs11Storage;
                break;
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }

        // Both storage types are handled from here through the common TElCustomCertStorage base,
        // so the loop below does not depend on the platform.
        int certificateCount = certStorage.getCount();

        ArrayList<SignatureCertificate> certificates = new ArrayList<>(certificateCount);

        for (int i = 0; i < certificateCount; i++) {
            TElX509Certificate certificateDelegate = certStorage.getCertificate(i);
            TElX509CertificateValidator certificateValidator = new TElX509CertificateValidator();
            TElX509CertificateValidatorResult result = new TElX509CertificateValidatorResult();
            // CRL and OCSP checks are turned off, so validation needs no network access and
            // revocation is not checked.
            certificateValidator.setCheckCRL(false);
            certificateValidator.setCheckOCSP(false);

            certificateValidator.validate(certificateDelegate, result);

            // A certificate is kept only when the validator reports cvOk, unless validation is
            // ignored by configuration.
            if (ignoreCertificateValidation || result.Validity.equals(TSBCertificateValidity.cvOk)) {
                // The certificate is linked to the storage it came from before it is wrapped and
                // returned.
                certificateDelegate.setCertStorage(certStorage);

                certificates.add(new SecureBlackboxCertificate(certificateDelegate, session));
            }
        }

        return certificates;
    }

    @Override
    public void sign(@NonNull Path filePath, @NonNull SignatureFormat format, @NonNull SignatureCertificate certificate) throws IOException {
        SecureBlackboxCertificate cert;

        // Accepts either a certificate from getCertificates or a wrapper whose delegate is one.
        if (certificate instanceof SecureBlackboxCertificate) {
            cert = (SecureBlackboxCertificate) certificate;
        } else {
            cert = (SecureBlackboxCertificate) certificate.getDelegate();
        }

        TElX509Certificate x509Certificate = cert.getDelegate();

        // Checked before the file is opened, so a certificate without a private key fails without
        // touching the file.
        if (!x509Certificate.getPrivateKeyExists()) {
            throw new SignatureManager.SignatureException("Unable to find private key in certificate.");
        }

        // Captured once so that the signing-time attribute, the PDF signing time and the date
        // shown in the widget all carry the same instant.
        Date signingDateTime = new Date();

        TElFileStream fileStream = new TElFileStream(filePath.toString(), "rw", true);
        try {
            TElMemoryCertStorage signCertificateStorage = new TElMemoryCertStorage();
            signCertificateStorage.clear();
            // The memory storage holds only the signing certificate; the PAdES handler below gets
            // it as its certificate storage.
            signCertificateStorage.add(x509Certificate, true);

            if (format == SignatureFormat.CADES) {
                TElCAdESSignatureProcessor signProcessor = new TElCAdESSignatureProcessor();

                TElSignedCMSMessage cmsMessage = new TElSignedCMSMessage();
                // The CMS message covers the whole file, from offset 0 to its current length, and
                // is detached, so the signed data stays out of the .p7s output.
                cmsMessage.createNew(fileStream, 0L, fileStream.getLength());
                cmsMessage.setDetached(true);

                TElCMSSignature signature = cmsMessage.getSignature(cmsMessage.addSignature());
                // Timestamps, countersignatures and validation timestamps are cleared so the new
                // signature carries none.
                signature.clearTimestamps();
                signature.clearCountersignatures();
                signature.clearValidationTimestamps();

                TElCMSCommitmentTypeIndication commitmentTypeIndication = signature.getCommitmentTypeIndication();
                commitmentTypeIndication.setIncluded(true);
                commitmentTypeIndication.setProofOfOrigin(true);
                commitmentTypeIndication.setProofOfCreation(true);

                signature.setUsePSS(false);

                signProcessor.setSignature(signature);

                // The callback runs while createBES signs, so it must be registered before
                // createBES is called; it sets the CMS attributes and reuses the captured signing
                // time.
                signProcessor.setOnBeforeSign(new TSBCAdESBeforeSignEvent((sender, sig, sigCert, sigCertStorage) -> {
                    sig.setSigningOptions(
                            SBCMS.csoInsertMessageDigests |
                                    SBCMS.csoInsertSigningTime |
                                    SBCMS.csoInsertContentType |
                                    SBCMS.csoIncludeCertToMessage |
                                    SBCMS.csoIncludeCertToAttributes |
                                    SBCMS.csoForceSigningCertificateV2Usage |
                                    SBCMS.csoAnnexKArchiveTimestampV2Mode);

                    sig.setSigningTime(signingDateTime);
                }));

                // Signing happens only in memory; nothing is written until the message is saved
                // below.
                signProcessor.createBES(x509Certificate);

                // The signature goes next to the source with its extension replaced, so offer.pdf
                // gives offer.p7s, and an existing file of that name may be overwritten.
                Path p7sFilePath = FilePaths.replaceExtension(filePath, "p7s");

                TElFileStream p7sFileStream = new TElFileStream(p7sFilePath.toString(), "rw", true);
                try {
                    cmsMessage.save(p7sFileStream);
                } finally {
                    p7sFileStream.close();
                }
            } else {
                TElPDFDocument document = new TElPDFDocument();
                document.open(fileStream);
                boolean configured = false;
                try {
                    document.setAssemblyOptions(2);

                    TElPDFAdvancedPublicKeySecurityHandler handler = new TElPDFAdvancedPublicKeySecurityHandler();
                    handler.setCustomName("Adobe.PPKMS");
                    // An enhanced PAdES signature with no TSP client, no revocation data
                    // collection and chain or timestamp errors ignored, so signing needs no
                    // network access and does not fail on chain validation.
                    handler.setPAdESSignatureType(TSBPAdESSignatureType.pastEnhanced);
                    handler.setCertStorage(signCertificateStorage);
                    handler.setTSPClient(null);
                    handler.setAutoCollectRevocationInfo(false);
                    handler.setIgnoreChainValidationErrors(true);
                    handler.setIgnoreTimestampFailure(true);
                    handler.setHashAlgorithm(28932);

                    // addSignature returns the index of the new entry, which getSignatureEntry
                    // then turns into the signature object to set up.
                    TElPDFSignature signature = document.getSignatureEntry(document.addSignature());
                    signature.setHandler(handler);
                    signature.setInvisible(false);
                    signature.setSigningTime(signingDateTime);

                    TElPDFSignatureWidgetProps widgetProps = signature.getWidgetProps();
                    widgetProps.setPrint(true);
                    // The library's default widget text is hidden; the three custom text lines
                    // added below replace it.
                    widgetProps.setHideDefaultText(true);
                    widgetProps.setAutoSize(false);

                    List<TextLocator.PageLocation> signTagLocations;

                    if (signatureTagName != null) {
                        // Any failure while reading or searching the PDF is turned into an empty
                        // list, so a bad lookup falls back to automatic placement instead of
                        // stopping the signing.
                        signTagLocations = Result.lift(() -> textLocatorFactory.create(() -> filePath).locateText(signatureTagName))
                                .get()
                                .orElse(Collections.emptyList());
                    } else {
                        signTagLocations = Collections.emptyList();
                    }

                    if (signTagLocations.isEmpty()) {
                        // Page indexes here are zero-based, so the page count minus one is the
                        // last page.
                        signature.setPage(document.getPageInfoCount() - 1);
                        widgetProps.setAutoPos(true);
                    } else {
                        // Only the first occurrence of the tag is used, and its one-based page
                        // number is turned into an index by subtracting one.
                        TextLocator.PageLocation pageLocation = signTagLocations.get(0);
                        signature.setPage(pageLocation.pageNumber() - 1);
                        widgetProps.setAutoPos(false);

                        // For a tag at x=300 with width 40, the X offset is 300 + 20 - 100 = 220;
                        // for y=500 with height 10, the Y offset is 500 + 5 - 45 = 460.
                        Rectangle2D bounds = pageLocation.rectangle();

                        // Center the 200x90 widget on the located tag
                        widgetProps.setOffsetX((int) (bounds.getX() + bounds.getWidth() / 2 - 100));
                        widgetProps.setOffsetY((int) (bounds.getY() + bounds.getHeight() / 2 - 45));
                    }
                    // The size is set in both branches, and the centering offsets above and the
                    // image resize below both assume 200 by 90.
                    widgetProps.setWidth(200);
                    widgetProps.setHeight(90);

                    if (backgroundImagePath != null) {
                        // The image is read from disk and resized to the widget's 200 by 90, then
                        // encoded as JPEG to match the pitJPEG type declared below.
                        BufferedImage backgroundImage = ImageIO.read(backgroundImagePath.toFile());
                        ByteArrayOutputStream backgroundImageByteStream = new ByteArrayOutputStream();
                        ImageIO.write(Images.resize(backgroundImage, 200, 90), "jpg", backgroundImageByteStream);

                        widgetProps.setBackgroundStyle(TSBPDFWidgetBackgroundStyle.pbsCustom);
                        TElPDFImage widgetBackground = widgetProps.getBackground();
                        widgetBackground.setData(backgroundImageByteStream.toByteArray());
                        widgetBackground.setImageType(TSBPDFImageType.pitJPEG);
                        widgetBackground.setWidth(200);
                        widgetBackground.setHeight(90);
                    }

                    String name = certificate.getCommonName();
                    final double fontSizeY = 8;
                    final double fontSizeX = 3.6;
                    final double offsetXDate = 18;


                    // The common name is cut down to at most 28 characters before it is placed in
                    // the widget.
                    name = Strings.truncateLeft(name, 28, true);
                    // Names longer than 16 characters start further left, one unit per extra
                    // character: a 20-character name starts at 18 - (20 - 16) = 14, a 28-character
                    // one at 6.
                    final double offsetXCertificateName = name.length() > 16 ? (18 - (name.length() - 16)) : 18;

                    // Three lines from top to bottom in widget coordinates: the fixed label at
                    // height 50, the signer's name at 30 and the date at 20, all with the same
                    // font size.
                    signature.getWidgetProps().getCustomText().add("SIGNATURE", 22, 50, fontSizeX, fontSizeY);
                    signature.getWidgetProps().getCustomText().add(name, offsetXCertificateName, 30, fontSizeX, fontSizeY);
                    // The signing time is shown as day/month/four-digit year followed by
                    // hours:minutes in 24-hour form.
                    signature.getWidgetProps().getCustomText().add(String.format("%1$td/%1$tm/%1$tY %1$tH:%1$tM", signature.getSigningTime()), offsetXDate, 20, fontSizeX, fontSizeY);

                    document.setAdobe8Compatibility(false);
                    configured = true;
                } finally {
                    // Closing the document in finally runs even when widget setup fails, before
                    // the outer finally closes the file stream beneath it; only a fully set up
                    // signature is saved.
                    document.close(configured);
                }
            }
        } catch (Exception ex) {
            // Every exception raised inside the signing block, including I/O errors, is rethrown
            // as a SignatureException that keeps only the original message text.
            throw new SignatureManager.SignatureException("An error occured during the signing process: " + ex.getLocalizedMessage());
        } finally {
            // The source file stream is closed last, after the PDF document or CMS output that
            // used it is finished.
            fileStream.close();
        }
    }

}
