/*
 * Gets a sign request over the Chrome native messaging channel and acknowledges it, then starts a
 * thread that waits for an exit request and ends the process. A set thread field blocks a second
 * call.
 */
package info.seltanix.awsign.service.nmh;

import info.seltanix.awsign.external.chrome.ChromeNativeHost;
import info.seltanix.awsign.service.SignRequest;
import info.seltanix.awsign.service.SignatureService;

import java.io.IOException;

/**
 * Signature service using the Chrome native messaging interface to get the information required for the sign.
 */
public class NativeHostSignatureService implements SignatureService {
    private final ChromeNativeHost nativeHost = new ChromeNativeHost();
    private Thread readerThread;

    @Override
    public SignRequest getSignRequest() throws IOException {
        if (readerThread != null) {
            throw new IllegalStateException("Sign request already provided.");
        }

        final NativeHostSignRequest request = nativeHost.readObject(NativeHostSignRequest.class);

        nativeHost.writeObject(new NativeHostResponse(true, null));

        readerThread = new Thread(() -> {
            try {
                nativeHost.readObject(NativeHostExitRequest.class);

                // Exits one second after the exit request arrives; if the read fails, the error is
                // dropped and no exit occurs.
                Thread.sleep(1000);

                System.exit(0);
            } catch (final Exception ignored) {
            }
        });
        // As a daemon, the blocked reader does not keep the JVM alive.
        readerThread.setDaemon(true);

        readerThread.start();

        return request;
    }
}
