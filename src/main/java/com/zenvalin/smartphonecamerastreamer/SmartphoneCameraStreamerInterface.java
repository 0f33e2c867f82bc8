/*
 * Public operations of the streamer: connecting and disconnecting, releasing, reading the state
 * and credentials, and registering a listener for state and error callbacks.
 */
package com.zenvalin.smartphonecamerastreamer;

import com.zenvalin.smartphonecamerastreamer.listener.SmartphoneCameraListener;

public interface SmartphoneCameraStreamerInterface {
    public void connect();
    public void disconnect();
    public String getHardwareId();
    public String getPassword();
    public SmartphoneCameraStreamerState getState();
    public String getUserName();
    public void release();
    public void setStreamingListener(SmartphoneCameraListener cameraListener);
}
