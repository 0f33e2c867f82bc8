/*
 * Declares two line-reading methods; CombinedDataInputStream implements both, and its no-argument
 * version returns null.
 */
package com.zenvalin.medialib.audio.parser.io;

import java.io.IOException;

public interface LineReader
{
  public String readNextLine();

  public String readNextLine(boolean printCharacterVals) throws IOException;
}
