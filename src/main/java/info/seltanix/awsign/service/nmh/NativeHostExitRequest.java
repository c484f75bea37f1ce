package info.seltanix.awsign.service.nmh;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Data;

/**
 * Request asking the native host to exit. Jackson will do the hard work automatically during serialization /
 * deserialization.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY)
@JsonTypeName("ExitRequest")
@Data
public class NativeHostExitRequest {
}
