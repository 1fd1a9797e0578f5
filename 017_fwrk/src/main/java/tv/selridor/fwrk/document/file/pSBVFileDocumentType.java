/*
 * Reads and writes SBV-style subtitles. parse checks an input file and returns a streaming parser
 * that yields one dialog per timing line, and saveAs drains any pSubtitleParser into a UTF-8 file
 * in the same layout. Each block is a "start,end" timing line in hours:minutes:seconds.millis
 * followed by text lines up to a blank line. The parser keeps an open reader and has no styles.
 */
package tv.selridor.fwrk.document.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.subtitle.pDefaultSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleParser;
import tv.selridor.fwrk.media.subtitle.pSubtitleStyle;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pSBVFileDocumentType extends pFileDocumentTypeImpl {
	
	private static class pParser implements pSubtitleParser {

		/**
		 * Matches a whole trimmed line such as 0:00:01.500,0:00:04.000, with group 1 the start and
		 * group 2 the end; hours may have one or two digits.
		 */
		private Pattern PATTERN_TIME = Pattern.compile("^([0-9]{1,2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}),([0-9]{1,2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3})$");
		private pDateUtil.pDateFormat m_format_date = new pDateUtil.pDateFormat("HH:mm:ss.SSS");
		
		private File m_data_file;
		private BufferedReader m_data_reader;
		
		public pParser(File p_input) throws IOException {
			m_data_file = p_input;
			m_data_reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_data_file), pUseEncoding.CHARSET_UTF_8));
		}
		
		@Override
		public void close() {
			pCloseableUtil.close(m_data_reader, m_data_file);
		}

		@Override
		public pSubtitleDialog getNextDialog() throws IOException {
			String i_line;
			// Non-blank lines that are not timing lines, such as stray text before the first
			// block, are skipped until a timing line turns up.
			while(((i_line = m_data_reader.readLine()) != null)) {
				// removes UTF byte order mark if present
				if (i_line.length() > 0 && i_line.charAt(0) == '\uFEFF') i_line = i_line.substring(1);
				
				i_line = i_line.trim();
				if (i_line.length() <= 0) continue;

				Matcher i_matcher;
				i_matcher = PATTERN_TIME.matcher(i_line);
				if (i_matcher.matches()) {
					pBaseStringBuilder i_lines = new pBaseStringBuilder();
					// Text lines are gathered up to the first blank line or end of file and joined
					// with newlines, so a timing line followed directly by a blank line gives
					// empty text.
					while(((i_line = m_data_reader.readLine()) != null)) {
						i_line = i_line.trim();
						if (i_line.length() <= 0) break;
						
						if (i_lines.length() > 0) i_lines.append('\n');
						i_lines.append(i_line);
					}
					
					return new pDefaultSubtitleDialog(
						m_format_date.parse(i_matcher.group(1)).getTime(), 
						m_format_date.parse(i_matcher.group(2)).getTime(),
						null, null,
						i_lines.toString());
				}
			}
			
			// Reached only at end of file with no further timing line; saveAs stops at this null.
			return null;
		}

		@Override
		public Set<String> getStyleNames() {
			// The format carries no styles, so both style lookups return null.
			return null;
		}

		@Override
		public pSubtitleStyle getStyle(String p_name) {
			return null;
		}
		
	}
	
	private static pSBVFileDocumentType DEFAULT;
	
	private pSBVFileDocumentType() {
	}

	/**
	 * Rejects a file that accept refuses, that does not exist or that cannot be read, all with the
	 * same message. On success the returned parser holds an open reader, and the caller must close
	 * it.
	 */
	public pSubtitleParser parse(File p_input) throws IOException {
		if (!accept(p_input)) throw new IOException("unsupported input file: ".concat(p_input.getAbsolutePath()));
		if (!p_input.exists()) throw new IOException("unsupported input file: ".concat(p_input.getAbsolutePath()));
		if (!p_input.canRead()) throw new IOException("unsupported input file: ".concat(p_input.getAbsolutePath()));
		return new pParser(p_input);
	}

	public void saveAs(pSubtitleParser p_parser, File p_output)	throws IOException, pIOException, pFileNotFoundException {
		pUnix.createFileFolder(p_output);

		FileOutputStream i_fos = null;
		pOutputStreamWriter i_stream = null;
		BufferedWriter i_writer = null;
    	try {
    		i_fos = new FileOutputStream(p_output);
    		i_stream = new pOutputStreamWriter(i_fos, pUseEncoding.CHARSET_UTF_8); 
    		i_writer = new BufferedWriter(i_stream);

    		pDateUtil.pDateFormat i_format_date = new pDateUtil.pDateFormat("HH:mm:ss.SSS");
    		pSubtitleDialog i_dialog = null;
    		// Each block begins with a newline, so the file starts with a blank line and blocks
    		// are separated by one. The parser skips blank lines and reads this back. The source
    		// parser is not closed here.
    		while((i_dialog = p_parser.getNextDialog()) != null) {
    			i_writer.write('\n');
    			i_writer.write(i_format_date.format(i_dialog.getStart()));
    			i_writer.write(",");
    			i_writer.write(i_format_date.format(i_dialog.getEnd()));
    			i_writer.write('\n');
    			i_writer.write(i_dialog.getText());
    			i_writer.write('\n');
    		}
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

	public static synchronized pSBVFileDocumentType getDefaultInstance() {
		if (DEFAULT == null) DEFAULT = new pSBVFileDocumentType();
		return DEFAULT;
	}
	
}
