/*
 * Gson model for one entry of the productList array in GetDownloadsResponse, with its parts nested
 * as JsonPart objects under partList. Scalars are kept as Strings. The two constructors fill the
 * same fields, and both turn "&nbsp;" in the annotation into a space. They differ only in whether
 * disclaimerOption is passed in or set to 0.
 */
package com.lannolix.eprintgo.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JsonProductInfo {

    public int disclaimerOption = 0;
    @SerializedName("resourceID")
    public String resourceId;
    @SerializedName("printstatus")
    public String printstatus;
    @SerializedName("linenum")
    public String linenum;
    @SerializedName("productID")
    public String productId;
    @SerializedName("annotation")
    public String annotation;
    @SerializedName("coverArt")
    public String coverArt;
    @SerializedName("title")
    public String title;
    @SerializedName("qty")
    public String qty;
    @SerializedName("level")
    public String level;
    @SerializedName("price")
    public String price;
    @SerializedName("created")
    public String created;
    @SerializedName("createdTime")
    public String createdTime;
    @SerializedName("purchaseDate")
    public String purchaseDate;
    @SerializedName("purchaseDateTime")
    public String purchaseDateTime;
    @SerializedName("partName")
    public String partName;
    /**
     * The key is lowercase "partid", while JsonPart uses "partID"; Gson matches keys
     * case-sensitively, so the two spellings must not be swapped.
     */
    @SerializedName("partid")
    public String partId;
    @SerializedName("artist")
    public String artist;
    @SerializedName("legatoOrderId")
    public String legatoOrderId;
    /**
     * Parts of this product; null when the JSON has no partList key.
     */
    @SerializedName("partList")
    public ArrayList<JsonPart> jsonParts;

    /**
     * The annotation must not be null: replaceAll is called on it, and a null throws
     * NullPointerException before the remaining fields are set.
     */
    public JsonProductInfo(String resourceId, String printstatus, String linenum, String productId, String annotation, String coverArt, String title, String qty, String level, String price, String created, String createdTime, String purchaseDate, String purchaseDateTime, String partName, String partId, String artist, String legatoOrderId, int disclamerOption, ArrayList<JsonPart> jsonParts) {

        this.resourceId = resourceId;
        this.printstatus = printstatus;
        this.linenum = linenum;
        this.productId = productId;
        // "&nbsp;" has no regex metacharacters, so every literal occurrence becomes a space. For
        // example, "A&nbsp;B" becomes "A B".
        this.annotation = annotation.replaceAll("&nbsp;"," ");
        this.coverArt = coverArt;
        this.title = title;
        this.qty = qty;
        this.level = level;
        this.price = price;
        this.created = created;
        this.createdTime = createdTime;
        this.purchaseDate = purchaseDate;
        this.purchaseDateTime = purchaseDateTime;
        this.partName = partName;
        this.partId = partId;
        this.artist = artist;
        this.legatoOrderId = legatoOrderId;
        this.jsonParts = jsonParts;
        this.disclaimerOption = disclamerOption;
    }

    /**
     * Same as the constructor above with disclaimerOption fixed at 0; a new field has to be added
     * to both constructors to keep them in step.
     */
    public JsonProductInfo(String resourceId, String printstatus, String linenum, String productId, String annotation, String coverArt, String title, String qty, String level, String price, String created, String createdTime, String purchaseDate, String purchaseDateTime, String partName, String partId, String artist, String legatoOrderId, ArrayList<JsonPart> jsonParts) {

        this.resourceId = resourceId;
        this.printstatus = printstatus;
        this.linenum = linenum;
        this.productId = productId;
        // A null annotation throws NullPointerException here as well.
        this.annotation = annotation.replaceAll("&nbsp;"," ");
        this.coverArt = coverArt;
        this.title = title;
        this.qty = qty;
        this.level = level;
        this.price = price;
        this.created = created;
        this.createdTime = createdTime;
        this.purchaseDate = purchaseDate;
        this.purchaseDateTime = purchaseDateTime;
        this.partName = partName;
        this.partId = partId;
        this.artist = artist;
        this.legatoOrderId = legatoOrderId;
        this.jsonParts = jsonParts;
        this.disclaimerOption = 0;
    }
}
