package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;

public class pFFMPEGUtil {
  
  private pFFMPEGUtil() {}

  /**
   * Converts a bit rate with a unit suffix such as <tt>kbps</tt>, <tt>kb/s</tt>, <tt>mbps</tt> or <tt>gb/s</tt>
   * into the short form with a single unit letter.
   * 
   * @return a converted metadata value like <tt>400k</tt>, or the given value if it has no known unit.
   */
  public static String parseMetadataBitRate(final String p_value) {
    // Example: "400kbps" gives offset 0 and end 7. The capacity is 7 - 3 - 0 = 4, exactly "400k":
    // the digits plus one unit letter. Leading and trailing blanks are skipped through the
    // offsets.
    if (pString.isValid(p_value)) {
      final int i_offset = pStringUtil.trimStart(p_value);
      final int i_end = pStringUtil.trimEnd(p_value);
      if (pString.endsWith(true, p_value, i_offset, i_end, "kbps") || pString.endsWith(true, p_value, i_offset, i_end, "kb/s")) {
        final pBaseStringBuilder i_result = new pBaseStringBuilder(i_end - 3 - i_offset);
        i_result.appendTrim(p_value, i_offset, i_end - "kbps".length());
        i_result.append('k');
        return i_result.toString();
      } else if (pString.endsWith(true, p_value, i_offset, i_end, "mbps") || pString.endsWith(true, p_value, i_offset, i_end, "mb/s")) {
        final pBaseStringBuilder i_result = new pBaseStringBuilder(i_end - 3 - i_offset);
        i_result.appendTrim(p_value, i_offset, i_end - "mbps".length());
        i_result.append('m');
        return i_result.toString();
      } else if (pString.endsWith(true, p_value, i_offset, i_end, "gbps") || pString.endsWith(true, p_value, i_offset, i_end, "gb/s")) {
        final pBaseStringBuilder i_result = new pBaseStringBuilder(i_end - 3 - i_offset);
        i_result.appendTrim(p_value, i_offset, i_end - "gbps".length());
        i_result.append('g');
        return i_result.toString();
      }
    }
    // Null, invalid or unit-less values are returned unchanged.
    return p_value;
  }
  
  /**
   * Create a cropping instruction for libav/ffmpeg for media with an odd width or height.
   * 
   * @param p_prefix will be placed before the cropping command
   * @param i_dim the dimension of the media, may be <code>null</code>
   * @return the cropping instruction, or an empty string if no cropping is needed
   */
  static public String getCroppingArg(final String p_prefix, Dimension i_dim) {
    // Only an odd side is cropped, and it is rounded down to a multiple of 4: 1921 becomes 1920
    // and 719 becomes 716. Even sides stay as they are, even when not a multiple of 4.
    if (i_dim == null) {
      return ""; // return an empty string
    } else if (i_dim.width % 2 != 0 && i_dim.height % 2 != 0) {
      int w = i_dim.width;
      while (w % 4 != 0) {
        --w;
      } // while

      int h = i_dim.height;
      while (h % 4 != 0) {
        --h;
      } // while

      return p_prefix + "crop=" + w + ':' + h + ":0.0";
    } else if (i_dim.width % 2 != 0) {
      int w = i_dim.width;
      while (w % 4 != 0) {
        --w;
      } // while

      return p_prefix + "crop=" + w + ':' + i_dim.height + ":0.0";
    } else if (i_dim.height % 2 != 0) {
      int h = i_dim.height;
      while (h % 4 != 0) {
        --h;
      } // while

      return p_prefix + "crop=" + i_dim.width + ':' + h + ":0.0";
    } else {
      return ""; // return an empty string
    } // else
  } // getCroppingArg

  
}
