/*
 * Callback that receives an encoder configuration so it can register encoders on it.
 */
package app.encoder.config;

public interface EncoderConfigurator {
    void configure(EncoderConfig<?> encoderBuilder);
}
