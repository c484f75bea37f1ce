/*
 * Mutable form bean carrying the chosen signing certificate and the PIN that unlocks it.
 */
package info.seltanix.awsign.model.form;

import fr.valnoren.boot.enterprise.signing.SignatureCertificate;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.lang.NonNull;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SignatureFormData {

  @NonNull private SignatureCertificate certificate;
  /**
   * Bean validation rejects a null, empty or whitespace-only PIN.
   */
  @NotBlank private String certificatePin;
}
