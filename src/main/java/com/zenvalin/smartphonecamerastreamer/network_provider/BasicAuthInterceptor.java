package com.zenvalin.smartphonecamerastreamer.network_provider;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds Basic authentication to every request, except those marked with the header
 * "No-BasicAuthentication: true": the marker is removed and their own Authorization is kept.
 */
public class BasicAuthInterceptor implements Interceptor {

    public static final String NO_BASIC_AUTHENTICATION = "No-BasicAuthentication";

    private final String credentials;

    public BasicAuthInterceptor(String user, String password) {
        this.credentials = Credentials.basic(user, password);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if ("true".equalsIgnoreCase(request.header(NO_BASIC_AUTHENTICATION))) {
            builder.removeHeader(NO_BASIC_AUTHENTICATION);
        } else {
            builder.header("Authorization", credentials);
        }
        return chain.proceed(builder.build());
    }
}
