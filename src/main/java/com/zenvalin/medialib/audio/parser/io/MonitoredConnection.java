package com.zenvalin.medialib.audio.parser.io;

/**
 * Each call resets the count, so repeated calls give traffic per interval.
 */
public interface MonitoredConnection
{
  /**
   * Returns the number of bytes read so far and resets the count.
   *
   * @return the number of bytes read since the last call
   */
  long getBytesMonitoredAndReset();
}
