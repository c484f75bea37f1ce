package info.seltanix.awsign.service;

import java.io.IOException;

/**
 * Service to provide sign requests.
 */
public interface SignatureService {

  /**
   * <p>getSignRequest.</p>
   *
   * @return a {@link SignRequest} object.
   * @throws IOException if the sign request cannot be obtained.
   */
  SignRequest getSignRequest() throws IOException;
}
