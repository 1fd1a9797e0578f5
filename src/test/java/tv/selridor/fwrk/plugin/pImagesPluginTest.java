/*
 * Starts the image plug-ins through a plug-in manager, then writes small pictures into one
 * temporary folder with ImageIO and checks what the library reports about them: sizes and MIME
 * types, a scaled thumbnail, a save through the WebP type, bytes turned into an image source, and
 * EXIF and IPTC tags read through string providers. The class setup must run before any test,
 * since the documents and providers used here come from the started plug-ins. The helpers write
 * and provide are shared by all tests, and every test uses its own file names in the folder root.
 */
package tv.selridor.fwrk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.jpeg.iptc.IPTCConstants;
import org.apache.sanselan.formats.jpeg.iptc.IPTCRecord;
import org.apache.sanselan.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.sanselan.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.document.file.pJPGFileDocumentType;
import tv.selridor.fwrk.document.file.pWebpFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.img.util.pImageSourceUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pDateUtil;

/**
 * Pictures as the library reads them: the image plug-ins (pImageUtil, pImagesPlugin) are
 * registered and started by class name through a plug-in manager, as the framework does with its
 * plug-in list; sizes, types and metadata are then read through the documents and providers they
 * serve.
 */
public class pImagesPluginTest
{
    /**
     * One folder serves the whole class and is removed after the last test; all files go into its
     * root, so file names must differ between tests.
     */
    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static final pPluginManager s_manager = new pPluginManager( "images-test" );

    /** The image plug-ins; the test starts (and stops) those that no framework in this JVM runs yet. */
    private static final pPlugin[] PLUGINS = { pImageUtil.getDefaultInstance(), pImagesPlugin.getDefaultInstance() };

    @BeforeClass
    public static void startPlugins()
    {
        for( pPlugin i_plugin : PLUGINS )
        {
            // A plug-in that a framework in this JVM already runs is left alone; any other is
            // registered by class name and started (true), and a false result fails the class
            // setup.
            if( !i_plugin.isStarted() )
            {
                assertTrue( s_manager.registerPlugin( i_plugin.getClass().getName(), true ) );
            }
        }
    }

    @AfterClass
    public static void stopPlugins()
    {
        for( pPlugin i_plugin : PLUGINS )
        {
            s_manager.unregisterPlugin( i_plugin, true );
        }
    }

    /**
     * The left half is filled orange so the picture is not one flat colour; TYPE_INT_RGB has no
     * alpha, which the JPEG writer accepts. ImageIO.write returns false when no writer handles the
     * format, hence the assert. For 40 x 30, columns 0 to 19 are orange.
     */
    private static File write( String p_name, String p_format, int p_width, int p_height ) throws Exception
    {
        BufferedImage i_img = new BufferedImage( p_width, p_height, BufferedImage.TYPE_INT_RGB );
        Graphics2D i_g = i_img.createGraphics();
        i_g.setColor( Color.ORANGE );
        i_g.fillRect( 0, 0, p_width / 2, p_height );
        i_g.dispose();
        File i_file = new File( s_folder.getRoot(), p_name );
        assertTrue( ImageIO.write( i_img, p_format, i_file ) );
        return i_file;
    }

    /**
     * Looks up the string provider registered under the given key and asks it for the file's
     * value; the PNG case at the end of the EXIF test expects null when no value is found.
     */
    private static String provide( String p_id, File p_file )
    {
        return pStringProviders.getDefaultInstance( p_id, false ).toString( p_file );
    }

    @Test
    public void sizeAndTypeOfPngJpegAndGif() throws Exception
    {
        // Each case pairs a written file with the base MIME type expected for it.
        Object[][] i_cases =
        {
            { write( "a.png", "png", 40, 30 ), "image/png" },
            { write( "b.jpg", "jpg", 64, 48 ), "image/jpeg" },
            { write( "c.gif", "gif", 20, 10 ), "image/gif" },
        };
        for( Object[] i_case : i_cases )
        {
            File i_file = (File) i_case[0];
            BufferedImage i_img = ImageIO.read( i_file );
            pImageURIDocument i_doc = pImageURIDocument.create( i_file );
            // The file name is the assert message, so a failure shows which case broke; the
            // expected size is what ImageIO decodes.
            assertEquals( i_file.getName(), new Dimension( i_img.getWidth(), i_img.getHeight() ), i_doc.getDimension() );
            assertEquals( i_file.getName(), i_case[1], i_doc.getMimeType().getBaseType() );
            assertEquals( i_file.getName(), i_case[1], pImageUtil.getImageInfo( i_file ).getMimeType() );
        }
        // the type comes from the content: a JPEG under a .png name is still read as JPEG
        File i_named = write( "d.png", "jpg", 16, 8 );
        // The name says PNG but the bytes are JPEG, and the reported type follows the bytes.
        assertEquals( "image/jpeg", pImageUtil.getImageInfo( i_named ).getMimeType() );
        // hasMetadata follows the content too: true for the JPEG data in d.png, false for the real
        // PNG a.png.
        assertTrue( pImagesPlugin.hasMetadata( i_named ) );
        assertFalse( pImagesPlugin.hasMetadata( (File) i_cases[0][0] ) );
    }

    @Test
    public void thumbnailFitsItsBoxAndKeepsTheShape() throws Exception
    {
        File i_src = write( "big.png", "png", 400, 300 );
        // The thumbs subfolder does not exist beforehand, so the save is expected to create it.
        File i_thumb = new File( s_folder.getRoot(), "thumbs/TN_big.jpg" );
        // The picture is fitted into a 200 x 200 box keeping its shape: the factor is min(200/400,
        // 200/300) = 0.5, so 400 x 300 becomes 200 x 150.
        Image i_scaled = pImageUtil.getScaledInstance( i_src, 200, 200 );
        pImageDocument.save( i_scaled, i_thumb, pJPGFileDocumentType.getDefaultInstance() );

        assertEquals( "image/jpeg", pImageUtil.getImageInfo( i_thumb ).getMimeType() );
        assertEquals( new Dimension( 200, 150 ), pImageUtil.getImageDimension( i_thumb ) );
    }

    /** No writer here makes WebP: a save through the WebP type fails, in place of writing BMP data. */
    @Test
    public void imageSavedThroughTheWebpTypeIsNotWrittenAsBmp() throws Exception
    {
        File i_webp = new File( s_folder.getRoot(), "pic.webp" );
        try
        {
            // The save is expected to throw ImageWriteException; if it returns, the fail message
            // reports the type actually written into pic.webp.
            pImageDocument.save( new BufferedImage( 8, 8, BufferedImage.TYPE_INT_RGB ), i_webp, pWebpFileDocumentType.getDefaultInstance() );
            fail( "written as " + pImageUtil.getImageInfo( i_webp ).getMimeType() );
        }
        catch( org.apache.sanselan.ImageWriteException ex )
        {
            // the format has no writer
        }
    }

    @Test
    public void artworkBytesBecomeAnImageAndAMissingFileNone() throws Exception
    {
        ByteArrayOutputStream i_bytes = new ByteArrayOutputStream();
        ImageIO.write( new BufferedImage( 12, 7, BufferedImage.TYPE_INT_RGB ), "png", i_bytes );
        // A 12 x 7 PNG held only in memory is converted straight from its bytes.
        pImageSource i_source = pImageSourceUtil.getDefaultInstance().convert( i_bytes.toByteArray(), null );
        assertEquals( 12, i_source.getImage().getWidth() );
        // A file that does not exist converts to null rather than throwing.
        assertNull( pImageSourceUtil.getDefaultInstance().convert( new File( s_folder.getRoot(), "none.jpg" ), null ) );
    }

    private static TiffOutputField ascii( TagInfo p_tag, int p_order, String p_value ) throws Exception
    {
        // The string is encoded in the output set's byte order, and the field count is the length
        // of the encoded bytes.
        byte[] i_bytes = TiffFieldTypeConstants.FIELD_TYPE_ASCII.writeData( p_value, p_order );
        return new TiffOutputField( p_tag, TiffFieldTypeConstants.FIELD_TYPE_ASCII, i_bytes.length, i_bytes );
    }

    @Test
    public void exifAndIptcMetadataOfAJpeg() throws Exception
    {
        File i_plain = write( "plain.jpg", "jpg", 32, 24 );

        TiffOutputSet i_set = new TiffOutputSet();
        TiffOutputDirectory i_root = i_set.getOrCreateRootDirectory();
        i_root.add( ascii( ExifTagConstants.EXIF_TAG_ARTIST, i_set.byteOrder, "Jane Roe" ) );
        i_root.add( ascii( ExifTagConstants.EXIF_TAG_COPYRIGHT, i_set.byteOrder, "(c) Jane Roe" ) );
        i_root.add( TiffOutputField.create( ExifTagConstants.EXIF_TAG_ORIENTATION, i_set.byteOrder, Integer.valueOf( 6 ) ) );
        i_set.getOrCreateExifDirectory().add(
                ascii( ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, i_set.byteOrder, "2021:06:05 14:30:00" ) );
        ByteArrayOutputStream i_exif = new ByteArrayOutputStream();
        // Rewrites the EXIF block of the plain JPEG into memory without re-encoding the picture.
        new ExifRewriter().updateExifMetadataLossless( i_plain, i_exif, i_set );

        PhotoshopApp13Data i_iptc = new PhotoshopApp13Data( Arrays.asList(
                new IPTCRecord( IPTCConstants.IPTC_TYPE_OBJECT_NAME, "Harbour" ),
                new IPTCRecord( IPTCConstants.IPTC_TYPE_KEYWORDS, "sea" ),
                new IPTCRecord( IPTCConstants.IPTC_TYPE_KEYWORDS, "sun" ) ), Arrays.asList() );
        File i_file = new File( s_folder.getRoot(), "tagged.jpg" );
        ByteArrayOutputStream i_out = new ByteArrayOutputStream();
        // The IPTC records are written on top of the bytes that already carry the EXIF block, so
        // tagged.jpg holds both kinds.
        new JpegIptcRewriter().writeIPTC( i_exif.toByteArray(), i_out, i_iptc );
        Files.write( i_file.toPath(), i_out.toByteArray() );

        assertEquals( "Jane Roe", provide( "metadata.author", i_file ) );
        assertEquals( "(c) Jane Roe", provide( "metadata.copyright", i_file ) );
        // Orientation 6 must come out the same through both keys.
        assertEquals( "6", provide( "metadata.orientation.exif", i_file ) );
        assertEquals( "6", provide( "exif.orientation", i_file ) );
        assertEquals( "Harbour", provide( "metadata.title", i_file ) );
        // Each keyword is prefixed with "|", giving "|sea|sun" for the two keywords in order.
        assertEquals( "|sea|sun", provide( "metadata.tags", i_file ) );
        // The EXIF date carries no time zone; it is parsed in the JVM's default zone and then
        // formatted with the JSON date format, which is the form the provider must return.
        long i_taken = new SimpleDateFormat( "yyyy:MM:dd HH:mm:ss" ).parse( "2021:06:05 14:30:00" ).getTime();
        assertEquals( new pDateUtil.pDateTimeFormat_JSON().format( i_taken ), provide( "metadata.release.date", i_file ) );

        // a PNG is not read for metadata
        assertNull( provide( "metadata.author", write( "e.png", "png", 8, 8 ) ) );
    }
}
