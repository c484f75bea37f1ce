package info.seltanix.awsign.event;

/**
 * Documents signed: their archive can be downloaded.
 */
public class SignatureEvent extends DocumentArchiveGenerationEvent
{
    private static final long serialVersionUID = 1L;

    public SignatureEvent(final String downloadLink)
    {
        super(downloadLink);
    }
}
