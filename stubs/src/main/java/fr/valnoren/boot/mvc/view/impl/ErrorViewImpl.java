// Stand-in for the in-house framework's error view (fr.valnoren.boot).
package fr.valnoren.boot.mvc.view.impl;

import fr.valnoren.boot.mvc.view.AbstractView;
import fr.valnoren.boot.mvc.view.ErrorView;

import lombok.Getter;
import lombok.Setter;

/** The error page (template "error"): the error's id and trace. */
@Getter
@Setter
public class ErrorViewImpl extends AbstractView implements ErrorView {

    private String errorId;
    private String errorMessage;
}
