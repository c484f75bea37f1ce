/*
 * Groups a document's metadata, the path of the signature file to check against it, and the
 * signature format. Only the document id takes part in equality and hashing, so instances that
 * differ only in path or format are equal.
 */
package info.seltanix.awsign.model;

import fr.valnoren.boot.enterprise.dms.DocumentInfo;
import fr.valnoren.boot.enterprise.signing.SignatureFormat;
import fr.valnoren.boot.identity.UniquelyIdentifiable;

import java.nio.file.Path;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class DocumentVerification implements UniquelyIdentifiable<String>
{
    @NonNull
    private final DocumentInfo documentInfo;

    /**
     * Unlike the other two fields, this one has no null check, so the constructor accepts a null
     * path.
     */
    private final Path signatureFilePath;

    @NonNull
    private final SignatureFormat format;

    @Override
    @EqualsAndHashCode.Include
    public String getUid()
    {
        return this.documentInfo.getId();
    }

    public DocumentVerification(@NonNull final DocumentInfo documentInfo,
                                final Path signatureFilePath,
                                @NonNull final SignatureFormat format)
    {
        this.documentInfo = documentInfo;
        this.signatureFilePath = signatureFilePath;
        this.format = format;
    }
}
