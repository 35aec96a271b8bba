package app.provider;

/**
 * Provides a value to the caller.
 */
public interface Provider<T> {

  /**
   * Returns the provided value. Whether it is cached or rebuilt depends on the implementation.
   */
  T get();
}
