/*
 * Gson model for the logout-service answer: a return code and a message.
 */
package com.lannolix.eprintgo.api.responses;

import com.google.gson.annotations.SerializedName;

public class LogoutResponse {

    @SerializedName("ReturnCode")
    public LogoutResponseCode returnCode;
    @SerializedName("ReturnMessage")
    public String returnMessage;

    /**
     * The codes are "00", "97" and "99"; any other value leaves returnCode null.
     */
    public enum LogoutResponseCode {
        @SerializedName("00")
        OK(0),
        @SerializedName("97")
        Invalid_UserId(97),
        @SerializedName("99")
        System_Error(99);

        private int value;

        LogoutResponseCode(int value) {

            this.value = value;
        }
    }
}
