package tv.selridor.ptools.activation.util;

import java.util.HashMap;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

/**
 * MIME type helpers.
 */
public class pMimeTypeUtil
{
    private static final HashMap<String, String> m_extensions = new HashMap<String, String>();

    static
    {
        m_extensions.put("image/jpeg", ".jpg");
        m_extensions.put("image/jpg", ".jpg");
        m_extensions.put("image/pjpeg", ".jpg");
        m_extensions.put("image/png", ".png");
        m_extensions.put("image/gif", ".gif");
        m_extensions.put("image/bmp", ".bmp");
        m_extensions.put("image/x-ms-bmp", ".bmp");
        m_extensions.put("image/tiff", ".tif");
        m_extensions.put("image/webp", ".webp");
    }

    private pMimeTypeUtil()
    {
    }

    /**
     * Returns the file extension, with its dot, for a MIME type: ".jpg" for "image/jpeg", and for
     * a type not in the table the dot and its subtype ("image/x-icon" gives ".x-icon"). Parameters
     * and case are ignored. A null or unparsable type gives "".
     */
    public static String getMimeTypeFileExtention(String p_mime_type)
    {
        if (p_mime_type == null) return "";
        final MimeType i_type;
        try
        {
            i_type = new MimeType(p_mime_type.trim());
        }
        catch (MimeTypeParseException ex)
        {
            return "";
        }
        final String i_ext = m_extensions.get(i_type.getBaseType().toLowerCase());
        if (i_ext != null) return i_ext;
        final String i_sub = i_type.getSubType().toLowerCase();
        return i_sub.length() > 0 && !i_sub.equals("*") ? "." + i_sub : "";
    }
}
