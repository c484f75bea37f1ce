// Stand-in for the in-house framework's HTTP authorization values (fr.valnoren.boot).
package fr.valnoren.boot.web.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/** The value of an {@code Authorization} header; null means no header. */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpAuthorization {

    String headerValue;

    /** The value as is when {@code raw}, else Base64-encoded (UTF-8); null or blank gives no header. */
    public static HttpAuthorization custom(String value, boolean raw) {
        return new HttpAuthorization(value == null || value.isBlank() ? null
                : raw ? value : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
    }
}
