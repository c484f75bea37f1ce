/*
 * Drives the settings page end to end through MockMvc, with the application's storage folder and
 * settings file placed in a temp folder and its service URLs aimed at a local HTTP server. The
 * form helper copies a section of the rendered page into a multipart post to /settings/save,
 * adding an empty part for each file input, as a browser would. Each test then checks one or more
 * of three places: the properties file on disk, the model of the next GET of /settings (flash
 * attributes carried over by hand), and that page's HTML. Because the settings file is deleted
 * before every test, no test depends on another's saves.
 */
package info.seltanix.awsign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.sun.net.httpserver.HttpServer;

import fr.valnoren.boot.net.Proxy;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.model.settings.Settings;
import info.seltanix.awsign.model.settings.SignatureSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

@SpringBootTest(classes = AwSignApplication.class)
@AutoConfigureMockMvc
class SettingsTest {

    /**
     * Doubles as application.storageBasePath, so the settings file, the uploaded background and
     * the server's data folder all sit under it.
     */
    private static final Path DIR;
    private static final Path FILE;
    /**
     * Its versions file names version 1.0.0; its bound port is read in properties() to build the
     * service URLs, and stop() shuts it down after the last test.
     */
    private static final HttpServer STAND_IN;

    static {
        try {
            // Runs when the class loads, before Spring calls properties(), so the paths and the
            // port already exist when the context reads them; any failure becomes
            // ExceptionInInitializerError and fails the whole class.
            DIR = Files.createTempDirectory("awsign-settings");
            FILE = DIR.resolve("settings.properties");
            STAND_IN = TestSupport.startStandIn(DIR.resolve("standin"), "1.0.0");
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Autowired
    private MockMvc mvc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("application.storageBasePath", DIR::toString);
        registry.add("application.settings.filePath", FILE::toString);
        TestSupport.registerServiceUrls(registry, STAND_IN.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        STAND_IN.stop(0);
    }

    @BeforeEach
    void noSettings() throws IOException {
        // Test order is not fixed, so each test starts with no settings file; this is what lets
        // the invalid-file test write its own content and the unchanged-file test compare against
        // a file it wrote itself.
        Files.deleteIfExists(FILE);
    }

    // Each form saved as the page posts it (its empty file inputs included) → file written, next page shows it.
    @Test
    void savedProxyAndTokenPathAreReadBackOnNextPage() throws Exception {
        final String page = page(get("/settings"));
        // The proxy section is saved first and its result is kept, because its flash map carries
        // the success message that the later GET must show.
        final MvcResult proxySave = mvc.perform(form(page, "Proxy").param("proxy.type", "HTTP")
                .param("proxy.host", "proxy.example").param("proxy.port", "3128").param("proxy.userPassword", "s3cret"))
                .andReturn();
        mvc.perform(form(page, "Signature").param("signature.macOsTokenLibraryPath", "/tmp/MY.p12"));
        final Properties saved = new Properties();
        // The stored keys use boot. and signer. prefixes, unlike the form's field names, so the
        // test checks the mapping from form fields to file keys.
        saved.load(Files.newBufferedReader(FILE));
        assertThat(saved).containsEntry("boot.proxy.type", "HTTP").containsEntry("boot.proxy.host", "proxy.example")
                .containsEntry("boot.proxy.port", "3128")
                .containsEntry("signer.secureBlackbox.macOs.tokenLibraryPath", "/tmp/MY.p12");
        // MockMvc follows no redirects, so flashAttrs replays the flash map by hand, as the
        // browser's next GET after the redirect would.
        final MvcResult next = mvc.perform(get("/settings").flashAttrs(proxySave.getFlashMap())).andReturn();
        final Settings model = (Settings) next.getModelAndView().getModel().get("editionModel");
        // The model holds the port as a short, so the posted "3128" has to bind to (short) 3128.
        assertThat(model.getProxy().getPort()).isEqualTo((short) 3128);
        assertThat(next.getResponse().getContentAsString()).contains("value=\"proxy.example\"", "value=\"3128\"",
                "value=\"/tmp/MY.p12\"", "Les paramètres du proxy ont été enregistrés.",
                "type=\"password\" id=\"proxy.userPassword\"");
        // A Settings with default signature settings and a null proxy is saved straight to FILE;
        // the assertion then requires that such a save leaves no file behind.
        new Settings(new SignatureSettings(), null).save(FILE); // every setting cleared → the old file goes
        assertThat(FILE).doesNotExist();
    }

    // A port that doesn't bind (40000 > Short.MAX_VALUE) → save failure, file unchanged, pages still open.
    @Test
    void unboundSaveFailsAndLeavesFileUnchanged() throws Exception {
        final String page = page(get("/settings"));
        // A first, valid save creates the file, so there are bytes to compare once the invalid
        // save has run.
        mvc.perform(form(page, "Proxy").param("proxy.type", "DIRECT"));
        final byte[] before = Files.readAllBytes(FILE);
        final MvcResult save = mvc.perform(form(page, "Proxy").param("proxy.type", "HTTP")
                .param("proxy.host", "127.0.0.1").param("proxy.port", "40000")).andReturn();
        // 40000 does not fit in a short, so binding fails; the file must still hold exactly the
        // bytes of the DIRECT save.
        assertThat(FILE).hasBinaryContent(before);
        // The failure message must name the field that failed to bind, here proxy.port.
        assertThat(mvc.perform(get("/settings").flashAttrs(save.getFlashMap())).andReturn().getResponse()
                .getContentAsString()).contains("L’enregistrement des paramètres du proxy a échoué : proxy.port");
        final String osName = System.getProperty("os.name");
        // os.name is JVM-wide, so the finally block restores it to keep other tests from seeing
        // the fake value.
        System.setProperty("os.name", "Windows 10"); // the signer's store arm
        try {
            assertThat(page(get("/signature"))).contains("name=\"documentFile\"");
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    // On a post-back of the type, host and port show only for a type other than DIRECT and SYSTEM.
    @Test
    void postBackShowsProxyFieldsOnlyForProxyTypes() throws Exception {
        // Posting to /settings/edit with boot.postBack=true re-renders the form from the posted
        // values without saving; the loop covers each Proxy.Type constant, so adding one is
        // checked too.
        for (Proxy.Type type : Proxy.Type.values()) {
            final String page = page(multipart("/settings/edit").param("boot.postBack", "true")
                    .param("proxy.type", type.name()).param("proxy.host", "h"));
            assertThat(page.contains("name=\"proxy.host\"")).as(type.name())
                    .isEqualTo(type == Proxy.Type.HTTP || type == Proxy.Type.SOCKS);
        }
    }

    // Upload replaces the background served by the preview route; the reset icon brings the default back.
    @Test
    void uploadedBackgroundIsPreviewedAndResetRestoresDefault() throws Exception {
        // The background is expected at this fixed name in the storage folder, which is DIR.
        final Path background = DIR.resolve("signatureBackground.jpg");
        final byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        mvc.perform(multipart("/settings/save").file(new MockMultipartFile("signature.backgroundFile", "red.jpg",
                "image/jpeg", jpeg)));
        assertThat(background).hasBinaryContent(jpeg);
        final String page = page(get("/settings"));
        // The src attribute is HTML-escaped, so &amp; is turned back into & before it is used as a
        // request URI.
        final String preview = find(page, "<img src=\"(/settings/blob[^\"]+)\"").replace("&amp;", "&");
        assertThat(mvc.perform(get(URI.create(preview))).andReturn().getResponse().getContentAsByteArray()).isEqualTo(jpeg);
        // The reset icon is a link with a numeric boot.click parameter; following it must put the
        // bundled default image back in place of the upload.
        page(get(find(page, "href=\"(/settings\\?boot\\.click=\\d+)\"")));
        try (InputStream standard = getClass().getResourceAsStream("/data/defaultSignatureBackground.jpg")) {
            assertThat(background).hasBinaryContent(standard.readAllBytes());
        }
    }

    // An unreadable settings file → the page opens with the defaults and the file is deleted.
    @Test
    void invalidSettingsFileIsDroppedAndPageShowsDefaults() throws Exception {
        // Neither value can be parsed (the type is not a Proxy.Type constant, the port is not a
        // number), which drives the load-failure path.
        Files.writeString(FILE, "boot.proxy.type=???\nboot.proxy.port=x\n");
        final MvcResult result = mvc.perform(get("/settings")).andReturn();
        final Settings model = (Settings) result.getModelAndView().getModel().get("editionModel");
        assertThat(model.getProxy().getType()).isEqualTo(Proxy.Type.DIRECT);
        assertThat(model.getSignature().getMacOsTokenLibraryPath()).isEqualTo("/Library/OpenSC/lib/opensc-pkcs11.so");
        assertThat(FILE).doesNotExist();
    }

    // Proxy: after an HTTP proxy is saved, the version gate's request to the stand-in goes through it.
    @Test
    void clientRequestsGoThroughSavedHttpProxy() throws Exception {
        // Written by the server's handler thread and read by the test thread, hence a thread-safe
        // list.
        final List<String> seen = new CopyOnWriteArrayList<>();
        final HttpServer proxy = lowPortServer();
        // A minimal forwarding HTTP proxy: a client using it sends the absolute URL as the request
        // target, so getRequestURI() holds the full address that is recorded and then fetched.
        proxy.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI().toString());
            // NO_PROXY keeps this outbound call direct, so it cannot loop back through any proxy
            // setting in the JVM.
            final HttpURLConnection connection = (HttpURLConnection) new URL(exchange.getRequestURI().toString())
                    .openConnection(java.net.Proxy.NO_PROXY);
            connection.setRequestMethod(exchange.getRequestMethod());
            // Only the first value of each header is copied.
            exchange.getRequestHeaders().forEach((name, values) -> connection.setRequestProperty(name, values.get(0)));
            final byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            final int status = connection.getResponseCode();
            // For status 400 and above, HttpURLConnection puts the body in the error stream, which
            // can be null, hence the empty-array fallback.
            final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            final byte[] answer = in != null ? in.readAllBytes() : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", connection.getContentType());
            // In HttpServer, a length of -1 means the response has no body, so an empty answer is
            // sent without a body.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        proxy.start();
        try {
            // The port must fit in a short, which is why the proxy comes from lowPortServer rather
            // than an ephemeral port.
            mvc.perform(form(page(get("/settings")), "Proxy").param("proxy.type", "HTTP")
                    .param("proxy.host", "127.0.0.1").param("proxy.port", "" + proxy.getAddress().getPort()));
            assertThat(mvc.perform(get("/verification")).andReturn().getResponse().getStatus()).isEqualTo(200);
            // Opening /verification makes the application ask the version service for the latest
            // version; the request showing up in seen proves it went through the saved proxy.
            assertThat(seen).contains("http://127.0.0.1:" + STAND_IN.getAddress().getPort()
                    + "/version/last?branch=aws&application=awsign");
        } finally {
            proxy.stop(0);
        }
    }

    /** The form titled so in the page, posted as a browser does: its file inputs as empty parts. */
    private static MockMultipartHttpServletRequestBuilder form(String page, String title) {
        // (?s) lets . span lines, and the lazy group stops at the first </form> after the section
        // title, so only that section's inputs are taken.
        final String form = find(page, "(?s)<h3>" + title + "</h3>(.*?)</form>");
        final MockMultipartHttpServletRequestBuilder request = multipart("/settings/save");
        // The pattern expects type before name inside the tag; an input written with name first
        // would get no empty part.
        final Matcher files = Pattern.compile("type=\"file\"[^>]*?name=\"([^\"]+)\"").matcher(form);
        while (files.find()) {
            request.file(new MockMultipartFile(files.group(1), "", "application/octet-stream", new byte[0]));
        }
        return request;
    }

    private String page(org.springframework.test.web.servlet.RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    /**
     * Asserts that the regex matches (failing with the regex as the message) and returns group 1
     * of the first match only.
     */
    private static String find(String text, String regex) {
        final Matcher matcher = Pattern.compile(regex).matcher(text);
        assertThat(matcher.find()).as(regex).isTrue();
        return matcher.group(1);
    }

    /** A loopback server on a port below 32768: the proxy port is a Short. */
    private static HttpServer lowPortServer() {
        // The start port is 20000 plus the pid modulo 10000, for example 23456 for pid 123456, so
        // it lies between 20000 and 29999; each port that fails to bind is skipped for the next
        // one.
        for (int port = 20000 + (int) (ProcessHandle.current().pid() % 10000); ; port++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException ex) {
                // taken: try the next one
            }
        }
    }
}
