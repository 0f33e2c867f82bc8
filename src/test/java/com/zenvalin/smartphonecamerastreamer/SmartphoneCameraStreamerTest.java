/*
 * Drives the streamer through a Robolectric activity against two MockWebServers: rest answers the
 * token and endpoints calls from its queue of enqueued responses, and media answers every push
 * with an empty 200. A listener stores each state change and each error as "code:message" in
 * copy-on-write lists. Tests read those lists after polling with the main looper idled, so
 * callbacks posted there have run. The cases cover the full connect path, error codes 1 to 5, a
 * network drop and return, a dispose before the answer and a connect after release.
 */
package com.zenvalin.smartphonecamerastreamer;

import static com.zenvalin.smartphonecamerastreamer.SmartphoneCameraStreamerState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceView;

import com.zenvalin.smartphonecamerastreamer.api.sevrer.ServerClientImpl;
import com.zenvalin.smartphonecamerastreamer.core.utils.PreferencesReader;
import com.zenvalin.smartphonecamerastreamer.listener.SmartphoneCameraListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The streamer as StreamingActivity builds it, against a local REST server (rest) and a local
 * push target (media) named by the endpoints response.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartphoneCameraStreamerTest {

    /**
     * Answers in enqueue order, so each test enqueues the token response before the endpoints
     * response.
     */
    private final MockWebServer rest = new MockWebServer();
    /**
     * A fixed dispatcher answers any number of pushes, so nothing has to be enqueued for the media
     * client.
     */
    private final MockWebServer media = new MockWebServer();
    /**
     * Written by listener callbacks while the test thread polls and reads; copy-on-write lets both
     * proceed without locking.
     */
    private final List<SmartphoneCameraStreamerState> states = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private Activity activity;
    private SmartphoneCameraStreamer streamer;

    @Before
    public void setUp() throws Exception {
        // The static singleton is cleared so preferences cached by an earlier test are not reused.
        PreferencesReader.instance = null;
        rest.start();
        media.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        media.start();
        // setup() takes the activity through create, start and resume before the streamer is built
        // on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView surfaceView = new SurfaceView(activity);
        activity.setContentView(surfaceView);
        // Only the rest root is given; the media URLs come from the endpoints response during
        // connect.
        streamer = new SmartphoneCameraStreamer(activity, activity.getApplication(), surfaceView,
                new SmartphoneCameraStreamerParams(rest.url("/").toString()));
        streamer.setStreamingListener(new SmartphoneCameraListener() {
            @Override
            public void onChangeState(SmartphoneCameraStreamerState state) {
                states.add(state);
            }

            @Override
            public void onError(int error, String extraLabel) {
                // Joined as "code:message", e.g. "3:Unauthorized Unknown token", the form the
                // assertions compare.
                errors.add(error + ":" + extraLabel);
            }

            @Override
            public void onChangeStreamQuality(SmartphoneCameraStreamerStreamQuality quality) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        streamer.release();
        rest.shutdown();
        media.shutdown();
        // Cleared again so the singleton built in this test does not reach the next one.
        PreferencesReader.instance = null;
    }

    @Test
    public void connect_getsTokenThenEndpointsThenStartsMediaClientPushingToTheEndpoint() throws Exception {
        connectAndAwaitStreaming();

        RecordedRequest token = rest.takeRequest();
        assertEquals("POST", token.getMethod());
        // Grant type and scope travel in the query of a POST, with the client credentials as Basic
        // auth.
        assertEquals("/oauth/token?grant_type=client_credentials&scope=write", token.getPath());
        assertTrue(token.getHeader("Authorization").startsWith("Basic "));

        RecordedRequest endpoints = rest.takeRequest();
        assertEquals("GET", endpoints.getMethod());
        // The path carries the streamer's hardware id, and the bearer value is the access_token
        // "tok-1" from token().
        assertEquals("/rest/v2.4/pushv1/endpoints/" + streamer.getHardwareId(), endpoints.getPath());
        // A list of exactly one value shows Basic auth was not sent beside the bearer.
        assertEquals(asList("Bearer tok-1"), endpoints.getHeaders().values("Authorization"));
        assertNull(endpoints.getHeader("No-BasicAuthentication"));

        // The timed take fails the test after 5 s instead of blocking forever when no push
        // arrives.
        RecordedRequest push = media.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("the media client never pushed", push);
        assertEquals("POST", push.getMethod());
        // The push went to the pushV1Https URL ("/push"), not pushV1Http ("/plain"), with hardware
        // id, the fixed user pushDemo and the streamer's password in the query.
        assertEquals("/push?hardwareId=" + streamer.getHardwareId() + "&username=pushDemo&password="
                + streamer.getPassword(), push.getPath());
        assertEquals(asList(Connecting, Streaming), states);
    }

    @Test
    public void tokenRejected_isError1WithTheErrorBodyJoined() throws Exception {
        // A 401 whose body has no title, only error and error_description.
        rest.enqueue(new MockResponse().setResponseCode(401)
                .setBody("{\"error\":\"invalid_client\",\"error_description\":\"Bad client credentials\"}"));

        String error = connectAndAwaitError();
        assertEquals("1:", error.substring(0, 2));
        // trim: ApiResponse joins with a leading space when the body has no title
        assertEquals("invalid_client Bad client credentials", error.substring(2).trim());
        // A single request proves no endpoints call follows a rejected token.
        assertEquals(1, rest.getRequestCount());
    }

    @Test
    public void serverUnreachable_isError1WithTheTransportMessage() throws Exception {
        // With the server down the connection is refused; the transport message ends in the port,
        // so only its start is compared.
        rest.shutdown();

        String error = connectAndAwaitError();
        assertTrue(error, error.startsWith("1:Failed to connect to localhost/127.0.0.1:"));
    }

    @Test
    public void restCallDisposedBeforeItsAnswer_deliversNothing() {
        rest.enqueue(token());
        List<Object> delivered = new CopyOnWriteArrayList<>();

        // Subscribes and disposes at once; await then waits its full 5 s for any delivery, and the
        // list must still be empty.
        new ServerClientImpl(rest.url("/").toString(), "application/json").api()
                .getAccessToken("client_credentials", "write")
                .subscribe(delivered::add, delivered::add)
                .dispose();
        await(() -> !delivered.isEmpty());
        assertEquals(asList(), delivered);
    }

    @Test
    public void tokenMissingFromSuccessfulResponse_isError2() throws Exception {
        // A 200 whose body lacks access_token is error 2, and again no second request is made.
        rest.enqueue(new MockResponse().setBody("{\"token_type\":\"bearer\"}"));

        assertTrue(connectAndAwaitError().startsWith("2:"));
        assertEquals(1, rest.getRequestCount());
    }

    @Test
    public void endpointsRejected_isError3WithTheErrorBodyJoined() throws Exception {
        rest.enqueue(token());
        rest.enqueue(new MockResponse().setResponseCode(401)
                .setBody("{\"title\":\"Unauthorized\",\"detail\":\"Unknown token\"}"));

        // A title and a detail are joined with one space.
        assertEquals("3:Unauthorized Unknown token", connectAndAwaitError());
    }

    @Test
    public void endpointsWithoutBothUrls_isError4AndNoMediaClient() throws Exception {
        rest.enqueue(token());
        // Only pushV1Https is given; missing pushV1Http is error 4 and the mediaClient field stays
        // null.
        rest.enqueue(new MockResponse().setBody("{\"pushV1Https\":\"" + media.url("/push") + "\"}"));

        assertTrue(connectAndAwaitError().startsWith("4:"));
        assertNull(streamer.mediaClient);
    }

    @Test
    public void networkDrop_isDisconnectedAndError5_andItsReturnReconnectsTheMediaClient() throws Exception {
        connectAndAwaitStreaming();
        assertNotNull(media.takeRequest(5, TimeUnit.SECONDS));
        // The shadow lets the test replace the active network; up keeps the connected info to
        // restore later.
        ShadowConnectivityManager network = shadowOf(
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo up = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();

        // A null active network reads as no connection once the broadcast is delivered.
        network.setActiveNetworkInfo(null);
        broadcastConnectivityChange();
        assertEquals(asList(Connecting, Streaming, Disconnected), states);
        assertTrue(errors.toString(), errors.contains("5:No internet connection"));

        network.setActiveNetworkInfo(up);
        broadcastConnectivityChange();
        // Reconnecting and the second Streaming arrive asynchronously, so the test waits for five
        // states.
        await(() -> states.size() >= 5);
        assertEquals(asList(Connecting, Streaming, Disconnected, Reconnecting, Streaming), states);
        // The first push was taken above, so this one comes from the reconnected media client.
        assertNotNull("no push after the reconnect", media.takeRequest(5, TimeUnit.SECONDS));
    }

    @Test
    public void networkDropAndReturnBeforeTheTokenArrives_theConnectGoesOn() throws Exception {
        // The token answer is held 2 s so the drop and the return both happen while connect waits
        // for it.
        rest.enqueue(token().setHeadersDelay(2, TimeUnit.SECONDS));
        rest.enqueue(new MockResponse().setBody("{\"pushV1Https\":\"" + media.url("/push")
                + "\",\"pushV1Http\":\"" + media.url("/plain") + "\"}"));
        ShadowConnectivityManager network = shadowOf(
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo up = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();

        streamer.connect();
        network.setActiveNetworkInfo(null);
        broadcastConnectivityChange();
        network.setActiveNetworkInfo(up);
        broadcastConnectivityChange(); // no media client yet to reconnect
        await(() -> states.contains(Streaming) || states.contains(Error));
        // Disconnected is recorded but no Reconnecting, and the pending connect still reaches
        // Streaming.
        assertEquals(asList(Connecting, Disconnected, Streaming), states);
    }

    @Test
    public void networkDropWithoutAStreamingListener_isDisconnected() {
        streamer.setStreamingListener(null);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        broadcastConnectivityChange(); // error 5 has no listener to go to
        // The state changes even though error 5 has nowhere to go.
        assertEquals(Disconnected, streamer.getState());
    }

    @Test
    public void connectAfterRelease_isError() {
        streamer.release();
        streamer.connect();

        // release reports None; the later connect reports Error and sends nothing to rest.
        assertEquals(asList(None, Error), states);
        assertEquals(0, rest.getRequestCount());
    }

    private static MockResponse token() {
        // The access_token here becomes the bearer "tok-1" of the endpoints call.
        return new MockResponse().setBody("{\"access_token\":\"tok-1\",\"token_type\":\"bearer\"}");
    }

    private void connectAndAwaitStreaming() {
        rest.enqueue(token());
        rest.enqueue(new MockResponse().setBody("{\"pushV1Https\":\"" + media.url("/push")
                + "\",\"pushV1Http\":\"" + media.url("/plain") + "\"}"));
        streamer.connect();
        // Waiting for Error too ends the wait early on failure, and the errors list becomes the
        // assertion message.
        await(() -> states.contains(Streaming) || states.contains(Error));
        assertEquals(errors.toString(), Streaming, streamer.getState());
    }

    /** Connects and returns the one error reported, as "code:message". */
    private String connectAndAwaitError() {
        streamer.connect();
        await(() -> states.contains(Error));
        // Exactly Connecting then Error, and one error only, so the returned string is the whole
        // report.
        assertEquals(asList(Connecting, Error), states);
        assertEquals(1, errors.size());
        return errors.get(0);
    }

    private void broadcastConnectivityChange() {
        // Delivery is posted to the main looper; idling it runs the receiver before the method
        // returns.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 5 s, idling the main looper each round so posted callbacks run; a timeout
     * does not fail, the caller's assertions do. The last idle runs anything posted after the
     * condition came true.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
