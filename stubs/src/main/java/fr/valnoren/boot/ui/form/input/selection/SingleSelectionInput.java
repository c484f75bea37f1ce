// Stand-in for the in-house framework's single selection input (fr.valnoren.boot).
package fr.valnoren.boot.ui.form.input.selection;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.ui.Input;

/** An input choosing one item of a data source. */
public interface SingleSelectionInput<T> extends Input<T> {

    void setDataSource(DataSource<T> dataSource);
}
