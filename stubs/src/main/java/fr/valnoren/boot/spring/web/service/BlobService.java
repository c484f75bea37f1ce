// Stand-in for the in-house framework's blob download service (fr.valnoren.boot).
package fr.valnoren.boot.spring.web.service;

import fr.valnoren.boot.spring.service.BlobStorage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/** Implemented by a controller to serve the blobs of its storage on {@code <controller path>/blob}. */
public interface BlobService {

    BlobStorage getStorage();

    /** The link of the blob download route of this controller. */
    default String createBlobServiceUrl(String blobId, String downloadName, String contentType, boolean attachment,
                                        boolean deleteAfterDownload) {
        final RequestMapping mapping =
                AnnotatedElementUtils.findMergedAnnotation(AopUtils.getTargetClass(this), RequestMapping.class);
        final String basePath = mapping != null && mapping.path().length > 0 ? mapping.path()[0] : "";
        return basePath + "/blob?id=" + encode(blobId) + "&name=" + encode(downloadName) + "&type="
                + encode(contentType) + "&attachment=" + attachment + "&delete=" + deleteAfterDownload;
    }

    /** Streams a blob; when asked, deletes it once sent. */
    @GetMapping("/blob")
    default ResponseEntity<Resource> downloadBlobRoute(
            @RequestParam("id") String blobId,
            @RequestParam(name = "name", required = false) String downloadName,
            @RequestParam(name = "type", defaultValue = MediaType.APPLICATION_OCTET_STREAM_VALUE) String contentType,
            @RequestParam(name = "attachment", defaultValue = "false") boolean attachment,
            @RequestParam(name = "delete", defaultValue = "false") boolean deleteAfterDownload) throws IOException {
        final BlobStorage storage = getStorage();
        final InputStream blob = storage.readBlob(blobId);
        final InputStream body = !deleteAfterDownload ? blob : new FilterInputStream(blob) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    storage.deleteBlob(blobId);
                }
            }
        };
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(contentType))
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.builder(attachment ? "attachment" : "inline")
                        .filename(downloadName != null ? downloadName : blobId, StandardCharsets.UTF_8).build().toString())
                .body(new InputStreamResource(body));
    }

    // %20 rather than + for spaces: every query parser reads it back the same.
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
