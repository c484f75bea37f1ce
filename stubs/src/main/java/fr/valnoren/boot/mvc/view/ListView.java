// Stand-in for the in-house framework's list view (fr.valnoren.boot).
package fr.valnoren.boot.mvc.view;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.mvc.View;

/** A page that lists the items of a data source. */
public interface ListView<T> extends View {

    DataSource<T> getDataSource();

    void setDataSource(DataSource<T> dataSource);
}
