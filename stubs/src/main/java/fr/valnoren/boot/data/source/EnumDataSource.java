// Stand-in for the in-house framework's enum data source (fr.valnoren.boot).
package fr.valnoren.boot.data.source;

import java.util.List;

/** The constants of an enum, in declaration order. */
public class EnumDataSource<E extends Enum<E>> extends InMemoryDataSource<E> {

    public EnumDataSource(final Class<E> enumClass) {
        super(List.of(enumClass.getEnumConstants()));
    }
}
