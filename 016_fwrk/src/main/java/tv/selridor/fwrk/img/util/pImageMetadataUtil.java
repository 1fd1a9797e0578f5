package tv.selridor.fwrk.img.util;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.iptc.IptcDirectory;

import tv.selridor.ptools.string.pString;

/**
 * Reads values from the metadata of an image file as parsed by metadata-extractor. Every getter
 * takes the default to return when the metadata is null or holds no usable value; blank values
 * count as absent.
 */
public class pImageMetadataUtil
{
    private pImageMetadataUtil() {super();}

    /**
     * Value of the tag in the first directory of the given type (or a subtype) that holds it.
     */
    public static String getString( Metadata p_metadata, Class<? extends Directory> p_type, int p_tag, String p_default )
    {
        if( p_metadata == null )
        {
            return p_default;
        }
        for( Directory i_dir : p_metadata.getDirectories() )
        {
            if( p_type.isInstance( i_dir ) && i_dir.containsTag( p_tag ) )
            {
                String i_value = i_dir.getString( p_tag );
                if( i_value != null && pString.isValid( i_value.trim() ) )
                {
                    return i_value.trim();
                }
            }
        }
        return p_default;
    }

    /**
     * Width and height read from two integer tags of the first directory of the given type that
     * holds both.
     */
    public static Dimension getDimension( Metadata p_metadata, Class<? extends Directory> p_type, int p_wtag, int p_htag, Dimension p_default )
    {
        if( p_metadata == null )
        {
            return p_default;
        }
        for( Directory i_dir : p_metadata.getDirectories() )
        {
            if( p_type.isInstance( i_dir ) )
            {
                Integer i_w = i_dir.getInteger( p_wtag );
                Integer i_h = i_dir.getInteger( p_htag );
                if( i_w != null && i_h != null )
                {
                    return new Dimension( i_w.intValue(), i_h.intValue() );
                }
            }
        }
        return p_default;
    }

    /**
     * EXIF/TIFF tag, from IFD0 or the EXIF sub-IFD (e.g. 315 = Artist).
     */
    public static String getExifString( Metadata p_metadata, int p_tag, String p_default )
    {
        return getString( p_metadata, ExifDirectoryBase.class, p_tag, p_default );
    }

    /**
     * IPTC dataset of record 2, given as (record << 8) | dataset (e.g. 517 = Object Name).
     */
    public static String getIPTCString( Metadata p_metadata, int p_tag, String p_default )
    {
        return getString( p_metadata, IptcDirectory.class, p_tag, p_default );
    }

    /**
     * EXIF Copyright, else IPTC Copyright Notice.
     */
    public static String getCopyright( Metadata p_metadata, String p_default )
    {
        String i_value = getExifString( p_metadata, ExifDirectoryBase.TAG_COPYRIGHT, null );
        if( i_value == null )
        {
            i_value = getIPTCString( p_metadata, IptcDirectory.TAG_COPYRIGHT_NOTICE, null );
        }
        return i_value != null ? i_value : p_default;
    }

    /**
     * EXIF Image Description, else IPTC Caption/Abstract.
     */
    public static String getDescription( Metadata p_metadata, String p_default )
    {
        String i_value = getExifString( p_metadata, ExifDirectoryBase.TAG_IMAGE_DESCRIPTION, null );
        if( i_value == null )
        {
            i_value = getIPTCString( p_metadata, IptcDirectory.TAG_CAPTION, null );
        }
        return i_value != null ? i_value : p_default;
    }

    /**
     * IPTC Keywords, else the ';' separated Windows keywords of EXIF IFD0.
     */
    public static List<String> getKeywords( Metadata p_metadata, List<String> p_default )
    {
        if( p_metadata == null )
        {
            return p_default;
        }
        ArrayList<String> i_result = new ArrayList<String>();
        for( IptcDirectory i_dir : p_metadata.getDirectoriesOfType( IptcDirectory.class ) )
        {
            List<String> i_keywords = i_dir.getKeywords();
            if( i_keywords != null )
            {
                for( String i_keyword : i_keywords )
                {
                    if( pString.isValid( i_keyword.trim() ) && !i_result.contains( i_keyword.trim() ) )
                    {
                        i_result.add( i_keyword.trim() );
                    }
                }
            }
        }
        if( i_result.isEmpty() )
        {
            for( Directory i_dir : p_metadata.getDirectories() )
            {
                if( i_dir instanceof ExifDirectoryBase && i_dir.containsTag( ExifDirectoryBase.TAG_WIN_KEYWORDS ) )
                {
                    // stored as UTF-16LE bytes; the description decodes them
                    String i_value = i_dir.getDescription( ExifDirectoryBase.TAG_WIN_KEYWORDS );
                    if( i_value != null )
                    {
                        StringTokenizer i_st = new StringTokenizer( i_value, ";" );
                        while( i_st.hasMoreTokens() )
                        {
                            String i_keyword = i_st.nextToken().trim();
                            if( pString.isValid( i_keyword ) && !i_result.contains( i_keyword ) )
                            {
                                i_result.add( i_keyword );
                            }
                        }
                    }
                }
            }
        }
        return i_result.isEmpty() ? p_default : i_result;
    }
}
