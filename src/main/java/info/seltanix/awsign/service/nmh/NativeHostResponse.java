package info.seltanix.awsign.service.nmh;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Answer of the native host to the browser. Jackson serializes it through its getters.
 */
@Data
@AllArgsConstructor
public class NativeHostResponse {
    private boolean success;
    private String message;
}
