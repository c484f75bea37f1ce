// Stand-in for the signing library's TElMemoryCertStorage (in-memory certificate storage).
package SecureBlackbox.Base;

/** A storage filled by hand. */
public class TElMemoryCertStorage extends TElCustomCertStorage {

    public void clear() {
        certificates.clear();
    }

    public void add(TElX509Certificate certificate, boolean copyPrivateKey) {
        certificates.add(certificate);
    }
}
