package com.zenvalin.smartphonecamerastreamer.network_provider;

import com.zenvalin.smartphonecamerastreamer.api.sevrer.model.ApiResponse;

import io.reactivex.Single;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * Serves service methods returning Single&lt;ApiResponse&lt;T&gt;&gt; with an RxCallAdapter for T;
 * any other return type is left to other factories.
 */
public class RxCallAdapterFactory extends CallAdapter.Factory {

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != Single.class || !(returnType instanceof ParameterizedType)) {
            return null;
        }
        Type singleType = getParameterUpperBound(0, (ParameterizedType) returnType);
        if (getRawType(singleType) != ApiResponse.class || !(singleType instanceof ParameterizedType)) {
            return null;
        }
        return new RxCallAdapter<>(getParameterUpperBound(0, (ParameterizedType) singleType));
    }
}
