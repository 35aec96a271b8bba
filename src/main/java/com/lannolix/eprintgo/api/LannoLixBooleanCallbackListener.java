/*
 * A single-method callback delivering a boxed Boolean, so null is possible.
 */
package com.lannolix.eprintgo.api;

public interface LannoLixBooleanCallbackListener {

    void onCompletion(Boolean value);
}
