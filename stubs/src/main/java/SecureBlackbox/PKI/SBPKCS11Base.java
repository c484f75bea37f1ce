// Stand-in for the signing library's SBPKCS11Base (PKCS#11 option flags).
package SecureBlackbox.PKI;

/** Options of a PKCS#11 storage, combined with |. */
public final class SBPKCS11Base {

    public static final int pcsoWeakenedKeySearchCriteria = 0x01;

    private SBPKCS11Base() {
    }
}
