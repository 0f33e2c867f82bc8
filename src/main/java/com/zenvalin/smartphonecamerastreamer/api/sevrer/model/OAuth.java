/*
 * Gson model of the token response; each public field is filled from the JSON key named in its
 * annotation.
 */
package com.zenvalin.smartphonecamerastreamer.api.sevrer.model;

import com.google.gson.annotations.SerializedName;

public class OAuth {

    @SerializedName("access_token")
    public String access_token;
    @SerializedName("token_type")
    public String token_type;
    @SerializedName("expires_in")
    public int expires_in;
    @SerializedName("scope")
    public String scope;

}
