/*
 * Gson model for the login-service answer: a return code and a message, plus the user's name, user
 * ID, authentication token and folder ID as strings.
 */
package com.lannolix.eprintgo.api.responses;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("ReturnCode")
    public LoginResponseCode returnCode;
    @SerializedName("ReturnMessage")
    public String returnMessage;
    @SerializedName("Name")
    public String name;
    @SerializedName("MusicRainUserId")
    public String musicRainUserId;
    @SerializedName("AuthenticationToken")
    public String authenticationToken;
    @SerializedName("FolderId")
    public String folderId;

    /**
     * Five codes from "00" to "99" tell apart success, a device limit, a bad password, a bad user
     * ID and a system error; any unlisted code deserializes to null.
     */
    public enum LoginResponseCode {
        @SerializedName("00")
        OK(0),
        @SerializedName("95")
        Device_Limit_Exceeded(95),
        @SerializedName("96")
        Invalid_Password(96),
        @SerializedName("97")
        Invalid_UserId(97),
        @SerializedName("99")
        System_Error(99);

        private int value;

        LoginResponseCode(int value) {

            this.value = value;
        }
    }
}
