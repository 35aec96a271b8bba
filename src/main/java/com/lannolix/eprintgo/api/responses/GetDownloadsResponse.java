/*
 * Gson model for the getDownloads answer: a return code, a message and the productList page of
 * JsonProductInfo entries.
 */
package com.lannolix.eprintgo.api.responses;

import com.google.gson.annotations.SerializedName;
import com.lannolix.eprintgo.api.JsonProductInfo;

import java.util.ArrayList;

public class GetDownloadsResponse {

    @SerializedName("ReturnCode")
    public GetProductInfosResponseCode returnCode;
    @SerializedName("ReturnMessage")
    public String returnMessage;
    @SerializedName("productList")
    public ArrayList<JsonProductInfo> jsonProducts;

    /**
     * Only "00" and "99" are listed, so a null returnCode means either an unlisted code or a
     * missing key.
     */
    public enum GetProductInfosResponseCode {
        @SerializedName("00")
        OK(0),
        @SerializedName("99")
        System_Error(99);

        private int value;

        GetProductInfosResponseCode(int value) {

            this.value = value;
        }
    }
}
