// Stand-in for the signing library's TElPKCS11CertStorage (PKCS#11 token certificate storage).
package SecureBlackbox.PKI;

import SecureBlackbox.Base.TElCustomCertStorage;

import java.nio.file.Path;

/**
 * The certificates of a PKCS#11 token. The host plays the token: the token library path names a PKCS#12 file whose
 * certificates are read without the PIN; the PIN opens the private keys.
 */
public class TElPKCS11CertStorage extends TElCustomCertStorage {

    private int pkcs11Options;
    private String dllName;

    public int getPKCS11Options() {
        return pkcs11Options;
    }

    public void setPKCS11Options(int options) {
        pkcs11Options = options;
    }

    public void setDLLName(String dllName) {
        this.dllName = dllName;
    }

    public void open() {
        certificates.clear();
        load(Path.of(dllName));
    }

    /** The token has one slot, 0. */
    public TElPKCS11SessionInfo openSession(int slot, boolean readOnly) {
        if (slot != 0) {
            throw new IllegalArgumentException("No token in slot " + slot);
        }
        return new TElPKCS11SessionInfo(certificates);
    }
}
