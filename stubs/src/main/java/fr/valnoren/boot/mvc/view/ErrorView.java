// Stand-in for the in-house framework's error view (fr.valnoren.boot).
package fr.valnoren.boot.mvc.view;

import fr.valnoren.boot.mvc.View;

/** The page that reports an unhandled error. */
public interface ErrorView extends View {

    void setErrorId(String errorId);

    void setErrorMessage(String errorMessage);
}
