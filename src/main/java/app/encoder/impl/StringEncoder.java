/*
 * Stateless singleton that casts the object to String and the context to ValueEncoderContext, then
 * calls add. Any other type fails with ClassCastException.
 */
package app.encoder.impl;

import app.encoder.ValueEncoder;
import app.encoder.ValueEncoderContext;

import java.io.IOException;

/**
 * Encoder for the {@link String} type.
 */
final class StringEncoder
    implements ValueEncoder {
  private static final StringEncoder INSTANCE = new StringEncoder();

  public static ValueEncoder getInstance() {
    return INSTANCE;
  }

  private StringEncoder() {
  }

  @Override
  public void encode(Object obj, Object ctx) throws IOException {
    ((ValueEncoderContext) ctx).add((String) obj);
  }
}
