/*
 * Pulls an audio stream over a raw HTTP or HTTPS socket. init stores the URL, headers and
 * listener. start spawns a thread that connects, writes a hand-built GET request and wraps the
 * response in a multipart parser. startReading then runs a second thread that pulls frames into
 * the listener until a stop is requested or the parser stops. State moves from None to Off on
 * init, then to Preparing and On, and back to Off; every change is reported to the listener.
 * Loading the class also replaces the process-wide default HTTPS socket factory.
 */
package com.zenvalin.medialib.streaming.in;

import android.os.SystemClock;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.medialib.audio.parser.MultipartAudioStreamParser;
import com.zenvalin.medialib.audio.parser.io.DecoderException;
import com.zenvalin.medialib.audio.parser.net.Headers;
import com.zenvalin.medialib.streaming.TrustManagerBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class HttpPullAudioStreamImpl implements HttpPullAudioStream {
/* CONSTS **************************************************************************************/
    // init SSL context
    static {
        // Runs once at class load and installs trust managers from TrustManagerBuilder as the
        // default factory for every HttpsURLConnection in the process; openConnection also takes
        // its factory from here. A failure is only logged, which leaves the previous default in
        // place.
        try {
            SSLContext sslCtx = SSLContext.getInstance("SSL"); //NoSuchAlgorithmException
            sslCtx.init(null, new TrustManagerBuilder()
                    .buildArray(),
                    new SecureRandom()); //KeyManagementException
            HttpsURLConnection.setDefaultSSLSocketFactory(sslCtx.getSocketFactory());
        } catch(Exception e) {
            if(Logger.ERROR) Logger.e("Failed to set SSL context!");
            if(Logger.ERROR) Logger.e("EXCEPTION: " + e.toString());
            e.printStackTrace();
        }
    }

/* FIELDS **************************************************************************************/
    public HttpPullAudioStreamImpl self;
    /**
     * Stays None until init; afterwards it is changed only through updateState.
     */
    public State state = State.None;
    public Listener listener;
    public URL url;
    public Headers headers;
    public Socket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Created by openConnection on each start, so it is null until the first connection is opened.
     */
    public MultipartAudioStreamParser parser;
/*variables:preconditions*/
    public boolean initialized = false;
/*variables:socket-thread*/
    public volatile boolean running, stopRequested;

/* PUBLIC-METHODS ******************************************************************************/
    @Override
    public synchronized State getState() {
        return state;
    }

    @Override
    public synchronized void init(URL _url, Headers _headers, Listener _listener) {
        if(initialized) {
            if(Logger.ERROR) Logger.e("already initialized!");
            return;
        }
        if(Logger.VERBOSE) Logger.v(String.format(Locale.US,
                "_url=%s, _headers=%s",
                _url.toString(),
                String.valueOf(_headers)));

        url = _url;
        headers = _headers;
        listener = _listener;
        state = State.Off;
        // The anonymous threads synchronize on self because inside them this refers to the Thread,
        // so self gives them the same monitor as the synchronized methods.
        self = this;

        initialized = true;
    }

    @Override
    public synchronized void start() {
        if(!initialized) {
            if(Logger.ERROR) Logger.e("not initialized!");
            return;
        }
        // Cleared before the worker starts, so a stop issued before this start does not end the
        // new read loop.
        stopRequested = false;

        new Thread("PULL-AUDIO-STREAM-PREPARE") {
            @Override
            public void run() {
                // Rejecting Preparing and On under the lock means a second start call while
                // connecting or streaming leaves the first connection alone.
                synchronized(self) {
                    // check if we're already preparing or on
                    if(state == HttpPullAudioStream.State.Preparing) {
                        if(Logger.WARNING) Logger.w("already preparing, ignore");
                        return;
                    } else if(state == HttpPullAudioStream.State.On) {
                        if(Logger.WARNING) Logger.w("already \"on\", ignore");
                        return;
                    }

                    updateState(HttpPullAudioStream.State.Preparing);
                }

                // Connecting runs outside the lock, so getState and stop are not blocked by a slow
                // handshake.
                try {
                    //connect then start reading
                    openConnection();
                    startReading();
                } catch(Exception e) {
                    if(Logger.ERROR) Logger.e("failed to prepare for audio streaming!");
                    if(Logger.ERROR) Logger.e("EXCEPTION: " + e);
                    e.printStackTrace();

                    // Dropping back to Off lets a later start retry, because the guard above
                    // rejects only Preparing and On.
                    closeSocketAsync();
                    updateState(HttpPullAudioStream.State.Off);
                }
            }
        }.start();
    }

    @Override
    public synchronized void stop() {
        if(!initialized) {
            if(Logger.ERROR) Logger.e("not initialized!");
            return;
        }
        if(Logger.VERBOSE) Logger.v();

        // Closing the socket makes a blocked read in the reader thread fail, which ends its loop;
        // waitForStop then polls until that thread clears running.
        closeParser();
        closeSocketAsync();
        waitForStop();
        // If the reader's finally block has already set Off, this call notifies nothing, because
        // updateState fires only on a change.
        updateState(State.Off);
    }

/* HELPER-METHODS ******************************************************************************/
    public final void openConnection() throws IOException {
        int port = url.getPort();
        if(port <= 0)
            port = url.getDefaultPort();

        if(url.getProtocol().equals("https")) {
            socket = (SSLSocket)HttpsURLConnection
                    .getDefaultSSLSocketFactory()
                    .createSocket(
                            url.getHost(),
                            port); //IOException
            ((SSLSocket)socket).startHandshake(); //IOException
            // A raw SSLSocket handshake does not check the hostname, so it is checked here; the
            // exception thrown on a mismatch makes start's catch return the state to Off.
            if(!HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(url.getHost(), ((SSLSocket)socket).getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Hostname " + url.getHost() + " not verified");
            }
        } else if(url.getProtocol().equals("http")) {
            socket = new Socket(url.getHost(), port); //IOException
        } else {
            if(Logger.ERROR) Logger.e("URL contains unsupported protocol!");
            throw new IOException("unsupported protocol: " + url.getProtocol());
        }

        inputStream = socket.getInputStream(); //IOException
        outputStream = socket.getOutputStream(); //IOException

        List<String> requestHeaders = new ArrayList<String>();
        requestHeaders.add("GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.1");
        requestHeaders.add("Host: " + url.getHost());
        // Each value of a multi-valued header is written as its own header line.
        if(headers != null)
            for(Map.Entry<String, List<String>> entry: headers.entrySet())
                for(String value: entry.getValue())
                    requestHeaders.add(entry.getKey() + ": " + value);

        // The writer is flushed but not closed, because closing it would close the socket's output
        // stream; the final empty line ends the request head.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        for(String header: requestHeaders)
            writer.append(header).append("\r\n"); //IOException
        writer.append("\r\n"); //IOException
        writer.flush(); //IOException

        MultipartAudioStreamParser.Listener parserListener = new MultipartAudioStreamParser.Listener() {
            @Override
            public void onParsedAudioData(byte[] data) {
                if(Logger.VERBOSE) Logger.v(data.length + " bytes");
                listener.onNewFrame(data);
            }

            @Override
            public void onSocketTimeout() {
                if(Logger.VERBOSE) Logger.v();
                listener.onConnectionTimedOut();
            }
        };
        // The response body is parsed as multipart content split on the fixed boundary
        // "audioboundary".
        parser = new MultipartAudioStreamParser(
                inputStream, "audioboundary", true, parserListener);
    }

    public final void startReading() {
        if(Logger.VERBOSE) Logger.v();
        new Thread("PULL-AUDIO-STREAM") {
            @Override
            public void run() {
                synchronized(self) {
                    // The running flag, checked and set under the lock, keeps a single read loop
                    // per instance.
                    if(running) {
                        if(Logger.WARNING) Logger.w("already running, ignore");
                        return;
                    }

                    running = true;
                }

                try {
                    // If stop came before this thread ran, the state never reports On.
                    if(!stopRequested)
                        updateState(HttpPullAudioStream.State.On);

                    // A DecoderException from one frame is only logged and the loop goes on; any
                    // other exception ends the loop in the outer catch.
                    while(!stopRequested && parser._keepRunning) {
                        try {
                            // read one audio frame from socket
                            parser.getNextObject();
                        } catch(DecoderException e) {
                            if(Logger.ERROR) Logger.e("DECODER-EXCEPTION: " + e.toString());
                            e.printStackTrace();
                        }

                        // Each iteration reads one object and then pauses 10 ms.
                        SystemClock.sleep(10); // give other threads a chance to work
                    }
                } catch(Exception e) {
                    if(Logger.ERROR) Logger.e("EXCEPTION: " + e.toString());
                    e.printStackTrace();
                } finally {
                    // Clearing running here releases waitForStop, and the state always ends as Off
                    // however the loop exited.
                    closeSocketAsync();

                    running = false;
                    updateState(HttpPullAudioStream.State.Off);
                }
            }
        }.start();
    }

    /**
     * The parser is null only when no start has reached the end of openConnection.
     */
    public final void closeParser() {
        if(parser == null) {
            if(Logger.VERBOSE) Logger.v("can't close multiparser, object does not exist!");
            return;
        }

        if(Logger.VERBOSE) Logger.v("closing multiparser...");
        parser.disconnect();
        if(Logger.VERBOSE) Logger.v("done!");
    }

    public final void waitForStop() {
        if(Logger.VERBOSE) Logger.v("stopping thread...");
        stopRequested = true;

        // Polls every 50 ms with no timeout while stop holds the monitor; it returns at once if no
        // reader thread is running.
        while(running)
            SystemClock.sleep(50);
        if(Logger.VERBOSE) Logger.v("done!");
    }

    public final void closeSocketAsync() {
        // Closing happens on a separate thread so the caller does not wait on close calls.
        new Thread("...-CLOSE-SOCKET") {
            @Override
            public void run() {
                if(Logger.VERBOSE) Logger.v("closing socket...");

                if(inputStream != null)
                    try {
                        inputStream.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }

                // The isClosed check matters because both stop and the reader's finally block can
                // request a close for the same socket.
                if(socket != null && !socket.isClosed())
                    try {
                        socket.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }

                if(Logger.VERBOSE) Logger.v("done!");
            }
        }.start();
    }


    /**
     * Not synchronized, so the listener is called on whichever thread changed the state: the start
     * worker, the reader or the caller of stop.
     */
    public final void updateState(State _state) {
        if(_state != state) {
            state = _state;
            listener.onStateChanged(state);
        }
    }
}
