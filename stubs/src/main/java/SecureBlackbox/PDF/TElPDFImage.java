// Stand-in for the signing library's TElPDFImage (image drawn in a PDF).
package SecureBlackbox.PDF;

import lombok.Setter;

/** An image and the size it is drawn at, in PDF units. */
@Setter
public class TElPDFImage {

    byte[] data;
    TSBPDFImageType imageType;
    int width;
    int height;
}
