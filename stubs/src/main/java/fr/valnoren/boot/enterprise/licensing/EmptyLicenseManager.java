// Stand-in for the in-house framework's licence manager without a service (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.licensing;

import fr.valnoren.boot.enterprise.Application;
import fr.valnoren.boot.enterprise.Branch;

import lombok.RequiredArgsConstructor;

/** Answers the same for every account, without asking any service. */
@RequiredArgsConstructor
public class EmptyLicenseManager implements LicenseManager {

    private final boolean allowed;

    @Override
    public boolean isUsageAllowed(Branch branch, Application application, String accountId) {
        return allowed;
    }
}
