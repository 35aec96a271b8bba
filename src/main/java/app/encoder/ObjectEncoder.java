package app.encoder;

/**
 * Writes an object as named fields.
 */
public interface ObjectEncoder<T> extends TypedEncoder<T, ObjectEncoderContext> {
}
