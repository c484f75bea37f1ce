// Stand-in for the in-house framework's identified-object contract (fr.valnoren.boot).
package fr.valnoren.boot.identity;

public interface UniquelyIdentifiable<T> {

    T getUid();
}
