// Stand-in for the in-house framework's MVC model marker (fr.valnoren.boot).
package fr.valnoren.boot.mvc;

/** Marks the objects that views and forms edit. */
public interface Model {
}
