/*
 * Pairs a library name with its version string. create builds the concrete LibraryVersionValue.
 */
package app.version;

import com.google.auto.value.AutoValue;

@AutoValue
abstract class LibraryVersion {
  public abstract String getLibraryName();

  public abstract String getVersion();

  static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersionValue(libraryName, version);
  }
}
