package app.config;

/**
 * Implementations add their components to the given Registry when called.
 */
public interface Configurable<T> {
  /**
   * Configured components register themselves into the {@link Registry}.
   */
  void register(Registry<T> r);
}
