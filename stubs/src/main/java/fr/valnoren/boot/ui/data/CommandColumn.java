// Stand-in for the in-house framework's command column (fr.valnoren.boot).
package fr.valnoren.boot.ui.data;

import fr.valnoren.boot.identity.UniquelyIdentifiable;
import fr.valnoren.boot.ui.command.RouteCommand;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** A column linking each row to a route, with the row's uid as parameter "uid". */
@RequiredArgsConstructor
public class CommandColumn implements DataTable.Column {

    private final String label;
    @Getter
    private final String icon;
    private final RouteCommand command;

    @Override
    public String getHeader() {
        return "";
    }

    @Override
    public String getWidth() {
        return null;
    }

    @Override
    public String getText(final Object row) {
        return label != null ? label : icon != null ? "" : "\u2715";
    }

    @Override
    public String getLink(final Object row) {
        return command.toLink() + "?uid="
                + URLEncoder.encode(String.valueOf(((UniquelyIdentifiable<?>) row).getUid()), StandardCharsets.UTF_8);
    }
}
