package com.zenvalin.smartphonecamerastreamer.connectivity;

import android.content.Context;

import com.lornelix.smartphonecam.utils.ExtensionsKt;

/**
 * Network check for the SDK; the ConnectivityManager reading itself lives in the app's
 * Extensions.kt, so both answer alike.
 */
public class Connectivity {

    public static boolean isConnected(Context context) {
        return ExtensionsKt.isConnected(context);
    }
}
