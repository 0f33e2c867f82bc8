/*
 * Wraps a server call's outcome as a status code plus either a body or a readable error message.
 * One constructor turns a thrown failure into code 500; the other copies a Retrofit response and
 * parses a JSON error body on failure.
 */
package com.zenvalin.smartphonecamerastreamer.api.sevrer.model;

import com.zenvalin.smartphonecamerastreamer.network_provider.error.RequestError;
import com.google.gson.Gson;

import retrofit2.Response;

public class ApiResponse<T> {

    public final int code;
    public final T body;
    public final String errorMessage;

    /**
     * A thrown error has no HTTP status, so 500 is stored and isSuccessful() returns false; the
     * message may be null.
     */
    public ApiResponse(Throwable error) {
        code = 500;
        body = null;
        errorMessage = error.getMessage();
    }

    public ApiResponse(Response<T> response) {
        code = response.code();
        if (response.isSuccessful()) {
            body = response.body();
            errorMessage = null;
        } else {
            // Non-null parts are joined with single spaces, e.g. title "Not found" and error "x"
            // give "Not found x"; a null title leaves a leading space.
            String errorMsg = "";
            if (response.errorBody() != null) {
                try {
                    Gson gson = new Gson();
                    RequestError requestError = gson.fromJson(response.errorBody().charStream(), RequestError.class);
                    if (requestError != null) {
                        String title = requestError.getTitle();
                        String detail = requestError.getDetail();
                        String error = requestError.getError();
                        String errorDescription = requestError.getErrorDescription();
                        if (title != null) errorMsg = title;
                        if (detail != null) errorMsg += " " + detail;
                        if (error != null) errorMsg += " " + error;
                        if (errorDescription != null) errorMsg += " " + errorDescription;
                    }
                } catch (Exception ex){
                    // Any parse failure replaces partial text with this fixed message, which also
                    // skips the fallback below.
                    errorMsg = "Error while parsing response";
                }
            }
            // Blank text, from a missing body or one parsed to null, falls back to the HTTP status
            // message.
            if (errorMsg.trim().length() == 0) {
                errorMsg = response.message();
            }
            errorMessage = errorMsg;
            body = null;
        }
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

}
