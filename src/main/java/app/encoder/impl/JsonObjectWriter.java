/*
 * Writes objects as JSON through one android.util.JsonWriter, serving as both the field context
 * and the value context, so registered encoders write back into the same stream. encodeObject
 * chooses how each value is written. An object encoder's fields arrive through add(name, obj),
 * which calls encodeObject again, so nested objects are written depth first. Map entries go
 * through add as well, so every map value follows the same null rule as a field. finish flushes
 * buffered output to the Writer.
 */
package app.encoder.impl;

import android.util.JsonWriter;

import app.encoder.ObjectEncoder;
import app.encoder.ObjectEncoderContext;
import app.encoder.ValueEncoder;
import app.encoder.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes objects as JSON: null, strings, numbers, booleans, arrays, collections and maps as
 * themselves, other types through their registered encoders, else through the fallback.
 */
final class JsonObjectWriter implements ObjectEncoderContext, ValueEncoderContext {
  private final JsonWriter jsonWriter;
  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
  private final ObjectEncoder<Object> fallbackEncoder;
  private final boolean ignoreNullValues;

  JsonObjectWriter(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
      Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder,
      boolean ignoreNullValues) {
    this.jsonWriter = new JsonWriter(writer);
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
    this.fallbackEncoder = fallbackEncoder;
    this.ignoreNullValues = ignoreNullValues;
  }

  @Override
  public ObjectEncoderContext add(String name, Object obj) throws IOException {
    // With ignoreNullValues set, a null field is left out, name included; otherwise its name is
    // written followed by a JSON null.
    if (obj == null && ignoreNullValues) {
      return this;
    }
    // JsonWriter needs the name before the value inside an object, so this order cannot be
    // swapped.
    jsonWriter.name(name);
    encodeObject(obj, false);
    return this;
  }

  @Override
  public ValueEncoderContext add(String value) throws IOException {
    jsonWriter.value(value);
    return this;
  }

  @Override
  public ValueEncoderContext add(Boolean value) throws IOException {
    jsonWriter.value(value);
    return this;
  }

  /**
   * Writes obj. An inline object's fields go into the object already open instead of a new one.
   */
  @SuppressWarnings("unchecked")
  JsonObjectWriter encodeObject(Object obj, boolean inline) throws IOException {
    // Encoders are looked up by the object's exact class, so a subclass of a registered type does
    // not match and falls through to the later cases. Registered encoders are checked before the
    // built-in cases, so a value encoder registered for String.class would replace the plain
    // string write.
    if (obj == null) {
      jsonWriter.nullValue();
    } else if (valueEncoders.containsKey(obj.getClass())) {
      ((ValueEncoder<Object>) valueEncoders.get(obj.getClass())).encode(obj, this);
    } else if (objectEncoders.containsKey(obj.getClass())) {
      writeObject((ObjectEncoder<Object>) objectEncoders.get(obj.getClass()), obj, inline);
    } else if (obj instanceof Number) {
      jsonWriter.value((Number) obj);
    } else if (obj instanceof String) {
      jsonWriter.value((String) obj);
    } else if (obj instanceof Boolean) {
      jsonWriter.value((Boolean) obj);
    } else if (obj.getClass().isArray()) {
      jsonWriter.beginArray();
      // Array.get boxes primitive elements, so an int[] {1, 2} is written as the numbers [1,2].
      for (int i = 0; i < Array.getLength(obj); i++) {
        encodeObject(Array.get(obj, i), false);
      }
      jsonWriter.endArray();
    } else if (obj instanceof Collection) {
      jsonWriter.beginArray();
      for (Object element : (Collection<?>) obj) {
        encodeObject(element, false);
      }
      jsonWriter.endArray();
    } else if (obj instanceof Map) {
      jsonWriter.beginObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
        // Keys become names through String.valueOf, so a null key is written as "null".
        add(String.valueOf(entry.getKey()), entry.getValue());
      }
      jsonWriter.endObject();
    } else {
      // Any other type goes to the fallback encoder with the same inline flag.
      writeObject(fallbackEncoder, obj, inline);
    }
    return this;
  }

  private void writeObject(ObjectEncoder<Object> encoder, Object obj, boolean inline) throws IOException {
    // Inline means the caller has already opened the object, so the encoder's fields join it and
    // no braces of its own are written.
    if (!inline) {
      jsonWriter.beginObject();
    }
    encoder.encode(obj, this);
    if (!inline) {
      jsonWriter.endObject();
    }
  }

  void finish() throws IOException {
    // Flushes without closing the Writer.
    jsonWriter.flush();
  }
}
