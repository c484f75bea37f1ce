// Stand-in for the in-house framework's signature certificate contract (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.signing;

import java.time.LocalDateTime;

/** A certificate usable for signing, with the PIN that opens its private key. */
public interface SignatureCertificate {

    Object getDelegate();

    String getCommonName();

    String getSubjectDistinguishedName();

    String getIssuerDistinguishedName();

    LocalDateTime getValidityStartDateTime();

    LocalDateTime getValidityEndDateTime();

    void setPin(String pin);
}
