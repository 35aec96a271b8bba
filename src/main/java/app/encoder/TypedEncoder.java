package app.encoder;

import java.io.IOException;

/**
 * Writes a value of type TValue into the context TContext.
 */
public interface TypedEncoder<TValue, TContext> {
  void encode(TValue obj, TContext context) throws IOException;
}
