/*
 * Abstract application event that carries the download link of a generated document archive.
 * Lombok's @NonNull makes the constructor reject a null link, and equality also takes in
 * superclass state.
 */
package info.seltanix.awsign.event;

import fr.valnoren.boot.mvc.event.ApplicationEvent;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
@RequiredArgsConstructor
public abstract class DocumentArchiveGenerationEvent extends ApplicationEvent
{
    private static final long serialVersionUID = 1L;

    @Getter
    @NonNull
    private final String downloadLink;
}
