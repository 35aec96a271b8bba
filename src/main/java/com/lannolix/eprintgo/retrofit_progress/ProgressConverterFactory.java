/*
 * Lets a Retrofit parameter marked @DownloadProgress take a ProgressListener. The listener goes
 * into the shared pool, and the parameter's string value is the id that add returns;
 * ProgressInterceptor later trades that id back for the listener.
 */
package com.lannolix.eprintgo.retrofit_progress;

import com.lannolix.eprintgo.retrofit_progress.annotation.DownloadProgress;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns a @DownloadProgress listener parameter into the id under which the pool keeps it.
 */
public class ProgressConverterFactory extends Converter.Factory {
    private final ProgressListenerPool pool;

    public ProgressConverterFactory(ProgressListenerPool pool) {
        this.pool = pool;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof DownloadProgress) {
                return (Converter<ProgressListener, String>) pool::add;
            }
        }
        // Returning null lets Retrofit try the next converter factory for parameters without the
        // annotation.
        return null;
    }
}
