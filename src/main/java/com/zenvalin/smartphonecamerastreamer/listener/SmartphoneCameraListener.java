package com.zenvalin.smartphonecamerastreamer.listener;

import com.zenvalin.smartphonecamerastreamer.SmartphoneCameraStreamerState;
import com.zenvalin.smartphonecamerastreamer.SmartphoneCameraStreamerStreamQuality;

/**
 * Listener interface for smartphoneDevice events.
 */
public interface SmartphoneCameraListener {
    /**
     * Called when smartphone camera changes state.
     *
     * @param state
     */
    void onChangeState(SmartphoneCameraStreamerState state);

    /**
     * Called when the error is generated
     *
     * @param error      - an error code of <code>SmartphoneCameraStreamerError</code>
     * @param extraLabel - optional value that could be used as the additional information about the error cause
     */
    void onError(int error, String extraLabel);

    /**
     * Called when stream quality change
     *
     * @param quality
     */
    void onChangeStreamQuality(SmartphoneCameraStreamerStreamQuality quality);
}
