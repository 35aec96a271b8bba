package app.config;

/**
 * Where a {@link Configurable} registers its components of type T.
 */
public interface Registry<T> {
}
