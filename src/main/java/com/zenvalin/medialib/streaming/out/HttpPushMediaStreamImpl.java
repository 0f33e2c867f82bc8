/*
 * Streams video slices to an HTTP or HTTPS server as the body of one long POST request, opened by
 * hand over a raw socket. init records the URL, headers and listener, and builds an H264 encoder
 * when auto quality switching is on. start then connects, writes the request line and headers, and
 * launches a single sender thread. putVideo fills a two-slot blocking queue that the sender drains
 * through sendNext, which writes a part header per slice and then the slice in writes of up to
 * 1400 bytes. Write failures set the video state to Error and call stop, which ends the sender and
 * closes the sockets; reconnect clears the flags so start can run again.
 */
package com.zenvalin.medialib.streaming.out;

import android.os.Bundle;
import android.os.SystemClock;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.basicslib.Strings;
import com.zenvalin.medialib.Bitrate;
import com.zenvalin.medialib.StreamState;
import com.zenvalin.medialib.audio.parser.io.bytes.ByteOperations;
import com.zenvalin.medialib.audio.parser.net.Headers;
import com.zenvalin.medialib.codecs.Codec;
import com.zenvalin.medialib.codecs.H264VideoEncoder;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpPushMediaStreamImpl implements HttpPushMediaStream {

    /**
     * The connection to the server, created in connect; its output stream carries both the request
     * headers and every slice.
     */
    public Socket socket;
    public Socket spareSocket;
    public OutputStream outputStream;
    public URL url;
    public Headers headers;
    /**
     * Created in connect with capacity 2 and null until then, so putVideo blocks the producer
     * while two frames are waiting to be sent.
     */
    public BlockingQueue<byte[]> videoQueue;
    public BlockingQueue<byte[]> audioQueue;
    public Listener listener;
    /**
     * Slices waiting to be sent: either the raw frame or the list the encoder returned for it; it
     * is refilled only once it is empty.
     */
    public Queue<byte[]> pendingSlices;
    /**
     * Count of bytes of currentFrame already written; it is reset to 0 whenever a new slice is
     * taken.
     */
    public int sliceOffset;
    public ByteArrayOutputStream chunkBuffer;
    public Codec encoder;
    /**
     * The slice whose bytes are being written; null between slices, which is what makes sendNext
     * take the next one.
     */
    public byte[] currentFrame = null;

    /**
     * Read by the sender thread and written by callers, hence volatile; running means the sender
     * thread is alive, and stopping asks it to leave its loop.
     */
    public volatile boolean running = false;
    public volatile boolean stopping = false;
    public Thread senderThread;

    //Keeps the current state of Audio/Video stream.
    public StreamState videoState = StreamState.Off;
    public StreamState audioState = StreamState.Off;

    /**
     * Copied from autoQualitySwitching in init; when true, every frame passes through the encoder
     * before it is sent.
     */
    public boolean useEncoder = false;

    public HttpPushMediaStreamImpl() {
    }


    //indicates the socket is being connected to a server..
    public boolean connecting = false;

    //indicates the socket is connected to a server..
    //if socket is connected, then you will not be able to change "url", "headers" and you cannot...
    //connect to a server...
    public boolean connected = false;
    public boolean ssl = false;

    /**
     * Makes no connection; it only stores the settings and, with auto quality switching, builds
     * and initializes the encoder. It returns false only if encoder setup throws.
     */
    @Override
    public synchronized boolean init(final URL url, final Headers headers, final int width, final int height, final boolean useWifi, final Bitrate bitrate, final int fpsHint, final boolean autoQualitySwitching, final Listener listener) {
        if(Logger.VERBOSE) {
            Logger.v(String.format(Locale.US, "url=%s, size=%dx%d, bitrate=%s, framerate=%d, wifi-connection=%s", url.toString(), width, height, Bitrate.toString(bitrate), fpsHint, Strings.toString(useWifi)));
        }

        this.url = url;
        this.headers = headers;
        this.useEncoder = autoQualitySwitching;

        try{
            this.listener = listener;

            if(this.useEncoder) {
                final Bundle args = new Bundle();
                args.putInt("width", width);
                args.putInt("height", height);
                // The encoder takes its bitrate in bytes per second, converted here from the
                // Bitrate value.
                args.putInt("bitrate", Bitrate.toBytesPerSecond(bitrate));
                args.putInt("frame_rate", fpsHint);
                this.encoder = new H264VideoEncoder(args);
                this.encoder.init();
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * running is set before the new thread starts, so a second call returns at once; the thread
     * loops until stopping is set, turning both states On before the loop and Off after it.
     */
    public final void startSending() {
        if(running) {
            if(Logger.VERBOSE) {
                Logger.v("already running, ignore");
            }
            return;
        }

        if(Logger.VERBOSE) {
            Logger.v();
        }

        running = true;
        final Thread thread = new Thread("PUSH-MEDIA-STREAM-SEND-AUDIO-VIDEO") {
            @Override
            public void run() {
                if(Logger.VERBOSE) {
                    Logger.v();
                }

                setAudioState(StreamState.On);
                setVideoState(StreamState.On);

                while(!stopping) {
                    sendNext();
                }

                setAudioState(StreamState.Off);
                setVideoState(StreamState.Off);

                // Cleared last, after both states are Off, because stopThread waits on this flag.
                running = false;
            }
        };
        senderThread = thread;
        thread.start();
    }

    @Override
    public void putAudio(byte[] audioData) {
        try {
            if (null != audioQueue) audioQueue.offer(audioData);
        } catch (Exception ex) {
            if(Logger.ERROR) {
                Logger.e("failed to to put the frame into queue!");
            }
            if(Logger.ERROR) {
                Logger.e("EXCEPTION: " + ex.toString());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Before connect has created the queue, frames are dropped with a warning. put blocks while
     * both slots are full, so a producer faster than the network is held back rather than losing
     * frames.
     */
    @Override
    public void putVideo(byte[] buffer) {
        if(null == videoQueue) {
            if(Logger.WARNING) {
                Logger.w("not initialized yet, skip!");
            }
            return;
        }
        if (videoQueue.isEmpty()){
            if(Logger.VERBOSE) {
                Logger.v(String.format(Locale.US, "%d bytes", buffer.length));
            }
        }
        try {
            videoQueue.put(buffer);
        } catch (Exception ex) {
            if(Logger.ERROR) {
                Logger.e("failed to put the frame into queue!");
            }
            if(Logger.ERROR) {
                Logger.e("EXCEPTION: " + ex.toString());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Stops the sender and closes the old socket first, then clears every flag so that the guards
     * in connect and startSending let a new connection and sender through.
     */
    @Override
    public void reconnect() {
        stop();
        this.running = false;
        this.stopping = false;
        this.connecting = false;
        this.connected = false;
        start();
    }

    /**
     * connect must finish before the sender starts, because sendNext writes to outputStream and
     * reads the queue that connect creates. Any exception, such as a failed hostname check, sets
     * both states to Error.
     */
    @Override
    public synchronized void start() {
        if(Logger.VERBOSE) {
            Logger.v();
        }
        try {
            connect(url, headers);
            startSending();
        } catch (Exception ex) {
            ex.printStackTrace();
            setAudioState(StreamState.Error);
            setVideoState(StreamState.Error);
        }
    }

    /**
     * The sender is stopped before the sockets are closed, so the loop has left sendNext by the
     * time the socket goes away, except when stop runs on the sender itself.
     */
    @Override
    public void stop() {
        stopThread();
        closeSockets();
    }

    /**
     * stopping is never cleared here; reconnect clears it. The wait loop lasts until the sender
     * clears running, except on the sender itself, which gets here through stop() on a write error.
     */
    public final void stopThread() {
        if(!running) {
            if(Logger.VERBOSE) {
                Logger.v("not running, ignore");
            }
            return;
        }

        if(stopping) {
            if(Logger.VERBOSE) {
                Logger.v("already stopping, ignore");
            }
            return;
        }

        if(Logger.VERBOSE) {
            Logger.v("stopping...");
        }

        stopping = true;
        // Polls every 20 ms. The sender sees stopping only after its current sendNext call
        // returns, and that call may be blocked in a socket write.
        while(running && Thread.currentThread() != senderThread) {
            SystemClock.sleep(20);
        }

        if(Logger.VERBOSE) {
            Logger.v("done");
        }
    }

    /**
     * Does one step per call. When no slice is in progress, it takes the next one and writes its
     * part header, then it writes at most 1400 bytes of the current slice. For example, a
     * 3000-byte slice goes out as 1400, 1400 and 200 bytes over three calls, and the last call
     * adds CRLF. When nothing is queued, the call returns at once.
     */
    public final void sendNext() {
        // check queue

            // get next frame
        if (null == this.currentFrame) {
            // A new frame is polled only after every slice of the previous one has been taken,
            // which keeps slices in order.
            if (0 == pendingSlices.size()) {
                byte[] frame = pollFrame();
                if (null != frame) {

                    if (useEncoder) {
                        // The encoder may return several slices for one frame; all of them are
                        // queued and sent in turn.
                        List<byte[]> encoded = encoder.offer(frame);
                        pendingSlices.addAll(encoded);
                    } else {
                        pendingSlices.add(frame);
                    }
                }
            }


            if (0 != pendingSlices.size()) {
                this.currentFrame = pendingSlices.poll();
                if(Logger.VERBOSE) {
                    Logger.v(String.format(" %d bytes data slice: %s", this.currentFrame.length, ByteOperations.toByteString(this.currentFrame, 0, Math.min(this.currentFrame.length, 32))));
                }

                this.sliceOffset = 0;
                try {
                    // Each slice becomes one part: a boundary line, a Content-Type, a
                    // Content-Length equal to the slice size, and the send time in milliseconds,
                    // followed by a blank line before the bytes.
                    String boundary = "--exampleStreamVideoBoundary\r\nContent-Type: image/h264\r\nContent-Length: " + this.currentFrame.length + "\r\n" + "Timestamp: " + System.currentTimeMillis() + "\r\n\r\n";
                    try {
                        this.outputStream.write((boundary).getBytes());
                        this.outputStream.flush();
                        // The slice size is reported as pushed as soon as its header is written,
                        // before any body bytes go out.
                        this.listener.onPushedVideoData(this.currentFrame.length);
                    } catch (SocketException e) {
                        // A socket error on the header goes straight to the listener and stops the
                        // stream; stop runs on the sender thread here, so stopThread does not
                        // wait.
                        if (null != listener) {
                            listener.onVideoStreamStateChanged(StreamState.Error);
                        }

                        stop();

                        return;
                    }
                } catch (Exception e) {

                    // Any other failure is logged and reported but does not stop the sender;
                    // execution falls through to writing the slice body.
                    if (null != listener) {
                        listener.onVideoStreamStateChanged(StreamState.Error);
                    }

                    if (Logger.ERROR) {
                        Logger.e("failed to send video frame!");
                    }
                    if (Logger.ERROR) {
                        Logger.e("EXCEPTION: " + e.toString());
                    }
                    e.printStackTrace();
                }
            }
        }

        // send current frame partially if there is data to send....
        if (null == this.currentFrame) {
            return;
        }

        // make sure one packet is not being too long...
        int dataLimit = 1400;
        // Caps each write at 1400 bytes: for a 3000-byte slice at offset 2800, this gives
        // min(1400, 200) = 200.
        int subSliceSize = Math.min(dataLimit, this.currentFrame.length - this.sliceOffset);

        try {

            int dataPos = this.sliceOffset;
            try {
                this.outputStream.write(this.currentFrame, dataPos, subSliceSize);
            } catch (SocketException e) {
                // This path goes through setVideoState, so the listener hears of it on a separate
                // thread and only if the state changed.
                setVideoState(StreamState.Error);

                stop();

                return;

            }
            dataPos += subSliceSize;

            // data consumed
            this.sliceOffset = dataPos;

            // Once the whole slice is written, a CRLF closes the part and currentFrame is cleared,
            // so the next call starts a new slice.
            if (this.sliceOffset >= this.currentFrame.length) {
                this.outputStream.write("\r\n".getBytes());
                this.outputStream.flush();

                this.currentFrame = null;
                this.chunkBuffer.reset();
            }
        } catch (IOException e) {

            if (Logger.ERROR) {
                Logger.e("failed to send video data!");
            }

            if (Logger.ERROR) {
                Logger.e("EXCEPTION: " + e.toString());
            }
            e.printStackTrace();

            boolean writeError = false;
            boolean carryOnTrying = false;

            // The flags come only from the exception message text. With a listener set, the video
            // state becomes Error in either branch, and the stream is then stopped.
            if (null != e.getMessage() && e.getMessage().contains("ETIMEDOUT") ||
                    null != e.getMessage() && e.getMessage().contains("EPIPE")) carryOnTrying = true;

            if (null != e.getMessage() && e.getMessage().contains("Write error")) writeError = true;

            if (null != listener) {

                if (carryOnTrying || writeError) {
                    setVideoState(StreamState.Error);
                } else {
                    setVideoState(StreamState.Error);
                }
            }

            stop();
        }
    }

    /**
     * Takes the next queued frame without blocking and returns a copy without its first byte; for
     * a 5-byte array, only bytes 1 to 4 are kept. It returns null when the queue is empty.
     */
    public final byte[] pollFrame() {
        byte[] data = videoQueue.poll();
        if(null == data) {
            return null;
        }
        return Arrays.copyOfRange(data, 1, data.length);
    }

    /**
     * Closes whichever sockets exist; a failure is only logged, and the flags are left to
     * reconnect.
     */
    public final void closeSockets() {
        if(Logger.VERBOSE) {
            Logger.v();
        }

        try {
            if (null != spareSocket) spareSocket.close();
            if (null != socket) socket.close();
        } catch (Exception ex) {
            if(Logger.ERROR) {
                Logger.e("failed to close sockets!");
            }
            if(Logger.ERROR) {
                Logger.e("EXCEPTION: " + ex.toString());
            }
            ex.printStackTrace();
        }
    }

    /**
     * Only a real change is stored and reported. Each report runs on a new thread, so callbacks
     * may arrive after this returns and, across quick changes, in any order.
     */
    public final void setVideoState(StreamState state){
        if(videoState != state) {
            videoState = state;
            final StreamState finalState = state;
            Thread thread = new Thread("PUSH-MEDIA-STREAM-VIDEO-STREAM-STATE-CALLBACK") {
                @Override
                public void run() {
                    listener.onVideoStreamStateChanged(finalState);
                }
            };
            thread.start();
        }
    }

    /**
     * Same pattern as setVideoState, applied to the audio state.
     */
    public final void setAudioState(StreamState state) {
        if(audioState != state) {
            audioState = state;
            final StreamState finalState = state;
            Thread thread = new Thread("PUSH-MEDIA-STREAM-AUDIO-STREAM-STATE-CALLBACK") {
                @Override
                public void run() {
                    listener.onAudioStreamStateChanged(finalState);
                }
            };
            thread.start();
        }
    }

    @Override
    public StreamState getVideoStreamState() {
        return videoState;
    }

    @Override
    public StreamState getAudioStreamState() {
        return audioState;
    }

    public final void connect(final URL url, final Headers headers) throws IOException {
        // The guards run under the lock so that only one caller proceeds. connecting stays true
        // after this call, whether it succeeds or throws, so only reconnect opens the path again.
        synchronized(this) {
            if (this.connecting) {
                if(Logger.WARNING) {
                    Logger.w("already preparing, skip!");
                }
                return;
            } else if (this.connected) {
                if(Logger.WARNING) {
                    Logger.w("already done, skip!");
                }
                return;
            }
            this.connecting = true;
        }

        // create pool of buffers
        videoQueue = new LinkedBlockingQueue<>(2);
        this.chunkBuffer = new ByteArrayOutputStream();
        this.pendingSlices = new LinkedList<>();

        // A URL without an explicit port gives -1, so the scheme default is used: 443 for https,
        // 80 for http.
        int port = url.getPort();
        if(port <= 0) {
            port = url.getDefaultPort();
        }

        // The protocol is read from the url field while host and port come from the argument;
        // start passes the field, so the two agree.
        if (this.url.getProtocol().equals("https")) {
            SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            this.socket = (SSLSocket)sf.createSocket(url.getHost(), port);
            ((SSLSocket)this.socket).startHandshake();
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            if (!hv.verify(url.getHost(), ((SSLSocket)this.socket).getSession())) {
                this.socket.close();
                throw new SSLPeerUnverifiedException("host name does not match certificate: " + url.getHost());
            }
        } else if(this.url.getProtocol().equals("http")) {
            this.socket = new Socket(url.getHost(), port);
        } else {
            // Any other scheme logs an error and returns without a socket and without setting
            // connected.
            if(Logger.ERROR) {
                Logger.e("URL contains unsupported protocol!");
            }
            return;
        }

        outputStream = this.socket.getOutputStream();

        final List<String> headersList = new ArrayList<>();
        // The request line carries the URL path and query; the body that follows is the stream of
        // parts written by sendNext.
        headersList.add("POST " + url.getFile() + " HTTP/1.1");
        headersList.add("Host: " + url.getHost());

        if(Logger.DEBUG) {
            Logger.d(headersList.toString());
        }
        if(null != headers) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                // Each value becomes its own header line, so a name with two values is sent twice.
                for (String v : e.getValue()) {
                    headersList.add(e.getKey() + ": " + v);
                }
            }
        }

        // The writer is flushed but not closed, since closing it would close the socket's stream;
        // it encodes with the platform default charset.
        final BufferedWriter wOut = new BufferedWriter(new OutputStreamWriter(outputStream));
        for (final String h : headersList) {
            wOut.append(h).append("\r\n");
        }
        wOut.append("\r\n");
        wOut.flush();

        // Set only after the headers have been sent; this is the flag that later calls to connect
        // check.
        this.connected = true;
    }
}
