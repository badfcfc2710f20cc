/*
 * Builds one Retrofit `ApiService` lazily, with Gson conversion, and hands the same instance to
 * every caller. The base URL is read from a system property once, on the first call. Changing the
 * property after that has no effect.
 */
package com.beltalor.runvio.data.remote;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {

    /** System property holding the backend's base URL; it points at this machine by default. */
    public static final String BASE_URL_PROPERTY = "runvio.api.base";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    private static ApiService api;

    private ApiClient() {
    }

    /**
     * `synchronized` keeps two threads racing on the first call from building two services.
     */
    public static synchronized ApiService api() {
        if (api == null) {
            String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
            // Retrofit rejects a base URL whose path does not end in "/", so one is appended, e.g.
            // a value ending in "/v1" becomes "/v1/".
            if (!baseUrl.endsWith("/")) baseUrl += "/";
            Handler mainHandler = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(ApiService.class);
        }
        return api;
    }
}
