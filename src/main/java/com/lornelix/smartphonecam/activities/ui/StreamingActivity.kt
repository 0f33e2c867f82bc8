/*
 * Shows a full-screen view that keeps the display on and streams the camera. It builds a streamer
 * bound to the SurfaceView with fixed params, registers a listener, and connects. The listener
 * passes quality and state changes to updateQuality and updateState. Both post their work to the
 * UI thread before touching views. The state decides whether the progress bar, the stop button and
 * the close button are shown. Stop, Close and onDestroy all end the screen. Only Stop and
 * onDestroy disconnect and release the streamer, and onDestroy does so only if the streamer was
 * created.
 */
package com.lornelix.smartphonecam.activities.ui

import android.os.Bundle
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ContentLoadingProgressBar
import com.zenvalin.smartphonecamerastreamer.SmartphoneCameraStreamer
import com.zenvalin.smartphonecamerastreamer.SmartphoneCameraStreamerParams
import com.zenvalin.smartphonecamerastreamer.SmartphoneCameraStreamerState
import com.zenvalin.smartphonecamerastreamer.SmartphoneCameraStreamerStreamQuality
import com.zenvalin.smartphonecamerastreamer.listener.SmartphoneCameraListener
import com.lornelix.smartphonecam.R

class StreamingActivity : AppCompatActivity() {


    /**
     * Assigned only in createStream, and only when the surface view exists; onDestroy checks
     * isInitialized for that reason.
     */
    lateinit var smartCamera: SmartphoneCameraStreamer
    var TAG = "SmartCamDemo"

    /**
     * Callbacks are forwarded to the UI-updating methods; onError shows the error text in a toast
     * through the application context.
     */
    private val streaming: SmartphoneCameraListener = object : SmartphoneCameraListener {
        override fun onChangeStreamQuality(quality: SmartphoneCameraStreamerStreamQuality?) {
            updateQuality(quality)
            Log.d(TAG, "onChangeStreamQuality: $quality")
        }

        override fun onChangeState(state: SmartphoneCameraStreamerState?) {
            Log.d(TAG, "onChangeState: $state")
            updateState(state)
        }

        override fun onError(code: Int, error: String) {
            Log.d(TAG, "onError: $code messsage $error")
            runOnUiThread {
                Toast.makeText(this@StreamingActivity.applicationContext, error, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_streaming)
        supportActionBar?.hide()
        // Stops the screen from dimming while this activity is shown.
        this.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        createStream()
    }

    // Leaving the screen any way (Close, Back) disconnects and releases the streamer; after Stop
    // both calls do nothing.
    override fun onDestroy() {
        if (this::smartCamera.isInitialized) {
            smartCamera.disconnect()
            smartCamera.release()
        }
        super.onDestroy()
    }



    internal fun updateQuality(quality: SmartphoneCameraStreamerStreamQuality?) {
        runOnUiThread {
            // A null quality turns into the text "null" through toString().
            findViewById<TextView>(R.id.stream_quality).text = quality?.name.toString()
            // Excellent hides the label with INVISIBLE, which keeps its layout space; any other
            // value, including null, shows it.
            when (quality) {
                SmartphoneCameraStreamerStreamQuality.Excellent -> findViewById<TextView>(R.id.stream_quality).visibility = View.INVISIBLE
                else -> findViewById<TextView>(R.id.stream_quality).visibility = View.VISIBLE
            }
        }
    }

    internal fun updateState(state: SmartphoneCameraStreamerState?) {
        runOnUiThread {
            findViewById<TextView>(R.id.stream_state).text = state?.name.toString()
            // None hides the spinner; Connecting and Stopping show it; any state not listed,
            // including null, is only logged.
            when (state) {
                SmartphoneCameraStreamerState.None -> findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                SmartphoneCameraStreamerState.Streaming -> {
                    findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                    // While streaming, Stop replaces Close; Error brings Close back but leaves the
                    // stop button as it was.
                    findViewById<ImageView>(R.id.stop_stream_button).visibility = View.VISIBLE
                    findViewById<Button>(R.id.close_button).visibility = View.GONE
                }
                SmartphoneCameraStreamerState.Connecting -> findViewById<ContentLoadingProgressBar>(
                    R.id.progress
                ).show()
                SmartphoneCameraStreamerState.Stopping -> findViewById<ContentLoadingProgressBar>(R.id.progress).show()
                SmartphoneCameraStreamerState.Error -> {
                    findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                    findViewById<Button>(R.id.close_button).visibility = View.VISIBLE
                }
                else -> Log.d(TAG, "updateState: $state")
            }
        }
    }

    private fun createStream() {
        val surface = findViewById<SurfaceView>(R.id.surface_camera)
        // Without the surface no streamer is created, so the listener and connect steps are
        // skipped.
        if (surface != null) {
            val params =
                SmartphoneCameraStreamerParams("https://rest.streaming.example/")

            smartCamera = SmartphoneCameraStreamer(this, this.application, surface, params)
            smartCamera.setStreamingListener(streaming)
            // The listener is registered before connect so that it is in place when connecting
            // begins.
            smartCamera.connect()
        }
        findViewById<ImageView>(R.id.stop_stream_button).setOnClickListener {
            // Releases the streamer before finish; onDestroy then calls disconnect and release a
            // second time.
            smartCamera.disconnect()
            smartCamera.release()
            finish()
        }
        findViewById<Button>(R.id.close_button).setOnClickListener {
            // Close only finishes the activity; disconnecting and releasing are left to onDestroy.
            finish()
        }
    }
}
