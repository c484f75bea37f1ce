// Stand-in for the in-house framework's computation result (fr.valnoren.boot).
package fr.valnoren.boot.functional;

import java.util.Optional;

/** The outcome of a computation that may fail: its value, or nothing when it threw. */
public final class Result<T> {

    /** A computation that may throw. */
    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    private final T value;
    private final Exception failure;

    private Result(T value, Exception failure) {
        this.value = value;
        this.failure = failure;
    }

    /** Runs the computation now and keeps its value or its failure. */
    public static <T> Result<T> lift(ThrowingSupplier<T> supplier) {
        try {
            return new Result<>(supplier.get(), null);
        } catch (Exception ex) {
            return new Result<>(null, ex);
        }
    }

    /** The value; empty when the computation failed (or gave null). */
    public Optional<T> get() {
        return failure == null ? Optional.ofNullable(value) : Optional.empty();
    }
}
