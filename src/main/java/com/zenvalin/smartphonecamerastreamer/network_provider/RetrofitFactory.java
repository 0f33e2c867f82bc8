/*
 * Builds a Retrofit client for a given base URL: the scalars converter is always registered, the
 * Gson converter is added only for the JSON content type, and requests go through an OkHttp client
 * carrying a basic-auth interceptor. Each call creates a fresh builder and HTTP client, so
 * returned instances share no state.
 */
package com.zenvalin.smartphonecamerastreamer.network_provider;

import android.text.TextUtils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitFactory {

    public static final String APPLICATION_JSON = "application/json";

    public static Retrofit getRetrofit(final String endpoint, final String contentType) {

        // Null or empty endpoints fail here, before Retrofit sees them.
        if (TextUtils.isEmpty(endpoint)){
            throw new IllegalArgumentException("baseUrl cannot be null or empty");
        }
        Retrofit.Builder retrofit = new Retrofit.Builder();

        retrofit.addConverterFactory(ScalarsConverterFactory.create());
        retrofit.addCallAdapterFactory(new RxCallAdapterFactory());

        retrofit.baseUrl(endpoint);

        // Any content type other than application/json, or none at all, leaves only the scalars
        // converter.
        if (!TextUtils.isEmpty(contentType)) {
            switch (contentType) {
                case APPLICATION_JSON:
                    retrofit.addConverterFactory(GsonConverterFactory.create());
                    break;

                default:
                    break;
            }
        }

        OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder();

        httpClient.addInterceptor(new BasicAuthInterceptor("smartphone", "YOUR_PASSWORD"));
        retrofit.client(httpClient.build());

        return retrofit.build();
    }

}
