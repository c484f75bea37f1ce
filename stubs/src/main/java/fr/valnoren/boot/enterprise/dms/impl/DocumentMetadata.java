// Stand-in for the in-house framework's standard document metadata keys (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.dms.impl;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Standard keys of a document's metadata map. */
@Getter
@RequiredArgsConstructor
public enum DocumentMetadata {
    CREATED_AT("createdAt");

    private final String id;
}
