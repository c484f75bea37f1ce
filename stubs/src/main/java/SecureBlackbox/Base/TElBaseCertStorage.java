// Stand-in for the signing library's TElBaseCertStorage (certificate storage base).
package SecureBlackbox.Base;

import org.freepascal.rtl.TObject;

/** Base of every certificate storage. */
public abstract class TElBaseCertStorage extends TObject {
}
