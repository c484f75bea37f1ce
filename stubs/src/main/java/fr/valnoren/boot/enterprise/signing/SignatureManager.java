// Stand-in for the in-house framework's signature manager service contract (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.signing;

import fr.valnoren.boot.web.http.HttpClient;

/** The signature verification service: its client, its result and its errors. */
public interface SignatureManager {

    /** Client of the verification service. */
    interface Client {

        /**
         * Verifies the signatures of a document, PAdES inside a PDF or a detached CAdES signature given beside it.
         *
         * @param document  the signed document
         * @param signature the detached signature, or null
         * @return the verification result, with the link of its report
         * @throws SignatureNotFoundException when the document holds no signature
         * @throws java.io.IOException        when the service cannot be reached or fails
         */
        VerificationResult verifySignature(HttpClient.FilePart document, HttpClient.FilePart signature)
                throws java.io.IOException;
    }

    /** Result of a verification. */
    interface VerificationResult {
    }

    /** Result of a verification whose report is served by the service. */
    interface ReportVerificationResult extends VerificationResult {

        /** @return the absolute path of the report on the service's host */
        String getReportDownloadLink();
    }

    /** Failure while signing. */
    class SignatureException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SignatureException(String message) {
            super(message);
        }
    }

    /** The verified document holds no signature. */
    class SignatureNotFoundException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SignatureNotFoundException(String message) {
            super(message);
        }
    }
}
