// Stand-in for the in-house framework's edition view (fr.valnoren.boot).
package fr.valnoren.boot.mvc.view;

import fr.valnoren.boot.mvc.View;

/** A page that edits a model. */
public interface EditionView<M> extends View {

    M getEditionModel();

    void setEditionModel(M editionModel);
}
