/*
 * Helpers that turn media metadata into ffmpeg-style arguments. A bit-rate string with a unit
 * suffix becomes a number with a one-letter unit, and odd frame dimensions become a crop filter
 * argument.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;

import tv.selridor.ptools.lang.util.pStringBuilderUtil;
import tv.selridor.ptools.string.pString;

public class pFFMPEGUtil {
    private pFFMPEGUtil() {
        // prevent instantiation
    }

    /**
     * Strips a trailing kbps, kb/s, mbps, mb/s, gbps or gb/s and appends k, m or g to the trimmed
     * number, e.g. " 128 kb/s " becomes "128k". Each suffix is four characters, so cutting
     * "kbps".length() also works for the slash forms. Any other input, null included, is returned
     * unchanged.
     */
    public static String parseMetadataBitRate(String p_value) {
        if (pString.isValid(p_value)) {
            int i_offset = pString.trimStart(p_value);
            int i_end = pString.trimEnd(p_value);
            if (pString.endsWith(true, p_value, i_offset, i_end, "kbps")
                    || pString.endsWith(true, p_value, i_offset, i_end, "kb/s")) {
                StringBuilder i_result = new StringBuilder(i_end - 3 - i_offset);
                pStringBuilderUtil.appendTrim(i_result, p_value, i_offset, i_end - "kbps".length());
                i_result.append('k');
                return i_result.toString();
            } else if (pString.endsWith(true, p_value, i_offset, i_end, "mbps")
                    || pString.endsWith(true, p_value, i_offset, i_end, "mb/s")) {
                StringBuilder i_result = new StringBuilder(i_end - 3 - i_offset);
                pStringBuilderUtil.appendTrim(i_result, p_value, i_offset, i_end - "mbps".length());
                i_result.append('m');
                return i_result.toString();
            } else if (pString.endsWith(true, p_value, i_offset, i_end, "gbps")
                    || pString.endsWith(true, p_value, i_offset, i_end, "gb/s")) {
                StringBuilder i_result = new StringBuilder(i_end - 3 - i_offset);
                pStringBuilderUtil.appendTrim(i_result, p_value, i_offset, i_end - "gbps".length());
                i_result.append('g');
                return i_result.toString();
            }
        }
        return p_value;

    }
    
    /**
     * When the width or height is odd, that side is lowered to the next multiple of 4 and a crop
     * argument is returned. For example, 1281x720 gives p_prefix + "crop=1280:720:0.0", and
     * 1279x719 gives 1276:716. Two even sides or a null dimension return an empty string, and an
     * even side is left as it is.
     */
    public static String getCroppingArg(String p_prefix, Dimension i_dim) {
        int w, h;
        if (i_dim != null) {
            if (i_dim.width%2 != 0 && i_dim.height%2 != 0) {
                for (w = i_dim.width; w%4 != 0; w--) {}
                for (h = i_dim.height; h%4 != 0; h--) {}
                return p_prefix + "crop=" + w + ':' + h + ":0.0";       
            } else if (i_dim.width%2 != 0) {
                for (w = i_dim.width; w%4 != 0; w--) {}
                return p_prefix + "crop=" + w + ':' + i_dim.height + ":0.0";                       
            } else if (i_dim.height%2 != 0) {
                for (h = i_dim.height; h%4 != 0; h--) {}
                return p_prefix + "crop=" + i_dim.width + ':' + h + ":0.0";                       
            }
        }
        return "";
    }

}
