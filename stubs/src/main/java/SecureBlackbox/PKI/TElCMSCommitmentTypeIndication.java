// Stand-in for the signing library's TElCMSCommitmentTypeIndication (commitment-type-indication attribute).
package SecureBlackbox.PKI;

import lombok.Getter;
import lombok.Setter;

/** The commitments a signature states, written as a signed attribute when included. */
@Getter
@Setter
public class TElCMSCommitmentTypeIndication {

    private boolean included;
    private boolean proofOfOrigin;
    private boolean proofOfCreation;
}
