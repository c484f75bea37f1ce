package info.seltanix.awsign.event;

import fr.valnoren.boot.mvc.event.ApplicationEvent;

/**
 * The current document is verified without a detached signature file.
 */
public class IgnoreSignatureFileEvent extends ApplicationEvent
{
    private static final long serialVersionUID = 1L;
}
