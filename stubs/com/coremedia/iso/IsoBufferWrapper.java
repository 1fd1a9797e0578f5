/*
 * Stand-in for the old (pre-1.0) isoparser API (com.coremedia.iso), which no registry serves in
 * this form: written from its one caller, 012_fwrk tv.selridor.fwrk.mp4.pISOMapperClient.
 * Only the members called.
 */
package com.coremedia.iso;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * A file's bytes, mapped read-only.
 */
public class IsoBufferWrapper
{
  final ByteBuffer buffer;

  public IsoBufferWrapper(File file) throws IOException
  {
    try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ))
    {
      buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
    }
  }
}
