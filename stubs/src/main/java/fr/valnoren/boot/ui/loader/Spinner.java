// Stand-in for the in-house framework's loading spinner (fr.valnoren.boot).
package fr.valnoren.boot.ui.loader;

import fr.valnoren.boot.ui.AbstractComponent;

import lombok.Getter;
import lombok.Setter;

/** A spinner shown while a form is submitted; over the whole page when overlay. */
@Getter
@Setter
public class Spinner extends AbstractComponent {

    private boolean overlay;
}
