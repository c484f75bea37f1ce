package info.seltanix.awsign.signing.impl;

import SecureBlackbox.Base.TElX509Certificate;
import SecureBlackbox.PKI.TElPKCS11SessionInfo;

import fr.valnoren.boot.enterprise.signing.SignatureCertificate;

import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * A {@link SignatureCertificate} of the SecureBlackBox signer: a certificate of the Windows store, or of a PKCS#11
 * token together with the token session that the PIN logs into.
 */
@RequiredArgsConstructor
public class SecureBlackboxCertificate implements SignatureCertificate {

    @NonNull
    private final TElX509Certificate delegate;
    /**
     * Null for a certificate of the Windows store.
     */
    private final TElPKCS11SessionInfo session;

    @Override
    public TElX509Certificate getDelegate() {
        return delegate;
    }

    /**
     * The subject's common name, or its whole distinguished name when it has none.
     */
    @Override
    public String getCommonName() {
        RDN[] commonNames = X500Name.getInstance(certificate().getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        return commonNames.length > 0 ? IETFUtils.valueToString(commonNames[0].getFirst().getValue()) : getSubjectDistinguishedName();
    }

    @Override
    public String getSubjectDistinguishedName() {
        return certificate().getSubjectX500Principal().getName();
    }

    @Override
    public String getIssuerDistinguishedName() {
        return certificate().getIssuerX500Principal().getName();
    }

    @Override
    public LocalDateTime getValidityStartDateTime() {
        return toLocalDateTime(certificate().getNotBefore());
    }

    @Override
    public LocalDateTime getValidityEndDateTime() {
        return toLocalDateTime(certificate().getNotAfter());
    }

    /**
     * The PIN logs into the token session, or, for a store certificate, opens its private key.
     */
    @Override
    public void setPin(String pin) {
        if (session != null) {
            session.login(pin);
        } else {
            delegate.setKeyPassword(pin);
        }
    }

    private X509Certificate certificate() {
        return delegate.getX509Certificate();
    }

    private static LocalDateTime toLocalDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
