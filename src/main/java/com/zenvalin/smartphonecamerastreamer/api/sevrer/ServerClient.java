/*
 * Contract for getting the Retrofit-backed server API proxy through api().
 */
package com.zenvalin.smartphonecamerastreamer.api.sevrer;

import com.zenvalin.smartphonecamerastreamer.api.sevrer.api.ServerServiceApi;

public interface ServerClient {
    ServerServiceApi api();
}
