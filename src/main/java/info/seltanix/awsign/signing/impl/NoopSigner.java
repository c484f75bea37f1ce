package info.seltanix.awsign.signing.impl;

import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.enterprise.signing.Signer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * A {@link Signer} without any certificate store, for platforms the signing library does not support (the unix
 * developer profile): it lists no certificate and leaves files untouched.
 */
@Slf4j
public class NoopSigner implements Signer {

    @Override
    public List<SignatureCertificate> getCertificates() {
        return Collections.emptyList();
    }

    @Override
    public void sign(Path filePath, SignatureFormat format, SignatureCertificate certificate) {
        log.debug("No signer on this platform: {} is not signed ({}).", filePath, format);
    }
}
