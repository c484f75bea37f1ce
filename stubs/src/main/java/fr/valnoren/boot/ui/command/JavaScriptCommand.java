// Stand-in for the in-house framework's script command (fr.valnoren.boot).
package fr.valnoren.boot.ui.command;

import fr.valnoren.boot.ui.Command;

import lombok.RequiredArgsConstructor;

/** Runs a script in the page. */
@RequiredArgsConstructor
public class JavaScriptCommand implements Command {

    private final String script;

    @Override
    public String toLink() {
        return "javascript:" + script;
    }
}
