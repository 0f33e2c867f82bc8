package com.zenvalin.smartphonecamerastreamer.api.sevrer;

import com.zenvalin.smartphonecamerastreamer.api.sevrer.api.ServerServiceApi;
import com.zenvalin.smartphonecamerastreamer.network_provider.RetrofitFactory;

public class ServerClientImpl implements ServerClient {

    public final ServerServiceApi serviceApi;

    public ServerClientImpl(String baseUrl, String contentType) {
            // The proxy is created once, so a different base URL or content type needs a new
            // instance.
            serviceApi = RetrofitFactory.getRetrofit(baseUrl, contentType).create(ServerServiceApi.class);
    }

    @Override
    public ServerServiceApi api() {
        return serviceApi;
    }
}
