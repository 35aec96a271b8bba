/*
 * Builds a user agent string of space-separated name/version pairs. Versions from the container's
 * set are formatted once, in the constructor. Versions from LibraryVersionRegistry are formatted
 * again on every getUserAgent call and appended after a space when that set is non-empty.
 * getComponent declares the set dependency and names LibraryVersionFactory as the factory.
 */
package app.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/** Implementation of {@link UserAgentPublisher}. */
public class UserAgentPublisherImpl implements UserAgentPublisher {
  private final String userAgent;
  private final LibraryVersionRegistry libraryVersions;

  UserAgentPublisherImpl(Set<LibraryVersion> libraryVersions, LibraryVersionRegistry registry) {
    this.userAgent = formatLibraryVersions(libraryVersions);
    this.libraryVersions = registry;
  }

  public static Component<UserAgentPublisher> getComponent() {
    Component.Builder builder =
        Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(LibraryVersionFactory.getInstance());
    return builder.build();
  }

  /**
   * Example: versions a 1.0 and b 2.0 give "a/1.0 b/2.0", in set iteration order. An empty set
   * gives an empty string.
   */
  private static String formatLibraryVersions(Set<LibraryVersion> libraryVersions) {
    StringBuilder userAgent = new StringBuilder();
    for (Iterator<LibraryVersion> iterator = libraryVersions.iterator(); iterator.hasNext(); ) {
      LibraryVersion libraryVersion = iterator.next();
      userAgent.append(libraryVersion.getLibraryName());
      userAgent.append('/');
      userAgent.append(libraryVersion.getVersion());
      // A space is added only between entries, so there is never a trailing one.
      if (iterator.hasNext()) {
        userAgent.append(' ');
      }
    }
    return userAgent.toString();
  }

  @Override
  public String getUserAgent() {
    // The registry is read twice, so its contents at call time decide the suffix.
    if (libraryVersions.getLibraryVersions().isEmpty()) {
      return userAgent;
    }
    return userAgent + ' ' + formatLibraryVersions(libraryVersions.getLibraryVersions());
  }
}
