/*
 * Runs HttpPullAudioStreamImpl against a one-connection HTTP server on loopback, played by a
 * daemon thread that reads the GET request head and writes a multipart/x-mixed-replace response
 * built with part. The listener puts frames and states on blocking queues, so the test thread can
 * wait for them with timeouts. The tests cover a raw part and a base64 part delivered as frames
 * and then a stop, a stop made from inside the Preparing callback, and the server ending the
 * stream. tearDown stops the stream and interrupts the server threads, so a failing test leaves no
 * server running.
 */
package com.zenvalin.medialib.streaming.in;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenvalin.medialib.audio.parser.net.Headers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pull stream with its MultipartAudioStreamParser, set up as MediaClientImpl.startPullAudio
 * does, reading audio/PCMA parts from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpPullAudioStreamImplTest {
    /**
     * Daemon threads, so a server still blocked in accept or read cannot keep the JVM alive after
     * the tests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "test-server");
        t.setDaemon(true);
        return t;
    });
    private final HttpPullAudioStreamImpl stream = new HttpPullAudioStreamImpl();

    @After
    public void tearDown() {
        stream.stop();
        executor.shutdownNow();
    }

    /**
     * Boundary line, the given headers (each must already end in CRLF), a Content-Length equal to
     * the body size, a blank line, the body, then CRLF; a 160-byte body gives Content-Length: 160.
     */
    private static byte[] part(String headers, byte[] body) {
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        byte[] head = ("--audioboundary\r\n" + headers + "Content-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        part.write(head, 0, head.length);
        part.write(body, 0, body.length);
        part.write('\r');
        part.write('\n');
        return part.toByteArray();
    }

    /**
     * Reads one byte at a time until the blank line, so nothing after the request head is
     * consumed; throws if the client closes first.
     */
    private static String readRequestHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("end of stream");
            }
            head.append((char) b);
        }
        return head.toString();
    }

    @Test
    public void deliversRawAndBase64PartsAsFramesThenStops() throws Exception {
        byte[] raw = new byte[160];
        byte[] encoded = new byte[160];
        for (int i = 0; i < raw.length; i++) {
            // Byte i is 7·i mod 256, so byte 38 is 10 (LF) and byte 75 is 13 (CR); the parser has
            // to honour Content-Length rather than split on lines.
            raw[i] = (byte) (i * 7); // includes CR and LF bytes
            encoded[i] = (byte) (255 - i);
        }
        // The 160 bytes become 216 characters, split into lines of 76, 76 and 64 with two CRLFs
        // inside the body, which decoding must skip.
        String base64 = Base64.getMimeEncoder().encodeToString(encoded); // 76-character lines

        // Port 0 picks a free port; the five-second accept timeout ends a test whose client never
        // connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        Future<String> served = executor.submit(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                client.setSoTimeout(5000);
                String request = readRequestHead(client.getInputStream());
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\n"
                        + "Content-Type: multipart/x-mixed-replace; boundary=audioboundary\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(part("Content-Type: audio/PCMA\r\n", raw));
                out.write(part("Content-Type: audio/PCMA\r\nContent-Transfer-Encoding: base64\r\n",
                        base64.getBytes(StandardCharsets.US_ASCII)));
                // Starts a third part without finishing it, so the parser can read the second part
                // up to a boundary and then waits for more.
                out.write("--audioboundary\r\n".getBytes(StandardCharsets.US_ASCII)); // the next part begins
                out.flush();
                // the stream stays open until the client goes away
                if (client.getInputStream().read() != -1) {
                    throw new AssertionError("client sent more than its request");
                }
                return request;
            }
        });

        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        BlockingQueue<HttpPullAudioStream.State> states = new LinkedBlockingQueue<>();
        URL url = new URL("http", "127.0.0.1", server.getLocalPort(), "/stream/proxy/?app_id=7&imei=fake_imei_numer");
        Headers headers = new Headers();
        // These headers are passed as MediaClientImpl.startPullAudio passes them; the test checks
        // only the request line, not how they are sent.
        headers.add("Content-Type", "multipart/x-mixed-replace; boundary=exampleStreamVideoBoundary");
        headers.add("Cache-control", "no-cache");
        headers.add("User-Agent", "test-agent");
        stream.init(url, headers, new HttpPullAudioStream.Listener() {
            @Override public void onConnectionTimedOut() { }
            @Override public void onStateChanged(HttpPullAudioStream.State newState) { states.add(newState); }
            @Override public void onNewFrame(byte[] data) { frames.add(data); }
        });
        stream.start();

        // The response head has no length, so the parser reads every later part up to the boundary,
        // keeping the line break before it (readUntilBoundary); base64 decoding drops it.
        byte[] first = frames.poll(5, TimeUnit.SECONDS);
        // copyOf cuts the frame to 160 bytes, so trailing bytes after the body are ignored while
        // every body byte, CR and LF included, must match.
        assertArrayEquals(raw, Arrays.copyOf(first, raw.length));
        // The base64 frame must equal the 160 decoded bytes exactly, with no line breaks left in
        // it.
        assertArrayEquals(encoded, frames.poll(5, TimeUnit.SECONDS));
        // Polled without waiting: the test expects Preparing and then On to be queued by the time
        // both frames have arrived.
        assertEquals(HttpPullAudioStream.State.Preparing, states.poll());
        assertEquals(HttpPullAudioStream.State.On, states.poll());

        // stop runs on an executor thread so get can bound it at five seconds rather than hang the
        // test thread.
        Future<?> stopped = executor.submit(stream::stop);
        stopped.get(5, TimeUnit.SECONDS);
        assertEquals(HttpPullAudioStream.State.Off, stream.getState());
        // The server returns the request only after reading end of stream, so this also shows stop
        // closed the connection.
        String request = served.get(5, TimeUnit.SECONDS);
        assertEquals("GET /stream/proxy/?app_id=7&imei=fake_imei_numer HTTP/1.1",
                request.substring(0, request.indexOf("\r\n")));
        // The unfinished third part must not produce a frame.
        assertEquals(0, frames.size());
    }

    @Test
    public void stopWhilePreparingIsNotLost() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        Future<?> served = executor.submit(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                client.setSoTimeout(5000);
                // The server ends only when the client closes, so served completes only if the
                // stopped stream still drops the connection it opens.
                while (client.getInputStream().read() != -1) { } // until the client closes
            }
            return null;
        });

        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // null headers: the stream must connect without any extra request headers.
        stream.init(new URL("http", "127.0.0.1", server.getLocalPort(), "/"), null, new HttpPullAudioStream.Listener() {
            @Override public void onConnectionTimedOut() { }
            @Override public void onStateChanged(HttpPullAudioStream.State newState) {
                events.add(newState);
                // stop is called inside the Preparing callback, and then the test waits until
                // every live thread whose name ends in CLOSE-SOCKET has finished, so the closer
                // runs before the connection opens; the stream must still end Off.
                if (newState == HttpPullAudioStream.State.Preparing) {
                    stream.stop(); // before the connection is open
                    // its socket closer ends before the connection opens, as with a slow server
                    Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().endsWith("CLOSE-SOCKET"))
                            .forEach(t -> { while (t.isAlive()) Thread.yield(); });
                }
            }
            @Override public void onNewFrame(byte[] data) { events.add(data); }
        });
        stream.start();

        served.get(10, TimeUnit.SECONDS);
        // Exactly Preparing then Off: neither On nor any frame may follow a stop made while
        // preparing.
        assertEquals(Arrays.asList(HttpPullAudioStream.State.Preparing, HttpPullAudioStream.State.Off),
                new ArrayList<>(events));
    }

    @Test
    public void turnsOffWhenTheServerEndsTheStream() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        // The server reads the request head and then closes without sending any response, ending
        // the stream at once.
        executor.submit(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                return readRequestHead(client.getInputStream());
            }
        });

        BlockingQueue<HttpPullAudioStream.State> states = new LinkedBlockingQueue<>();
        stream.init(new URL("http", "127.0.0.1", server.getLocalPort(), "/"), null, new HttpPullAudioStream.Listener() {
            @Override public void onConnectionTimedOut() { }
            @Override public void onStateChanged(HttpPullAudioStream.State newState) { states.add(newState); }
            @Override public void onNewFrame(byte[] data) { }
        });
        stream.start();

        assertEquals(HttpPullAudioStream.State.Preparing, states.poll(5, TimeUnit.SECONDS));
        // Even with an empty response the stream is expected to pass through On before reaching
        // Off; each state is awaited for up to five seconds.
        assertEquals(HttpPullAudioStream.State.On, states.poll(5, TimeUnit.SECONDS));
        assertEquals(HttpPullAudioStream.State.Off, states.poll(5, TimeUnit.SECONDS));
    }
}
