package info.seltanix.awsign;

import static info.seltanix.awsign.model.DocumentVerificationResult.Status.REPORT_GENERATED;
import static info.seltanix.awsign.model.DocumentVerificationResult.Status.SERVICE_ERROR;
import static info.seltanix.awsign.model.DocumentVerificationResult.Status.SIGNATURE_NOT_FOUND;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sun.net.httpserver.HttpServer;

import fr.valnoren.boot.enterprise.standin.StandInServer;
import fr.valnoren.boot.mvc.event.DispatchEventBus;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.event.VerificationEvent;
import info.seltanix.awsign.model.DocumentVerificationResult;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

@SpringBootTest(classes = AwSignApplication.class)
@AutoConfigureMockMvc
class VerificationTest {

    private static final Path DIR;
    private static final HttpServer SERVICES;
    /**
     * Not final because availabilityTest replaces it with a server restarted on the same port, so
     * the URL registered in properties stays valid.
     */
    private static HttpServer verifier;

    static {
        try {
            DIR = Files.createTempDirectory("verification-test");
            // Two separate servers, so stopping the verifier leaves the services registered
            // through TestSupport still answering.
            SERVICES = TestSupport.startStandIn(DIR.resolve("services"), "1.0.0");
            verifier = TestSupport.startStandIn(DIR.resolve("verifier"), "1.0.0");
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Autowired
    private MockMvc mvc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        TestSupport.registerServiceUrls(registry, SERVICES.getAddress().getPort());
        // Only the signature manager points at the verifier, which is the server the availability
        // test takes down.
        registry.add("boot.enterprise.signatureManager.serviceUrl",
                () -> "http://127.0.0.1:" + verifier.getAddress().getPort() + "/signature-manager");
        // Storage and settings live in the temporary directory, so the application writes nothing
        // outside it.
        registry.add("application.storageBasePath", () -> DIR.resolve("storage").toString());
        registry.add("application.settings.filePath", () -> DIR.resolve("storage/settings.properties").toString());
    }

    @AfterAll
    static void stop() {
        SERVICES.stop(0);
        verifier.stop(0);
    }

    @Test // signed PDF (signature file ignored), .txt + .p7s, unsigned PDF → two reports naming their signers, one "no signature"
    void verifiesDocumentsAndDownloadsReports() throws Exception {
        final MockHttpSession session = new MockHttpSession();
        // The signed PDF carries its signature inside, so the prompt for a separate signature file
        // is dismissed.
        ignoreSignatureFile(session, upload(session, "documentFile", "signed.pdf",
                new ClassPathResource("data/verificationTest.pdf").getContentAsByteArray()));
        final byte[] text = "Contrat".getBytes(StandardCharsets.UTF_8);
        final String page = upload(session, "documentFile", "note.txt", text);
        // A .txt upload asks for a signature file and offers no button to go without one.
        assertThat(page).contains("name=\"signatureFile\"").doesNotContain("sans fichier de signature");
        upload(session, "signatureFile", "note.txt.p7s", p7s(text));
        ignoreSignatureFile(session, upload(session, "documentFile", "blank.pdf", TestSupport.pdf("Sans signature")));
        // The unsigned PDF gets SIGNATURE_NOT_FOUND and no report, so the zip holds two entries.
        final Map<String, String> reports = reports(session, verify(session, Map.of("signed.pdf", REPORT_GENERATED,
                "note.txt", REPORT_GENERATED, "blank.pdf", SIGNATURE_NOT_FOUND)));
        // Report names come from the base name plus "_Report.pdf", e.g. note.txt gives
        // note_Report.pdf.
        assertThat(reports).containsOnlyKeys("signed_Report.pdf", "note_Report.pdf");
        assertThat(reports.get("signed_Report.pdf")).contains("Signataire : Verification Test", "(signature valide) : oui");
        assertThat(reports.get("note_Report.pdf")).contains("Signataire : Jeanne Dupont", "(signature valide) : oui");
    }

    @Test // service up → no alert; away → a new session shows it; it stays until its button re-tests a restarted service
    void availabilityTest() throws Exception {
        // A fresh session with the service running shows no alert.
        assertThat(page(new MockHttpSession(), "")).doesNotContain("class=\"alert");
        final int port = verifier.getAddress().getPort();
        final MockHttpSession session = new MockHttpSession();
        // The verifier is stopped before this new session first loads the page, so the session's
        // availability check finds it away.
        verifier.stop(0);
        final String alerted;
        // The finally block restarts the verifier even if the request fails, or later tests in the
        // class would run without it.
        try {
            alerted = page(session, "");
        } finally {
            verifier = StandInServer.start(port, DIR.resolve("verifier"));
        }
        assertThat(alerted).contains("class=\"alert", "indisponible");
        // The lazy match takes the first boot.click id after the alert's class attribute, which is
        // the alert's re-test button.
        final Matcher button = Pattern.compile("class=\"alert[\\s\\S]*?boot\\.click=(\\d+)").matcher(alerted);
        assertThat(button.find()).isTrue();
        // Reloading keeps the alert although the service is back, because the check is not rerun
        // on its own.
        assertThat(page(session, "")).contains("class=\"alert");
        // Clicking the button re-tests the restarted service and clears the alert for the
        // following loads.
        assertThat(page(session, "?boot.click=" + button.group(1))).doesNotContain("class=\"alert");
        assertThat(page(session, "")).doesNotContain("class=\"alert");
    }

    @Test // the service refusing one document (unreadable .p7s) → SERVICE_ERROR for it, the others still verified
    void serviceErrorForOneDocument() throws Exception {
        final MockHttpSession session = new MockHttpSession();
        upload(session, "documentFile", "note.txt", "Contrat".getBytes(StandardCharsets.UTF_8));
        // These bytes are not a CMS structure, so the service refuses this one document.
        upload(session, "signatureFile", "note.txt.p7s", "garbage".getBytes(StandardCharsets.UTF_8));
        ignoreSignatureFile(session, upload(session, "documentFile", "signed.pdf",
                new ClassPathResource("data/verificationTest.pdf").getContentAsByteArray()));
        assertThat(reports(session, verify(session, Map.of("note.txt", SERVICE_ERROR, "signed.pdf", REPORT_GENERATED))))
                .containsOnlyKeys("signed_Report.pdf");
    }

    /**
     * GETs the verification page with an optional query such as "?boot.click=3", requiring status
     * 200, and returns the HTML.
     */
    private String page(MockHttpSession session, String query) throws Exception {
        return mvc.perform(get("/verification" + query).session(session)).andExpect(status().isOk()).andReturn()
                .getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Posts one multipart part under the given field name; the status is not checked, and the
     * returned page feeds ignoreSignatureFile or page assertions.
     */
    private String upload(MockHttpSession session, String name, String fileName, byte[] content) throws Exception {
        return mvc.perform(multipart("/verification/store-document")
                .part(new MockPart(name, fileName, content)).session(session))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Finds the id of the button labelled "Vérifier sans fichier de signature" and clicks it by
     * GET; if it is missing, the failure message shows the page.
     */
    private void ignoreSignatureFile(MockHttpSession session, String page) throws Exception {
        final Matcher button = Pattern.compile("boot\\.click=(\\d+)\">V\u00e9rifier sans fichier de signature").matcher(page);
        assertThat(button.find()).as("ignore button in %s", page).isTrue();
        page(session, "?boot.click=" + button.group(1));
    }

    /** Verifies the session's documents; checks the event's results and its dialog; returns the download link. */
    private String verify(MockHttpSession session, Map<String, DocumentVerificationResult.Status> expected) throws Exception {
        // Verification answers with a redirect and queues its event in the flash map under
        // PENDING_EVENTS_ATTRIBUTE; the first queued event is taken.
        final MvcResult result = mvc.perform(get("/verification/verify").session(session))
                .andExpect(status().is3xxRedirection()).andReturn();
        final VerificationEvent event = (VerificationEvent) ((List<?>) result.getFlashMap()
                .get(DispatchEventBus.PENDING_EVENTS_ATTRIBUTE)).get(0);
        final Map<String, DocumentVerificationResult.Status> statuses = new HashMap<>();
        event.getResults().forEach(r -> statuses.put(r.getFileName(), r.getStatus()));
        assertThat(statuses).isEqualTo(expected);
        // Passing the flash map back renders the page as the browser would see it after the
        // redirect, with the result dialog.
        final String dialog = mvc.perform(get("/verification").session(session).flashAttrs(result.getFlashMap()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The dialog lists each file as "name : ", and its link shows "&" escaped as "&amp;" in
        // HTML.
        assertThat(dialog).contains(expected.keySet().stream().map(f -> f + " : ").toList())
                .contains(event.getDownloadLink().replace("&", "&amp;"));
        return event.getDownloadLink();
    }

    /** Downloads the reports zip: file name → text. */
    private Map<String, String> reports(MockHttpSession session, String link) throws Exception {
        // The link may carry a query string, so it is parsed as a whole URI rather than as a path
        // template.
        final byte[] zip = mvc.perform(get(URI.create(link)).session(session)).andExpect(status().isOk()).andReturn()
                .getResponse().getContentAsByteArray();
        final Map<String, String> reports = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry positions the stream on each entry, and readAllBytes then reads only
            // that entry's bytes.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                try (PDDocument pdf = PDDocument.load(in.readAllBytes())) {
                    reports.put(entry.getName(), new PDFTextStripper().getText(pdf));
                }
            }
        }
        return reports;
    }

    /** A detached CMS signature of the content by TestSupport's signer. */
    private static byte[] p7s(byte[] content) throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        // The PKCS#12 store from TestSupport opens with "changeit"; the signer's key takes
        // TestSupport.PIN.
        try (FileInputStream in = new FileInputStream(TestSupport.makeStores(DIR.resolve("stores"), false).toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        final X509Certificate certificate = (X509Certificate) store.getCertificate("signer");
        final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) store.getKey("signer",
                        TestSupport.PIN.toCharArray())), certificate));
        // The signer's certificate is embedded, so the signer can be identified from the signature
        // alone.
        generator.addCertificates(new JcaCertStore(List.of(certificate)));
        // False leaves the content out, giving a detached .p7s that the server must pair with
        // note.txt.
        return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
    }
}
