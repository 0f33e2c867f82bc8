/*
 * Gson model of the push endpoint response, holding its HTTP and HTTPS URLs.
 */
package com.zenvalin.smartphonecamerastreamer.api.sevrer.model;

import com.google.gson.annotations.SerializedName;

public class Urls {

    @SerializedName("pushV1Http")
    public String http;

    @SerializedName("pushV1Https")
    public String https;
}
