/*
 * A callback that hands a finished list of PageAnnotations to its caller.
 */
package com.lannolix.eprintgo.api;

import annotation.PageAnnotations;

import java.util.ArrayList;

public interface LannoLixAnnotationObjectsArrayCallbackListener {

    void onCompletion(ArrayList<PageAnnotations> annotationList);
}
