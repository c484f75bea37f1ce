// Stand-in for the signing library's TElSignedCMSMessage (CMS signed-data message).
package SecureBlackbox.PKI;

import SecureBlackbox.Base.TElFileStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformationStore;

/** A CMS signed-data message over a range of a file, with its signatures; detached or enveloping. */
public class TElSignedCMSMessage {

    byte[] content;
    @Setter
    private boolean detached;
    private final List<TElCMSSignature> signatures = new ArrayList<>();

    public void createNew(TElFileStream stream, long offset, long length) throws IOException {
        content = stream.read(offset, length);
        signatures.clear();
    }

    public int addSignature() {
        signatures.add(new TElCMSSignature(this));
        return signatures.size() - 1;
    }

    public TElCMSSignature getSignature(int index) {
        return signatures.get(index);
    }

    /** Writes the message, DER-encoded; every signature must have been computed. */
    public void save(TElFileStream stream) throws IOException {
        final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        try {
            for (TElCMSSignature signature : signatures) {
                if (signature.signerInformation == null) {
                    throw new IllegalStateException("A signature of the message has not been computed.");
                }
                generator.addSigners(new SignerInformationStore(signature.signerInformation));
                if ((signature.getSigningOptions() & SBCMS.csoIncludeCertToMessage) != 0) {
                    generator.addCertificate(signature.certificate);
                }
            }
            stream.write(generator.generate(new CMSProcessableByteArray(content), !detached).getEncoded("DER"));
        } catch (CMSException ex) {
            throw new IOException("Unable to encode the CMS message.", ex);
        }
    }
}
