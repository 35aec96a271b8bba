package app.version;

/**
 * Publishes the user agent: the name/version pairs of the libraries in use.
 */
public interface UserAgentPublisher {
  String getUserAgent();
}
