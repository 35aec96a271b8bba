/*
 * Gson model for the getSVGUrls answer: a single urls list of strings.
 */
package com.lannolix.eprintgo.api.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetSVGUrlsResponse {

    @SerializedName("urls")
    public ArrayList<String> urls;
}
