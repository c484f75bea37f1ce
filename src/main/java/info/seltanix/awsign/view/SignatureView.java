/*
 * Signature list contract: a public view listing DocumentSignature rows that also receives the
 * certificates available for signing.
 */
package info.seltanix.awsign.view;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.mvc.view.ListView;

import info.seltanix.awsign.model.DocumentSignature;

public interface SignatureView extends PublicView, ListView<DocumentSignature> {

    void setSignCertificateDataSource(DataSource<SignatureCertificate> dataSource);

}
