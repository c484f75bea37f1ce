// Stand-in for the in-house framework's image (fr.valnoren.boot).
package fr.valnoren.boot.ui.display;

import fr.valnoren.boot.ui.AbstractComponent;
import fr.valnoren.boot.ui.util.Size;

import lombok.Getter;
import lombok.Setter;

/** An image from a URL. */
@Getter
@Setter
public class Image extends AbstractComponent {

    private String source;
    private Size width;
    private Size height;
}
