// Stand-in for the in-house framework's form contract (fr.valnoren.boot).
package fr.valnoren.boot.ui;

/** A component that posts its inputs. */
public interface Form {
}
