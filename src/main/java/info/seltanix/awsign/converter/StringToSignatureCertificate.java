/*
 * Converts a numeric string into a SignatureCertificate by parsing it as an unsigned id and
 * pairing that id with the signer's certificate looked up by it.
 */
package info.seltanix.awsign.converter;

import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.enterprise.signing.Signer;

import info.seltanix.awsign.model.SimpleSignatureCertificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringToSignatureCertificate implements Converter<String, SignatureCertificate> {

  @Autowired
  private Signer signer;

  @Override
  public SignatureCertificate convert(String s) {

    // An empty string yields null instead of a parse error.
    if (s.isEmpty()) {
      return null;
    }

    // Non-numeric or signed text throws NumberFormatException.
    Long uid = Long.parseUnsignedLong(s);
    // The lookup key is uid.intValue(), so "3" fetches entry 3.
    return new SimpleSignatureCertificate(uid, signer.getCertificates().get(uid.intValue()));
  }

}
