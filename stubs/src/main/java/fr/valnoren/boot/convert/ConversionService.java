// Stand-in for the in-house framework's conversion service (fr.valnoren.boot).
package fr.valnoren.boot.convert;

/** Converts values from one type to another. */
public interface ConversionService {

    <T> T convert(Object source, Class<T> targetType);
}
