// Stand-in for the signing library's TElX509CertificateValidator (certificate chain validation).
package SecureBlackbox.Base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.List;

import lombok.Setter;

/**
 * Validates a certificate against the trusted roots of its host: the PKCS#12 file ROOT.p12 beside the store the
 * certificate was read from. Revocation is checked only when CRL or OCSP checking is on.
 */
@Setter
public class TElX509CertificateValidator {

    private boolean checkCRL = true;
    private boolean checkOCSP = true;

    public void validate(TElX509Certificate certificate, TElX509CertificateValidatorResult result) {
        final X509Certificate x509 = certificate.getX509Certificate();
        try {
            x509.checkValidity();
            final KeyStore roots = KeyStore.getInstance("PKCS12");
            final Path rootFile = certificate.getStoreFile().resolveSibling("ROOT.p12");
            if (Files.exists(rootFile)) {
                try (InputStream in = Files.newInputStream(rootFile)) {
                    roots.load(in, null);
                }
            } else {
                roots.load(null, null);
            }
            final PKIXParameters parameters = new PKIXParameters(roots);
            parameters.setRevocationEnabled(checkCRL || checkOCSP);
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(List.of(x509)), parameters);
            result.Validity = TSBCertificateValidity.cvOk;
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            result.Validity = TSBCertificateValidity.cvExpired;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (GeneralSecurityException ex) {
            // No trusted root (an empty ROOT.p12 included) or no chain to one.
            result.Validity = x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal())
                    ? TSBCertificateValidity.cvSelfSigned : TSBCertificateValidity.cvInvalid;
        }
    }
}
