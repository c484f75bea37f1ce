package info.seltanix.awsign.service.nmh;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import fr.valnoren.boot.security.SimplePrincipal;

import info.seltanix.awsign.service.SignRequest;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Create the sign request from the native client just started. Jackson will do the hard work automatically during
 * serialization / deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY)
@Data
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class NativeHostSignRequest implements SignRequest {
    private static final long serialVersionUID = 3167079155298114958L;

    @NonNull
    private final String branchId;
    @NonNull
    private final String accountRid;
    private final Principal principal;
    private final URL serviceUrl;
    private final Map<String, String> serviceRequestHeaderMap;
    @NonNull
    private final List<String> documentIds;

    /**
     * Create a new request.
     *
     * @param branchId             The branch identifier.
     * @param accountRid           The account RID.
     * @param principalName        The name of the current connected user.
     * @param serviceUrl           The service URL.
     * @param serviceRequestHeader The service request's headers.
     * @param documentIds          The document identifiers.
     * @throws URISyntaxException if we cannot parse URI.
     * @throws MalformedURLException if the URI cannot be converted to a URL.
     */
    public NativeHostSignRequest(
            @JsonProperty("branchId") final String branchId,
            @JsonProperty("accountRid") final String accountRid,
            @JsonProperty("principalName") final String principalName,
            @JsonProperty("serviceUrl") final String serviceUrl,
            @JsonProperty("serviceRequestHeaders") final Map<String, String> serviceRequestHeader,
            @JsonProperty("documentIds") final List<String> documentIds) throws URISyntaxException, MalformedURLException {
        this(branchId,
                accountRid,
                new SimplePrincipal(principalName),
                serviceUrl != null ? new URI(serviceUrl).toURL() : null,
                serviceRequestHeader != null ? serviceRequestHeader : Collections.emptyMap(),
                documentIds != null ? documentIds : Collections.emptyList());
    }
}
