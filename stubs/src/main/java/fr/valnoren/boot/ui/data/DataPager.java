// Stand-in for the in-house framework's data pager contract (fr.valnoren.boot).
package fr.valnoren.boot.ui.data;

import fr.valnoren.boot.data.DataSource;

/** Pages through the items of a data source. */
public interface DataPager {

    void setDataSource(DataSource<?> dataSource);
}
