/*
 * Recognises EPUB files as a document type and reads the package document stored at the fixed
 * entry OEBPS/content.opf inside the ZIP archive. A synchronized getter creates one shared
 * instance on first use. The static reader opens the archive and builds a pOPFDocument from that
 * entry's stream. It closes the archive in the finally block and returns null when the entry is
 * absent or anything throws.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.selridor.fwrk.epub.pOPFDocument;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.zip.util.pZipFileUtil;

public class pEPUBFileDocumentType
	extends pFileDocumentTypeImpl
{
	private static pEPUBFileDocumentType DEFAULT;
	
	public static synchronized pEPUBFileDocumentType getDefaultInstance()
	{
		if ( DEFAULT == null )
			DEFAULT = new pEPUBFileDocumentType();
		
		return DEFAULT;
	}
	
	public static pOPFDocument getOPFDocument( final File p_file )
	{
		ZipFile fis = null;
		try
		{
			fis = new ZipFile( p_file );
			// Only this exact path is tried, so an archive that keeps its package document
			// elsewhere yields null.
			final ZipEntry i_oepbs_content = fis.getEntry( "OEBPS/content.opf" );
			
			if (i_oepbs_content != null)
				return new pOPFDocument( fis.getInputStream(i_oepbs_content) );
			
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug( "Object", "Reading EPUB media file: ", p_file.getAbsolutePath(), ": parsing data... Done." );
		}
		catch (final Throwable ex)
		{
			ex.printStackTrace();
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.error( "Object", "Failed to read tag from EPUB media file: ", p_file.getAbsolutePath(), ex );
			return null;
		}
		finally
		{
			pZipFileUtil.close( fis, "Object" );
		}
		
		return null;
	}

}
