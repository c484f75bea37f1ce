// Stand-in for the in-house framework's data table (fr.valnoren.boot).
package fr.valnoren.boot.ui.data;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.ui.AbstractComponent;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** A table of the items of a data source, one page (of NumericDataPager's size and parameter) at a time. */
@Getter
@Setter
@RequiredArgsConstructor
public class DataTable<T> extends AbstractComponent {

    /** A column: its header, width and what it shows for a row. */
    public interface Column {

        String getHeader();

        String getWidth();

        String getText(Object row);

        /** The link of the cell, or null. */
        default String getLink(final Object row) {
            return null;
        }

        default String getIcon() {
            return null;
        }
    }

    private final List<Column> columns;
    private DataSource<T> dataSource;

    /** The items of the current page. */
    public List<T> getRows() {
        if (dataSource == null) {
            return List.of();
        }
        final String page = RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? attributes.getRequest().getParameter(NumericDataPager.PAGE_PARAMETER) : null;
        return dataSource.getItems((NumericDataPager.parsePage(page) - 1) * NumericDataPager.PAGE_SIZE,
                NumericDataPager.PAGE_SIZE);
    }
}
