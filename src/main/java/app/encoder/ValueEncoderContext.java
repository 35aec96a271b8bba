package app.encoder;

import java.io.IOException;

/**
 * What a value encoder writes its value into.
 */
public interface ValueEncoderContext {
  ValueEncoderContext add(String value) throws IOException;

  ValueEncoderContext add(Boolean value) throws IOException;
}
