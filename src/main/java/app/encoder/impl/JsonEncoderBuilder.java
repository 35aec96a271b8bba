/*
 * Collects per-class encoders and builds Encoder instances that write JSON through
 * JsonObjectWriter. A class maps to an object encoder or to a value encoder, never both, because
 * each put removes the class from the other map. String, Boolean and Date get value encoders at
 * construction, and types with no match go to the fallback encoder, which throws. Built encoders
 * read this builder's maps and flags on every call, so later changes also affect encoders already
 * built.
 */
package app.encoder.impl;

import app.encoder.Encoder;
import app.encoder.ObjectEncoder;
import app.encoder.ValueEncoder;
import app.encoder.ValueEncoderContext;
import app.encoder.config.EncoderConfig;
import app.encoder.config.EncoderConfigurator;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoderBuilder
    implements EncoderConfig {
  private static final ObjectEncoder<Object> FALLBACK_ENCODER = FallbackEncoder.getInstance();
  private static final ValueEncoder<String> STRING_ENCODER = StringEncoder.getInstance();
  private static final ValueEncoder<Boolean> BOOLEAN_ENCODER = BooleanEncoder.getInstance();
  private static final DateEncoder DATE_ENCODER = new DateEncoder();
  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<Class<?>, ObjectEncoder<?>>();
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<Class<?>, ValueEncoder<?>>();
  private ObjectEncoder<Object> fallbackEncoder = FALLBACK_ENCODER;
  /**
   * Handed to each JsonObjectWriter; false unless setIgnoreNullValues changes it.
   */
  private boolean ignoreNullValues = false;

  public JsonEncoderBuilder() {
    putValueEncoder(String.class, STRING_ENCODER);
    putValueEncoder(Boolean.class, BOOLEAN_ENCODER);
    putValueEncoder(Date.class, DATE_ENCODER);
  }

  @Override
  public EncoderConfig registerObjectEncoder(Class clazz, ObjectEncoder encoder) {
    return this.putObjectEncoder(clazz, encoder);
  }

  public Encoder build() {
    return new Encoder() {
      @Override
      public String encodeToString(Object obj) {
        StringWriter writer = new StringWriter();
        try {
          // Here this is the anonymous Encoder, so the call goes to encode below with a
          // StringWriter.
          this.encode(obj, writer);
        } catch (IOException ignored) {
          // ignored, because writings to strings will never throw
        }
        return writer.toString();
      }

      @Override
      public void encode(Object obj, Writer writer) throws IOException {
        JsonObjectWriter objectWriter = new JsonObjectWriter(
            writer,
            objectEncoders,
            valueEncoders,
            fallbackEncoder,
            ignoreNullValues);
        objectWriter.encodeObject(obj, false);
        // finish runs only after the whole top-level object has been encoded.
        objectWriter.finish();
      }
    };
  }

  public JsonEncoderBuilder configure(EncoderConfigurator config) {
    config.configure(this);
    return this;
  }

  public JsonEncoderBuilder setIgnoreNullValues(boolean ignoreNullValues) {
    this.ignoreNullValues = ignoreNullValues;
    return this;
  }

  /**
   * Example: putting an object encoder for Date after construction removes the built-in
   * DateEncoder, so Date values then go to the new encoder.
   */
  public <T> JsonEncoderBuilder putObjectEncoder(Class<T> clazz, ObjectEncoder<? super T> encoder) {
    this.objectEncoders.put(clazz, encoder);
    this.valueEncoders.remove(clazz);
    return this;
  }

  public <T> JsonEncoderBuilder putValueEncoder(Class<T> clazz, ValueEncoder<? super T> encoder) {
    this.valueEncoders.put(clazz, encoder);
    this.objectEncoders.remove(clazz);
    return this;
  }

  /**
   * Formats dates as text with milliseconds and a literal Z suffix, in the UTC zone and US locale.
   * The single DateFormat is shared by all instances.
   */
  private static final class DateEncoder
      implements ValueEncoder<Date> {
    private static final DateFormat DATE_FORMAT;

    static {
      DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Date date, ValueEncoderContext ctx) throws IOException {
      ctx.add(DATE_FORMAT.format(date));
    }
  }
}
