// Stand-in for the in-house framework's principal (fr.valnoren.boot).
package fr.valnoren.boot.security;

import java.io.Serializable;
import java.security.Principal;

import lombok.Value;

/** A principal known by its name only (the name may be null). */
@Value
public class SimplePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    String name;
}
