// Stand-in for the signing library's TSBCertificateValidity (certificate validation outcomes).
package SecureBlackbox.Base;

/** Outcome of a certificate validation. */
public enum TSBCertificateValidity {
    cvOk,
    cvSelfSigned,
    cvInvalid,
    cvExpired
}
