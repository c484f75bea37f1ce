// Stand-in for the in-house framework's table cell renderers (fr.valnoren.boot).
package fr.valnoren.boot.ui.rendering;

import java.util.Locale;
import java.util.function.Function;

/** Renderers turning a cell's value into its text. */
public final class CellRenderers {

    private static final String[] UNITS = {"o", "Ko", "Mo", "Go", "To"};

    private CellRenderers() {
    }

    /** A byte count as "12 o", "3,4 Ko", "1,2 Mo"… */
    public static Function<Object, String> forFileSizeLabel() {
        return value -> {
            if (!(value instanceof Number number)) {
                return value != null ? value.toString() : "";
            }
            double size = number.doubleValue();
            int unit = 0;
            while (size >= 1024 && unit < UNITS.length - 1) {
                size /= 1024;
                unit++;
            }
            return unit == 0 ? number.longValue() + " o" : String.format(Locale.FRANCE, "%.1f %s", size, UNITS[unit]);
        };
    }
}
