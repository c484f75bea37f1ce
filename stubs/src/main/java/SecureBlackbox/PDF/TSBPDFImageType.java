// Stand-in for the signing library's TSBPDFImageType (PDF image encodings).
package SecureBlackbox.PDF;

/** Encoding of an image's data. */
public enum TSBPDFImageType {
    pitJPEG
}
