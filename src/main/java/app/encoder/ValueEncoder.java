package app.encoder;

/**
 * Writes an object as a single value.
 */
public interface ValueEncoder<T> extends TypedEncoder<T, ValueEncoderContext> {
}
