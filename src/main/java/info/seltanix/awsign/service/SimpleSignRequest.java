/*
 * Immutable request whose Lombok constructor takes all four values and rejects a null for any of
 * them; @Data adds the getters, equals and hashCode.
 */
package info.seltanix.awsign.service;

import java.security.Principal;
import java.util.List;

import lombok.Data;
import lombok.NonNull;

/**
 * Simple sign request archetype.
 */
@Data
public class SimpleSignRequest implements SignRequest {

  private static final long serialVersionUID = -7380751584680139340L;

  /**
   * The id of the branch.
   */
  @NonNull
  private final String branchId;

  /**
   * The associated account RID.
   */
  @NonNull
  private final String accountRid;

  /**
   * The user logged into the API.
   */
  @NonNull
  private final Principal principal;

  /**
   * The ids of the documents to sign.
   */
  @NonNull
  private final List<String> documentIds;

}
