// Stand-in for the signing library's TSBCAdESBeforeSignEvent (callback run just before a CAdES signature is computed).
package SecureBlackbox.PKI;

import SecureBlackbox.Base.TElCustomCertStorage;
import SecureBlackbox.Base.TElX509Certificate;

import lombok.RequiredArgsConstructor;

/** Wraps the callback that may set the signature's options and attributes before it is computed. */
@RequiredArgsConstructor
public class TSBCAdESBeforeSignEvent {

    @FunctionalInterface
    public interface Callback {
        void invoke(Object sender, TElCMSSignature signature, TElX509Certificate certificate,
                TElCustomCertStorage certStorage);
    }

    private final Callback callback;

    public void invoke(Object sender, TElCMSSignature signature, TElX509Certificate certificate,
            TElCustomCertStorage certStorage) {
        callback.invoke(sender, signature, certificate, certStorage);
    }
}
