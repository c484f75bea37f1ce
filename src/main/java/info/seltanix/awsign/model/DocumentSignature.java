/*
 * Pairs a document's metadata with the signature format to apply. It exposes the document's id as
 * its identity and a display name derived from the stored file name. Equality and hash code use
 * only that id, so two instances for one document with different formats are equal.
 */
package info.seltanix.awsign.model;

import fr.valnoren.boot.enterprise.dms.DocumentInfo;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.identity.Nameable;
import fr.valnoren.boot.identity.UniquelyIdentifiable;
import fr.valnoren.boot.io.FilePaths;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class DocumentSignature implements Nameable, UniquelyIdentifiable<String>
{
    @NonNull
    private final DocumentInfo documentInfo;

    @NonNull
    private final SignatureFormat format;

    private static String normalizeDocumentName(final String documentName)
    {
        // Each "##" becomes one space, and the result is then trimmed. For example, a base name
        // "Contrat##final " becomes "Contrat final".
        return FilePaths.getNameWithoutExtension(documentName).replace("##", " ").trim();
    }

    @Override
    @EqualsAndHashCode.Include
    public String getUid()
    {
        return this.documentInfo.getId();
    }

    @Override
    public String getName()
    {
        return normalizeDocumentName(this.documentInfo.getName());
    }

    public DocumentSignature(@NonNull final DocumentInfo documentInfo, @NonNull final SignatureFormat format)
    {
        this.documentInfo = documentInfo;
        this.format = format;
    }
}
