package info.seltanix.awsign;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import fr.valnoren.boot.bean.ApplicationContextHolder;
import fr.valnoren.boot.enterprise.standin.StandInServer;
import fr.valnoren.boot.mvc.event.NavigationEvent;
import fr.valnoren.boot.spring.ApplicationContext;
import fr.valnoren.boot.util.Platform;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.service.SignRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/** The application started as main starts it, on a free port, playing Windows with an empty store. */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationTest {

    @TempDir
    static Path dir;
    static HttpServer standIn;
    static ConfigurableApplicationContext context;
    static String osName;
    /**
     * Cookies keep the session between requests; redirects are followed, and previousResponse
     * still exposes each hop.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    @BeforeAll
    static void start() throws Exception {
        standIn = TestSupport.startStandIn(dir.resolve("standin"), "0.0.1");
        osName = System.getProperty("os.name");
        // Set before launch so the platform check sees Windows; stop puts the real value back.
        System.setProperty("os.name", "Windows 10");
        System.setProperty("windows.certStoreDirectory", Files.createDirectories(dir.resolve("store")).toString());
        context = launch();
        lastVersion(ApplicationContext.getApplicationVersion().toString());
    }

    @AfterAll
    static void stop() {
        context.close();
        standIn.stop(0);
        System.setProperty("os.name", osName);
    }

    static ConfigurableApplicationContext launch() {
        final String tmp = System.getProperty("java.io.tmpdir");
        // Reading the field forces SignRequest's static initialisation while tmpdir still has its
        // real value.
        assertThat(SignRequest.DEFAULT_CACHE_FILE_PATH).isNotNull(); // cache path fixed before the swap below
        System.setProperty("java.io.tmpdir", dir.toString()); // single-launch lock apart from a running AWSign
        try {
            AwSignApplication.main(Stream.concat(Stream.of("server.port=0",
                    "application.storageBasePath=" + dir.resolve("storage")),
                    Stream.of(TestSupport.serviceUrlProperties(standIn.getAddress().getPort())))
                    .map(p -> "--" + p).toArray(String[]::new));
        } finally {
            // Restored even when main throws, so later code sees the real temporary directory.
            System.setProperty("java.io.tmpdir", tmp);
        }
        // main returns nothing, so the context is taken from ApplicationContextHolder.
        return (ConfigurableApplicationContext) ApplicationContextHolder.getContext();
    }

    static void lastVersion(String version) throws Exception {
        // Replaces the whole versions file with a single aws.awsign entry.
        Files.writeString(dir.resolve("standin/versions.properties"), "aws.awsign=" + version + "\n");
    }

    static HttpResponse<String> get(String path) throws Exception {
        // The real port is read from the web server because port 0 was requested.
        final int port = ((WebServerApplicationContext) context).getWebServer().getPort();
        // This User-Agent is the one the access log line names as Firefox.
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("User-Agent", "Mozilla/5.0 Gecko/20100101 Firefox/128.0").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test // GET / → the signature page; its access and navigation lines, texts expanded
    void homeRendersSignaturePageAndLogsAccess(CapturedOutput output) throws Exception {
        final HttpResponse<String> page = get("/");
        // The first hop of the followed chain is the redirect from / to /signature.
        assertThat(page.previousResponse().orElseThrow().statusCode()).isEqualTo(302);
        assertThat(page.uri().getPath()).isEqualTo("/signature");
        assertThat(page.body()).contains("href=\"/signature", "href=\"/verification", "href=\"/settings",
                "action=\"/signature/store-document", "type=\"file\" id=\"documentFile\"",
                "<tr><td colspan=\"4\">&#8212;</td></tr>", "Aucun certificat de signature")
                .doesNotContain("nouvelle version");
        // Expected user: the platform fingerprint, or UNKNOWN when none can be computed.
        final String user = Platform.getInstance().computeFingerprint().orElse("UNKNOWN");
        assertThat(output.getOut()).contains("L'utilisateur " + user + " s'est connecté depuis le navigateur Firefox.",
                "Navigation de l'utilisateur " + user + " vers /.").doesNotContain("${");
        // Publishing the event directly checks the navigation log without an HTTP request.
        context.publishEvent(new NavigationEvent("/verification"));
        assertThat(output.getOut()).contains("target=/verification", "vers /verification.");
    }

    @Test // a page of another origin is not let read answers to its credentialed requests
    void crossOriginRequestsGetNoCredentials() throws Exception {
        final int port = ((WebServerApplicationContext) context).getWebServer().getPort();
        final HttpResponse<String> page = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/signature")).header("Origin", "http://other.example").build(), HttpResponse.BodyHandlers.ofString());
        // Passes only when the header is absent, not merely false.
        assertThat(page.headers().firstValue("Access-Control-Allow-Credentials")).isEmpty();
    }

    @Test // a newer version on the server → the update dialog with the installer link, no page content
    void newerVersionShowsUpdateLink() throws Exception {
        // 99.0.0 is above the running version, so the page must offer that installer.
        lastVersion("99.0.0");
        try {
            assertThat(get("/signature").body()).contains(
                    context.getEnvironment().getProperty("application.installer.downloadBaseUrl")
                            + "/AWSignSetup-99.0.0.exe").doesNotContain("Aucun certificat");
        } finally {
            lastVersion(ApplicationContext.getApplicationVersion().toString());
        }
    }

    @Test // server down → /settings with the connect failure message
    void unreachableServerRedirectsToSettings() throws Exception {
        final int port = standIn.getAddress().getPort();
        standIn.stop(0);
        try {
            final HttpResponse<String> page = get("/signature");
            assertThat(page.uri().getPath()).startsWith("/settings");
            assertThat(page.body()).contains("La connexion au service a échoué : Version service unreachable");
        } finally {
            // A stopped HttpServer cannot be restarted, so a new one takes the same port the
            // application still uses.
            standIn = StandInServer.start(port, dir.resolve("standin"));
        }
    }

    @Test // a controller that throws → error view with a fresh id and the trace; the logged ErrorEvent has that id
    void unhandledExceptionShowsErrorPageWithLoggedId(CapturedOutput output) throws Exception {
        final String body = get("/signature/blob?id=missing.zip").body();
        // 36 characters of hex digits and dashes, the shape of a UUID string.
        final Matcher id = Pattern.compile("<strong>([0-9a-f-]{36})</strong>").matcher(body);
        assertThat(id.find()).isTrue();
        assertThat(body).contains("NoSuchFileException", "missing.zip");
        assertThat(output.getOut()).contains("ErrorId: `" + id.group(1) + "`", "UNHANDLED OPERATION");
        // A second failure of the same request must carry a different id.
        assertThat(get("/signature/blob?id=missing.zip").body()).doesNotContain(id.group(1));
    }

    @Test
    void errorRouteRedirectsToSettings() throws Exception {
        assertThat(get("/error").uri().getPath()).isEqualTo("/settings");
    }

    @Test
    @Order(Integer.MAX_VALUE) // web-extension start (branch aws, account acme): the licence service refuses
    void refusedLicenceShowsLicenceDialog() throws Exception {
        context.close();
        final byte[] json = ("{\"@type\":\"NativeHostSignRequest\",\"branchId\":\"aws\",\"accountRid\":\"acme\","
                + "\"principalName\":\"alice\",\"documentIds\":[]}").getBytes(StandardCharsets.UTF_8);
        final InputStream in = System.in;
        // One native message on stdin: a four-byte length in native byte order, then the JSON
        // bytes.
        System.setIn(new ByteArrayInputStream(ByteBuffer.allocate(4 + json.length).order(ByteOrder.nativeOrder())
                .putInt(json.length).put(json).array()));
        System.setProperty("spring.profiles.active", "web-extension");
        try {
            context = launch();
        } finally {
            // Profile and stdin are restored even when launch fails.
            System.clearProperty("spring.profiles.active");
            System.setIn(in);
        }
        assertThat(get("/signature").body()).contains("Votre licence ne permet pas").doesNotContain("Aucun certificat");
    }
}
