// Stand-in for the in-house framework's branch identifiers (fr.valnoren.boot).
package fr.valnoren.boot.enterprise;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The branches of the company, each with its own services. */
@Getter
@RequiredArgsConstructor
public enum Branch {
    AWS("aws"),
    VALNOREN("valnoren");

    private final String id;

    /** The branch with this id; an unknown id throws IllegalArgumentException. */
    public static Branch parse(String id) {
        return Arrays.stream(values()).filter(branch -> branch.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown branch: " + id));
    }
}
