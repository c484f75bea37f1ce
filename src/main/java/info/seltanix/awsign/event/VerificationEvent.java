package info.seltanix.awsign.event;

import info.seltanix.awsign.model.DocumentVerificationResult;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Documents verified: the result of each one, and the archive of the reports to download.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class VerificationEvent extends DocumentArchiveGenerationEvent
{
    private static final long serialVersionUID = 1L;

    private final List<DocumentVerificationResult> results;

    public VerificationEvent(final String downloadLink, @NonNull final List<DocumentVerificationResult> results)
    {
        super(downloadLink);
        this.results = results;
    }
}
