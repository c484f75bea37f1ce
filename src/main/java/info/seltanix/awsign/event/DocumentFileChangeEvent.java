package info.seltanix.awsign.event;

import fr.valnoren.boot.mvc.event.ApplicationEvent;
import fr.valnoren.boot.ui.form.data.FileInfo;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The document file chosen for a verification has changed.
 */
@Getter
@RequiredArgsConstructor
public class DocumentFileChangeEvent extends ApplicationEvent
{
    private static final long serialVersionUID = 1L;

    private final FileInfo value;
}
