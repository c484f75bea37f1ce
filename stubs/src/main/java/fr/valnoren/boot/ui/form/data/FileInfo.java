// Stand-in for the in-house framework's uploaded file description (fr.valnoren.boot).
package fr.valnoren.boot.ui.form.data;

import lombok.Value;

/** A file chosen in a file input. */
@Value
public class FileInfo {

    String name;
    long size;
    String contentType;
}
