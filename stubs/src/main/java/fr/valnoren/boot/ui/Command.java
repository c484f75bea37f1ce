// Stand-in for the in-house framework's UI command (fr.valnoren.boot).
package fr.valnoren.boot.ui;

/** What a button or dialog does when used: the link it follows. */
public interface Command {

    String toLink();
}
