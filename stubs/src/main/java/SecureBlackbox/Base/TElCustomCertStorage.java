// Stand-in for the signing library's TElCustomCertStorage (indexed certificate storage).
package SecureBlackbox.Base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A storage listing its certificates by index; host stores are PKCS#12 files read without a password. */
public class TElCustomCertStorage extends TElBaseCertStorage {

    protected final List<TElX509Certificate> certificates = new ArrayList<>();

    public int getCount() {
        return certificates.size();
    }

    public TElX509Certificate getCertificate(int index) {
        return certificates.get(index);
    }

    /** Adds the certificates of a PKCS#12 file whose certificate bags are not encrypted. */
    protected void load(Path storeFile) {
        if (!Files.exists(storeFile)) {
            return;
        }
        try (InputStream in = Files.newInputStream(storeFile)) {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, null);
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.getCertificate(alias) instanceof X509Certificate certificate) {
                    certificates.add(new TElX509Certificate(certificate, storeFile, alias, keyStore.isKeyEntry(alias)));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Unable to read the certificate store " + storeFile, ex);
        }
    }
}
