package app.encoder;

import java.io.IOException;

/**
 * What an object encoder writes its fields into.
 */
public interface ObjectEncoderContext {
  ObjectEncoderContext add(String name, Object obj) throws IOException;
}
