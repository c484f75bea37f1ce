// Stand-in for the signing library's TElPDFAdvancedPublicKeySecurityHandler (PDF public-key signature handler).
package SecureBlackbox.PKIPDF;

import SecureBlackbox.Base.TElCustomCertStorage;
import SecureBlackbox.Base.TElX509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.freepascal.rtl.TObject;

/**
 * Signs a PDF with the first certificate of its storage: a detached CMS (SHA-256, the signer's certificate
 * included) over the signed byte ranges. The custom name is the signature dictionary's filter.
 */
@Setter
public class TElPDFAdvancedPublicKeySecurityHandler {

    @Getter
    private String customName;
    private TSBPAdESSignatureType PAdESSignatureType;
    private TElCustomCertStorage certStorage;
    private TObject TSPClient;
    private boolean autoCollectRevocationInfo;
    private boolean ignoreChainValidationErrors;
    private boolean ignoreTimestampFailure;
    private int hashAlgorithm;

    public TElPDFAdvancedPublicKeySecurityHandler() {
        SBPAdES.checkInitialized();
    }

    /** The CMS signature of the content, with the signing time as a signed attribute. */
    public byte[] sign(InputStream content, Date signingTime) throws IOException {
        final TElX509Certificate signer = certStorage.getCertificate(0);
        final X509Certificate x509 = signer.getX509Certificate();
        final PrivateKey key = signer.getPrivateKey();
        try {
            final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                    .setSignedAttributeGenerator(new AttributeTable(
                            new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime)))))
                    .build("EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA", key, x509));
            generator.addCertificate(new JcaX509CertificateHolder(x509));
            return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded("DER");
        } catch (OperatorCreationException | CertificateEncodingException | CMSException ex) {
            throw new IOException("Unable to compute the PDF signature.", ex);
        }
    }
}
