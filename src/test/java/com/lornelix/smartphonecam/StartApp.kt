/*
 * Walks the whole app in one Robolectric test and prints a timed trace rather than checking much.
 * It launches MainActivity through the launcher intent with permissions granted, sets up Wi-Fi and
 * a back camera, taps Stream, then runs the streaming screen for 25 seconds. It reuses launchMain
 * and setNetwork from MainActivityTest and afterCreate and onText from StreamingActivityTest. The
 * state label is hooked before the streaming activity's looper runs again, so the first state is
 * not missed. The single assertion is that the label reached Streaming or Error at some point.
 */
package com.lornelix.smartphonecam

import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lornelix.smartphonecam.activities.ui.StreamingActivity
import com.zenvalin.smartphonecamerastreamer.core.utils.PreferencesReader
import device.ShadowCameraSensor
import device.ShadowDisplaySurfaceView
import device.ShadowGpuEGL14
import device.ShadowHardwareCodec
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Runs the app in Robolectric as a user would: `mvn -B test -Papp` (stand-in server: stubs/server/run.sh).
 * Not a test pattern surefire picks up by itself. The camera, encoder, GPU and display are the
 * device stand-ins in stubs/device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCameraSensor::class, ShadowGpuEGL14::class, ShadowHardwareCodec::class, ShadowDisplaySurfaceView::class])
class StartApp {
    /**
     * t0 is taken when the test instance is built. say prints seconds since then to one decimal in
     * a five-wide field, so 1234 ms prints as "  1.2s".
     */
    private val t0 = System.currentTimeMillis()
    private fun say(line: String) = println("[app] %5.1fs %s".format((System.currentTimeMillis() - t0) / 1000.0, line))

    /**
     * Clearing the shared PreferencesReader instance before and after the run stops settings read
     * in one test from carrying into another in the same JVM.
     */
    @Before @After
    fun forgetSettings() { PreferencesReader.instance = null }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent starts MainActivity as the home screen would. The !! fails if the
        // package declares no launcher activity.
        val launcher: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        say("launch ${launcher.component?.className}; permissions answered: granted")
        val main = launchMain(grant = true, intent = launcher)
        for (id in listOf(R.id.login, R.id.password, R.id.hardware))
            say("${app.resources.getResourceEntryName(id)}: ${main.findViewById<EditText>(id).text}")
        setNetwork(main, wifi = true)
        // the phone has a back camera (Robolectric's device has none until told)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        say("network: Wi-Fi connected; back camera present; tap Stream")
        main.findViewById<Button>(R.id.button_stream).performClick()
        val started = shadowOf(main).nextStartedActivity
        say("started ${started.component?.className}")

        val states = mutableListOf<String>()
        // Registered before buildActivity, so the callback fires for the streaming activity.
        // Activities without a stream_state view are skipped by the null return.
        afterCreate { activity ->
            // onCreate has set the first state and started connecting: watch the label from here
            val label = activity.findViewById<TextView>(R.id.stream_state) ?: return@afterCreate
            // seen ignores a text equal to the last one recorded, so states holds only changes for
            // the final assertion.
            fun seen(text: String) { if (text != states.lastOrNull()) states += text.also { say("state: $it") } }
            seen(label.text.toString())
            label.onText(::seen)
        }
        // The intent MainActivity started is passed on, so the streaming screen gets whatever
        // extras the app put in it.
        val screen = Robolectric.buildActivity(StreamingActivity::class.java, started).setup().get()
        val stateView = screen.findViewById<TextView>(R.id.stream_state)
        val qualityView = screen.findViewById<TextView>(R.id.stream_quality)
        var quality = ""
        var toasts = 0
        var logs = ShadowLog.getLogs().size
        val end = System.currentTimeMillis() + 25_000
        // Each pass advances the main looper clock by 10 ms and also sleeps 10 ms of real time.
        // Only changes are printed: quality text or visibility, new toasts, and new error-level
        // log entries.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            val shown = "'${qualityView.text}' ${if (qualityView.visibility == View.VISIBLE) "visible" else "hidden"}"
            if (shown != quality) { quality = shown; say("quality: $shown") }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                say("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            // logs counts the entries already looked at. drop skips those and the count grows by
            // the new batch, so each entry is considered once.
            ShadowLog.getLogs().drop(logs).also { logs += it.size }
                .filter { it.type >= Log.ERROR }.forEach { say("log E/${it.tag}: ${it.msg}") }
            Thread.sleep(10)
        }
        say("tap Stop")
        screen.findViewById<ImageView>(R.id.stop_stream_button).performClick()
        // Idling lets work posted by the stop click run before the state and finishing flag are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        say("state: ${stateView.text}; finishing: ${screen.isFinishing}")
        assertTrue("states: $states", states.any { it == "Streaming" || it == "Error" })
    }
}
