package info.seltanix.awsign.service;

import java.awt.geom.Rectangle2D;
import java.nio.file.Path;
import java.util.List;

/**
 * Locates a text in a document.
 */
public interface TextLocator {

    /**
     * Locates every occurrence of a text.
     *
     * @param text The text to find.
     * @return The locations found, in document order; empty when the text is absent.
     * @throws Exception If the document cannot be read.
     */
    List<PageLocation> locateText(String text) throws Exception;

    /**
     * Where a text was found: its box (PDF user space) on a page numbered from 1.
     */
    interface PageLocation {
        Rectangle2D rectangle();

        int pageNumber();
    }

    /**
     * What a locator works on.
     */
    interface Context {
        Path getFilePath();
    }

    /**
     * Creates a locator for a context.
     */
    interface Factory {
        TextLocator create(Context context);
    }
}
