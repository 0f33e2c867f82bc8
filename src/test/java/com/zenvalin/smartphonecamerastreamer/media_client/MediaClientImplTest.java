/*
 * Starts MediaClientImpl on a SurfaceView whose holder is the test's Display, pushing to a local
 * MockWebServer that answers every request with an empty 200. A proxy records each listener call
 * as "method:firstArgument" in calls. Tests check that reconnect and reset keep the client On and
 * that after stop no meter callback arrives for longer than a meter's period. Others check that
 * stop waits for the push thread's setup instead of crashing it, and that a decoder whose
 * configure threw is configured again on surfaceCreated.
 */
package com.zenvalin.smartphonecamerastreamer.media_client;

import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenvalin.smartphonecamerastreamer.core.utils.PreferencesReader;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The media client driven as SmartphoneCameraStreamer drives it, pushing to a local server. There
 * is no camera here, so the capture ends in Error and no frame is pushed; meters and push run.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaClientImplTest {

    /** The display behind the view: no surface until the test gives one. */
    private static class Display extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Volatile because the test sets it while the client may read it from its own threads.
         */
        volatile Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    private final MockWebServer media = new MockWebServer();
    private final Display display = new Display();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Calls with no arguments get the string "listener" and are not recorded; every other call is
     * stored as name and first argument and returns null.
     */
    private final MediaClient.Listener listener = (MediaClient.Listener) Proxy.newProxyInstance(
            MediaClient.Listener.class.getClassLoader(), new Class<?>[]{MediaClient.Listener.class},
            (proxy, method, args) -> {
                if (args == null) {
                    return "listener";
                }
                calls.add(method.getName() + ":" + args[0]);
                return null;
            });
    private MediaClientImpl client = new MediaClientImpl();

    @Before
    public void setUp() throws Exception {
        PreferencesReader.instance = null;
        media.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        media.start();
    }

    @After
    public void tearDown() throws Exception {
        client.release();
        media.shutdown();
        PreferencesReader.instance = null;
    }

    private void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The override makes the client see the test's Display rather than the default holder.
        SurfaceView view = new SurfaceView(activity) {
            @Override
            public SurfaceHolder getHolder() {
                return display;
            }
        };
        client.start(activity, view, media.url("/push").toString(), 854, 480, true, listener,
                "hw-1", "pushDemo", "secret");
        assertEquals(MediaClient.State.On, client.getState());
    }

    /** Stops the client, then checks that no meter reports for longer than a meter's period. */
    private void stopAndAssertNothingReports() throws InterruptedException {
        client.stop();
        assertEquals(MediaClient.State.Off, client.getState());
        // The first pause lets callbacks already under way land before the list is cleared.
        Thread.sleep(200);
        calls.clear();
        Thread.sleep(3000); // meters report every 2500 ms
        // Only the meter callbacks, whose names start with "onNew", are joined; any left over show
        // up in the failure message.
        assertEquals("", calls.stream().filter(c -> c.startsWith("onNew")).collect(Collectors.joining(" ")));
    }

    /**
     * Polls every 10 ms for up to 10 s and fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void reconnect_isOnAgain_andStopThenReleasesTheRestartedClient() throws Exception {
        start();
        client.reconnect();
        assertEquals(MediaClient.State.On, client.getState());
        stopAndAssertNothingReports();
    }

    @Test
    public void resetWhileOn_stopsThePipelineItReplaces() throws Exception {
        start();
        client.reset();
        assertEquals(MediaClient.State.On, client.getState());
        stopAndAssertNothingReports();
    }

    @Test
    public void reset_leavesTheCallingThreadUninterrupted() {
        start();
        client.reset();
        // Thread.interrupted() returns and clears the flag; false means reset left no interrupt on
        // the calling thread.
        assertFalse(Thread.interrupted());
    }

    @Test
    public void stopWhileThePushThreadSetsUp_waitsForItInsteadOfCrashingIt() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead; the old handler is restored
        // in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        Thread[] push = new Thread[1];
        // stop runs on its own thread so it can race the push thread while the test holds the
        // lock.
        Thread stopper = new Thread(client::stop);
        try {
            PreferencesReader preferences = PreferencesReader.instance(RuntimeEnvironment.getApplication());
            // Holding the preferences holds the push thread at its first read of them.
            synchronized (preferences) {
                start();
                await(() -> {
                    for (Thread t : Thread.getAllStackTraces().keySet()) {
                        // The push thread is found by name once it is blocked on the preferences
                        // lock.
                        if (t.getName().equals("START-PUSH-AUDIO-VIDEO") && t.getState() == Thread.State.BLOCKED) {
                            push[0] = t;
                        }
                    }
                    return push[0] != null;
                });
                stopper.start();
                // The stopper is either blocked, on the same lock or on the push thread, or
                // already done.
                await(() -> stopper.getState() == Thread.State.BLOCKED || !stopper.isAlive());
            }
            // Leaving the synchronized block has freed both threads; each join is bounded to 10 s.
            stopper.join(10_000);
            push[0].join(10_000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(MediaClient.State.Off, client.getState());
        // An empty list means neither thread ended in an uncaught exception.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void decoderWhoseInitThrewOnTheEarlySurface_isBuiltAgainWhenTheSurfaceIsCreated() {
        List<Surface> configured = new CopyOnWriteArrayList<>();
        // As on a device, configuring a decoder on a surface that is not (yet) valid throws.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (!surface.isValid()) {
                            throw new IllegalArgumentException("The surface has been released");
                        }
                        configured.add(surface);
                    }
                }));
        display.surface = new Surface(new SurfaceTexture(false));
        // A released surface is invalid, so the first decoder build throws and the client reports
        // an error whose code begins with 22.
        display.surface.release();
        start();
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("onError:22")));

        display.surface = new Surface(new SurfaceTexture(false));
        // Each callback registered on the holder is told of the new valid surface.
        for (SurfaceHolder.Callback callback : display.getCallbacks()) {
            callback.surfaceCreated(display);
        }
        // Exactly one configure succeeded, and it was on the new surface.
        assertEquals(singletonList(display.surface), configured);
    }
}
