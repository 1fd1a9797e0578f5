/*
 * Stand-in for the old (SourceForge) jebml API, which no registry serves: written from its callers
 * in 014_fwrk (pMatroskaFileTrack extends it; pMKVPlugin reads its fields). Only the members
 * called.
 */
package org.ebml.matroska;

/**
 * The values of one TrackEntry.
 */
public class MatroskaFileTrack
{
  public short TrackNo;
  public long TrackUID;
  public byte TrackType;
  public long DefaultDuration;
  public String Name;
  public String Language;
  public String CodecID;
  public byte[] CodecPrivate;

  public short Video_PixelWidth;
  public short Video_PixelHeight;
  public short Video_DisplayWidth;
  public short Video_DisplayHeight;

  public float Audio_SamplingFrequency;
  public float Audio_OutputSamplingFrequency;
  public short Audio_Channels;
  public byte Audio_BitDepth;
}
