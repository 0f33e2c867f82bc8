package com.zenvalin.medialib.audio.parser;

import android.util.Log;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.medialib.audio.parser.io.DecoderException;
import com.zenvalin.medialib.audio.parser.io.MonitoredInputStream;
import com.zenvalin.medialib.audio.parser.io.bytes.Base64;
import com.zenvalin.medialib.audio.parser.io.bytes.ByteOperations;
import com.zenvalin.medialib.audio.parser.net.Headers;
import com.zenvalin.medialib.audio.parser.net.mime.ContentType;
import com.zenvalin.medialib.audio.parser.net.mime.ContentTypeInfo;
import com.zenvalin.medialib.audio.parser.net.mime.Mimetype;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class parses incoming MIME multipart streams.
 */

public class MultipartAudioStreamParser extends MonitoredInputStream
{
  public Listener listener;
  public byte[] _buffer;
  public final String boundaryMarker;
  public final boolean blocking;
  public boolean useHeaderLength;
  public int lastObjectLength;
  public String lengthHeaderName;
  public final String[] lengthHeaderNames = { "content-length", "datalen" };
  public boolean _keepRunning = true;

  /**
   * Construct a MultipartAudioStreamParser, reading from the specified stream.
   *
   * @param input    the stream to parse.
   * @param boundary the multipart boundary of the stream
   * @param blocking if true, reading waits for data instead of returning when
   *                 no data is available
   */
  public MultipartAudioStreamParser(InputStream input, String boundary, boolean blocking, Listener listener) throws IOException
  {
    super(input);
    if (boundary == null)
      throw new IOException("the boundary is not set");
    // Boundary lines in the body begin with "--" plus the boundary; readUntilBoundary matches each
    // line's start against this.
    boundaryMarker = "--" + boundary;
    this.blocking = blocking;
    useHeaderLength = true;
    // -1 means no object has been read yet; readUntilBoundary only shrinks its buffer once this is
    // positive.
    lastObjectLength = -1;
    _keepRunning = true;
    this.listener = listener;
  }

  /**
   * A failed write closes the file and rethrows; a failure to open the file throws too.
   */
  public static void saveFileFromBytes(String destinationFile, byte[] buffer) throws IOException {
    FileOutputStream fos = new FileOutputStream(new File(destinationFile));
    try {
      fos.write(buffer, 0, buffer.length);
    } catch (IOException e1) {
      try { fos.close(); } catch (Exception e) {}
      throw e1;
    }
    fos.close();
  }

  /**
   * Subclasses may override this method to create parsed objects not defined by
   * the {@link Mimetype} enum.
   */
  public Object createObject(final Headers headers, final int len, final long timestamp) throws DecoderException
  {
    final ContentTypeInfo contentType = getContentType(headers);
    // The content type is parsed before this check, so a bad Content-Type header throws even for
    // an empty part.
    if (len < 1)
      return null;

    byte[] objectBytes = getObjectBytes(headers, len);
    // OCTET, G711_ALAW and unknown types all return the raw, base64-decoded bytes.
    Object ret = objectBytes; // in case it is not defined by the enum below
    switch(contentType.getMimeType())
    {
      case TEXT:
        final String charset = contentType.getParameter("charset");
        try
        {
          // The charset match ignores case; any other value is decoded as US-ASCII.
          if (charset != null && charset.equalsIgnoreCase("UTF-8"))
            ret = new String(objectBytes, "UTF-8");
          else
            ret = new String(objectBytes, "US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
          if (Logger.ERROR)
            Logger.e("Problem decoding text object:" + e.toString());
        }
        break;

      case OCTET:
        // return the byte array
        break;

      case G711_ALAW:
        // After disconnect clears _keepRunning, parsed audio is no longer passed to the listener.
        if(_keepRunning)
          listener.onParsedAudioData(objectBytes);
        break;

      default:
        if (Logger.DEBUG)
          Logger.d("Unknown type. Cannot parse content type: \"" + headers.getFirst("Content-Type") + "\"");
    }
    return ret;
  }

  public void disconnect() {
    try {
      Log.e("CLOSING","MultipartStreamParserMobile - closing start");
      // The flag is cleared before closing so that read loops checking it stop.
      _keepRunning = false;
      _inputStream.close();
      Log.e("CLOSING","MultipartStreamParserMobile - closing end");
    }
    catch (IOException e) {
      if (Logger.ERROR) Logger.e("error while disconnecting: " + e.toString());
    }
  }

  public final int parseContentLength(final Headers headers)
  {
    // After the first match, only that header name is checked; the other candidate names are
    // ignored for later parts.
    final String name = lengthHeaderName;
    if (name == null)
    {
      for (int i = 0; i < lengthHeaderNames.length; i++)
      {
        final String lenStr = headers.getFirst(lengthHeaderNames[i]);
        if (lenStr != null)
        {
          lengthHeaderName = lengthHeaderNames[i];
          // A non-numeric value throws NumberFormatException, which getNextObject does not catch.
          return Integer.parseInt(lenStr.trim());
        }
      }
    }
    else
    {
      if (headers.containsKey(name))
        return Integer.parseInt(headers.getFirst(name).trim());
    }
    return -1;
  }

  public ContentTypeInfo getContentType(final Headers headers) throws DecoderException
  {
    ContentTypeInfo type;
    try
    {
      type = ContentType.parseContentType(headers, true);
    }
    catch(IOException e) {throw new DecoderException(e.toString());}

    if(type == null)
      type = new ContentTypeInfo(Mimetype.OCTET); // default type
    return type;
  }

  /**
   * blocks until the next object is retrieved
   *
   * @throws DecoderException if there were any problems with this stream.If this
   *                          exception is thrown, it can be assumed that the stream is
   *                          now dead.
   */
  public Object getNextObject() throws DecoderException
  {
    try
    {
      String line = null;
      // Skips blank lines between parts; in non-blocking mode it stops as soon as no bytes are
      // available.
      while (_keepRunning)
      {
        if (!blocking && _inputStream.available() == 0)
          break;

        line = _inputStream.readNextLine(false, _keepRunning);
        // A null line also ends the loop, and the check below then returns null.
        if (line == null || line.length() != 0)
          break;
      }

      if (line == null || line.length() == 0)
        return null; // non-blocking just returned with no objects available

      // this part reads and parses the header to determine what the
      // content type is, and how long it is.
      String previousLine = "";
      final Headers headers = new Headers();

      do
      {
        // A line starting with a tab continues the previous header; it is joined to that line and
        // added again with the flag set.
        if (line.startsWith("\t"))
        {
          line = previousLine + line.trim();
          headers.addRawHeaderLine(line, true);
        }
        else
          headers.addRawHeaderLine(line);

        previousLine = line;

        if(!_keepRunning)
          break;

        line = _inputStream.readNextLine(false, _keepRunning);
      } while (line != null && line.length() > 0);

      int len = -1;

      // Once a part has no length header, useHeaderLength stays false and every later part is read
      // up to the boundary.
      if(useHeaderLength)
        len = parseContentLength(headers);

      long timestamp = System.currentTimeMillis();
      if (headers.containsKey("timestamp"))
        timestamp = Long.parseLong(headers.getFirst("timestamp").trim());

      // A zero-length part is skipped by recursion, so each skipped part adds a stack frame.
      if (len == 0)
        return getNextObject();

      if (len < 0)
      {
        useHeaderLength = false;
        len = readUntilBoundary();
      }
      else
        readFixedBytes(len);

      // readUntilBoundary returns 0 when non-blocking with no data, or when the boundary comes at
      // once.
      if (len <= 0)
        return getNextObject(); // we got something weird, just try again

      lastObjectLength = len;
      return createObject(headers, len, timestamp);
    }
    catch(IOException e)
    {
       // A timeout is detected only by "ETIMEDOUT" in the message; the listener is told before
       // disconnecting.
       if (e.getMessage() != null && e.getMessage().contains("ETIMEDOUT"))
       {
         assert listener != null;
         listener.onSocketTimeout();
       }

      if (Logger.ERROR) Logger.e("disconnecting, error while reading next object: " + e.getMessage());
      disconnect();
    }
    // After an IOException the parser is disconnected and the boundary marker string is returned
    // instead of an object.
    return boundaryMarker;
  }

  /**
   * Copies the object bytes out of the buffer and strips any base64 encoding.
   */
  public byte[] getObjectBytes(final Headers headers, final int len)
  {
    final byte[] objectBytes = new byte[len];
    // Only the first len bytes are copied, because the buffer is usually larger than the object.
    System.arraycopy(_buffer, 0, objectBytes, 0, len);

    final String encoding = headers.getFirst("Content-Transfer-Encoding");
    final byte[] b;
    // Decoding only happens when the trimmed header is exactly "base64", compared
    // case-sensitively.
    if(encoding != null && "base64".equals(encoding.trim()))
      b = Base64.decodeBase64(objectBytes);
    else
      b = objectBytes;
    return b;
  }

  /**
   * Reads a fixed number of bytes into the buffer.
   */
  public final void readFixedBytes(final int len) throws IOException
  {
    // Objects larger than 1,000,000 bytes are rejected before any buffer is allocated.
    if (len > 1000000)
      throw new IOException("the object length " + len + " exceeds 1000000 bytes");

    // Sized 20% above need, e.g. len 1000 gives 1200; a 4000-byte buffer for len 1000 is over
    // three times larger, so it is replaced by 1200.
    if (_buffer == null || _buffer.length < len)
      _buffer = new byte[(int) (len * 1.2)];
    else if (_buffer.length > len * 3) // shrink an oversized buffer
      _buffer = new byte[(int) (len * 1.2)];

    _inputStream.readFully(_buffer, 0, len);
  }

  /**
   * Read until boundary.
   *
   * @return int the number of bytes read.
   * @throws IOException
   */
  public final int readUntilBoundary() throws DecoderException, IOException
  {
    // no content length was given
    final byte[] boundaryBytes = boundaryMarker.getBytes("US-ASCII");

    /*
     * Read until we find a matching boundary. Collect all bytes into the
     * buffer, and grow as needed.
     */
    boolean sawBoundary = false;
    int bufferOffset = 0;

    // Starts at 9000 bytes; with a last object of 1000 bytes, a buffer above 3000 is cut to 1200.
    if (_buffer == null)
      _buffer = new byte[9000];
    else if (lastObjectLength > 0 && _buffer.length > lastObjectLength * 3)
      _buffer = new byte[(int) (lastObjectLength * 1.2)];

    int i = 0;
    long t = 0;
    boolean sleeping = false;
    while (sawBoundary == false)
    {
      // In blocking mode, missing data only records the time, and the line read below waits for
      // bytes.
      if (_inputStream.available() == 0)
      {
        if (!blocking)
          break;
        t = System.currentTimeMillis();
        sleeping = true;
      }

      if (sleeping)
      {
        sleeping = false;
        final long now = System.currentTimeMillis();
        final long waiting = now - t;
        if (waiting > 1000 && Logger.DEBUG)
          Logger.d("there were no more bytes available for " + waiting
                  + " ms");
      }
      // each time, read until we get to a newline
      byte[] b = _inputStream.readNextLineInBytes();

      // check to see if we got the boundary
      if (boundaryBytes != null // we may not have a boundary yet
              && ByteOperations.checkBytes(b, 0, boundaryBytes))
        sawBoundary = true;
      else
      {
        // Stored lines keep their trailing newline, so the returned length includes the line break
        // before the boundary.
        if (bufferOffset + b.length > _buffer.length)
        {
          // if we don't have room, then we grow the buffer to the
          // required size
          final byte[] old = _buffer;
          final byte[] grown = new byte[bufferOffset + b.length];
          // Grows to exactly the bytes needed so far, and fails once that would pass 1,000,000.
          if (grown.length > 1000000)
            throw new DecoderException("could not find the boundary in the next 1000000 bytes");
          System.arraycopy(old, 0, grown, 0, old.length);
          _buffer = grown;
        }
        System.arraycopy(b, 0, _buffer, bufferOffset, b.length);
        bufferOffset += b.length;
      }
    }

    // i stays 0, so this copies the whole buffer and the result equals bufferOffset.
    final byte[] trimmedBuffer = new byte[_buffer.length - i];
    System.arraycopy(_buffer, i, trimmedBuffer, 0, _buffer.length - i);
    _buffer = trimmedBuffer;

    return bufferOffset - i; // don't include the boundary in the length
  }

  // region Parser Listener
  public interface Listener {
    void onParsedAudioData(byte[] audioBytes);
    void onSocketTimeout();
  }
  //endregion
}
