/*
 * Singleton used when no encoder matches a type. Every call throws EncodingException naming the
 * object's canonical class, so encoding stops instead of skipping the value.
 */
package app.encoder.impl;

import app.encoder.EncodingException;
import app.encoder.ObjectEncoder;

final class FallbackEncoder
    implements ObjectEncoder {
  private static final FallbackEncoder INSTANCE = new FallbackEncoder();

  public static ObjectEncoder getInstance() {
    return INSTANCE;
  }

  private FallbackEncoder() {
  }

  @Override
  public void encode(Object obj, Object ctx) {
    throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
  }
}
