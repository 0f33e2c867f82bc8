/*
 * Stand-in for a device: the phone's camera sensor, as a Robolectric shadow of android.hardware.Camera.
 * Robolectric's own camera shadow (cameras, parameters, preview state) stays; this adds the sensor:
 * the preview texture given to setPreviewTexture gets a new image once a frame period while the
 * preview runs. Test scope only (registered with @Config(shadows = ...)).
 */
package device;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class ShadowCameraSensor extends ShadowCamera {
    /** About 30 frames per second. */
    public static final long FRAME_PERIOD_MILLIS = 33;

    private SurfaceTexture previewTexture;
    private Thread sensor;

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (previewTexture == null || sensor != null) {
            return;
        }
        // The platform signals each new image as SurfaceTexture's native side does: through
        // postEventFromNative, which posts onFrameAvailable to the listener's handler.
        WeakReference<SurfaceTexture> texture = new WeakReference<>(previewTexture);
        sensor = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(FRAME_PERIOD_MILLIS);
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, texture));
                }
            } catch (InterruptedException stopped) {
                // preview stopped
            }
        }, "camera-sensor");
        sensor.setDaemon(true);
        sensor.start();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        stopSensor();
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        stopSensor();
        super.release();
    }

    private void stopSensor() {
        if (sensor != null) {
            sensor.interrupt();
            sensor = null;
        }
    }
}
