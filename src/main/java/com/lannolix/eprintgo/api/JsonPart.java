/*
 * Gson model for one part of a product, found in the partList arrays of JsonProductInfo and
 * GetScoreUrlResponse. Every scalar is held as a String, and cropInfo nests a list of JsonCropInfo
 * entries.
 */
package com.lannolix.eprintgo.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JsonPart {

    @SerializedName("partCount")
    public String partCount;
    @SerializedName("partID")
    public String partID;
    @SerializedName("partName")
    public String partName;
    @SerializedName("partPrice")
    public String partPrice;
    @SerializedName("partPubid")
    public String partPubid;
    @SerializedName("partTransid")
    public String partTransid;
    /**
     * Bound to "reflow_id", the same name saveAnnotations sends as a form field.
     */
    @SerializedName("reflow_id")
    public String reflowId;
    @SerializedName("cropInfo")
    public ArrayList<JsonCropInfo> cropInfo;
    @SerializedName("printsOrdered")
    public String printsOrdered;

    /**
     * Sets every field except cropInfo, which stays null unless Gson or later code fills it.
     */
    public JsonPart(String partCount, String partID, String partName, String partPrice, String partPubid, String partTransid, String reflowId, String printsOrdered){

        this.partCount = partCount;
        this.partID = partID;
        this.partName = partName;
        this.partPrice = partPrice;
        this.partPubid = partPubid;
        this.partTransid = partTransid;
        this.reflowId = reflowId;
        this.printsOrdered = printsOrdered;
    }
}
