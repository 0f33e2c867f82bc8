/*
 * Asks for camera and internet permissions each time the activity is created, and reacts to the
 * answer. Only when every result comes back granted does it build a streamer from the application,
 * copy its user name, password and hardware id into the three fields, and wire the stream button.
 * The button opens StreamingActivity only when isConnected reports a connection; otherwise it
 * shows a toast. If permission is denied, the fields stay empty and the button has no listener.
 */
package com.lornelix.smartphonecam.activities.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.zenvalin.smartphonecamerastreamer.SmartphoneCameraStreamer
import com.lornelix.smartphonecam.R
import com.lornelix.smartphonecam.utils.isConnected

class MainActivity : AppCompatActivity() {
    /**
     * Matched in onRequestPermissionsResult so that results from any other request are ignored.
     */
    private val REQUEST_CODE_PERMISSIONS = 10
    private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA,Manifest.permission.INTERNET)

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults:
        IntArray
    ) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // all() returns true on an empty array, so an empty result list also counts as granted
            // here.
            if (grantResults.all {
                    it == PackageManager.PERMISSION_GRANTED
                }) {
                filCredentials()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.premissions_not_granted),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun stream() {
        if (isConnected(this)) {
            this.startActivity(Intent(this, StreamingActivity::class.java))
        } else {
            Toast.makeText(
                this,
                getString(R.string.no_internet_connection),
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The answer comes back later in onRequestPermissionsResult, not from this call.
        getPermissions()
    }


    private fun filCredentials(){
        val smartCam =  SmartphoneCameraStreamer(this.application)
        findViewById<EditText>(R.id.login).setText(smartCam.userName)
        findViewById<EditText>(R.id.password).setText(smartCam.password)
        findViewById<EditText>(R.id.hardware).setText(smartCam.hardwareId)
        // The listener is attached only here, so the button does nothing until permissions are
        // granted.
        findViewById<Button>(R.id.button_stream).setOnClickListener { stream() }
    }

    private fun getPermissions(){
        ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS,REQUEST_CODE_PERMISSIONS)
    }

}
