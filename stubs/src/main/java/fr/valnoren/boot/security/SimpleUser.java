// Stand-in for the in-house framework's user (fr.valnoren.boot).
package fr.valnoren.boot.security;

import java.security.Principal;

import lombok.Value;

/** A user known by its name. */
@Value
public class SimpleUser {

    public static final SimpleUser ANONYMOUS = new SimpleUser("anonymous");

    String name;

    /** The user's principal (serializable). */
    public Principal toPrincipal() {
        return new SimplePrincipal(name);
    }
}
