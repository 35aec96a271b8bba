/*
 * Stateless singleton that casts the object to Boolean and the context to ValueEncoderContext,
 * then passes the value to add. Any other type fails with ClassCastException.
 */
package app.encoder.impl;

import app.encoder.ValueEncoder;
import app.encoder.ValueEncoderContext;

import java.io.IOException;

/**
 * Encoder for the {@link Boolean} type.
 */
final class BooleanEncoder
    implements ValueEncoder {
  private static final BooleanEncoder INSTANCE = new BooleanEncoder();

  public static ValueEncoder getInstance() {
    return INSTANCE;
  }

  private BooleanEncoder() {
  }

  @Override
  public void encode(Object obj, Object ctx) throws IOException {
    ((ValueEncoderContext) ctx).add((Boolean) obj);
  }
}
