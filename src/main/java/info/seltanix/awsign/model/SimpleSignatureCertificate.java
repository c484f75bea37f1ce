/*
 * Wraps a signature certificate together with a numeric uid so it can be shown and picked in the
 * UI. The certificate accessors and setPin all forward to the wrapped instance. The uid lives only
 * in this wrapper and can be changed through the Lombok setter. Equality and hash code compare
 * both the uid and the wrapped certificate.
 */
package info.seltanix.awsign.model;

import fr.valnoren.boot.enterprise.signing.SignatureCertificate;
import fr.valnoren.boot.identity.UniquelyIdentifiable;
import fr.valnoren.boot.mvc.Model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * Décore un certificat à des fins d’utilisation via l’interface utilisateur (UI).
 *
 * Redéfinie {@link Object#toString()}.
 *
 */
@Getter
@Setter
@EqualsAndHashCode
public class SimpleSignatureCertificate implements SignatureCertificate, Model, UniquelyIdentifiable<Long>
{
    /**
     * Set through the constructor or setUid, and null is accepted. The final delegate gets no
     * setter.
     */
    private Long uid;

    @NonNull
    private final SignatureCertificate delegate;

    @Override
    public Object getDelegate()
    {
        return this.delegate;
    }

    @Override
    public String getCommonName()
    {
        return this.delegate.getCommonName();
    }

    @Override
    public String getSubjectDistinguishedName()
    {
        return this.delegate.getSubjectDistinguishedName();
    }

    @Override
    public String getIssuerDistinguishedName()
    {
        return this.delegate.getIssuerDistinguishedName();
    }

    @Override
    public LocalDateTime getValidityStartDateTime()
    {
        return this.delegate.getValidityStartDateTime();
    }

    @Override
    public LocalDateTime getValidityEndDateTime()
    {
        return this.delegate.getValidityEndDateTime();
    }

    @Override
    public void setPin(String pin)
    {
        // The PIN is stored by the wrapped certificate, not by this wrapper.
        this.delegate.setPin(pin);
    }

    @Override
    public String toString()
    {
        // Produces text such as "Name (start - end)", with both validity dates in the default
        // locale's short date style and the time of day left out.
        final var dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);

        return String.format("%s (%s - %s)",
                             this.getCommonName(),
                             this.getValidityStartDateTime().format(dateFormatter),
                             this.getValidityEndDateTime().format(dateFormatter));
    }

    public SimpleSignatureCertificate(final Long uid, @NonNull final SignatureCertificate delegate)
    {
        this.uid = uid;
        this.delegate = delegate;
    }
}
