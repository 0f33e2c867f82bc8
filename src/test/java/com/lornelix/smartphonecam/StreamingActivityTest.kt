/*
 * Tests StreamingActivity's own lifecycle with no reachable server: the REST name cannot resolve,
 * so a launch goes from Connecting to Error. The stop and close buttons are checked for finishing
 * the activity and releasing the streamer. afterCreate registers lifecycle callbacks that run
 * after onCreate, letting a test read or change views before queued main-looper work runs. onText
 * reports every text set on a view. listensToNetwork tells whether a connectivity receiver is
 * still registered, which is how release is observed.
 */
package com.lornelix.smartphonecam

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import com.lornelix.smartphonecam.activities.ui.StreamingActivity
import com.zenvalin.smartphonecamerastreamer.SmartphoneCameraStreamerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs [block] on each activity right after its onCreate, before the main looper runs again. */
fun afterCreate(block: (Activity) -> Unit) = RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
    object : Application.ActivityLifecycleCallbacks {
        // Only post-create is forwarded. The callbacks stay registered, so block also runs for any
        // activity created later in the same test.
        override fun onActivityPostCreated(activity: Activity, state: Bundle?) = block(activity)
        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    })

/** Calls [block] with each text the view is given. */
fun TextView.onText(block: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    // A null Editable would reach block as the string "null", since toString on a nullable
    // receiver gives that.
    override fun afterTextChanged(s: Editable?) = block(s.toString())
})

/** The tests' hosts file lists only localhost, so the REST name fails at once. */
@RunWith(RobolectricTestRunner::class)
class StreamingActivityTest {

    // setup() runs through resume, so onCreate has already begun connecting when this returns.
    private fun launch() = Robolectric.buildActivity(StreamingActivity::class.java).setup().get()
    private fun StreamingActivity.state() = findViewById<TextView>(R.id.stream_state).text.toString()
    // True while some receiver on the application matches CONNECTIVITY_ACTION.
    private fun StreamingActivity.listensToNetwork() =
        shadowOf(application).hasReceiverForIntent(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

    @Test
    fun failedConnectShowsErrorToastAndCloseButton() {
        var first = ""
        // The state is read before any queued work runs. Hiding the close button lets the test see
        // the error path make it visible again.
        afterCreate {
            first = (it as StreamingActivity).state()
            it.findViewById<Button>(R.id.close_button).visibility = View.GONE // as Streaming leaves it
        }
        val activity = launch()
        assertEquals("Connecting", first)
        // The failure is observed on the main thread, so the looper must be pumped until the label
        // changes.
        assertTrue(idleUntil { activity.state() == "Error" })
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.close_button).visibility)
        assertNotEquals(View.VISIBLE, activity.findViewById<ContentLoadingProgressBar>(R.id.progress).visibility)
        // The toast text must contain the unresolvable host name. It is also used as the assertion
        // message, so a failure shows what the toast said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("rest.streaming.example"))
    }

    @Test
    fun stopButtonDisconnectsReleasesAndFinishes() {
        val activity = launch()
        assertTrue(activity.listensToNetwork())
        val shown = mutableListOf<String>()
        // The watcher is attached after launch, so only texts set by the stop click are recorded,
        // in this exact order.
        activity.findViewById<TextView>(R.id.stream_state).onText { shown += it }
        activity.findViewById<ImageView>(R.id.stop_stream_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("Stopping", "Stopped", "None"), shown)
        assertFalse(activity.listensToNetwork())
    }

    @Test
    fun closeButtonFinishes_andLeavingReleasesTheStreamer() {
        // The controller is kept so the lifecycle can be driven past finishing by hand.
        val controller = Robolectric.buildActivity(StreamingActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<Button>(R.id.close_button).performClick()
        assertTrue(activity.isFinishing)
        // Finishing does not destroy the activity in Robolectric. Pause, stop and destroy are run
        // explicitly so the release on leaving happens.
        controller.pause().stop().destroy()
        assertFalse(activity.listensToNetwork())
        // After destroy the streamer's state must be back to None.
        assertEquals(SmartphoneCameraStreamerState.None, activity.smartCamera.state)
    }
}
