/*
 * Declares the Retrofit endpoints, each returning an RxJava2 Observable. Eight of the twelve are
 * form-encoded POSTs relative to the client's base URL. saveAnnotations names an absolute URL on
 * another host, and the @Url methods take their URL from the caller. getPdf streams its body and
 * carries a ProgressListener as a header parameter.
 */
package com.lannolix.eprintgo.api;

import com.lannolix.eprintgo.api.responses.ForgotPasswordResponse;
import com.lannolix.eprintgo.api.responses.GetDownloadsResponse;
import com.lannolix.eprintgo.api.responses.GetSVGUrlsResponse;
import com.lannolix.eprintgo.api.responses.GetScoreUrlResponse;
import com.lannolix.eprintgo.api.responses.LoginResponse;
import com.lannolix.eprintgo.api.responses.LogoutResponse;
import com.lannolix.eprintgo.api.responses.MessagingResponse;
import com.lannolix.eprintgo.retrofit_progress.ProgressListener;
import com.lannolix.eprintgo.retrofit_progress.annotation.DownloadProgress;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface LannoLixAPIInterface {

    @FormUrlEncoded
    @POST("login-service")
    Observable<LoginResponse> login(@Field("email") String email
            , @Field("password") String password
            , @Field("token") String token
            , @Field("deviceid") String deviceid);

    @FormUrlEncoded
    @POST("reset-password-service")
    Observable<ForgotPasswordResponse> forgotPassword(@Field("email") String email);

    /**
     * The option query stays in the path while the fields go in the form body; page values are
     * sent as strings.
     */
    @FormUrlEncoded
    @POST("downloads?option=getDownloads")
    Observable<GetDownloadsResponse> getDownloads(@Field("token") String authToken
            , @Field("pageNumber") String pageNumber
            , @Field("pageSize") String pageSize);

    /**
     * The answer carries product details plus a partList of JsonPart entries.
     */
    @FormUrlEncoded
    @POST("downloads?option=getScoreURL")
    Observable<GetScoreUrlResponse> getScoreUrls(@Field("token") String authToken
            , @Field("prodnum") String prodnum
            , @Field("ordernum") String ordernum
            , @Field("linenum") String linenum
            , @Field("partnum") String partnum
            , @Field("qty") String qty);

    /**
     * Returns the raw body for the caller to parse.
     */
    @FormUrlEncoded
    @POST("get-pdf-crop-info")
    Observable<ResponseBody> getPdfCropInfo(@Field("token") String authToken
            , @Field("prodnum") String productNumber
            , @Field("partnum") String partNumber);

    @FormUrlEncoded
    @POST("logout-service")
    Observable<LogoutResponse> logout(@Field("token") String authToken
            , @Field("deviceid") String deviceid);

    /**
     * Unlike the other calls, the token goes under the key "auth-token".
     */
    @FormUrlEncoded
    @POST("messaging-service?option=register")
    Observable<MessagingResponse> registerFirebaseToken(@Field("auth-token") String authToken
            , @Field("deviceid") String deviceId
            , @Field("firebase-token") String firebaseToken);

    /**
     * A POST with no body; the caller passes the whole URL, and a relative one resolves against
     * the base URL.
     */
    @POST
    Observable<GetSVGUrlsResponse> getSVGUrls(@Url String url);

    /**
     * An absolute URL, so the base URL is ignored; redirect in LannoLixAPI still rewrites the host
     * when its property is set.
     */
    @FormUrlEncoded
    @POST("https://app.score-annotations.example/music/save_annotations/")
    Observable<ResponseBody> saveAnnotations(@Field("annotation_string") String annotationString, @Field("reflow_id") String reflowId, @Field("page_num") String pageNum, @Field("mru") String mru);

    @GET("get-pdf")
    @Streaming
    Observable<ResponseBody> getPdf(@Query("token") String authtoken, @Query("prodnum") String prodnum, @Query("partnum") String partNum, @DownloadProgress @Header("X-DProgress") ProgressListener progressListener);

    @GET
    Observable<ResponseBody> getAnnotations(@Url String url);

    @GET
    Observable<ResponseBody> downloadSVG(@Url String url);
}
