/*
 * Builds a fixed sign request with the AWS branch identifier, the account value "none", the
 * anonymous user's principal and an empty document list, so it needs no input from the caller.
 */
package info.seltanix.awsign.service.impl;

import fr.valnoren.boot.enterprise.Branch;
import fr.valnoren.boot.security.SimpleUser;

import info.seltanix.awsign.service.SignRequest;
import info.seltanix.awsign.service.SignatureService;
import info.seltanix.awsign.service.SimpleSignRequest;

import java.util.Collections;

/**
 * Basic implementation of the signature service, returning an anonymous request without documents.
 */
public class DefaultSignatureService implements SignatureService {
    @Override
    public SignRequest getSignRequest() {
        return new SimpleSignRequest(Branch.AWS.getId(), "none", SimpleUser.ANONYMOUS.toPrincipal(), Collections.emptyList());
    }
}
