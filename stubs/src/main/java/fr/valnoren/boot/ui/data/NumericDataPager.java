// Stand-in for the in-house framework's numeric data pager (fr.valnoren.boot).
package fr.valnoren.boot.ui.data;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.ui.AbstractComponent;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** Links to the numbered pages of a data source; the current page is the URL parameter "page" (from 1). */
@Getter
@Setter
public class NumericDataPager extends AbstractComponent implements DataPager {

    public static final String PAGE_PARAMETER = "page";
    public static final int PAGE_SIZE = 10;

    private final int currentPage;
    private DataSource<?> dataSource;

    public NumericDataPager(final Map<String, String> urlParameterContext) {
        currentPage = parsePage(urlParameterContext.get(PAGE_PARAMETER));
    }

    public int getPageCount() {
        return dataSource != null ? (dataSource.getItemCount() + PAGE_SIZE - 1) / PAGE_SIZE : 0;
    }

    static int parsePage(final String value) {
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException ex) {
            return 1;
        }
    }
}
