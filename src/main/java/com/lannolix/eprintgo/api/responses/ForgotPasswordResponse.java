/*
 * Gson model for the reset-password-service answer: a ReturnCode string mapped onto an enum, plus
 * a message.
 */
package com.lannolix.eprintgo.api.responses;

import com.google.gson.annotations.SerializedName;

public class ForgotPasswordResponse {

    @SerializedName("ReturnCode")
    public ForgotPasswordResponseCode returnCode;
    @SerializedName("ReturnMessage")
    public String returnMessage;

    /**
     * The JSON codes "00", "97" and "99" map to these constants; Gson deserializes any other code
     * to null.
     */
    public enum ForgotPasswordResponseCode {
        @SerializedName("00")
        OK(0),
        @SerializedName("97")
        Invalid_UserId(97),
        @SerializedName("99")
        System_Error(99);

        private int value;

        ForgotPasswordResponseCode(int value) {

            this.value = value;
        }
    }
}
