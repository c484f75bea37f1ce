// Stand-in for the signing library's SBCMS (CMS signing option flags).
package SecureBlackbox.PKI;

/** Signing options of a CMS signature, combined with |. */
public final class SBCMS {

    public static final int csoInsertMessageDigests = 0x01;
    public static final int csoInsertSigningTime = 0x02;
    public static final int csoInsertContentType = 0x04;
    public static final int csoIncludeCertToMessage = 0x08;
    public static final int csoIncludeCertToAttributes = 0x10;
    public static final int csoForceSigningCertificateV2Usage = 0x20;
    public static final int csoAnnexKArchiveTimestampV2Mode = 0x40;

    private SBCMS() {
    }
}
