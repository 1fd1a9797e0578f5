/*
 * Extends the library's track record with enabled, default and forced flags and prints a track as
 * tab-indented lines. toString shows the common fields, then video sizes only for video tracks and
 * audio details only for audio tracks. It skips an output sampling frequency of 0 and a bit depth
 * of 0. The static helpers turn a signed long UID into its unsigned 64-bit value and format
 * milliseconds as whole seconds plus a clock string.
 */
package tv.selridor.fwrk.matroska;

import java.math.BigInteger;

import org.ebml.matroska.MatroskaDocType;
import org.ebml.matroska.MatroskaFileTrack;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDuration;

public class pMatroskaFileTrack
   extends MatroskaFileTrack
{
  public static final pMatroskaFileTrack[] OBJECT_EMPTY_ARRAY = new pMatroskaFileTrack[0];

  /**
   * Package-private, so code in this package sets them; this class only reads them. A new track
   * starts enabled, not default and not forced.
   */
  boolean     m_enabled = true;
  boolean      m_default = false;
  boolean       m_forced = false;

  public pMatroskaFileTrack()
  { // constructor
  } // constructor

  ///////////////////////////////////////////////////////////////////////////
  // Instance Methods

  public boolean isDefault()
  { // isDefault
    return m_default;

  } // isDefault

    public boolean isForced()
  { // isForced
    return m_forced;

  } // isForced

  public String toString()
  { // toString
    String s = new String();

    s += "\t\tTrackNo: " + TrackNo + "\n";
    s += "\t\tTrackUID: " + TrackUID + "\n";
    s += "\t\tTrackType: " + MatroskaDocType.TrackTypeToString(TrackType) + "\n";
    s += "\t\tDefaultDuration: " + DefaultDuration + "ns per block\n";

    s += "\t\tName: " + Name + "\n";
    s += "\t\tLanguage: " + Language + "\n";
    s += "\t\tCodecID: " + CodecID + "\n";
    if (CodecPrivate != null)
        s += "\t\tCodecPrivate: " + CodecPrivate.length + " byte(s)" + "\n";

    if (TrackType == MatroskaDocType.track_video)
    {
      s += "\t\tPixelWidth: " + Video_PixelWidth + "\n";
      s += "\t\tPixelHeight: " + Video_PixelHeight + "\n";
      s += "\t\tDisplayWidth: " + Video_DisplayWidth + "\n";
      s += "\t\tDisplayHeight: " + Video_DisplayHeight + "\n";
    }

    if (TrackType == MatroskaDocType.track_audio)
    {
      s += "\t\tSamplingFrequency: " + Audio_SamplingFrequency + "\n";
      if (Audio_OutputSamplingFrequency != ((float)0.0))
      	s += "\t\tOutputSamplingFrequency: " + Audio_OutputSamplingFrequency + "\n";
      s += "\t\tChannels: " + Audio_Channels + "\n";
      if (Audio_BitDepth != 0)
      	s += "\t\tBitDepth: " + Audio_BitDepth + "\n";
    }

    s += "\t\tenabled: " + m_enabled + "\n";
    s += "\t\tdefault: " + m_default + "\n";
    s += "\t\tforced: " + m_forced + "\n";

    s += "\t\tTrack_UID: " + getTrackUID() + "\n";

    return s;

  } // toString

  public BigInteger getTrackUID()
  { // getTrackUID
                 
      // Delegates to the static form so that instance and list printing give the same unsigned
      // value.
      return getTrackUID(TrackUID);
  } // getTrackUID

  public boolean isEnabled()
  { // isEnabled
    return m_enabled;

  } // isEnabled


  static public java.math.BigInteger getTrackUID(long p_id)
  { // getTrackUID
    // Reads the long as a 64-bit two's-complement pattern. With a bit length of 64, every long
    // falls inside the accepted range.
    return parseBigIntegerPositive(p_id,64);

  } // getTrackUID
  static public java.math.BigInteger parseBigIntegerPositive(long num, int bitlen)
  { // parseBigIntegerPositive
      
      if (bitlen < 1)
          throw new RuntimeException("Bad bit length:" + pString.toString(bitlen));
      
      // bref is 2^bitlen, the exclusive upper bound, and also the amount added to a negative
      // input.
      BigInteger bref = BigInteger.ONE.shiftLeft(bitlen);
      // The value is built from its decimal text, which keeps the sign.
      BigInteger b = new BigInteger(pString.toString(num));
      // Wraps a negative value up by 2^bitlen: with num -200 and bitlen 8, -200 + 256 gives 56.
      if (b.compareTo(BigInteger.ZERO) < 0)
          b = b.add(bref);
      // Anything still outside [0, 2^bitlen) throws; with num 300 and bitlen 8, 300 is not below
      // 256, so it fails.
      if ((b.compareTo(bref) < 0) && (b.compareTo(BigInteger.ZERO) >= 0))
          return b;
      throw new RuntimeException("Out of range: " + pString.toString(num));

  } // parseBigIntegerPositive

  static public String toDurationString(long p_ms)
  { // toDurationString
    // Integer division drops the remainder: 125999 ms prints as "125sec (" followed by the clock
    // string for 125 and ")".
    return p_ms / 1000 + "sec (" +
           pDuration.toClockString(p_ms / 1000) + ")";

  } // toDurationString

  ///////////////////////////////////////////////////////////////////////////

} // pMatroskaFileTrack
