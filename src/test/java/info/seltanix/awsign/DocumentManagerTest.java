package info.seltanix.awsign;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import info.seltanix.AwSignApplication;
import info.seltanix.awsign.external.chrome.ChromeNativeHost;
import info.seltanix.awsign.service.SignRequest;
import info.seltanix.awsign.service.nmh.NativeHostSignRequest;
import info.seltanix.awsign.service.nmh.NativeHostSignatureService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/** The browser-extension start (native messages on piped standard streams) and signing through the document manager. */
class DocumentManagerTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Cookies keep each context's session; redirects are followed so the final page is returned.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    @TempDir
    static Path dir;
    static HttpServer standIn;
    static String osName;

    @BeforeAll
    static void startServices() throws Exception {
        standIn = TestSupport.startStandIn(dir.resolve("standin"), "0.0.1");
        TestSupport.makeStores(dir.resolve("store"), false);
        osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        System.setProperty("windows.certStoreDirectory", dir.resolve("store").toString());
    }

    @AfterAll
    static void stopServices() {
        standIn.stop(0);
        System.setProperty("os.name", osName);
    }

    @Test // request read, {"success":true} answered, exit request read by the host thread (its sleep before exit cut short)
    void handshake() throws Exception {
        // Two frames: the sign request, then an exit request left for the host thread to read.
        final Stdio stdio = new Stdio(request("alice", "\"1\",\"2\""), "{\"@type\":\"ExitRequest\"}");
        final SignRequest request;
        final Thread reader;
        try {
            // The sign request is read on the test thread, which Stdio ignores, so only a later
            // reader of the exit frame is recorded.
            request = new NativeHostSignatureService().getSignRequest();
            reader = stdio.reader();
        } finally {
            // In finally, so System.in and System.out come back even if reading the request
            // throws.
            stdio.restore();
        }
        assertThat(request).isInstanceOf(NativeHostSignRequest.class).extracting(SignRequest::getBranchId,
                SignRequest::getAccountRid, r -> r.getPrincipal().getName(), r -> r.getServiceUrl().toString(),
                SignRequest::getServiceRequestHeaderMap, SignRequest::getDocumentIds).containsExactly("valnoren", "none",
                "alice", dms(""), Map.of("X-Trace", "t1"), List.of("1", "2"));
        // Stdout must hold exactly one framed success answer and nothing else.
        assertThat(stdio.out.toByteArray()).isEqualTo(frames("{\"success\":true}"));
        assertThat(reader.isAlive()).isFalse();
        // A cleared flag shows the interrupt was consumed, as a sleep does when it throws
        // InterruptedException.
        assertThat(reader.isInterrupted()).as("exit request parsed, exit sleep reached").isFalse();
    }

    @Test // a length prefix that arrives in pieces is read whole; the end of standard input ends reading
    void nativeHostReadsSplitPrefixAndStopsAtEnd() throws Exception {
        final InputStream stdin = System.in;
        // One byte per read and nothing reported available, so the four-byte length arrives in
        // four pieces that the host must gather.
        System.setIn(new ByteArrayInputStream(frames("{}")) {
            @Override
            public synchronized int read(byte[] bytes, int offset, int length) {
                return super.read(bytes, offset, Math.min(length, 1));
            }

            @Override
            public synchronized int available() {
                return 0;
            }
        });
        try {
            final ChromeNativeHost host = new ChromeNativeHost();
            assertThat(host.readMessage()).isEqualTo("{}");
            // After the single frame, the next read meets end of input and must throw EOFException
            // rather than return.
            assertThatThrownBy(host::readMessage).isInstanceOf(EOFException.class);
        } finally {
            System.setIn(stdin);
        }
    }

    @Test // valnoren request: both documents listed, signed in the manager (PDF in place, .p7s beside the .docx)
    void signsManagerDocuments() throws Exception {
        // The docx is just text beginning with PK; only its bytes are compared, and the detached
        // signature is checked against them.
        final byte[] pdf = TestSupport.pdf("Contrat"), docx = "PK notes".getBytes(UTF_8);
        // Each upload answers with the id the manager assigned, then used in the sign request.
        final String pdfId = put("contract.pdf", pdf), docxId = put("notes.docx", docx);
        try (ConfigurableApplicationContext context = start("alice", "\"" + pdfId + "\",\"" + docxId + "\"")) {
            // The page lists both documents with their formats, PADES and CADES.
            assertThat(send(context, "/signature", null).body()).contains("contract.pdf", "notes.docx", "PADES", "CADES");
            // certificate=0 picks the first certificate of the store built in startServices.
            assertThat(send(context, "/signature/sign", "certificate=0&certificatePin=" + TestSupport.PIN).body())
                    .contains("Les documents ont été signés", "ExitRequest");
        }
        // Keyed by file name, so each name must come back once for the map to be complete.
        final Map<String, JsonNode> documents = new HashMap<>();
        JSON.readTree(dms("POST", "documents/query", "{}".getBytes(UTF_8)).body()).path("data")
                .forEach(info -> documents.put(info.path("fileName").asText(), info));
        assertThat(documents).containsOnlyKeys("contract.pdf", "notes.docx", "notes.p7s");
        // Signing the PDF in place raises it to version 2.0 with alice as modifier; the docx stays
        // 1.0 beside a new notes.p7s.
        assertThat(documents.get("contract.pdf").path("version").asText()).isEqualTo("2.0");
        assertThat(documents.get("contract.pdf").path("modifiedBy").asText()).isEqualTo("alice");
        assertThat(documents.get("notes.docx").path("version").asText()).isEqualTo("1.0");
        // Downloaded without a manifest, so the entries are just the three files.
        final Map<String, byte[]> zip = unzip(dms("POST", "archives/download", JSON.writeValueAsBytes(Map.of("ids",
                List.of(pdfId, docxId, documents.get("notes.p7s").path("id").asText()), "manifest", false))).body());
        TestSupport.verifyPdf(zip.get("contract.pdf"));
        assertThat(zip.get("notes.docx")).isEqualTo(docx);
        TestSupport.verify(docx, zip.get("notes.p7s"));
    }

    @Test // no principal → the manager's 401 → <service root>/Marco; no ids → empty list, no query (it would be refused)
    void refusedAndEmptyRequests() throws Exception {
        try (ConfigurableApplicationContext context = start(null, "\"1\"")) {
            final HttpResponse<String> page = send(context, "/signature", null);
            // Without principalName the manager answers 401, and the followed redirect ends at the
            // service root's /Marco page.
            assertThat(page.uri()).hasToString("http://127.0.0.1:" + standIn.getAddress().getPort() + "/Marco");
            assertThat(page.body()).contains("Accès refusé");
        }
        try (ConfigurableApplicationContext context = start(null, "")) {
            final HttpResponse<String> page = send(context, "/signature", null);
            assertThat(page.uri().getPath()).isEqualTo("/signature");
            // No ids leaves the six-column table empty.
            assertThat(page.body()).contains("<td colspan=\"6\">&#8212;</td>", "Jeanne Dupont");
        }
    }

    /** Starts the app as the browser extension does: profile web-extension, the sign request on standard input. */
    private static ConfigurableApplicationContext start(String principal, String ids) throws Exception {
        // setProperty returns the previous value, put back in finally, or cleared when there was
        // none.
        final String profiles = System.setProperty("spring.profiles.active", "web-extension");
        final Stdio stdio = new Stdio(request(principal, ids));
        try {
            // Unlike main, run returns the context, so each test closes its own with
            // try-with-resources.
            final ConfigurableApplicationContext context = SpringApplication.run(AwSignApplication.class, Stream.concat(
                    Stream.of("server.port=0", "application.storageBasePath=" + dir.resolve("storage"),
                            "logging.file.name=" + dir.resolve("host.log")),
                    Stream.of(TestSupport.serviceUrlProperties(standIn.getAddress().getPort())))
                    .map(p -> "--" + p).toArray(String[]::new));
            // Any other output on stdout would corrupt the native message stream.
            assertThat(stdio.out.toByteArray()).as("native messages alone on stdout").isEqualTo(frames("{\"success\":true}"));
            return context;
        } finally {
            // Waits up to ten seconds for stdin to be drained before the real streams return; the
            // wait's result is not checked here.
            stdio.drained.await(10, TimeUnit.SECONDS);
            stdio.restore();
            if (profiles == null) {
                System.clearProperty("spring.profiles.active");
            } else {
                System.setProperty("spring.profiles.active", profiles);
            }
        }
    }

    /**
     * principalName is left out when principal is null, and ids is pasted raw between the
     * brackets, so callers pass quoted values or an empty string.
     */
    private static String request(String principal, String ids) {
        return "{\"@type\":\"NativeHostSignRequest\",\"branchId\":\"valnoren\",\"accountRid\":\"none\","
                + (principal != null ? "\"principalName\":\"" + principal + "\"," : "") + "\"serviceUrl\":\"" + dms("")
                + "\",\"serviceRequestHeaders\":{\"X-Trace\":\"t1\"},\"documentIds\":[" + ids + "]}";
    }

    /**
     * For example {} gives 2 as four native-order bytes, then its two characters.
     */
    private static byte[] frames(String... messages) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String message : messages) {
            final byte[] bytes = message.getBytes(UTF_8);
            out.writeBytes(ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.nativeOrder()).putInt(bytes.length).array());
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }

    private static HttpResponse<String> send(ConfigurableApplicationContext context, String path, String form)
            throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + ((WebServerApplicationContext) context).getWebServer().getPort() + path));
        // A form makes a url-encoded POST; null sends a GET.
        return HTTP.send(form == null ? request.build() : request.header("Content-Type",
                "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Also the serviceUrl written into sign requests, so the application and the helpers reach the
     * same manager.
     */
    private static String dms(String path) {
        return "http://127.0.0.1:" + standIn.getAddress().getPort() + "/dms" + path;
    }

    private static HttpResponse<byte[]> dms(String method, String path, byte[] body) throws Exception {
        // Direct manager calls authenticate as alice through the raw Authorization header and must
        // answer 200.
        final HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(dms("/" + path)))
                .header("Authorization", "alice").method(method, HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertThat(response.statusCode()).isEqualTo(200);
        return response;
    }

    private static String put(String fileName, byte[] content) throws Exception {
        return JSON.readTree(dms("PUT", "documents/" + fileName, content).body()).path("id").asText();
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        final Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is read whole before the next; a repeated name keeps only the last
            // content.
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /** Stdin holding native messages, stdout captured; the host thread draining stdin is interrupted: no System.exit. */
    private static final class Stdio extends FilterInputStream {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final InputStream stdin = System.in;
        private final PrintStream stdout = System.out;
        /**
         * Reads on the thread that built this Stdio are never recorded, so only another thread can
         * become the reader.
         */
        private final Thread owner = Thread.currentThread();
        /**
         * Counted down once, when the reader is recorded.
         */
        private final CountDownLatch drained = new CountDownLatch(1);
        /**
         * Written by the reading thread and read by the test thread, hence volatile.
         */
        private volatile Thread reader;

        Stdio(String... messages) {
            super(new ByteArrayInputStream(frames(messages)));
            System.setIn(this);
            System.setOut(new PrintStream(out, true));
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            final int count = super.read(bytes, offset, length);
            // Fires once: the first read by another thread that leaves no bytes marks that thread
            // interrupted and releases the latch.
            if (super.available() == 0 && Thread.currentThread() != owner && reader == null) {
                reader = Thread.currentThread();
                reader.interrupt();
                drained.countDown();
            }
            return count;
        }

        Thread reader() throws InterruptedException {
            assertThat(drained.await(10, TimeUnit.SECONDS)).as("input drained by the host thread").isTrue();
            // join waits at most ten seconds, so a host thread that does not end fails the later
            // isAlive check.
            reader.join(10_000);
            return reader;
        }

        /**
         * Puts back the streams captured at construction.
         */
        void restore() {
            System.setIn(stdin);
            System.setOut(stdout);
        }
    }
}
