/*
 * Gson model for the getScoreURL answer. It holds product details such as title, artist, composer,
 * publisher and price as Strings, three url_ fields, and a partList of JsonPart entries. The
 * return code maps onto the nested enum. Keys follow the server's mixed naming, so url_partid and
 * shortannot keep their JSON spelling as field names.
 */
package com.lannolix.eprintgo.api.responses;

import com.google.gson.annotations.SerializedName;
import com.lannolix.eprintgo.api.JsonPart;

import java.util.ArrayList;

public class GetScoreUrlResponse {

    @SerializedName("ReturnCode")
    public GetScoreUrlResponseCode returnCode;
    @SerializedName("ReturnMessage")
    public String returnMessage;
    @SerializedName("primenum")
    public String primenum;
    @SerializedName("title")
    public String title;
    @SerializedName("titlelink")
    public String titlelink;
    @SerializedName("artist")
    public String artist;
    @SerializedName("composer")
    public String composer;
    @SerializedName("pubcode")
    public String pubcode;
    @SerializedName("publisher")
    public String publisher;
    @SerializedName("price")
    public String price;
    @SerializedName("grade")
    public String grade;
    @SerializedName("shortannot")
    public String shortannot;
    @SerializedName("annotation")
    public String annotation;
    @SerializedName("detail")
    public String detail;
    /**
     * These field names match the JSON keys exactly, unlike partList, which becomes jsonParts.
     */
    @SerializedName("url_partid")
    public String url_partid;
    @SerializedName("url_transid")
    public String url_transid;
    @SerializedName("url_a")
    public String url_a;
    @SerializedName("url_b")
    public String url_b;
    @SerializedName("url_c")
    public String url_c;
    @SerializedName("partList")
    public ArrayList<JsonPart> jsonParts;

    /**
     * Unlisted codes become null in returnCode; only "00" means OK.
     */
    public enum GetScoreUrlResponseCode {
        @SerializedName("00")
        OK(0),
        @SerializedName("99")
        System_Error(99);

        private int value;

        GetScoreUrlResponseCode(int value) {

            this.value = value;
        }
    }
}
