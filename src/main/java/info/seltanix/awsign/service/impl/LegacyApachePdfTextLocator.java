/*
 * Finds where a search string appears in a PDF file and reports each hit as a rectangle with its
 * page number. locateText loads the file, drives a Stripper over the whole document and returns
 * the rectangles it collected. The Stripper gets each text run through writeString and looks in
 * that run's character positions for an exact match. Factory builds a locator from a context's
 * file path. A Stripper's results build up in a single list across extractText calls.
 */
package info.seltanix.awsign.service.impl;

import info.seltanix.awsign.service.TextLocator;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Locate page's text by using Apache PDF Box stripping API (legacy version).
 */
@RequiredArgsConstructor
public class LegacyApachePdfTextLocator implements TextLocator {
    @NonNull
    private final Path filePath;

    @Override
    public List<PageLocation> locateText(@NonNull final String text) throws Exception {
        // The document is closed by try-with-resources whether or not the search succeeds.
        try (final PDDocument document = PDDocument.load(filePath.toFile())) {
            final Stripper stripper = new Stripper(text);
            stripper.extractText(document);
            return stripper.getTextLocations();
        } catch (final IOException e) {
            // Only IOException is wrapped here; any other exception passes through unchanged.
            throw new Exception("Failed to execute locateText.", e);
        }
    }

    /**
     * Implementation of the factory.
     */
    public static class Factory implements TextLocator.Factory {
        /**
         * The factory that will create instance of locator from the context.
         *
         * @param ctx The context.
         * @return The newly created instance.
         */
        public TextLocator create(final Context ctx) {
            return new LegacyApachePdfTextLocator(ctx.getFilePath());
        }
    }

    public static class Stripper extends PDFTextStripper {
        /**
         * Fixed rectangle height, since only the start position of a match is used and not its
         * glyph heights.
         */
        private static final int HEIGHT = 20;

        private final String text;
        private final List<PageLocation> textLocations;

        /**
         * Create a stripper.
         */
        public Stripper(final String text) throws IOException {
            this.text = text;
            this.textLocations = new ArrayList<>();
        }

        /**
         * Perform text extraction for the specified document.
         *
         * @param document The document.
         * @throws IOException If we cannot open the stream.
         */
        public void extractText(final PDDocument document) throws IOException {
            // The written text is thrown away; writeText only serves to trigger the writeString
            // callbacks for each run.
            writeText(document, new OutputStreamWriter(new ByteArrayOutputStream()));
        }

        @Override
        protected void writeString(final String s, final List<TextPosition> textPositions) {
            // Records at most one rectangle per text run, because getTextBoundingBox stops at the
            // first match, so a second match in the same run is not reported.
            final Rectangle2D boundingBox = getTextBoundingBox(text, textPositions);

            if (boundingBox != null) {
                this.textLocations.add(new SimplePageLocation(boundingBox, getCurrentPageNo()));
            }
        }

        public Rectangle2D getTextBoundingBox(String text, List<TextPosition> textPositions) {
            // The top of the trim box serves as the page height for flipping Y from the top-left
            // origin of TextPosition to the bottom-left origin of PDF space.
            final float pageHeight = getCurrentPage().getTrimBox().getUpperRightY();

            int index = 0;

            // Jumps to the next position holding the first search character and then checks the
            // full string from there; an empty search text makes charAt(0) throw.
            while ((index = indexOf(text.charAt(0), textPositions, index)) != -1) {
                if (equals(text, textPositions, index, index + text.length())) {
                    final TextPosition startPosition = textPositions.get(index);
                    final TextPosition endPosition = textPositions.get(index + text.length() - 1);

                    // With a page height of 792, a start at (100, 700) and an end X of 160, this
                    // gives x 100, y 92, width 60, height 20; the width runs only to the start of
                    // the last character.
                    return new Rectangle2D.Float(
                            startPosition.getX(),
                            pageHeight - startPosition.getY(),
                            endPosition.getX() - startPosition.getX(),
                            HEIGHT);
                }

                // Moves past a failed candidate so the same position is not found again.
                ++index;
            }

            // Nothing found!
            return null;
        }

        private int indexOf(char c, List<TextPosition> textPositions, int startIndex) {
            final String cString = Character.toString(c);

            for (int i = startIndex; i < textPositions.size(); ++i) {
                // Each position's string form must equal the one character exactly, so a position
                // that holds several characters, such as a ligature, never matches.
                if (textPositions.get(i).toString().equals(cString)) {
                    return i;
                }
            }

            return -1;
        }

        private boolean equals(String s, List<TextPosition> textPositions, int startIndex, int endIndex) {
            if (endIndex - startIndex != s.length()) {
                // Different length, therefore different string!
                return false;
            }
            // Stops a candidate near the end of the run from reading past the list.
            if (endIndex > textPositions.size()) {
                return false;
            }

            for (int i = startIndex, j = 0; i < endIndex; ++i, ++j) {
                if (!textPositions.get(i).toString().equals(Character.toString(s.charAt(j)))) {
                    // We found a difference...
                    return false;
                }
            }

            // No difference found!
            return true;
        }

        public List<PageLocation> getTextLocations() {
            return textLocations;
        }
    }
}
