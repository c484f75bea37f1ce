// Stand-in for the in-house framework's data source (fr.valnoren.boot).
package fr.valnoren.boot.data;

import java.util.List;

/** Items read page by page. */
public interface DataSource<T> {

    int getItemCount();

    /** Up to count items from offset (fewer at the end). */
    List<T> getItems(int offset, int count);
}
