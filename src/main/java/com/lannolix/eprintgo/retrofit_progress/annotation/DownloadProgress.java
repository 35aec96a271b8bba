package com.lannolix.eprintgo.retrofit_progress.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a header parameter that carries a ProgressListener: the request sends the listener's id in
 * the pool, and the response body reports its progress to that listener.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface DownloadProgress {
}
