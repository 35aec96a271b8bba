package app.version;

public final class VersionInfo {
  public static String getVersion() {
    try {
      // Callers must handle null: a missing class gives null rather than an error.
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      // The class is not available at runtime
      return null;
    }
  }
}
