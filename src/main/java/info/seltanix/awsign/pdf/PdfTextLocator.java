/*
 * Finds where a given string appears in a PDF. locateText loads the file and runs a
 * PDFTextStripper subclass whose text output is thrown away; PDFBox hands each text chunk to
 * writeString, which matches the search string character by character against that chunk's
 * TextPosition list. Each match becomes a PageLocation, a fixed-height rectangle plus a page
 * number, added to a list owned by a new stripper on each call.
 */
package info.seltanix.awsign.pdf;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

@AllArgsConstructor
public class PdfTextLocator {


    private final @NonNull Path filePath;

    public List<PageLocation> locateText(final @NonNull String text) throws IOException {
        try (PDDocument document = PDDocument.load(filePath.toFile())) {
            Stripper stripper = new Stripper(text);
            // writeText is only used to drive the per-chunk callbacks; the text it writes is never
            // read.
            stripper.writeText(document, new OutputStreamWriter(new ByteArrayOutputStream()));
            return stripper.getTextLocations();
        }
    }

    @Data
    @AllArgsConstructor
    public static class PageLocation {
        private final Rectangle2D rectangle;
        /**
         * Page number as reported by getCurrentPageNo while the chunk was being written.
         */
        private final int pageNumber;
    }

    /**
     * Collects, for each written text chunk, the bounding box of the first occurrence of the searched text.
     */
    private static class Stripper extends PDFTextStripper {

        /**
         * Every returned rectangle is this tall, whatever the font size.
         */
        private static final int HEIGHT = 20;
        private final String text;
        private final List<PageLocation> textLocations;


        public Stripper(String text) throws IOException {
            super();
            this.text = text;
            this.textLocations = new ArrayList<>();
        }

        @Override
        protected void writeString(String s, List<TextPosition> textPositions) throws IOException {
            // At most one location per chunk, since only the first match in it is recorded.
            Rectangle2D boundingBox = getTextBoundingBox(text, textPositions);
            if (boundingBox != null) {
                textLocations.add(new PageLocation(boundingBox, getCurrentPageNo()));
            }
        }

        public Rectangle2D getTextBoundingBox(String text, List<TextPosition> textPositions) {

            // Subtracting the position's Y from the top of the trim box flips it into the page's
            // bottom-up coordinates.
            float pageHeight = getCurrentPage().getTrimBox().getUpperRightY();

            // The search text must be non-empty, because charAt(0) is read; after a failed
            // candidate, i++ resumes the scan one position later, so overlapping starts are still
            // tried.
            for (int i = 0;
                 (i = indexOf(text.charAt(0), textPositions, i)) != -1;
                 i++
            ) {
                if (equals(text, textPositions, i, i + text.length())) {
                    TextPosition startPosition = textPositions.get(i);
                    float endX;
                    // For "ab" matched at index 3 of 5 positions, index 5 does not exist, so the
                    // width ends at the last character's right edge; otherwise it ends at the next
                    // character's X.
                    if (i + text.length() < textPositions.size()) {
                        endX = textPositions.get(i + text.length()).getX();
                    } else {
                        // match ends the chunk: use the right edge of its last character
                        TextPosition lastPosition = textPositions.get(i + text.length() - 1);
                        endX = lastPosition.getX() + lastPosition.getWidth();
                    }
                    return new Rectangle2D.Float(startPosition.getX(),
                            pageHeight - startPosition.getY(),
                            endX - startPosition.getX(),
                            HEIGHT
                    );
                }
            }

            return null;
        }

        private int indexOf(char c, List<TextPosition> textPositions, int beginIndex) {
            String s = Character.toString(c);
            for (int i = beginIndex; i < textPositions.size(); ++i) {
                TextPosition textPosition = textPositions.get(i);
                // A position whose text is more than one character, such as a ligature, never
                // equals a single char here.
                if (textPosition.toString().equals(s)) {
                    return i;
                }
            }
            return -1;
        }

        private boolean equals(String s, List<TextPosition> textPositions, int fromIndex, int toIndex) {
            if (toIndex - fromIndex != s.length()) {
                return false;
            }
            // Keeps a match near the end of the chunk from reading past the list.
            if (toIndex > textPositions.size()) {
                return false;
            }
            int j = 0;
            for (int i = fromIndex; i < toIndex; ++i, ++j) {
                if (!textPositions.get(i).toString().equals(Character.toString(s.charAt(j)))) {
                    return false;
                }
            }
            return true;
        }

        public List<PageLocation> getTextLocations() {
            return textLocations;
        }
    }
}
