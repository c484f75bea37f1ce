// Stand-in for the in-house framework's form panel (fr.valnoren.boot).
package fr.valnoren.boot.ui.form;

import fr.valnoren.boot.ui.AbstractComponent;
import fr.valnoren.boot.ui.Command;
import fr.valnoren.boot.ui.Form;

import lombok.Getter;
import lombok.Setter;

/** A titled multipart form posting to its submit command, bound to a model attribute when given. */
@Getter
public class FormPanel extends AbstractComponent implements Form {

    private final String title;
    private final String modelAttribute;
    @Setter
    private Command submitCommand;

    public FormPanel(final String title) {
        this(title, null);
    }

    public FormPanel(final String title, final String modelAttribute) {
        this.title = title;
        this.modelAttribute = modelAttribute;
    }
}
