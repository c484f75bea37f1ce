// Stand-in for the in-house framework's icon button (fr.valnoren.boot).
package fr.valnoren.boot.ui.button;

import fr.valnoren.boot.ui.Button;

import lombok.Getter;

/** A button shown as an icon. */
@Getter
public class IconButton extends Button {

    private final String icon;

    public IconButton(final String iconUrl) {
        super(null);
        this.icon = iconUrl;
    }
}
