/*
 * Writes subtitles from any pSubtitleParser to a UTF-8 SRT-style file and drains the parser until
 * it returns null. Each cue has a running number from 1, a "start --> end" line with
 * comma-separated milliseconds, the text and a blank line. There is no reader for this format
 * here, and getDefaultInstance hands out one shared instance.
 */
package tv.selridor.fwrk.document.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.selridor.fwrk.media.subtitle.pSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleParser;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pSRTFileDocumentType extends pFileDocumentTypeImpl {

	private static pSRTFileDocumentType DEFAULT;
	
	private pSRTFileDocumentType() {
	}
	
	public void saveAs(pSubtitleParser p_parser, File p_output) throws IOException, pIOException, pFileNotFoundException {
		pUnix.createFileFolder(p_output);

		FileOutputStream i_fos = null;
		pOutputStreamWriter i_stream = null;
		BufferedWriter i_writer = null;
    	try {
    		i_fos = new FileOutputStream(p_output);
    		i_stream = new pOutputStreamWriter(i_fos, pUseEncoding.CHARSET_UTF_8); 
    		i_writer = new BufferedWriter(i_stream);

    		pDateUtil.pDateFormat i_format_date = new pDateUtil.pDateFormat("HH:mm:ss,SSS");
    		pSubtitleDialog i_dialog = null;
    		long i=1;
    		while((i_dialog = p_parser.getNextDialog()) != null) {
    			i_writer.write(pString.toString(i));
    			i_writer.write('\n');
    			i_writer.write(i_format_date.format(i_dialog.getStart()));
    			i_writer.write(" --> ");
    			i_writer.write(i_format_date.format(i_dialog.getEnd()));
    			i_writer.write('\n');
    			i_writer.write(i_dialog.getText());
    			i_writer.write("\n\n");
    			// Stops after the cue numbered Long.MAX_VALUE - 1, so the counter never reaches
    			// the maximum and any later dialogs are not written.
    			if (i >= 9223372036854775806L) break; // to avoid lapping
    			i++;
    		}
    		// Flushed from the outermost writer inward so buffered text reaches the file. The
    		// source parser stays open for the caller to close.
    		i_writer.flush();
    		i_stream.flush();
    		i_fos.flush();
    	}
		finally {
    		if (i_writer != null) i_writer.close();
    		if (i_stream != null) i_stream.close();
    		if (i_fos != null) i_fos.close();
        }
	}

	public static synchronized pSRTFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) DEFAULT = new pSRTFileDocumentType();
		return DEFAULT;
	}

}
