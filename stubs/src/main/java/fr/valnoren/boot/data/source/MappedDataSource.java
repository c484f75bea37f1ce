// Stand-in for the in-house framework's mapped data source (fr.valnoren.boot).
package fr.valnoren.boot.data.source;

import fr.valnoren.boot.data.DataSource;

import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

/** The items of another source, each mapped. */
@RequiredArgsConstructor
public class MappedDataSource<S, T> implements DataSource<T> {

    private final DataSource<S> source;
    private final Function<? super S, ? extends T> mapper;

    @Override
    public int getItemCount() {
        return source.getItemCount();
    }

    @Override
    public List<T> getItems(final int offset, final int count) {
        return source.getItems(offset, count).stream().<T>map(mapper).toList();
    }
}
