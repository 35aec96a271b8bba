/*
 * Gson model for a JSON object whose cropInfo key holds a list of JsonCropInfo entries.
 */
package com.lannolix.eprintgo.api.responses;

import com.google.gson.annotations.SerializedName;
import com.lannolix.eprintgo.api.JsonCropInfo;

import java.util.ArrayList;

public class GetCropInfoResponse {

    @SerializedName("cropInfo")
    public ArrayList<JsonCropInfo> jsonCropInfo;
}
