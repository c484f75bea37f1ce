// Stand-in for the in-house framework's data column (fr.valnoren.boot).
package fr.valnoren.boot.ui.data;

import fr.valnoren.boot.i18n.MessageSource;

import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.PropertyAccessorFactory;

/** A column showing a property (path) of the rows; its header is the property's message. */
@Getter
public class DataColumn implements DataTable.Column {

    private final String property;
    private final String header;
    private final String width;
    @Setter
    private Function<Object, String> cellRenderer;

    public DataColumn(final String property, final MessageSource messageSource) {
        this(property, messageSource, null);
    }

    public DataColumn(final String property, final MessageSource messageSource, final String width) {
        this.property = property;
        this.header = messageSource.getMessage(property);
        this.width = width;
    }

    @Override
    public String getText(final Object row) {
        final Object value = PropertyAccessorFactory.forBeanPropertyAccess(row).getPropertyValue(property);
        return cellRenderer != null ? cellRenderer.apply(value) : value != null ? value.toString() : "";
    }
}
