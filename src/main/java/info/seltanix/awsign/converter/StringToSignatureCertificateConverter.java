/*
 * Turns a numeric text identifier into a certificate from the injected Signer. The certificate is
 * wrapped in a SimpleSignatureCertificate that keeps the parsed number as its uid.
 */
package info.seltanix.awsign.converter;

import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.enterprise.signing.Signer;

import info.seltanix.awsign.model.SimpleSignatureCertificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;

public class StringToSignatureCertificateConverter implements Converter<String, SignatureCertificate>
{
    @Autowired
    private Signer signer;

    @Override
    public SignatureCertificate convert(final String source)
    {
        // An empty string gives null instead of a certificate.
        if (source.isEmpty())
        {
            return null;
        }
        else
        {
            // Non-numeric text makes parseUnsignedLong throw NumberFormatException. For example,
            // "3" gives uid 3 and the lookup key 3.
            final Long uid = Long.parseUnsignedLong(source);

            return new SimpleSignatureCertificate(uid, this.signer.getCertificates().get(uid.intValue()));
        }
    }
}
