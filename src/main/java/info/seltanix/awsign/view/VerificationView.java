/*
 * Verification list contract: a public view listing DocumentVerification rows, with switches for
 * whether the service is available, whether the signature file input is visible and whether the
 * signature file is ignored.
 */
package info.seltanix.awsign.view;

import fr.valnoren.boot.mvc.view.ListView;

import info.seltanix.awsign.model.DocumentVerification;

public interface VerificationView extends PublicView, ListView<DocumentVerification> {

    void setVerificationServiceAvailable(boolean verificationServiceAvailable);

    void setSignatureFileInputVisible(boolean signatureFileInputVisible);

    void setIgnoreSignatureFile(boolean ignoreSignatureFile);

}
