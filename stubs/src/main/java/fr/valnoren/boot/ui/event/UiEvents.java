// Stand-in for the in-house framework's UI event dispatching (fr.valnoren.boot).
package fr.valnoren.boot.ui.event;

import fr.valnoren.boot.ui.Button;
import fr.valnoren.boot.ui.form.data.FileInfo;
import fr.valnoren.boot.ui.form.input.AbstractInput;
import fr.valnoren.boot.ui.form.input.FileUploader;
import fr.valnoren.boot.ui.form.input.selection.SelectionBox;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.springframework.util.StringUtils;

/** Runs the handlers of a view's components for what a request carries. */
public final class UiEvents {

    /** Request parameter naming the clicked component (its id). */
    public static final String CLICK_PARAMETER = "boot.click";

    private UiEvents() {
    }

    /**
     * Value-change handlers of the inputs whose name the request carries (a parameter or a non-empty file part), then
     * click handlers of the component whose id is the request's {@link #CLICK_PARAMETER}.
     */
    public static void dispatch(final Object view, final HttpServletRequest request) {
        final String clicked = request.getParameter(CLICK_PARAMETER);
        try {
            for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
                for (final Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    final Object component = field.get(view);
                    if (component instanceof AbstractInput<?> input && !input.getValueChangeEventHandlers().isEmpty()) {
                        final Object value = readValue(input, request);
                        if (value != null) {
                            fireValueChange(input, value);
                        }
                    }
                    if (component instanceof Button button && String.valueOf(button.getId()).equals(clicked)) {
                        button.getClickEventHandlers().forEach(handler -> handler.accept(new ClickEvent(button)));
                    }
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("UI event dispatching failed", ex);
        }
    }

    /** The input's value in the request, converted: a FileInfo for a file, a selection's item, else the text. */
    private static Object readValue(final AbstractInput<?> input, final HttpServletRequest request) throws Exception {
        if (input instanceof FileUploader) {
            if (!StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/")) {
                return null;
            }
            final Part part = request.getPart(input.getName());
            return part != null && part.getSize() > 0
                    ? new FileInfo(part.getSubmittedFileName(), part.getSize(), part.getContentType()) : null;
        }
        final String value = request.getParameter(input.getName());
        return value != null && input instanceof SelectionBox<?> box ? box.getItem(value) : value;
    }

    @SuppressWarnings("unchecked")
    private static <T> void fireValueChange(final AbstractInput<T> input, final Object value) {
        input.getValueChangeEventHandlers().forEach(handler -> handler.accept(new ValueChangeEvent<>(input, (T) value)));
    }
}
