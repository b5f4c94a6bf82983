/*
 * Gives the base URL that every page, image and API address starts from, and a blocking GET on one
 * OkHttp client shared by all callers. The GET blocks, so callers must run it off the main thread.
 */
package com.quamelia.net;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public String getBaseURL() {
        return "http://apps.appvendor.example/";
    }

    /** The body of a GET of url, or null when it fails in any way. */
    public static String executeGetRequest(String url) {
        // try-with-resources closes the response and releases its connection; body().string()
        // reads the whole body before that.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
