// Stand-in for the in-house framework's file input (fr.valnoren.boot).
package fr.valnoren.boot.ui.form.input;

import fr.valnoren.boot.ui.form.data.FileInfo;

import lombok.Getter;
import lombok.Setter;

/** A file input; by default it submits its form as soon as a file is chosen. */
@Getter
@Setter
public class FileUploader extends AbstractInput<FileInfo> {

    private boolean autoSubmit = true;
    private String acceptTypes;

    public FileUploader(final String name) {
        super(name);
    }
}
