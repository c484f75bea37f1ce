// Stand-in for the signing library's TElX509Certificate (X.509 certificate with its private key).
package SecureBlackbox.Base;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate of a host store. Its private key stays in the store file and is opened, when signing, with the key
 * password (the PIN) given beforehand; a wrong or missing one fails the signing.
 */
public class TElX509Certificate {

    private final X509Certificate certificate;
    private final Path storeFile;
    private final String alias;
    private final boolean privateKeyExists;
    private TElBaseCertStorage certStorage;
    private String keyPassword;

    public TElX509Certificate(X509Certificate certificate, Path storeFile, String alias, boolean privateKeyExists) {
        this.certificate = certificate;
        this.storeFile = storeFile;
        this.alias = alias;
        this.privateKeyExists = privateKeyExists;
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    /** The PKCS#12 file this certificate was read from. */
    public Path getStoreFile() {
        return storeFile;
    }

    public void setCertStorage(TElBaseCertStorage certStorage) {
        this.certStorage = certStorage;
    }

    public boolean getPrivateKeyExists() {
        return privateKeyExists;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /** Opens the private key in the store file with the key password. */
    public PrivateKey getPrivateKey() throws IOException {
        try (InputStream in = Files.newInputStream(storeFile)) {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, null);
            return (PrivateKey) keyStore.getKey(alias, keyPassword == null ? new char[0] : keyPassword.toCharArray());
        } catch (GeneralSecurityException ex) {
            throw new IOException("Unable to open the private key of " + certificate.getSubjectX500Principal()
                    + " (wrong PIN?)", ex);
        }
    }
}
