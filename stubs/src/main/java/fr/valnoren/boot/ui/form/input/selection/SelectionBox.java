// Stand-in for the in-house framework's selection box (fr.valnoren.boot).
package fr.valnoren.boot.ui.form.input.selection;

import fr.valnoren.boot.data.DataSource;
import fr.valnoren.boot.identity.UniquelyIdentifiable;
import fr.valnoren.boot.ui.form.input.AbstractInput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/** A drop-down list of the items of a data source: value = uid (or enum name), label = toString(). */
@Getter
@Setter
public class SelectionBox<T> extends AbstractInput<T> implements SingleSelectionInput<T> {

    private DataSource<T> dataSource;

    public SelectionBox(final String name) {
        super(name);
    }

    public SelectionBox(final String name, final DataSource<T> dataSource) {
        super(name);
        this.dataSource = dataSource;
    }

    /** Option value → label. */
    public Map<String, String> getOptions() {
        final Map<String, String> options = new LinkedHashMap<>();
        getItems().forEach(item -> options.put(getOptionValue(item), String.valueOf(item)));
        return options;
    }

    /** The option value of an item (null for null). */
    public String getOptionValue(final Object item) {
        return item instanceof UniquelyIdentifiable<?> identifiable ? String.valueOf(identifiable.getUid())
                : item instanceof Enum<?> constant ? constant.name() : item != null ? item.toString() : null;
    }

    /** The item of an option value, or null. */
    public T getItem(final String value) {
        return getItems().stream().filter(item -> Objects.equals(getOptionValue(item), value)).findFirst().orElse(null);
    }

    private List<T> getItems() {
        return dataSource != null ? dataSource.getItems(0, dataSource.getItemCount()) : List.of();
    }
}
