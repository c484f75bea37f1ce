// Stand-in for the signing library's TElCMSSignature (one signer of a CMS message).
package SecureBlackbox.PKI;

import SecureBlackbox.Base.TElX509Certificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * A signer of a CMS message: SHA-256, with the signed attributes that its signing options name, computed by
 * {@link TElCAdESSignatureProcessor}.
 */
public class TElCMSSignature {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private final TElSignedCMSMessage message;
    @Getter
    private final TElCMSCommitmentTypeIndication commitmentTypeIndication = new TElCMSCommitmentTypeIndication();
    private final Hashtable<ASN1ObjectIdentifier, Attribute> unsignedAttributes = new Hashtable<>();
    @Getter
    @Setter
    private int signingOptions;
    @Setter
    private Date signingTime;
    @Setter
    private boolean usePSS;
    SignerInformation signerInformation;
    X509CertificateHolder certificate;

    TElCMSSignature(TElSignedCMSMessage message) {
        this.message = message;
    }

    /**
     * Nothing in this stub ever adds to unsignedAttributes, so this method and the two other clear
     * methods remove nothing, while the library drops the timestamps and countersignatures the
     * signature already carries.
     */
    public void clearTimestamps() {
        unsignedAttributes.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
    }

    public void clearCountersignatures() {
        unsignedAttributes.remove(CMSAttributes.counterSignature);
    }

    public void clearValidationTimestamps() {
        unsignedAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);
        unsignedAttributes.remove(PKCSObjectIdentifiers.id_aa_ets_certCRLTimestamp);
    }

    /** Computes this signature over the message's content with the certificate's private key. */
    void sign(TElX509Certificate signer) throws IOException {
        try {
            final X509Certificate x509 = signer.getX509Certificate();
            final PrivateKey key = signer.getPrivateKey();
            final String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA"
                    : usePSS ? "SHA256withRSAandMGF1" : "SHA256withRSA";
            final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(PROVIDER)
                    .setSignedAttributeGenerator(parameters -> signedAttributes(parameters, x509))
                    .setUnsignedAttributeGenerator(unsignedAttributes.isEmpty() ? null
                            : new SimpleAttributeTableGenerator(new AttributeTable(unsignedAttributes)))
                    .build(algorithm, key, x509));
            signerInformation = generator.generate(new CMSProcessableByteArray(message.content), false)
                    .getSignerInfos().iterator().next();
            certificate = new JcaX509CertificateHolder(x509);
        } catch (GeneralSecurityException | OperatorCreationException | CMSException ex) {
            throw new IOException("Unable to compute the CMS signature.", ex);
        }
    }

    private AttributeTable signedAttributes(Map<?, ?> parameters, X509Certificate x509) {
        final Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<>();
        if ((signingOptions & SBCMS.csoInsertContentType) != 0) {
            put(attributes, CMSAttributes.contentType, (ASN1Encodable) parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE));
        }
        if ((signingOptions & SBCMS.csoInsertMessageDigests) != 0) {
            put(attributes, CMSAttributes.messageDigest, new DEROctetString((byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST)));
        }
        if ((signingOptions & SBCMS.csoInsertSigningTime) != 0) {
            put(attributes, CMSAttributes.signingTime, new Time(signingTime != null ? signingTime : new Date()));
        }
        try {
            final byte[] encoded = x509.getEncoded();
            final IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
                    new JcaX509CertificateHolder(x509).getIssuer())), x509.getSerialNumber());
            if ((signingOptions & SBCMS.csoIncludeCertToAttributes) != 0
                    && (signingOptions & SBCMS.csoForceSigningCertificateV2Usage) != 0) {
                put(attributes, PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(
                        new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(encoded), issuerSerial)));
            } else if ((signingOptions & SBCMS.csoIncludeCertToAttributes) != 0) {
                put(attributes, PKCSObjectIdentifiers.id_aa_signingCertificate, new SigningCertificate(
                        new ESSCertID(MessageDigest.getInstance("SHA-1").digest(encoded), issuerSerial)));
            }
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
        if (commitmentTypeIndication.isIncluded()) {
            final ASN1EncodableVector commitments = new ASN1EncodableVector();
            if (commitmentTypeIndication.isProofOfOrigin()) {
                commitments.add(new CommitmentTypeIndication(CommitmentTypeIdentifier.proofOfOrigin));
            }
            if (commitmentTypeIndication.isProofOfCreation()) {
                commitments.add(new CommitmentTypeIndication(CommitmentTypeIdentifier.proofOfCreation));
            }
            attributes.put(PKCSObjectIdentifiers.id_aa_ets_commitmentType,
                    new Attribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType, new DERSet(commitments)));
        }
        return new AttributeTable(attributes);
    }

    private static void put(Hashtable<ASN1ObjectIdentifier, Attribute> attributes, ASN1ObjectIdentifier type,
            ASN1Encodable value) {
        attributes.put(type, new Attribute(type, new DERSet(value)));
    }
}
