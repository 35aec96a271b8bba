/*
 * Gson model pairing a return code and a message with a pdfUrl string.
 */
package com.lannolix.eprintgo.api.responses;

import com.google.gson.annotations.SerializedName;

public class GetPdfResponse {
    @SerializedName("ReturnCode")
    public GetPdfResponseCode returnCode;
    @SerializedName("ReturnMessage")
    public String returnMessage;
    @SerializedName("pdfUrl")
    public String pdfUrl;

    /**
     * Two codes: "00" maps to OK and "99" to System_Error, and the int value repeats the number,
     * 99 for System_Error.
     */
    public enum GetPdfResponseCode {
        @SerializedName("00")
        OK(0),
        @SerializedName("99")
        System_Error(99);

        private int value;

        GetPdfResponseCode(int value) {

            this.value = value;
        }
    }
}
