package app.version;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Factory for {@link UserAgentPublisher}.
 *
 */
final class LibraryVersionFactory implements ComponentFactory {
  private static final LibraryVersionFactory INSTANCE = new LibraryVersionFactory();

  /**
   * Returns factory for {@link UserAgentPublisher}.
   */
  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  private LibraryVersionFactory() {
  }

  @Override
  public Object create(ComponentContainer container) {
    // Passes the container.setOf result for LibraryVersion.class and the registry instance. The user
    // agent is built from that set only once, at construction.
    return new UserAgentPublisherImpl(
        container.setOf(LibraryVersion.class), LibraryVersionRegistry.getInstance());
  }
}
