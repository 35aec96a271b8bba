/*
 * A callback delivering a list of strings, named as page image IDs.
 */
package com.lannolix.eprintgo.api;

import java.util.ArrayList;

public interface LannoLixStringArrayCallbackListener {

    void onCompletion(ArrayList<String> pageImageIdList);
}
