// Stand-in for the in-house framework's input contract (fr.valnoren.boot).
package fr.valnoren.boot.ui;

/** An input of a form, holding a value of type T; its HTML name is its name. */
public interface Input<T> {

    String getName();

    void setVisible(boolean visible);

    void setRequired(boolean required);
}
