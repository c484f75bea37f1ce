// Stand-in for the in-house framework's named-object contract (fr.valnoren.boot).
package fr.valnoren.boot.identity;

public interface Nameable {

    String getName();
}
