/*
 * Retrofit declaration of two server calls, an OAuth token request and a push endpoint lookup,
 * each delivering one wrapped result through an RxJava Single.
 */
package com.zenvalin.smartphonecamerastreamer.api.sevrer.api;

import com.zenvalin.smartphonecamerastreamer.api.sevrer.model.ApiResponse;
import com.zenvalin.smartphonecamerastreamer.api.sevrer.model.OAuth;
import com.zenvalin.smartphonecamerastreamer.api.sevrer.model.Urls;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ServerServiceApi {

    String REST_V2_4 = "/rest/v2.4";

    /**
     * The leading slash makes Retrofit resolve this path from the base URL's host root.
     */
    @POST("/oauth/token")
    Single<ApiResponse<OAuth>> getAccessToken(
            @Query("grant_type") String grantType,
            @Query("scope") String scope);

    /**
     * The hardware id is URL-encoded into the path, and the Authorization value is sent as given.
     */
    @GET(REST_V2_4 + "/pushv1/endpoints/{hardwareId}")
    @Headers("No-BasicAuthentication: true")
    Single<ApiResponse<Urls>> getPushEndpoints(
            @Path("hardwareId") String hardwareId,
            @Header("Authorization") String Authorization);

}
