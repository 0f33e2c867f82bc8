/*
 * Holds an error body decoded by Gson, with each field bound to its JSON key; the getters and
 * setters only read and write those fields.
 */
package com.zenvalin.smartphonecamerastreamer.network_provider.error;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestError {

    /**
     * Integer rather than int, so a missing code stays null instead of becoming 0; Expose only
     * matters for a Gson instance built to require it.
     */
    @SerializedName("code")
    @Expose
    public Integer code;
    @SerializedName("error")
    @Expose
    public String error;
    /**
     * Maps the snake_case key error_description onto the camelCase field.
     */
    @SerializedName("error_description")
    @Expose
    public String errorDescription;
    @SerializedName("detail")
    @Expose
    public String detail;
    @SerializedName("title")
    @Expose
    public String title;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
