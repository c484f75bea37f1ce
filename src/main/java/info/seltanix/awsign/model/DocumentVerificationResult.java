/*
 * Serializable outcome pairing a file name with a status; Lombok's constructor rejects null for
 * either with a NullPointerException.
 */
package info.seltanix.awsign.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Outcome of the verification of one document.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class DocumentVerificationResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Status
    {
        /**
         * VerificationViewImpl looks up the message key status.<name>, so renaming a constant
         * needs a matching message.
         */
        REPORT_GENERATED, SIGNATURE_NOT_FOUND, SERVICE_ERROR
    }

    @NonNull
    private final String fileName;

    @NonNull
    private final Status status;
}
