// Stand-in for the signing library's TElPKCS11SessionInfo (PKCS#11 token session).
package SecureBlackbox.PKI;

import SecureBlackbox.Base.TElX509Certificate;

import java.util.List;

import lombok.RequiredArgsConstructor;

/** A session on a token; logging in with the PIN makes the private keys of the token's certificates usable. */
@RequiredArgsConstructor
public class TElPKCS11SessionInfo {

    private final List<TElX509Certificate> certificates;

    public void login(String pin) {
        certificates.forEach(certificate -> certificate.setKeyPassword(pin));
    }
}
