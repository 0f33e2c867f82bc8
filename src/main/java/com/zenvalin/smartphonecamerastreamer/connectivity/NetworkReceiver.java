package com.zenvalin.smartphonecamerastreamer.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for CONNECTIVITY_ACTION; on each broadcast tells every listener whether the network
 * is up now.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface Listener {
        void onConnected();

        void onDisconnected();
    }

    private final List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = Connectivity.isConnected(context);
        for (Listener listener : listeners) {
            if (connected) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }
}
