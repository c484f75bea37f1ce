/*
 * Signs documents through the /signature pages and through the Signer bean directly, using
 * certificate stores that TestSupport writes into a temp folder and a local HTTP server for the
 * enterprise service URLs. Every test runs with os.name set to Windows 10, and the stores' folder
 * is passed through the windows.certStoreDirectory system property. Web tests keep uploads in one
 * MockHttpSession per test, so the document list persists across the upload, sign, download and
 * delete requests. The signed output is then checked with PDFBox and Bouncy Castle: widget
 * position, byte range, CMS verification and signing time.
 */
package info.seltanix.awsign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.sun.net.httpserver.HttpServer;

import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.enterprise.signing.SignatureManager;
import fr.valnoren.boot.enterprise.signing.Signer;
import fr.valnoren.boot.spring.ApplicationContext;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.service.TextLocator;
import info.seltanix.awsign.signing.impl.SecureBlackboxSigner;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.util.HtmlUtils;

@SpringBootTest(classes = AwSignApplication.class)
@AutoConfigureMockMvc
class SigningTest {

    private static final Path DIR;
    private static final HttpServer SERVICES;
    /**
     * Captured once at class load, before playWindows changes it, so restoreOsName can put back
     * the host's real value.
     */
    private static final String OS_NAME = System.getProperty("os.name");

    static {
        try {
            DIR = Files.createTempDirectory("signing-test");
            // Passing true adds an expired and a self-signed certificate next to the valid one,
            // which offersValidCertificatesOnly relies on.
            TestSupport.makeStores(DIR.resolve("stores"), true);
            SERVICES = TestSupport.startStandIn(DIR.resolve("services"), "1.0.0");
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
        // Set while the class initialises, so it is in place before any Spring context for this
        // class is built.
        System.setProperty("windows.certStoreDirectory", DIR.resolve("stores").toString());
    }

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Signer signer;
    @Autowired
    private AwSignApplication application;
    @Autowired
    private TextLocator.Factory textLocatorFactory;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        TestSupport.registerServiceUrls(registry, SERVICES.getAddress().getPort());
        registry.add("application.storageBasePath", () -> DIR.resolve("storage").toString());
        registry.add("application.settings.filePath", () -> DIR.resolve("storage/settings.properties").toString());
    }

    @BeforeEach
    void playWindows() {
        // os.name is JVM-wide state; the @AfterEach below restores it, so test classes sharing the
        // JVM still see the host's value.
        System.setProperty("os.name", "Windows 10");
    }

    @AfterEach
    void restoreOsName() {
        System.setProperty("os.name", OS_NAME);
    }

    @AfterAll
    static void stop() {
        SERVICES.stop(0);
        // Deletes the stores, the storage folder and every temp PDF, since all of them were
        // created under DIR.
        FileSystemUtils.deleteRecursively(DIR.toFile());
    }

    @Test // PDF with the tag + .txt signed on /signature → the dialog's link downloads a zip: PDF signature and .p7s verify
    void signsDocumentsAndDownloadsArchive() throws Exception {
        final MockHttpSession session = new MockHttpSession();
        // The PDF carries the #SIGNATURE# tag, and the text file takes the non-PDF path, so one
        // signing covers both formats.
        upload(session, "contract.pdf", TestSupport.pdf("Signature : #SIGNATURE#"));
        final byte[] text = "Contrat".getBytes(StandardCharsets.UTF_8);
        upload(session, "notes.txt", text);
        // The blob link appears on the page shown after signing; its query is HTML-escaped, hence
        // the unescape below.
        final Matcher link = Pattern.compile("href=\"(/signature/blob\\?[^\"]+)\"").matcher(sign(session, "1234"));
        assertThat(link.find()).isTrue();
        final URI url = URI.create(HtmlUtils.htmlUnescape(link.group(1)));
        final MvcResult download = mvc.perform(get(url).session(session)).andReturn();
        assertThat(download.getResponse().getContentType()).isEqualTo("application/zip");
        final Map<String, byte[]> zip = unzip(download.getResponse().getContentAsByteArray());
        // Three entries: the signed PDF, notes.txt byte for byte unchanged, and one .p7s, so the
        // text gets a detached signature next to it.
        assertThat(zip).containsKeys("contract.pdf", "notes.txt").hasSize(3).containsEntry("notes.txt", text);
        final byte[] pdf = zip.get("contract.pdf");
        TestSupport.verifyPdf(pdf);
        // The .p7s entry is found by suffix because its exact name is not asserted.
        final byte[] p7s = zip.entrySet().stream().filter(e -> e.getKey().endsWith(".p7s")).findFirst().orElseThrow().getValue();
        assertThat(TestSupport.verify(zip.get("notes.txt"), p7s).getSignedAttributes()
                .get(CMSAttributes.signingTime)).isNotNull();
        // A second GET of the same link must no longer serve a zip, so the archive can be
        // downloaded only once.
        assertThat(mvc.perform(get(url).session(session)).andReturn().getResponse().getContentType()).doesNotContain("zip");
    }

    @Test // tag on page 1 of 2 (page 2 ends with its start) → 200×90 widget centred on it (legacy locator: within a
          // char); no tag → last page
    void placesWidgetOnTagElseLastPage() throws Exception {
        application.prepareSignatureBackgroundImage(false);
        // With default properties only the valid certificate is offered (see
        // offersValidCertificatesOnly), so index 0 is the Jeanne Dupont key, which TestSupport.PIN
        // opens.
        final SignatureCertificate certificate = signer.getCertificates().get(0);
        certificate.setPin(TestSupport.PIN);
        // Page 2 ends with "#SIG", only the start of the tag, so a partial match must not pull the
        // widget onto it: the widget is asserted on page index 0.
        final float[] tagged = widget(signed(certificate, TestSupport.pdf("#SIGNATURE#", "Fin #SIG")));
        assertThat(tagged[0]).isZero();
        // TestSupport.pdf starts its text at (100, 500), so the expected centre is x = 100 + 86 /
        // 2 = 143 within 8 points and y = 504 within 10.
        assertThat(tagged[1]).isCloseTo(100 + 86 / 2f, within(8f));
        assertThat(tagged[2]).isCloseTo(504f, within(10f));
        final float[] untagged = widget(signed(certificate, TestSupport.pdf("Page 1", "Page 2")));
        // With no tag, the widget goes to the last page, index 1 of two.
        assertThat(untagged[0]).isEqualTo(1);
    }

    @Test // widget setup failing (background image missing) → signing fails and the PDF is left as it was
    void failedWidgetSetupLeavesPdfUnchanged() throws Exception {
        // The signer.* properties of the running context serve as the base for a second signer
        // built by hand, with one setting changed.
        final Properties properties = ApplicationContext.findProperties(name -> name.startsWith("signer."));
        properties.setProperty("signer.backgroundImagePath", DIR.resolve("missing.jpg").toString());
        // Built outside Spring, so the changed background path affects only this instance and not
        // the context's Signer bean.
        final Signer failing = new SecureBlackboxSigner(properties, textLocatorFactory);
        final SignatureCertificate certificate = failing.getCertificates().get(0);
        certificate.setPin(TestSupport.PIN);
        final byte[] pdf = TestSupport.pdf("Contrat");
        final Path file = Files.write(Files.createTempFile(DIR, "failing", ".pdf"), pdf);
        // The background file was never created, so widget setup fails and sign must throw
        // SignatureException.
        assertThatThrownBy(() -> failing.sign(file, SignatureFormat.PADES, certificate))
                .isInstanceOf(SignatureManager.SignatureException.class);
        // Signing works on the file in place, so identical bytes show the failure left no partial
        // output behind.
        assertThat(file).hasBinaryContent(pdf);
    }

    @Test // expired and self-signed certificates are not offered unless signer.ignoreCertificateValidation=true
    void offersValidCertificatesOnly() throws Exception {
        final String page = mvc.perform(get("/signature").session(new MockHttpSession())).andReturn().getResponse()
                .getContentAsString();
        // Exactly one option, so the expired and self-signed certificates from makeStores are
        // filtered out by default.
        assertThat(Pattern.compile("<option ").matcher(page).results().count()).isEqualTo(1);
        assertThat(page).contains(">Jeanne Dupont (");
        final Properties properties = ApplicationContext.findProperties(name -> name.startsWith("signer."));
        properties.setProperty("signer.ignoreCertificateValidation", "true");
        // With validation ignored, all three certificates in MY.p12 are listed, in any order.
        assertThat(new SecureBlackboxSigner(properties, textLocatorFactory).getCertificates())
                .extracting(SignatureCertificate::getCommonName)
                .containsExactlyInAnyOrder("Jeanne Dupont", "Expired Signer", "Self Signer");
    }

    @Test // wrong PIN → sign failure message, no archive, list kept; blank PIN → the page again with the PIN field's error
    void pinErrors() throws Exception {
        final MockHttpSession session = new MockHttpSession();
        upload(session, "notes.txt", "Contrat".getBytes(StandardCharsets.UTF_8));
        // 9999 is not the store's PIN, so signing fails: no blob link is offered and the uploaded
        // file stays listed.
        assertThat(sign(session, "9999")).contains("La signature a échoué : ").doesNotContain("/signature/blob")
                .contains("<span>notes.txt</span>");
        // Posted without sign(), because a blank PIN fails validation and returns the page
        // directly instead of redirecting.
        final String page = mvc.perform(post("/signature/sign").session(session).param("certificate", "0")
                .param("certificatePin", "")).andReturn().getResponse().getContentAsString();
        assertThat(page).containsPattern("name=\"certificatePin\"/>\\s*<div class=\"error\">Ce champ est obligatoire.</div>");
    }

    @Test // rapport.txt and rapport.docx listed, rapport.txt deleted → rapport.docx stays
    void deleteKeepsNamesake() throws Exception {
        final MockHttpSession session = new MockHttpSession();
        upload(session, "rapport.txt", new byte[] {1});
        upload(session, "rapport.docx", new byte[] {2});
        // The page is split at each <tr> so that only the rapport.txt row is searched, and its own
        // delete link is taken rather than the namesake's.
        final String row = Pattern.compile("(?s)<tr>").splitAsStream(mvc.perform(get("/signature").session(session))
                .andReturn().getResponse().getContentAsString()).filter(r -> r.contains(">rapport.txt<")).findFirst()
                .orElseThrow();
        final Matcher delete = Pattern.compile("href=\"(/signature/delete\\?[^\"]+)\"").matcher(row);
        assertThat(delete.find()).isTrue();
        mvc.perform(get(URI.create(HtmlUtils.htmlUnescape(delete.group(1)))).session(session));
        assertThat(mvc.perform(get("/signature").session(session)).andReturn().getResponse().getContentAsString())
                .contains("<span>rapport.docx</span>").doesNotContain("<span>rapport.txt</span>");
    }

    private void upload(MockHttpSession session, String name, byte[] content) throws Exception {
        // Sending the same session each time keeps the uploaded documents listed together.
        mvc.perform(multipart("/signature/store-document")
                .file(new MockMultipartFile("documentFile", name, "application/octet-stream", content)).session(session));
    }

    private String sign(MockHttpSession session, String pin) throws Exception {
        final MvcResult result = mvc.perform(post("/signature/sign").session(session).param("certificate", "0")
                .param("certificatePin", pin)).andReturn();
        // Signing redirects back to /signature; the page after the redirect is fetched to show the
        // result, since MockMvc does not follow redirects.
        assertThat(result.getResponse().getRedirectedUrl()).isEqualTo("/signature");
        return mvc.perform(get("/signature").session(session)).andReturn().getResponse().getContentAsString();
    }

    private byte[] signed(SignatureCertificate certificate, byte[] pdf) throws Exception {
        // Created under DIR so it is removed in stop(); sign rewrites the file in place, which is
        // why it is read back afterwards.
        final Path file = Files.write(Files.createTempFile(DIR, "placement", ".pdf"), pdf);
        signer.sign(file, SignatureFormat.PADES, certificate);
        return Files.readAllBytes(file);
    }

    /** The 200×90 signature widget: page index, centre x, centre y. */
    private static float[] widget(byte[] pdf) throws Exception {
        // Pages are scanned in order and the first widget annotation is returned, so only one
        // signature widget is expected.
        try (PDDocument document = PDDocument.load(pdf)) {
            for (int page = 0; page < document.getNumberOfPages(); page++) {
                for (PDAnnotation annotation : document.getPage(page).getAnnotations()) {
                    if (annotation instanceof PDAnnotationWidget) {
                        final PDRectangle r = annotation.getRectangle();
                        assertThat(new float[] {r.getWidth(), r.getHeight()}).containsExactly(200, 90);
                        // The rectangle's lower-left corner plus half of 200×90 gives the centre;
                        // the page index is returned as a float alongside it.
                        return new float[] {page, r.getLowerLeftX() + 100, r.getLowerLeftY() + 45};
                    }
                }
            }
        }
        throw new AssertionError("no signature widget");
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        final Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry's bytes are read up to its end; entries with the same name would
            // overwrite one another in the map.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}
