// Stand-in for the in-house framework's image helpers (fr.valnoren.boot).
package fr.valnoren.boot.media.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/** Image helpers. */
public final class Images {

    private Images() {
    }

    /** The image scaled to width × height, as opaque RGB (transparent parts become white), so JPEG can encode it. */
    public static RenderedImage resize(BufferedImage image, int width, int height) {
        final BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = resized.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, Color.WHITE, null);
        } finally {
            graphics.dispose();
        }
        return resized;
    }
}
