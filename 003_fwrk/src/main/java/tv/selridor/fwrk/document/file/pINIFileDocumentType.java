/*
 * Provides an INI document type with a shared default instance and a static parse that reads a
 * file as Windows-1252 text into an ini4j Wini.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.ini4j.Wini;

import tv.selridor.ptools.io.pSingleThreadBufferedReader;
import tv.selridor.ptools.io.util.pCloseableUtil;

public class pINIFileDocumentType
	extends pFileDocumentTypeImpl
{
	private static pINIFileDocumentType DEFAULT;

	public static Wini parse(File p_file)
		throws
			Exception
	{
		FileInputStream i_is = null;
		pSingleThreadBufferedReader i_reader = null;
		try
		{
			i_is = new FileInputStream(p_file);
			// Decodes as Cp1252 whatever the platform default charset is.
			i_reader = new pSingleThreadBufferedReader(new InputStreamReader(i_is, "Cp1252"));
			return new Wini(i_reader);
		}
		finally
		{
			// The reader is closed before the stream, and both are closed even when parsing
			// throws.
			pCloseableUtil.close(i_reader, p_file);
			pCloseableUtil.close(i_is, p_file);
		}
	}

	public static synchronized pINIFileDocumentType getDefaultInstance()
	{
		if(DEFAULT == null)
			DEFAULT = new pINIFileDocumentType();
		return DEFAULT;
	}
}
