/*
 * Reports whether the device has an active cellular or wifi data network. Below API 23 it uses the
 * older NetworkInfo check, and from API 23 on it uses the NetworkCapabilities transport check.
 */
package com.lornelix.smartphonecam.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

@Suppress("DEPRECATION")
fun isConnected(context: Context): Boolean {
    val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
        // With no active network, or no capabilities for it further down, the function returns
        // false.
        val networkInfo: NetworkInfo = connManager.activeNetworkInfo ?: return false
        // The network must report itself connected and be wifi, mobile or VPN.
        return(
                networkInfo.isConnected &&
                        (
                                networkInfo.type == ConnectivityManager.TYPE_WIFI ||
                                        networkInfo.type == ConnectivityManager.TYPE_MOBILE ||
                                        networkInfo.type == ConnectivityManager.TYPE_VPN
                                )
                )
    } else {
        val activeNetwork: Network = connManager.activeNetwork ?: return false
        val networkCapabilities: NetworkCapabilities = connManager.getNetworkCapabilities(activeNetwork) ?: return false
        // Only cellular or wifi transport yields true here, so an ethernet-only network gives
        // false.
        return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(
            NetworkCapabilities.TRANSPORT_WIFI
        ))
    }
}
