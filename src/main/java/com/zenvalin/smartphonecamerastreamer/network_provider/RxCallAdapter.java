package com.zenvalin.smartphonecamerastreamer.network_provider;

import com.zenvalin.smartphonecamerastreamer.api.sevrer.model.ApiResponse;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapts a Retrofit Call into a Single. The Single emits an ApiResponse wrapping the whole
 * Response.
 */
public class RxCallAdapter<R> implements CallAdapter<R, Single<ApiResponse<R>>> {
    /**
     * Decides which registered converter decodes the body, for example String via scalars or a
     * model class via Gson.
     */
    public final Type responseType;

    //========================================================================================================================================
    // CONSTRUCTOR
    //========================================================================================================================================
    public RxCallAdapter(Type inputType) {
        this.responseType = inputType;
    }

    /**
     * Returns the value type that this adapter uses when converting the HTTP response body to a Java
     * object. For example, the response type for {@code Call<Repo>} is {@code Repo}. This type is
     * used to prepare the {@code call} passed to {@code adapt}.
     * <p>
     * Note: This is typically used to select one of multiple possible
     * {@link Converter#create converters} using {@link Retrofit#converter(Type, Annotation[])}.
     */
    @Override
    public Type responseType() {
        return this.responseType;
    }

    /**
     * Returns an instance of {@code T} which delegates to {@code call}.
     * <p>
     * For example, given an instance for a hypothetical utility, {@code Async}, this instance would
     * return a new {@code Async<R>} which invoked {@code call} when run.
     * <p>
     * <pre><code>
     * &#64;Override
     * public &lt;R&gt; Async&lt;R&gt; adapt(final Call&lt;R&gt; call) {
     *   return Async.create(new Callable&lt;Response&lt;R&gt;&gt;() {
     *     &#64;Override
     *     public Response&lt;R&gt; call() throws Exception {
     *       return call.clone().execute();
     *     }
     *   });
     * }
     * </code></pre>
     */
    @Override
    public Single<ApiResponse<R>> adapt(Call<R> call) {
        // Subscribing enqueues the given Call itself, not a clone. A Retrofit Call may be executed
        // only once, so each returned Single supports a single subscription.
        return new Single<ApiResponse<R>>() {
            @Override
            public void subscribeActual(SingleObserver<? super ApiResponse<R>> inputSingleObserver) {
                // Disposing cancels the call, and nothing is delivered after it.
                Disposable disposable = Disposables.fromAction(call::cancel);
                inputSingleObserver.onSubscribe(disposable);
                // Asynchronous. Retrofit's default callback executor on Android delivers both
                // callbacks on the main thread, and RetrofitFactory sets no other.
                call.enqueue(new Callback<R>() {

                    /**
                     * Invoked when a network exception occurred talking to the server or when an unexpected
                     * exception occurred creating the request or processing the response.
                     */
                    @Override
                    public void onFailure(Call<R> call, Throwable t) {
                        // Only transport errors and failures while building the request or
                        // converting the response end up here.
                        if (!disposable.isDisposed()) {
                            inputSingleObserver.onError(t);
                        }
                    }

                    /**
                     * Invoked for a received HTTP response.
                     * <p>
                     * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
                     * Call {@link Response#isSuccessful()} to determine if the response indicates success.
                     */
                    @Override
                    public void onResponse(Call<R> call, Response<R> response) {
                        // Non-2xx responses such as 404 or 500 also arrive as success. Subscribers
                        // must inspect the wrapped Response to tell them apart.
                        if (!disposable.isDisposed()) {
                            inputSingleObserver.onSuccess(new ApiResponse<>(response));
                        }
                    }
                });
            }
        };
    }
}
