/*
 * Drives MainActivity under Robolectric through its permission request, the credential fields it
 * fills, and the Stream button's network check. launchMain builds the activity, takes the
 * permission request it started and feeds back an all-granted or all-denied answer, so every test
 * begins after that answer has been handled. setNetwork reconfigures the shadow
 * ConnectivityManager before a click. idleUntil pumps the main looper while polling a condition,
 * and the streaming tests use it too. The tests read the three EditTexts, the latest toast and the
 * next started activity to see which branch the activity took.
 */
package com.lornelix.smartphonecam

import android.Manifest.permission.CAMERA
import android.Manifest.permission.INTERNET
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.lornelix.smartphonecam.activities.ui.MainActivity
import com.lornelix.smartphonecam.activities.ui.StreamingActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Launches MainActivity and answers its permission request as the permission controller does. */
fun launchMain(grant: Boolean, intent: Intent? = null): MainActivity {
    // setup() runs create, start and resume. launchMain relies on the activity having started its
    // permission request by then, because the next line reads that request intent and the names
    // extra is forced non-null.
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val request = shadowOf(activity).nextStartedActivity
    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // Granting in the shadow application first makes later permission checks agree with the result
    // delivered below. On denial nothing is granted.
    if (grant) shadowOf(activity.application).grantPermissions(*names)
    // One result per requested name, all alike: the two names CAMERA and INTERNET give [GRANTED,
    // GRANTED] or [DENIED, DENIED].
    val results = IntArray(names.size) { if (grant) PERMISSION_GRANTED else PERMISSION_DENIED }
    // receiveResult routes the answer back to the activity as the system would, with RESULT_OK and
    // the requested names echoed alongside the results.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    return activity
}

/** A connected Wi-Fi network, or none at all. */
@Suppress("DEPRECATION") // NetworkInfo: what ShadowConnectivityManager keys the active network on
fun setNetwork(context: Context, wifi: Boolean) {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // Without Wi-Fi the active network info is cleared, so the activity sees no network at all
    // rather than a disconnected one.
    if (!wifi) return shadowOf(manager).setActiveNetworkInfo(null)
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    // The capabilities are keyed on activeNetwork, which comes from the info set just above, so
    // these lines must stay after it.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Runs the main looper until [done] or [timeoutMs]; Rx results observed on the main thread land here. */
fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
    // The deadline is wall-clock time. Each pass idles the main looper, checks done, and sleeps 20
    // ms so background threads can post their results. done() is evaluated once more on return, so
    // a condition met right at the deadline still counts.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > end) return done()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Order is login, password, hardware, which matches the expected lists in the tests.
     */
    private fun fields(activity: MainActivity) =
        listOf(R.id.login, R.id.password, R.id.hardware).map { activity.findViewById<EditText>(it).text.toString() }

    @Test
    fun grantedPermissionsShowTheKeptCredentials() {
        val activity = launchMain(grant = true)
        // Both permissions must be requested together, in this order.
        assertArrayEquals(arrayOf(CAMERA, INTERNET), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The shown values must equal what is stored in this preferences file, so a later launch
        // can read them back.
        val kept = activity.getSharedPreferences("SmartphoneCameraStreamerSDK", Context.MODE_PRIVATE)
        val shown = fields(activity)
        assertEquals(listOf("pushDemo", kept.getString("password", null), kept.getString("id", null)), shown)
        // The password is 16 characters long. The hardware id must survive parsing and printing as
        // a UUID unchanged, which means it must be in canonical lowercase form.
        assertEquals(16, shown[1].length)
        assertEquals(shown[2], UUID.fromString(shown[2]).toString())
        // A second launch sees the same preferences, so it must show identical values rather than
        // generate new ones.
        assertEquals(shown, fields(launchMain(grant = true)))
    }

    @Test
    fun deniedPermissionsShowToastAndLeaveFieldsEmpty() {
        val activity = launchMain(grant = false)
        assertEquals(activity.getString(R.string.premissions_not_granted), ShadowToast.getTextOfLatestToast())
        // When permissions are denied the fields stay empty, and the Stream button gets no click
        // listener at all.
        assertEquals(listOf("", "", ""), fields(activity))
        assertFalse(activity.findViewById<Button>(R.id.button_stream).hasOnClickListeners())
    }

    @Test
    fun streamWithWifiOpensStreamingActivity() {
        val activity = launchMain(grant = true)
        // The network is set after launch and before the click, so the check on tap sees Wi-Fi.
        setNetwork(activity, wifi = true)
        activity.findViewById<Button>(R.id.button_stream).performClick()
        assertEquals(StreamingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun streamWithoutNetworkShowsToastAndStays() {
        val activity = launchMain(grant = true)
        setNetwork(activity, wifi = false)
        activity.findViewById<Button>(R.id.button_stream).performClick()
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
        // No activity may be started when there is no connection.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
