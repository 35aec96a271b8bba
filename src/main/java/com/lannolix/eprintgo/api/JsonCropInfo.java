/*
 * Gson model for one crop entry: each field binds to its JSON key (cropped, cropped_top,
 * cropped_left, cropped_width, cropped_height) and keeps the value as a String, so any numeric use
 * needs parsing by the caller.
 */
package com.lannolix.eprintgo.api;

import com.google.gson.annotations.SerializedName;

public class JsonCropInfo {
    @SerializedName("cropped")
    public String cropped;
    @SerializedName("cropped_top")
    public String top;
    @SerializedName("cropped_left")
    public String left;
    @SerializedName("cropped_width")
    public String width;
    @SerializedName("cropped_height")
    public String height;

    public JsonCropInfo(String cropped, String top, String left, String width, String height) {

        this.cropped = cropped;
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }
}
