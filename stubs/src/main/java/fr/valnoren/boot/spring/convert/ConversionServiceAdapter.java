// Stand-in for the in-house framework's Spring conversion adapter (fr.valnoren.boot).
package fr.valnoren.boot.spring.convert;

import fr.valnoren.boot.convert.ConversionService;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/** A framework conversion service handing on to a Spring one. */
@RequiredArgsConstructor
public class ConversionServiceAdapter implements ConversionService {

    @NonNull
    private final org.springframework.core.convert.ConversionService delegate;

    @Override
    public <T> T convert(final Object source, final Class<T> targetType) {
        return delegate.convert(source, targetType);
    }
}
