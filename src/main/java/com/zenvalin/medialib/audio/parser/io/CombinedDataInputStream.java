package com.zenvalin.medialib.audio.parser.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/** A reader which understands the InputStream classes. */
public class CombinedDataInputStream implements LineReader
{
  public DataInputStream dataStream;

  /**
   * Counts bytes consumed through this reader until getBytesMonitoredAndReset clears it.
   */
  public long bytesMonitored;

  public CombinedDataInputStream(InputStream is)
  {
    // An already buffered stream is not wrapped in a second buffer.
    if(is instanceof BufferedInputStream)
      dataStream = new DataInputStream(is);
    else
      dataStream = new DataInputStream(new BufferedInputStream(is));
    bytesMonitored = 0;
  }

  /**
   * Returns the number of bytes that can be read from this input stream without
   * blocking.
   */
  public int available() throws IOException
  {
    return dataStream.available();
  }

  /**
   * Closes this input stream and releases any system resources associated with
   * the stream.
   */
  public void close() throws IOException
  {
    dataStream.close();
  }

  public long getBytesMonitoredAndReset()
  {
    final long ret = bytesMonitored;
    bytesMonitored = 0;
    return ret;
  }

  public DataInputStream getInputStream()
  {
    return dataStream;
  }

  /**
   * Marks the current position in this input stream. A subsequent call to the
   * reset method repositions this stream at the last marked position so that
   * subsequent reads re-read the same bytes.
   */
  public void mark(int readlimit)
  {
    dataStream.mark(readlimit);
  }

  /**
   * Reads the next byte of data from this input stream. The value byte is
   * returned as an int in the range 0 to 255. If no byte is available because
   * the end of the stream has been reached, an EOFException is thrown.
   */
  public int read() throws IOException
  {
    final int i = dataStream.read();
    // End of stream becomes EOFException, so callers never receive -1 from this method.
    if (i < 0)
      throw new EOFException();
    bytesMonitored += 1;
    return i;
  }

  /** Reads exactly length bytes from this stream into a new byte array */
  public byte[] readFully(int length) throws IOException
  {
    final byte[] b = new byte[length];
    readFully(b);
    return b;
  }

  public int readInt() throws IOException
  {
    // The count is added before reading, so a failed read still counts 4 bytes.
    bytesMonitored += 4;
    return dataStream.readInt();
  }

  /**
   * reads the next line from the stream, saves it into a string, and return it.
   *
   * @throws IOException
   */
  @Override
  public String readNextLine(boolean printCharacterVals) throws IOException
  {
    return readNextLine(false, printCharacterVals);
  }

  public short readShort() throws IOException
  {
    bytesMonitored += 2;
    return dataStream.readShort();
  }

  /**
   * Repositions this stream to the position at the time the mark method was
   * last called on this input stream.
   */
  public void reset() throws IOException
  {
    dataStream.reset();
  }

  /** Skips over and discards n bytes of data from this input stream. */
  public long skip(long n) throws IOException
  {
    long r = dataStream.skip(n);
    if (r >= 0)
      bytesMonitored += r;
    return r;
  }

  /**
   * Skip bytesToSkip bytes from the input stream, waiting for more data if
   * needed.
   *
   * @throws IOException
   *           this exception could be caused if a read returns -1 or if the
   *           server was suddenly halted, or the server timed the connection
   *           out
   */
  public void skipReally(int bytesToSkip) throws IOException
  {
    // Sleeps 50 ms between partial skips so data can arrive before retrying.
    while (bytesToSkip > 0)
    {
      // first try to skip the whole line
      long actualSkipped = skip(bytesToSkip);
      bytesToSkip -= actualSkipped;
      if (actualSkipped == 0 && bytesToSkip > 0)
      {
        // if we didn't skip anything we'll read a single byte
        final long b = read();
        if (b == -1)
          throw new EOFException();

        bytesToSkip -= 1;
      }
      if (bytesToSkip > 0)
      {
        try
        {
          // if we had to read something, we'll wait in case the whole
          // line hasn't appeared yet
          Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException();
        }
      }
    }
  }

  /**
   * reads the next line from the stream, saves it into a string, and return it.
   *
   * @throws IOException
   */
  public String readNextLine(boolean checkForBoundary, boolean printCharacterVals) throws IOException
  {
    final StringBuffer sb = new StringBuffer();
    int b = 0;
    while(true)
    {
      b = read();
      // '\n' ends the line and '\r' is dropped, so neither appears in the result.
      if(b == '\n')
        break;
      if(b != '\r')
        sb.append((char)b);

      if(sb.length() > 2048)
        break;
    }
    if (b < 0)
      throw new EOFException("End of file on stream while reading string");

    if (sb.length() > 2048)
      throw new IOException("the line is too long, read so far: "
              + sb.toString());
    return sb.toString();
  }

  /**
   * Reads an unsigned integer from the stream and returns it as a long
   *
   * @throws IOException
   */
  public long readTimestamp() throws IOException
  {
    final byte[] n = new byte[4];
    readFully(n);

    final int i1 = n[0] & 0xff;
    final int i2 = n[1] & 0xff;
    final int i3 = n[2] & 0xff;
    final int i4 = n[3] & 0xff;

    // The mask keeps the value unsigned, e.g. bytes FF 00 00 01 give 4278190081.
    return ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4) & 0x00000000FFFFFFFFL;
  }

  public void readFully(byte[] b) throws IOException
  {
    readFully(b, 0, b.length);
  }

  public void readFully(byte[] b, int off, int len) throws IOException
  {
    int offset = 0;

    while (offset < len)
    {
      // read may return fewer bytes than asked, so it repeats until len bytes have arrived.
      final int i = read(b, off + offset, len - offset);
      if (i < 0)
        throw new EOFException("end of file reached in readFully");
      offset += i;
    }
  }

  // read until the next newline
  public byte[] readNextLineInBytes() throws IOException
  {
    int i = 0;
    // Starts at 10240 bytes and grows by 1024; the result keeps the '\n', and at end of stream
    // holds what was read, possibly nothing.
    byte[] b = new byte[1024 * 10];
    for (; true; i++)
    {
      try
      {
        b[i] = (byte) read();
      }
      catch (EOFException e)
      {
        break;
      }
      if (b[i] == '\n')
      {
        i += 1;
        break;
      }
      // expand array
      if (i + 1 >= b.length)
      {
        final byte[] oldArray = b;
        b = new byte[b.length + 1024];
        System.arraycopy(oldArray, 0, b, 0, oldArray.length);
      }
    }
    final byte[] newArray = new byte[i];
    System.arraycopy(b, 0, newArray, 0, i);
    return newArray;
  }

  /**
   * Discards bytes up to the next newline; more than 2048 bytes without one throws.
   */
  public void skipBytes() throws IOException
  {
    int i = 0;
    final byte[] b = new byte[2048];
    while (true)
    {
      final int c = read();

      if (c == '\n')
      {
        if (c < 0)
          throw new EOFException("End of file on stream while reading string");
        return;
      }

      b[i] = (byte) c;
      i++;

      if (i == 2048)
        throw new IOException("the line is too long");
    }
  }

  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    int i = dataStream.read(b, off, len);
    if (i >= 0)
      bytesMonitored += i;
    return i;
  }

  @Override
  public String readNextLine()
  {
    // Always returns null; use the overloads that take arguments to read lines.
    return null;
  }
}
