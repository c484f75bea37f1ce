// Stand-in for the signing library's TSBPAdESSignatureType (PAdES signature kinds).
package SecureBlackbox.PKIPDF;

/** Kind of PAdES signature. */
public enum TSBPAdESSignatureType {
    pastEnhanced
}
