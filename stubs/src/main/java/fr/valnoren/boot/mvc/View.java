// Stand-in for the in-house framework's MVC view (fr.valnoren.boot).
package fr.valnoren.boot.mvc;

/** A page: its name is its template's. */
public interface View {

    String getName();
}
