/*
 * Retrofit interface for device registration: a GET of registerDevice.php with four query
 * parameters. The reply comes asynchronously, as a raw response, through the callback.
 */
package com.quamelia.net;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ApiService {

    @GET("/registerDevice.php")
    void registerDevice(@Query("token") String token, @Query("packageName") String packageName,
                        @Query("versionName") String versionName, @Query("deviceId") String deviceId,
                        Callback<Response> callback);
}
