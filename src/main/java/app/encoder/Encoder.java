/*
 * Contract for encoding an object either to a returned string or into a Writer.
 */
package app.encoder;

import java.io.IOException;
import java.io.Writer;

public interface Encoder {
  String encodeToString(Object obj);

  void encode(Object obj, Writer writer) throws IOException;
}
