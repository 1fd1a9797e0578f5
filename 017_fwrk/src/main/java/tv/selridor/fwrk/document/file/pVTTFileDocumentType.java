/*
 * Writes subtitles from a pSubtitleParser into a UTF-8 WebVTT file, through a lazily created
 * shared instance. saveAs writes a byte-order mark and the WEBVTT header, then pulls dialogs one
 * by one. Before the first cue it writes one STYLE block per named style, whose CSS properties
 * come from the saveStyle helpers. Each cue gets a start --> end line and its text, wrapped in
 * class and voice tags when the dialog has a style or actor.
 */
package tv.selridor.fwrk.document.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import tv.selridor.fwrk.media.subtitle.pSubtitleDialog;
import tv.selridor.fwrk.media.subtitle.pSubtitleParser;
import tv.selridor.fwrk.media.subtitle.pSubtitleStyle;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pVTTFileDocumentType extends pFileDocumentTypeImpl {
		
	private static pVTTFileDocumentType DEFAULT;
	
	// *****************************************************************************************************************
	
	private pVTTFileDocumentType () {
		super ();
	}
	
	/**
	 * Writes p_out, the value and ';' only when the style has a valid value for p_name; otherwise
	 * it writes nothing.
	 */
	private void saveStyle (final Writer i_writer, final pSubtitleStyle i_style, final String p_name, final String p_out) throws IOException {
		String i_value;
		
		if (pString.isValid (i_value = i_style.getValue (p_name))) {
			i_writer.write (p_out);
			i_writer.write (i_value);
			i_writer.write (";\n");
		}
	}
	
	/**
	 * Emits the fixed declaration only when the value reads as true; a missing value counts as
	 * false.
	 */
	private void saveStyleBoolean (final Writer i_writer, final pSubtitleStyle i_style, final String p_name, final String p_out) throws IOException {
		if (pBooleanUtil.convertXMLvalue (i_style.getValue (p_name), false)) {
			i_writer.write (p_out);
		}
	}
	
	private void saveStyle (final Writer i_writer, final pSubtitleStyle i_style) throws IOException {
		String i_value = null;
		
		saveStyle (i_writer, i_style, "Fontname", "  font-family: ");
		
		// A size that is not a plain int, such as 12.5, is dropped without output, and a parsed
		// one is rewritten, so 012 becomes 12pt.
		if (pString.isValid (i_value = i_style.getValue ("Fontsize"))) {
			try {
				int i_size = Integer.parseInt (i_value);
				i_writer.write ("  font-size: ");
				i_writer.write (pString.toString (i_size));
				i_writer.write ("pt;\n");
			} catch (NumberFormatException e) {
			}
		}
		// The colour is read as a decimal int and written in hex padded to six digits, e.g.
		// 16711680 becomes "#ff0000" and 255 becomes "#0000ff".
		if (pString.isValid (i_value = i_style.getValue ("PrimaryColour"))) {
			try {
				int i_size = Integer.parseInt (i_value);
				i_writer.write ("  color: #");
				i_writer.write (String.format ("%06x", i_size));
				i_writer.write (";\n");
			} catch (NumberFormatException e) {
			}
		}
		
		saveStyleBoolean (i_writer, i_style, "bold", "  font-weight: bold;\n");
		saveStyleBoolean (i_writer, i_style, "italic", "  font-style: italic;\n");
		saveStyleBoolean (i_writer, i_style, "underline", "  text-decoration: underline;\n");
	}

	public void saveAs (pSubtitleParser p_parser, final File p_output) throws IOException, pIOException, pFileNotFoundException {
		// Creates the output's folder before the stream opens, since FileOutputStream fails when
		// the parent directory is missing.
		pUnix.createFileFolder (p_output);
		
		FileOutputStream i_fos = null;
		pOutputStreamWriter i_stream = null;
		BufferedWriter i_writer = null;
		try {
			boolean i_styles = false;
			
			i_fos = new FileOutputStream (p_output);
			i_stream = new pOutputStreamWriter (i_fos, pUseEncoding.CHARSET_UTF_8);
			i_writer = new BufferedWriter (i_stream);
			
			// Writes the byte-order mark first, then the header line that starts every WebVTT
			// file.
			i_writer.write ('\uFEFF' );
			i_writer.write ("WEBVTT\n");
			
			// Cue times use hours, minutes, seconds and milliseconds, as in 00:01:02.500.
			pDateUtil.pDateFormat i_format_date = new pDateUtil.pDateFormat ("HH:mm:ss.SSS");
			pSubtitleDialog i_dialog = null;
			while ((i_dialog = p_parser.getNextDialog ()) != null) {
				// Style blocks are written once, inside the loop and before the first cue. Style
				// names are therefore read only after the parser has returned a dialog, and a
				// parser with no dialogs yields only the header.
				if (!i_styles) {
					i_styles = true;
					
					Set<String> i_names = p_parser.getStyleNames ();
					if (i_names != null) {
						for (String i_name : i_names) {
							pSubtitleStyle i_style = p_parser.getStyle (i_name);
							if (i_style != null) {
								// STYLE
								i_writer.write ("\nSTYLE\n::cue(.");
								i_writer.write (i_name);
								i_writer.write (") {\n");
								saveStyle (i_writer, i_style);
								i_writer.write ("}\n");
							}
						}
					}
				}
				// Dialog
				i_writer.write ('\n');
				i_writer.write (i_format_date.format (i_dialog.getStart ()));
				i_writer.write (" --> ");
				i_writer.write (i_format_date.format (i_dialog.getEnd ()));
				i_writer.write ('\n');
				String i_style = i_dialog.getStyle ();
				String i_actor = i_dialog.getActor ();
				// With both set, the voice tag nests inside the class tag as <c.style><v
				// actor>text</v></c>; style and actor are trimmed, and the text is written
				// unchanged.
				if (pString.isValid (i_style) && (pString.isValid (i_actor))) {
					// Write style
					i_writer.write ("<c.");
					i_writer.write (i_style.trim ());
					i_writer.write (">");
					// Write actor
					i_writer.write ("<v ");
					i_writer.write (i_actor.trim ());
					i_writer.write (">");
					// write dialog
					i_writer.write (i_dialog.getText ());
					// Close actor
					i_writer.write ("</v>");
					// Close style
					i_writer.write ("</c>");
				} else if (pString.isValid (i_actor)) {
					// Write actor
					i_writer.write ("<v ");
					i_writer.write (i_actor.trim ());
					i_writer.write (">");
					// write dialog
					i_writer.write (i_dialog.getText ());
					// Close actor
					i_writer.write ("</v>");
				} else if (pString.isValid (i_style)) {
					// Write style
					i_writer.write ("<c.");
					i_writer.write (i_style.trim ());
					i_writer.write (">");
					// write dialog
					i_writer.write (i_dialog.getText ());
					// Close style
					i_writer.write ("</c>");
				} else {
					// write dialog
					i_writer.write (i_dialog.getText ());
				}
				i_writer.write ('\n');
			}
			// Flushes each layer, then the finally block closes writer, stream and file in that
			// order, also when writing throws.
			i_writer.flush ();
			i_stream.flush ();
			i_fos.flush  ();
		} finally {
			if (i_writer != null) {
				i_writer.close ();
			}
			if (i_stream != null) {
				i_stream.close ();
			}
			if (i_fos != null) {
				i_fos.close ();
			}
		}
	}

	/**
	 * Synchronized lazy creation, so every caller shares one instance.
	 */
	public static synchronized pVTTFileDocumentType getDefaultInstance () {
		if (DEFAULT == null) {
			DEFAULT = new pVTTFileDocumentType ();
		}
		return DEFAULT;
	}
}
