/*
 * Builds a new RestAdapter and ApiService on every call, against NetUtils' base URL.
 */
package com.quamelia.net;

import retrofit.RestAdapter;

public class ApiServiceAdapter {

    /** The vendor API on Retrofit's default HTTP client. */
    public static ApiService getInstanceWithoutClient() {
        return new RestAdapter.Builder().setEndpoint(new NetUtils().getBaseURL()).build().create(ApiService.class);
    }
}
