package app.encoder.config;

import app.encoder.ObjectEncoder;

/**
 * Where encoders are registered.
 */
public interface EncoderConfig<T extends EncoderConfig<T>> {
  <U> T registerObjectEncoder(Class<U> clazz, ObjectEncoder<? super U> encoder);
}
