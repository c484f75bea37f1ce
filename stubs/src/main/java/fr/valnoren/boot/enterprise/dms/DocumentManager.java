// Stand-in for the in-house framework's document manager contract (fr.valnoren.boot).
package fr.valnoren.boot.enterprise.dms;

import fr.valnoren.boot.data.DataQuery;

import java.util.List;

import lombok.Getter;

/** The document manager service: its client, its query result and its errors. */
public interface DocumentManager {

    /** Client of the document manager. */
    interface Client {

        /** The documents matching the query. */
        QueryResult executeQuery(DataQuery<DocumentInfo> query) throws Exception;

        /** Writes the zip of the documents (and their manifest when asked) to {@code archivePath}. */
        void downloadDocumentArchive(List<String> ids, String archivePath, boolean history, boolean manifest)
                throws Exception;

        /** Stores the documents of the zip at {@code archivePath}, as new versions when asked. */
        void uploadDocumentArchive(String archivePath, boolean newVersion) throws Exception;
    }

    /** One page of query results. */
    @Getter
    class QueryResult {
        private List<DocumentInfo> data = List.of();
    }

    /** The document manager cannot answer. */
    class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 1L;

        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The document manager refuses the request's credentials. */
    class AuthorizationException extends Exception {
        private static final long serialVersionUID = 1L;

        public AuthorizationException(String message) {
            super(message, null);
        }
    }
}
