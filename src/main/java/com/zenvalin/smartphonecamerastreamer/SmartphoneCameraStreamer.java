/*
 * Runs a camera streaming session against a push server. Construction loads or creates a
 * per-install id and password from shared preferences. The full constructor also registers a
 * connectivity receiver, builds the server API client and moves to Initialized. connect() requests
 * an OAuth token; its success handler requests push endpoints with that token as a bearer header,
 * and that handler stores the https endpoint and starts a MediaClient on the surface view. State
 * changes go through setState, which tells the camera listener, and errors reach that listener
 * through the internal media listener's onError. That listener also forwards media events to an
 * optional external listener, and on a video output error or lost network it stops the stream and
 * reconnects once the network is available.
 */
package com.zenvalin.smartphonecamerastreamer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.StrictMode;
import android.view.SurfaceView;

import com.zenvalin.medialib.AudioPlaybackState;
import com.zenvalin.medialib.CaptureState;
import com.zenvalin.medialib.StreamState;
import com.zenvalin.smartphonecamerastreamer.api.sevrer.ServerClientImpl;
import com.zenvalin.smartphonecamerastreamer.api.sevrer.api.ServerServiceApi;
import com.zenvalin.smartphonecamerastreamer.api.sevrer.model.ApiResponse;
import com.zenvalin.smartphonecamerastreamer.api.sevrer.model.OAuth;
import com.zenvalin.smartphonecamerastreamer.api.sevrer.model.Urls;
import com.zenvalin.smartphonecamerastreamer.connectivity.Connectivity;
import com.zenvalin.smartphonecamerastreamer.connectivity.NetworkReceiver;
import com.zenvalin.smartphonecamerastreamer.core.SmartphoneCameraStreamerError;
import com.zenvalin.smartphonecamerastreamer.core.utils.AppSettings;
import com.zenvalin.smartphonecamerastreamer.listener.SmartphoneCameraListener;
import com.zenvalin.smartphonecamerastreamer.media_client.MediaClient;
import com.zenvalin.smartphonecamerastreamer.media_client.MediaClientImpl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

public class SmartphoneCameraStreamer implements SmartphoneCameraStreamerInterface {
    public Activity activity;
    public String apiUrl;
    public Disposable accessTokenDisposable;
    public SurfaceView surfaceView;
    public ServerServiceApi serverApi;
    public Disposable pushEndpointsDisposable;
    public MediaClient mediaClient;
    public MediaClient.Listener mediaListener;
    /**
     * Only release synchronizes on this object, so the teardown of the client, the subscriptions
     * and the receiver runs as one block.
     */
    public final Object lock = new Object();
    public MediaClient.Listener externalMediaListener;
    /**
     * Set when the stream was stopped because the network dropped or video output failed; the
     * network listener reconnects only while it is set, then clears it.
     */
    public Boolean reconnectPending = false;
    /**
     * Capture size handed to mediaClient.start; 854 by 480 unless a caller changes these public
     * fields before streaming starts.
     */
    public int width = 854;
    public int height = 480;
    public NetworkReceiver.Listener networkListener;
    /**
     * Replaced by a fresh receiver in the full constructor before it is registered.
     */
    public NetworkReceiver networkReceiver = new NetworkReceiver();
    public String streamUrl;
    public String accessToken;
    public String userName = "pushDemo";
    public String hardwareId;
    public String password;
    public SmartphoneCameraListener cameraListener;
    /**
     * Stays null until setState runs; getState reports null as None.
     */
    public SmartphoneCameraStreamerState state;

    /**
     * Only loads credentials, so state stays null and getState returns None: connect then sets
     * Error, and disconnect and release do nothing.
     */
    public SmartphoneCameraStreamer(Application application) {
        initCredentials(application);
    }

    public SmartphoneCameraStreamer(Activity activity, Application application, SurfaceView surfaceView, SmartphoneCameraStreamerParams smartphoneCameraStreamerParams) {
        initCredentials(application);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // On a failed url check the constructor returns early, leaving the activity, receiver and
        // server API unset and state null, so the streamer reads as None.
        if (!isHttpUrl(smartphoneCameraStreamerParams)) {
            return;
        }

        this.activity = activity;
        this.surfaceView = surfaceView;

        networkListener = new NetworkReceiver.Listener() {
            @Override
            public void onConnected() {
                // A connectivity broadcast without an earlier drop or video error does nothing; a
                // pending reconnect runs once and then the flag is cleared.
                if (reconnectPending) {
                    SmartphoneCameraStreamer.this.reconnectStream();
                    reconnectPending = false;
                }
            }

            @Override
            public void onDisconnected() {
                // Disconnected is set before stopping so stopStreaming skips its Stopping and
                // Stopped steps and the listener's last state is Disconnected.
                applyState(SmartphoneCameraStreamerState.Disconnected);
                mediaListener.onError(SmartphoneCameraStreamerError.CODE_NO_INTERNET_ERROR, "No internet connection");
                reconnectPending = true;
                stopStream();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        networkReceiver.addListener(networkListener);
        // The registration uses the activity as context; release must unregister it through the
        // same activity.
        this.activity.registerReceiver(networkReceiver, filter);

        apiUrl = smartphoneCameraStreamerParams.url;
        // The JSON client built here serves both the token request and the endpoints request.
        serverApi = new ServerClientImpl(apiUrl, "application/json").api();

        setState(SmartphoneCameraStreamerState.Initialized);

        // Every error path and startStreaming use mediaListener, so it must exist before connect
        // is called.
        createMediaListener();
    }

    @Override
    public void connect() {
        // A connect is accepted only from Initialized; from any other state, including Streaming,
        // Stopped or Error, it sets Error instead of starting again.
        if (state == SmartphoneCameraStreamerState.Initialized) {
            requestAccessToken();
        } else {
            setState(SmartphoneCameraStreamerState.Error);
        }
    }

    @Override
    public void disconnect() {
        // None means the streamer was never fully built or has already been released.
        if (getState() != SmartphoneCameraStreamerState.None) {
            stopStreaming();
        }
    }

    @Override
    public String getHardwareId() {
        return hardwareId;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public SmartphoneCameraStreamerState getState() {
        return state == null ? SmartphoneCameraStreamerState.None : state;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void release() {
        // Because release ends in None, a second call skips all teardown.
        if (getState() != SmartphoneCameraStreamerState.None) {
            synchronized (lock) {
                if (mediaClient != null) {
                    mediaClient.release();
                    mediaClient = null;
                }

                // Disposing an unfinished request stops its response handler from running after
                // teardown.
                if (accessTokenDisposable != null && !accessTokenDisposable.isDisposed()) {
                    accessTokenDisposable.dispose();
                    accessTokenDisposable = null;
                }

                if (pushEndpointsDisposable != null && !pushEndpointsDisposable.isDisposed()) {
                    pushEndpointsDisposable.dispose();
                    pushEndpointsDisposable = null;
                }

                if (networkReceiver != null) {
                    // If unregistering throws, for example because the receiver is not registered,
                    // the error is printed and both fields keep their values.
                    try {
                        activity.unregisterReceiver(networkReceiver);
                        networkListener = null;
                        networkReceiver = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            setState(SmartphoneCameraStreamerState.None);
        }
    }

    @Override
    public void setStreamingListener(SmartphoneCameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /**
     * Runs on the main thread from the endpoints handler. Each call builds a new MediaClientImpl
     * with the fetched stream url, the capture size and the stored credentials.
     */
    public final void startStreaming() {
        try {
            mediaClient = new MediaClientImpl();
            mediaClient.start(activity, surfaceView, streamUrl, width, height, true, mediaListener, hardwareId, userName, password);
            // Streaming is set as soon as start returns; the later onChangedState(On) sets the
            // same state, which setState ignores.
            setState(SmartphoneCameraStreamerState.Streaming);
        } catch (Exception e) {
            // A failed start leaves mediaClient pointing at the new instance and only moves to
            // Error; no error code goes to the listener.
            setState(SmartphoneCameraStreamerState.Error);
        }
    }

    /**
     * When called from a disconnect, state is already Disconnected, so neither Stopping nor
     * Stopped is set and Disconnected stays visible.
     */
    public final void stopStreaming() {
        if (state != SmartphoneCameraStreamerState.Disconnected) {
            setState(SmartphoneCameraStreamerState.Stopping);
        }

        try {
            if(mediaClient != null) {
                // The client is stopped but kept, so reconnect can later reset the same instance.
                mediaClient.stopStream();
            }
        } catch(Exception e) {
            // A failure while stopping is reported as an error code instead of thrown, and the
            // state still moves on to Stopped.
            mediaListener.onError(SmartphoneCameraStreamerError.CODE_MEDIA_CLIENT_STOP_ERROR, e.getLocalizedMessage());
        }

        if (state != SmartphoneCameraStreamerState.Disconnected) {
            setState(SmartphoneCameraStreamerState.Stopped);
        }
    }

    /**
     * getUserName returns the field as it stands, so userName keeps its initial value.
     */
    public final void initCredentials(Application application) {
        hardwareId = getOrCreateHardwareId(application);
        userName = getUserName();
        password = getOrCreatePassword(application);
    }

    /**
     * Connecting is set before the request; the network call runs on the io scheduler and both
     * handlers run on the Android main thread.
     */
    public final void requestAccessToken() {
        setState(SmartphoneCameraStreamerState.Connecting);

        // Uses the client credentials grant with write scope; the disposable is kept so release
        // can cancel it.
        accessTokenDisposable = serverApi.getAccessToken("client_credentials", "write")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleAccessTokenResponse, this::handleAccessTokenError);
    }

    public final void reconnect() {
        // The guard keeps repeated calls during Reconnecting from resetting the media client more
        // than once. Without a media client (the network came back before the token or endpoints
        // request ended) there is nothing to reset; that request carries the connect on.
        if (mediaClient != null && !getState().equals(SmartphoneCameraStreamerState.Reconnecting)) {
            // Reconnecting is set before the reset, so any reconnect call made during the reset
            // fails the guard above.
            setState(SmartphoneCameraStreamerState.Reconnecting);
            mediaClient.reset();
        }
    }

    /**
     * Sixteen random characters from AppSettings, used as the stored password on first run.
     */
    public final String generatePassword() {
        return AppSettings.getRandomString(16);
    }

    /**
     * Lets the anonymous listeners set state through a private helper.
     */
    private void applyState(SmartphoneCameraStreamerState state) {
        this.setState(state);
    }

    public final boolean isHttpUrl(SmartphoneCameraStreamerParams params) {
        return params.url.contains("http") || params.url.contains("https");
    }

    /**
     * Needs accessToken from the token handler; the hardware id names the device and the token
     * goes in a bearer Authorization value.
     */
    public final void requestPushEndpoints() {
        pushEndpointsDisposable = serverApi.getPushEndpoints(hardwareId, "Bearer " + accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePushEndpointsResponse, this::handlePushEndpointsError);
    }

    /**
     * A successful response carrying a token continues to the endpoints request; an empty body, a
     * missing token or an unsuccessful response ends in Error with an authentication error code.
     */
    private void handleAccessTokenResponse(ApiResponse<OAuth> apiResponse) {
        if (apiResponse.isSuccessful()) {
            if (apiResponse.body == null || apiResponse.body.access_token == null) {
                setState(SmartphoneCameraStreamerState.Error);
                mediaListener.onError(SmartphoneCameraStreamerError.CODE_AUTHENTICATION_PARSING_ERROR, apiResponse.errorMessage);
            } else {

                    // The token is also saved under access_token in the activity's private
                    // preferences; apply writes it asynchronously.
                    accessToken = apiResponse.body.access_token;
                    activity.getPreferences(Context.MODE_PRIVATE)
                            .edit()
                            .putString("access_token", accessToken)
                            .apply();

                    if (accessToken == null) {
                        setState(SmartphoneCameraStreamerState.Error);
                        mediaListener.onError(SmartphoneCameraStreamerError.CODE_AUTHENTICATION_PARSING_ERROR, "Token Not Provided");
                    } else {
                        requestPushEndpoints();
                    }

            }
        } else {
            // An unsuccessful HTTP response reports the server's error message under the
            // authentication error code.
            setState(SmartphoneCameraStreamerState.Error);
            mediaListener.onError(SmartphoneCameraStreamerError.CODE_AUTHENTICATION_ERROR, apiResponse.errorMessage);
        }
    }

    private void handlePushEndpointsResponse(ApiResponse<Urls> apiResponse) {
        if (apiResponse.isSuccessful()) {
            // Both the https and http urls must be present, though only the https url is used for
            // streaming.
            if (apiResponse.body == null
                    || apiResponse.body.https == null
                    || apiResponse.body.http == null) {
                setState(SmartphoneCameraStreamerState.Error);
                mediaListener.onError(SmartphoneCameraStreamerError.CODE_GETTING_ENDPOINTS_PARSING_ERROR, apiResponse.errorMessage);
            } else {
                streamUrl = apiResponse.body.https;
                startStreaming();
            }
        } else {
            setState(SmartphoneCameraStreamerState.Error);
            mediaListener.onError(SmartphoneCameraStreamerError.CODE_GETTING_ENDPOINTS_ERROR, apiResponse.errorMessage);
        }
    }

    /**
     * Transport failures in the endpoints request share the error code used for unsuccessful
     * responses.
     */
    private void handlePushEndpointsError(Throwable e) {
        setState(SmartphoneCameraStreamerState.Error);
        mediaListener.onError(SmartphoneCameraStreamerError.CODE_GETTING_ENDPOINTS_ERROR, e.getLocalizedMessage());
    }

    /**
     * The internal listener given to every MediaClient. It forwards media events to
     * externalMediaListener when one is set, and sends errors and quality changes to
     * cameraListener.
     */
    public final void createMediaListener() {
        this.mediaListener = new MediaClient.Listener() {

            @Override
            public void onAudioCaptureStateChanged(CaptureState state) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onAudioCaptureStateChanged(state);
                }
            }

            @Override
            public void onAudioInputStreamStateChanged(StreamState state) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onAudioInputStreamStateChanged(state);
                }
            }

            @Override
            public void onAudioOutputStreamStateChanged(StreamState state) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onAudioOutputStreamStateChanged(state);
                }
            }

            @Override
            public void onAudioPlaybackStateChanged(AudioPlaybackState state) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onAudioPlaybackStateChanged(state);
                }
            }

            @Override
            public void onChangedState(MediaClient.State state) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onChangedState(state);
                }

                // Only the On state changes this streamer's state; other media client states are
                // just forwarded.
                if (state == MediaClient.State.On) {
                    applyState(SmartphoneCameraStreamerState.Streaming);
                }
            }

            // Errors go to the camera listener only, not to the external media listener.
            @Override
            public void onError(int errorCode, String label) {
                if (getCameraListener() != null) {
                    getCameraListener().onError(errorCode, label);
                }
            }

            @Override
            public void onNewAudioCaptureBitrate(double bitrate) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewAudioCaptureBitrate(bitrate);
                }
            }

            @Override
            public void onNewAudioCaptureBitrateAverage(double bitrateAverage) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewAudioCaptureBitrateAverage(bitrateAverage);
                }
            }

            // Each of the four bitrate states maps to the quality of the same name; any other
            // value is ignored.
            @Override
            public void onNewBitrateChange(MediaClient.BitrateState bitrateState) {
                if (getCameraListener() != null) {
                    switch (bitrateState) {
                        case Good:
                            getCameraListener().onChangeStreamQuality(SmartphoneCameraStreamerStreamQuality.Good);
                            break;
                        case Excellent:
                            getCameraListener().onChangeStreamQuality(SmartphoneCameraStreamerStreamQuality.Excellent);
                            break;
                        case Poor:
                            getCameraListener().onChangeStreamQuality(SmartphoneCameraStreamerStreamQuality.Poor);
                            break;
                        case Critical:
                            getCameraListener().onChangeStreamQuality(SmartphoneCameraStreamerStreamQuality.Critical);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onNewInputAudioStreamBitrate(double bitrate) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewInputAudioStreamBitrate(bitrate);
                }
            }

            @Override
            public void onNewInputAudioStreamBitrateAverage(double bitrateAverage) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewInputAudioStreamBitrateAverage(bitrateAverage);
                }
            }

            @Override
            public void onNewOutputAudioStreamBitrate(double bitrate) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewOutputAudioStreamBitrate(bitrate);
                }
            }

            @Override
            public void onNewOutputAudioStreamBitrateAverage(double bitrateAverage) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewOutputAudioStreamBitrateAverage(bitrateAverage);
                }
            }

            @Override
            public void onNewOutputVideoStreamBitrate(double bitrate) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewOutputVideoStreamBitrate(bitrate);
                }
            }

            @Override
            public void onNewOutputVideoStreamBitrateAverage(double bitrateAverage) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewOutputVideoStreamBitrateAverage(bitrateAverage);
                }
            }

            @Override
            public void onNewVideoCaptureBitrate(double bitrate) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewVideoCaptureBitrate(bitrate);
                }
            }

            @Override
            public void onNewVideoCaptureBitrateAverage(double bitrateAverage) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewVideoCaptureBitrateAverage(bitrateAverage);
                }
            }

            @Override
            public void onNewVideoCaptureFps(double fps) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewVideoCaptureFps(fps);
                }
            }

            @Override
            public void onNewVideoCaptureFpsAverage(double fpsAverage) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onNewVideoCaptureFpsAverage(fpsAverage);
                }
            }

            @Override
            public void onVideoCaptureStateChanged(CaptureState state) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onVideoCaptureStateChanged(state);
                }
            }

            @Override
            public void onVideoOutputStreamStateChanged(StreamState state) {
                if (getExternalMediaListener() != null) {
                    getExternalMediaListener().onVideoOutputStreamStateChanged(state);
                }

                // A video output error stops the stream and marks a reconnect. If the network is
                // up it reconnects at once; otherwise the network listener reconnects on the next
                // connect broadcast. After stopping, state is Stopped, so the reconnect guard lets
                // the reset run.
                if (state.equals(StreamState.Error)) {
                    stopStream();
                    reconnectPending = true;

                    if (Connectivity.isConnected(getActivity())) {
                        reconnectPending = false;
                        reconnectStream();
                    }
                }
            }
        };
    }

    private void stopStream() {
        stopStreaming();
    }

    private void reconnectStream() {
        reconnect();
    }

    private Activity getActivity() {
        return activity;
    }

    private SmartphoneCameraListener getCameraListener() {
        return cameraListener;
    }

    private MediaClient.Listener getExternalMediaListener() {
        return externalMediaListener;
    }

    /**
     * Only a real change notifies the listener. For example, Streaming set by startStreaming and
     * then again by onChangedState(On) gives a single onChangeState call.
     */
    public final void setState(SmartphoneCameraStreamerState state) {
        if (state != this.state) {
            this.state = state;

            if (cameraListener != null) {
                this.cameraListener.onChangeState(state);
            }
        }
    }

    /**
     * Failures of the token request itself, such as network errors, report the throwable's message
     * under the authentication error code.
     */
    private void handleAccessTokenError(Throwable throwable) {
        setState(SmartphoneCameraStreamerState.Error);
        mediaListener.onError(SmartphoneCameraStreamerError.CODE_AUTHENTICATION_ERROR, throwable.getLocalizedMessage()  +" XXXX" );
    }

    /**
     * Reads id from the SmartphoneCameraStreamerSDK preferences. On first run it stores a random
     * UUID and returns it, and later runs return the stored value, so the id stays fixed for the
     * install.
     */
    public final String getOrCreateHardwareId(Application application) {
        String hardwareId = application.getSharedPreferences("SmartphoneCameraStreamerSDK", Context.MODE_PRIVATE)
                .getString("id", null);
        String generatedHardwareId = UUID.randomUUID().toString();

        if (hardwareId == null) {
            application.getSharedPreferences("SmartphoneCameraStreamerSDK", Context.MODE_PRIVATE)
                            .edit()
                            .putString("id", generatedHardwareId)
                            .apply();

            hardwareId = generatedHardwareId;
        }

        return hardwareId;
    }

    /**
     * Same pattern as the id: a random password is stored under password in the SDK preferences on
     * first run and returned unchanged afterwards.
     */
    public final String getOrCreatePassword(Application application) {
        String password = application.getSharedPreferences("SmartphoneCameraStreamerSDK", Context.MODE_PRIVATE)
                .getString("password", null);
        String generatedPassword = generatePassword();

        if (password == null) {
            application.getSharedPreferences("SmartphoneCameraStreamerSDK", Context.MODE_PRIVATE)
                    .edit()
                    .putString("password", generatedPassword)
                    .apply();

            password =generatedPassword;
        }

        return password;
    }
}
