/*
 * Builds Retrofit proxies for LannoLixAPIInterface under BASE_URL, using RxJava2 call adapters.
 * getClient sets 10-second timeouts and Gson conversion. downloadAPI instead wires a
 * ProgressInterceptor and a ProgressConverterFactory around one shared ProgressListenerPool. Both
 * throw an exception when ConnectionManager.isConnected returns false, and both pass each request
 * through redirect.
 */
package com.lannolix.eprintgo.api;

import com.lannolix.eprintgo.managers.ConnectionManager;
import com.lannolix.eprintgo.retrofit_progress.ProgressConverterFactory;
import com.lannolix.eprintgo.retrofit_progress.ProgressInterceptor;
import com.lannolix.eprintgo.retrofit_progress.ProgressListenerPool;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class LannoLixAPI {

    private static final String TAG = "LannoLixAPI";
    /**
     * Retrofit requires a base URL that ends in '/'. Relative paths in LannoLixAPIInterface
     * resolve under this folder.
     */
    private static final String BASE_URL = "https://www.sheet-music-shop.example/app-services/";

    /**
     * Seconds, used by getClient for the connect, write and read timeouts.
     */
    private static final int timeout = 10;

    /**
     * Builds a new client on each call. With RxJava2CallAdapterFactory.create(), a request is sent
     * only when its Observable is subscribed, and it runs on the subscribing thread.
     */
    public static LannoLixAPIInterface getClient() throws Exception {
        if (ConnectionManager.isConnected()) {
            // configured but not attached to the client
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.connectTimeout(timeout, TimeUnit.SECONDS);
            httpClient.writeTimeout(timeout, TimeUnit.SECONDS);
            httpClient.readTimeout(timeout, TimeUnit.SECONDS);
            httpClient.addInterceptor(LannoLixAPI::redirect);
            OkHttpClient client = httpClient.build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();

            return retrofit.create(LannoLixAPIInterface.class);
        } else {
            throw new Exception("NO INTERNET CONNECTION");
        }
    }

    public static LannoLixAPIInterface downloadAPI() throws Exception {
        if (ConnectionManager.isConnected()) {
            // configured but not attached to the client
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            // Shared by the interceptor and the converter factory so that both work with the same
            // listeners.
            ProgressListenerPool progressListenerPool = new ProgressListenerPool();
            // Application interceptors run in the order they are added, so ProgressInterceptor
            // sees the request before redirect rewrites its URL.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new ProgressInterceptor(progressListenerPool))
                    .addInterceptor(LannoLixAPI::redirect)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(new ProgressConverterFactory(progressListenerPool))
                    .client(client)
                    .build();

            return retrofit.create(LannoLixAPIInterface.class);
        } else {
            throw new Exception("NO INTERNET CONNECTION");
        }
    }

    /**
     * When the system property "shop.server" is set (for instance http://127.0.0.1:8080), every
     * request, on BASE_URL or on an absolute URL, goes to that server with its path unchanged.
     */
    private static Response redirect(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Read on every request, so changing the property affects later calls without rebuilding
        // the client.
        String server = System.getProperty("shop.server", "");
        if (server.isEmpty()) {
            return chain.proceed(request);
        }
        // HttpUrl.get throws IllegalArgumentException if the value is not an http or https URL.
        HttpUrl target = HttpUrl.get(server);
        // Only the scheme, host and port change; the path and query stay. If the property has no
        // port, HttpUrl gives the scheme's default, so an https request on 443 sent to an http
        // server lands on 80.
        HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
