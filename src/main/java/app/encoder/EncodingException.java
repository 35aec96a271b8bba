package app.encoder;

/**
 * Thrown when an object cannot be encoded.
 */
public final class EncodingException extends RuntimeException {
  public EncodingException(String message) {
    super(message);
  }
}
