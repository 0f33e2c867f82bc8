package com.zenvalin.medialib.audio.parser.io;

import java.io.InputStream;

/**
 * An inputStream whose number of bytes read can be monitored.
 */
public class MonitoredInputStream implements MonitoredConnection
{
  /** The wrapped input stream where incoming data is read from. */
  public CombinedDataInputStream _inputStream;

  public MonitoredInputStream(InputStream inStream)
  {
    // With a null stream, _inputStream stays null and getBytesMonitoredAndReset returns 0.
    if (inStream != null)
      _inputStream = new CombinedDataInputStream(inStream);
  }

  @Override
  public void finalize() throws Throwable
  {
    // Closing the DataInputStream also closes the stream passed to the constructor.
    if (_inputStream != null)
      _inputStream.close();
    super.finalize();
  }

  @Override
  public long getBytesMonitoredAndReset()
  {
    if (_inputStream == null)
      return 0;
    return _inputStream.getBytesMonitoredAndReset();
  }
}
