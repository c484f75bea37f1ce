// Stand-in for the in-house framework's in-memory data source (fr.valnoren.boot).
package fr.valnoren.boot.data.source;

import fr.valnoren.boot.data.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The items of a collection; a list is read live (not copied). */
public class InMemoryDataSource<T> implements DataSource<T> {

    private final List<? extends T> items;

    public InMemoryDataSource(final Collection<? extends T> items) {
        this.items = items instanceof List<? extends T> list ? list : new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public List<T> getItems(final int offset, final int count) {
        final int from = Math.min(Math.max(offset, 0), items.size());
        return new ArrayList<>(items.subList(from, Math.min(from + Math.max(count, 0), items.size())));
    }
}
