// Stand-in for the signing library's TElWinCertStorage (Windows system certificate stores).
package SecureBlackbox.Base;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The Windows system stores of the current user. The host plays them: the store named N is the file N.p12 in the
 * folder that the system property {@code windows.certStoreDirectory} names
 * (the working folder by default); a missing file is an empty store.
 */
public class TElWinCertStorage extends TElCustomCertStorage {

    private final List<String> systemStores = new ArrayList<>() {
        @Override
        public boolean add(String storeName) {
            load(Path.of(System.getProperty("windows.certStoreDirectory", ""), storeName + ".p12"));
            return super.add(storeName);
        }
    };

    public List<String> getSystemStores() {
        return systemStores;
    }
}
