// Stand-in for the in-house framework's document archive manifest (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.dms.manifest;

import fr.valnoren.boot.enterprise.dms.DocumentInfo;

import java.util.List;
import java.util.Map;

/** The list of the documents of an archive, with the archive's properties. */
public interface Manifest {

    List<DocumentInfo> getDocumentInfos();

    Map<String, Object> getPropertyMap();
}
