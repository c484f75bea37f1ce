// Stand-in for the in-house framework's per-application version check (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.versioning;

import fr.valnoren.boot.enterprise.Application;
import fr.valnoren.boot.enterprise.Branch;
import fr.valnoren.boot.util.Version;

import lombok.RequiredArgsConstructor;

/** The last version of one application (non-final: proxied by @Lazy). */
@RequiredArgsConstructor
public class ApplicationVersionManager {

    private final VersionManager versionManager;
    private final Branch branch;
    private final Application application;

    public Version getLastVersion() throws VersionManager.Exception {
        return versionManager.getLastVersion(branch, application);
    }
}
