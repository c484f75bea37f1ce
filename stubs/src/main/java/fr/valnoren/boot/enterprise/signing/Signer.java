// Stand-in for the in-house framework's signer contract (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.signing;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** Lists the certificates of a store and signs files with one of them. */
public interface Signer {

    List<SignatureCertificate> getCertificates();

    void sign(Path filePath, SignatureFormat format, SignatureCertificate certificate) throws IOException;
}
