/*
 * Gson model for the messaging-service register answer: a return code and a message.
 */
package com.lannolix.eprintgo.api.responses;

import com.google.gson.annotations.SerializedName;

public class MessagingResponse {

    @SerializedName("ReturnCode")
    public MessagingResponseCode returnCode;
    @SerializedName("ReturnMessage")
    public String returnMessage;

    /**
     * Only "00" and "99" are mapped, and value holds 0 or 99 to match.
     */
    public enum MessagingResponseCode {
        @SerializedName("00")
        OK(0),
        @SerializedName("99")
        System_Error(99);

        private int value;

        MessagingResponseCode(int value) {

            this.value = value;
        }
    }
}
