/*
 * Drives HttpPushMediaStreamImpl against a loopback ServerSocket that the test reads by hand. init
 * gets the URL from CmApiCallsFormatter.postStreamData and three headers, then start connects, and
 * a sender thread writes a POST whose body holds one multipart part for each frame given to
 * putVideo. The listener feeds video states and pushed byte counts into queues for the test
 * thread. Tests check the request and part format, Error on a server hang-up or a failing write,
 * that stop returns while the sender is blocked in a write and reports Off without Error, and that
 * reconnect leaves a single sender thread. The package-visible fields videoQueue, outputStream,
 * running and stopping are read and set directly.
 */
package com.zenvalin.medialib.streaming.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvalin.medialib.Bitrate;
import com.zenvalin.medialib.StreamState;
import com.zenvalin.medialib.audio.parser.net.Headers;
import com.zenvalin.smartphonecamerastreamer.media_client.utils.CmApiCallsFormatter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push stream driven as MediaClientImpl.startPushing drives it, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class HttpPushMediaStreamImplTest {
    /**
     * Boundary named in the request Content-Type; every part in the body must begin with two
     * dashes followed by it.
     */
    private static final String BOUNDARY = "exampleStreamVideoBoundary";

    /**
     * Created in setUp for each test; accepted is the one connection the stream opens, and
     * tearDown closes both.
     */
    private ServerSocket server;
    private Socket accepted;
    private final HttpPushMediaStreamImpl stream = new HttpPushMediaStreamImpl();
    private final BlockingQueue<StreamState> videoStates = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> pushedBytes = new LinkedBlockingQueue<>();
    /**
     * A single daemon thread standing in for the capture thread that calls putVideo; it can block,
     * so it must not keep the JVM alive.
     */
    private final ExecutorService producer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "test-producer");
        t.setDaemon(true);
        return t;
    });

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws IOException {
        // stop comes first so the sender ends; clearing videoQueue then frees a producer blocked
        // on a full queue, and shutdownNow interrupts it.
        stream.stop();
        if (stream.videoQueue != null) {
            stream.videoQueue.clear(); // lets a producer stuck in putVideo go
        }
        producer.shutdownNow();
        if (accepted != null) {
            accepted.close();
        }
        server.close();
    }

    /** init() as startPushing does: URL from postStreamData, its three headers, no encoder; then start(). */
    private void startStream() {
        // postStreamData adds hardwareId, username and password to the query, as the request line
        // assertion shows.
        URL url = CmApiCallsFormatter.postStreamData("http",
                "http://127.0.0.1:" + server.getLocalPort() + "/push", "hw-1", "device-1", "key-1");
        Headers headers = new Headers();
        headers.add("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        headers.add("Cache-control", "no-cache");
        headers.add("User-Agent", "test-agent");
        HttpPushMediaStream.Listener listener = new HttpPushMediaStream.Listener() {
            @Override public void onVideoStreamStateChanged(StreamState state) { videoStates.add(state); }
            @Override public void onPushedVideoData(int byteCount) { pushedBytes.add(byteCount); }
            @Override public void onAudioStreamStateChanged(StreamState state) { }
            @Override public void onPushedAudioData(int byteCount) { }
            @Override public void lowerQuality() { }
        };
        // Width 640, height 480, the 256 kbps bitrate and frame rate 10 are among the arguments;
        // init must return true before start is called.
        assertTrue(stream.init(url, headers, 640, 480, true, Bitrate._256kbps, 10, false, listener));
        stream.start();
    }

    /**
     * Reads up to LF and requires a CR before it, so every line the stream writes must end in
     * CRLF; the returned text leaves out the CR.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new IOException("end of stream");
            }
            line.write(b);
        }
        String s = line.toString("US-ASCII");
        assertTrue("line not ended by CRLF: " + s, s.endsWith("\r"));
        return s.substring(0, s.length() - 1);
    }

    /** Reads header lines up to the empty line; names lower-cased. */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        // Splits at the first colon only, so a host:port value stays whole; names are lower-cased
        // because header case is not fixed.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /**
     * Byte i is 31·i + seed mod 256 before the start code is set; with seed 7, byte 58 is 13 and
     * byte 157 is 10, so part bodies must be read by length.
     */
    private static byte[] frame(int size, int seed) {
        byte[] frame = new byte[size];
        for (int i = 0; i < size; i++) {
            frame[i] = (byte) (i * 31 + seed); // includes CR and LF bytes
        }
        frame[0] = 0; frame[1] = 0; frame[2] = 0; frame[3] = 1; // H.264 start code
        return frame;
    }

    @Test
    public void postsOneMultipartPartPerFrameWithoutTheFirstByte() throws Exception {
        startStream();
        accepted = server.accept();
        accepted.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(accepted.getInputStream());

        // The path comes from the given URL and the query from postStreamData.
        assertEquals("POST /push?hardwareId=hw-1&username=device-1&password=key-1 HTTP/1.1", readLine(in));
        Map<String, String> request = readHeaders(in);
        // startsWith, because the Host value may carry the port after the address.
        assertTrue(request.get("host").startsWith("127.0.0.1"));
        assertEquals("multipart/x-mixed-replace; boundary=" + BOUNDARY, request.get("content-type"));
        assertEquals("no-cache", request.get("cache-control"));
        assertEquals("test-agent", request.get("user-agent"));

        // the first frame spans three 1400-byte writes
        byte[][] frames = {frame(3000, 7), frame(50, 3)};
        for (byte[] frame : frames) {
            // Both frames are queued before any part is read; the socket buffers hold what the
            // sender writes until the test reads it.
            stream.putVideo(frame);
        }
        for (byte[] frame : frames) {
            byte[] expected = Arrays.copyOfRange(frame, 1, frame.length); // pollFrame: 4-byte start code -> 3
            // Each part: boundary line, headers with content type image/h264, Content-Length of
            // the trimmed frame and a numeric timestamp, a blank line, the body, then CRLF; the
            // 3000-byte frame goes out as 2999.
            assertEquals("--" + BOUNDARY, readLine(in));
            Map<String, String> part = readHeaders(in);
            assertEquals("image/h264", part.get("content-type"));
            assertEquals(String.valueOf(expected.length), part.get("content-length"));
            // parseLong throws if the timestamp is missing or not a number, which fails the test.
            Long.parseLong(part.get("timestamp"));
            byte[] body = new byte[expected.length];
            in.readFully(body);
            assertArrayEquals(expected, body);
            assertEquals("", readLine(in));
            // onPushedVideoData must report each body length once per part: 2999, then 49.
            assertEquals(Integer.valueOf(expected.length), pushedBytes.poll(5, TimeUnit.SECONDS));
        }
        // On is checked after the parts because it may be queued at any point before; poll waits
        // up to five seconds.
        assertEquals(StreamState.On, videoStates.poll(5, TimeUnit.SECONDS));

        stream.stop();
        // -1 shows stop closed the socket, so the server reads end of stream.
        assertEquals("the client closes the connection", -1, in.read());
        assertEquals(StreamState.Off, videoStates.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void serverClosingReportsError() throws Exception {
        startStream();
        accepted = server.accept();
        InputStream in = accepted.getInputStream();
        readLine(in);
        readHeaders(in);
        // Closing right after the request head makes later writes from the client fail sooner or
        // later.
        accepted.close();

        // MediaClientImpl's capture thread keeps handing frames over; the hang-up shows on a write.
        producer.submit(() -> {
            // Keeps sending 2000-byte frames every 5 ms until Error appears, since the first
            // writes after a close can still land in socket buffers.
            while (!videoStates.contains(StreamState.Error)) {
                stream.putVideo(frame(2000, 1));
                Thread.sleep(5);
            }
            return null;
        });
        // contains is used instead of poll so the states stay in the queue where the producer's
        // loop also looks for Error.
        long deadline = System.currentTimeMillis() + 10000;
        while (!videoStates.contains(StreamState.Error) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue("Error reported", videoStates.contains(StreamState.Error));
    }

    @Test
    public void stopWaitsForTheSenderToFinishItsWrite() throws Exception {
        startStream();
        accepted = server.accept();
        accepted.setSoTimeout(5000);
        InputStream in = accepted.getInputStream();
        readLine(in);
        readHeaders(in);
        // Each frame is 100000 bytes, so a few fill the socket buffers; the loop ends once stop
        // sets stopping.
        producer.submit(() -> {
            while (!stream.stopping) {
                stream.putVideo(frame(100000, 5));
            }
        });
        Thread.sleep(1000); // not read: the sender blocks in a write once the socket buffers fill

        // stop runs on its own thread because it is expected to wait for the blocked sender;
        // meanwhile the test thread drains the socket so that write can finish.
        Thread stopper = new Thread(stream::stop);
        stopper.start();
        byte[] buffer = new byte[65536];
        while (in.read(buffer) >= 0) {
            // drained until the client closes the connection
        }
        // The bounded join and then isAlive turn a stop that never returns into a failure rather
        // than a hang.
        stopper.join(10000);
        assertFalse("stop returned", stopper.isAlive());
        StreamState s;
        // States are read until Off; an Error, or a five-second gap, before Off fails the test,
        // because the write cut short by stop must not count as an error.
        do {
            s = videoStates.poll(5, TimeUnit.SECONDS);
            assertTrue("Off without an error first: " + s, s != null && s != StreamState.Error);
        } while (s != StreamState.Off);
        // No Error may be queued after Off either.
        assertFalse(videoStates.contains(StreamState.Error));
    }

    @Test
    public void reconnectLeavesOneSender() throws Exception {
        // Sender threads still alive from earlier tests are recorded so they are left out of the
        // count.
        Set<Thread> before = senders();
        startStream();
        accepted = server.accept();
        // Reconnects while the first connection is up; the old sender must end and exactly one new
        // sender must remain.
        stream.reconnect();
        long deadline = System.currentTimeMillis() + 5000;
        Set<Thread> added = senders();
        added.removeAll(before);
        while (added.size() > 1 && System.currentTimeMillis() < deadline) { // the old one may still be ending
            Thread.sleep(10);
            // retainAll drops the threads that have ended since the last check.
            added.retainAll(senders());
        }
        assertEquals("sender threads", 1, added.size());
    }

    /**
     * Matches the exact name the stream gives its sender thread.
     */
    private static Set<Thread> senders() {
        Set<Thread> senders = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().equals("PUSH-MEDIA-STREAM-SEND-AUDIO-VIDEO")) {
                senders.add(t);
            }
        }
        return senders;
    }

    @Test
    public void writeErrorStopsTheSender() throws Exception {
        startStream();
        accepted = server.accept();
        // Swaps in a stream whose every write throws, so the sender's first write for the next
        // frame fails.
        stream.outputStream = new OutputStream() {
            @Override public void write(int b) throws IOException {
                throw new IOException("Write error");
            }
        };
        stream.putVideo(frame(50, 1));
        long deadline = System.currentTimeMillis() + 10000;
        // running must turn false, meaning the sender gives up after the failed write instead of
        // retrying, and Error must have been reported.
        while (stream.running && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse("sender still retrying", stream.running);
        assertTrue(videoStates.contains(StreamState.Error));
    }
}
