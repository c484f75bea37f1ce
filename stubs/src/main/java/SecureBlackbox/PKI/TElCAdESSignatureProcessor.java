// Stand-in for the signing library's TElCAdESSignatureProcessor (CAdES signature creation).
package SecureBlackbox.PKI;

import SecureBlackbox.Base.TElMemoryCertStorage;
import SecureBlackbox.Base.TElX509Certificate;

import java.io.IOException;

import lombok.Setter;

/** Computes a CAdES-BES signature of its CMS message. */
@Setter
public class TElCAdESSignatureProcessor {

    private TElCMSSignature signature;
    private TSBCAdESBeforeSignEvent onBeforeSign;

    public void createBES(TElX509Certificate certificate) throws IOException {
        if (onBeforeSign != null) {
            final TElMemoryCertStorage certStorage = new TElMemoryCertStorage();
            certStorage.add(certificate, false);
            onBeforeSign.invoke(this, signature, certificate, certStorage);
        }
        signature.sign(certificate);
    }
}
