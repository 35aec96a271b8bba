/*
 * A callback delivering SVG URLs grouped as a list of lists of strings.
 */
package com.lannolix.eprintgo.api;

import java.util.ArrayList;

public interface LannoLixSVGUrlCallbackListener {

    void onCompletion(ArrayList<ArrayList<String>> SVGUrlsList);
}
