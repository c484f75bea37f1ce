// Stand-in for the in-house framework's per-application licence check (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.licensing;

import fr.valnoren.boot.enterprise.Application;
import fr.valnoren.boot.enterprise.Branch;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/** The licence check of one application for the current account (non-final: proxied by @Lazy). */
@RequiredArgsConstructor
public class ApplicationLicenseManager {

    private final LicenseManager licenseManager;
    private final Branch branch;
    private final Application application;
    private final Supplier<String> accountId;

    public boolean isUsageAllowed() throws LicenseManager.Exception {
        return licenseManager.isUsageAllowed(branch, application, accountId.get());
    }
}
