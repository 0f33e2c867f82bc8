/*
 * Stand-in for a device: the display behind a SurfaceView, as a Robolectric shadow of
 * android.view.SurfaceView. Robolectric's own shadow stays, but its holder gives no Surface; this
 * holder gives one, so a decoder can render to it. Test scope only.
 */
package device;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class DisplayHolder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(false));
            }
            return surface;
        }
    }
}
