// Stand-in for the signing library's TElX509CertificateValidatorResult (validation result holder).
package SecureBlackbox.Base;

/** Receives the outcome of {@link TElX509CertificateValidator#validate}. */
public class TElX509CertificateValidatorResult {

    public TSBCertificateValidity Validity;
}
