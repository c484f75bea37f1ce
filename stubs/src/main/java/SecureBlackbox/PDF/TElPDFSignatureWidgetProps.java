// Stand-in for the signing library's TElPDFSignatureWidgetProps (appearance of a visible signature).
package SecureBlackbox.PDF;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Where and how a visible signature is drawn: offsets are the lower-left corner in PDF user space, or, with
 * autoPos, the widget goes to the lower-right corner of its page.
 */
@Setter
public class TElPDFSignatureWidgetProps {

    boolean print;
    boolean hideDefaultText;
    boolean autoSize;
    boolean autoPos;
    int offsetX;
    int offsetY;
    int width;
    int height;
    TSBPDFWidgetBackgroundStyle backgroundStyle;
    @Getter
    private final TElPDFImage background = new TElPDFImage();
    @Getter
    private final CustomText customText = new CustomText();

    /** Lines of text drawn in the widget, at widget coordinates, with horizontal and vertical font sizes. */
    public static class CustomText {

        final List<Line> lines = new ArrayList<>();

        public void add(String text, double x, double y, double fontSizeX, double fontSizeY) {
            lines.add(new Line(text, x, y, fontSizeX, fontSizeY));
        }
    }

    record Line(String text, double x, double y, double fontSizeX, double fontSizeY) {
    }
}
