// Stand-in for the in-house framework's application identifiers (fr.valnoren.boot).
package fr.valnoren.boot.enterprise;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The applications known to the enterprise services. */
@Getter
@RequiredArgsConstructor
public enum Application {
    AWSIGN("awsign");

    private final String id;
}
