/*
 * Holds one process-wide set of library name and version pairs. registerVersion adds a pair under
 * the set's lock. getLibraryVersions copies the set under the same lock and returns the copy
 * read-only, so callers can iterate while registration goes on.
 */
package app.version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Library versions registered at run time; the user agent reads them on every call.
 */
public class LibraryVersionRegistry {
  /**
   * volatile makes double-checked locking work; the second check inside the lock stops two threads
   * from each creating an instance.
   */
  private static volatile LibraryVersionRegistry instance;
  private final Set<LibraryVersion> libraryVersions = new HashSet<>();

  LibraryVersionRegistry() {
  }

  public static LibraryVersionRegistry getInstance() {
    LibraryVersionRegistry registry = instance;
    if (registry == null) {
      synchronized (LibraryVersionRegistry.class) {
        registry = instance;
        if (registry == null) {
          instance = registry = new LibraryVersionRegistry();
        }
      }
    }
    return registry;
  }

  public void registerVersion(String libraryName, String version) {
    synchronized (libraryVersions) {
      libraryVersions.add(LibraryVersion.create(libraryName, version));
    }
  }

  Set<LibraryVersion> getLibraryVersions() {
    synchronized (libraryVersions) {
      // The copy is taken inside the lock, so it never sees a half-finished add.
      return Collections.unmodifiableSet(new HashSet<>(libraryVersions));
    }
  }
}
