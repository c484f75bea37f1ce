// Stand-in for the browser that starts the native messaging host (a test tool).
package fr.valnoren.boot.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Usage: {@code BrowserStandIn <sign-request.json> <command starting the app…>}. Starts the app, sends it the sign
 * request as a native message (4-byte native-order length, UTF-8 JSON), prints its answer, then sends the exit
 * request once "exit" is typed (or standard input ends) and prints the app's exit code.
 */
public final class BrowserStandIn {

    private BrowserStandIn() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: BrowserStandIn <sign-request.json> <command> [arguments...]");
            System.exit(2);
        }
        final String request = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        final Process process = new ProcessBuilder(Arrays.copyOfRange(args, 1, args.length))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final OutputStream toHost = process.getOutputStream();
        final InputStream fromHost = process.getInputStream();

        send(toHost, request);
        final String answer = readMessage(fromHost);
        System.out.println(answer != null ? answer : "No answer: the host closed its output.");

        // Whatever else the host writes breaks the protocol: show it on the error output.
        final Thread drain = new Thread(() -> {
            try {
                fromHost.transferTo(System.err);
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();

        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("exit")) {
            System.out.println("Type \"exit\" to send the exit request.");
        }
        send(toHost, "{\"@type\":\"ExitRequest\"}");
        System.out.println("Exit code: " + process.waitFor());
    }

    /** Writes one message; a host that has already ended is reported, not thrown. */
    private static void send(OutputStream outputStream, String message) {
        final byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        try {
            outputStream.write(ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.nativeOrder()).putInt(bytes.length).array());
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException ex) {
            System.out.println("Message not sent: " + ex.getMessage());
        }
    }

    /** One message, or null when the stream ends first. */
    private static String readMessage(InputStream inputStream) throws IOException {
        final byte[] header = inputStream.readNBytes(Integer.BYTES);
        if (header.length < Integer.BYTES) {
            return null;
        }
        final int length = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()).getInt();
        final byte[] body = inputStream.readNBytes(length);
        return body.length == length ? new String(body, StandardCharsets.UTF_8) : null;
    }
}
