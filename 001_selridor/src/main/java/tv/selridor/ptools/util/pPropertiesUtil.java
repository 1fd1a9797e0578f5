package tv.selridor.ptools.util;

import tv.selridor.ptools.io.pFileNotFoundException;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * Reads and writes property files in the format of {@link java.util.Properties} (ISO-8859-1,
 * '\\uXXXX' escapes, '#' and '!' comments, '\\' line continuations), into and from any map or a
 * {@link pPropertyLoader} that receives each property as it is read.
 */
public class pPropertiesUtil {

	public static final PropertyChangeListener[] OBJECT_EMPTY_ARRAY = new PropertyChangeListener[0];

	/**
	 * Receives the properties one by one while a file is read. A fresh name and value builder is
	 * passed for each property, so the receiver may keep them.
	 */
	public interface pPropertyLoader {

		/**
		 * @param p_name        The unescaped name.
		 * @param p_value       The unescaped value (empty if the line has no value).
		 * @param p_line_number The line (1-based) where the property starts.
		 * @return false to stop reading.
		 */
		public boolean loadProperty(pBaseStringBuilder p_name, pBaseStringBuilder p_value, int p_line_number) throws Exception;
	}

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/* loading */

	public static void load(pPropertyLoader p_loader, Reader p_reader) throws Exception {
		BufferedReader i_reader = p_reader instanceof BufferedReader ? (BufferedReader)p_reader : new BufferedReader(p_reader);
		String i_line;
		int i_line_number = 0;
		while ((i_line = i_reader.readLine()) != null) {
			i_line_number++;
			int i_start_line = i_line_number;
			int i = skipWhitespace(i_line, 0);
			if (i >= i_line.length() || i_line.charAt(i) == '#' || i_line.charAt(i) == '!') continue;
			// join continuation lines: an odd number of trailing backslashes continues the line
			StringBuilder i_logical = new StringBuilder(i_line.length());
			i_logical.append(i_line, i, i_line.length());
			while (endsWithContinuation(i_logical)) {
				i_logical.setLength(i_logical.length() - 1);
				String i_next = i_reader.readLine();
				if (i_next == null) break;
				i_line_number++;
				i_logical.append(i_next, skipWhitespace(i_next, 0), i_next.length());
			}
			// the name ends at the first unescaped '=', ':' or whitespace
			int i_len = i_logical.length();
			int i_key_end = 0;
			boolean i_escaped = false;
			for (; i_key_end < i_len; i_key_end++) {
				char c = i_logical.charAt(i_key_end);
				if (i_escaped) i_escaped = false;
				else if (c == '\\') i_escaped = true;
				else if (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f') break;
			}
			int i_value_start = skipWhitespace(i_logical, i_key_end);
			if (i_value_start < i_len && i_key_end < i_len && i_logical.charAt(i_key_end) != '=' && i_logical.charAt(i_key_end) != ':'
				&& (i_logical.charAt(i_value_start) == '=' || i_logical.charAt(i_value_start) == ':')) {
				i_value_start = skipWhitespace(i_logical, i_value_start + 1);
			}
			else if (i_key_end < i_len && (i_logical.charAt(i_key_end) == '=' || i_logical.charAt(i_key_end) == ':')) {
				i_value_start = skipWhitespace(i_logical, i_key_end + 1);
			}
			pBaseStringBuilder i_name = new pBaseStringBuilder(i_key_end);
			unescape(i_logical, 0, i_key_end, i_name);
			pBaseStringBuilder i_value = new pBaseStringBuilder(Math.max(0, i_len - i_value_start));
			unescape(i_logical, i_value_start, i_len, i_value);
			if (!p_loader.loadProperty(i_name, i_value, i_start_line)) break;
		}
	}

	public static void load(pPropertyLoader p_loader, InputStream p_is) throws Exception {
		load(p_loader, new InputStreamReader(p_is, pUseEncoding.CHARSET_ISO_8859_1));
	}

	public static void load(pPropertyLoader p_loader, File p_file) throws Exception {
		try (InputStream i_is = new FileInputStream(p_file)) {
			load(p_loader, i_is);
		}
	}

	/**
	 * Reads properties from text already in memory.
	 */
	public static void load(pPropertyLoader p_loader, String p_text) throws Exception {
		load(p_loader, new StringReader(p_text));
	}

	public static void load(Map<?, ?> p_props, InputStream p_is) throws IOException {
		load(p_props, p_is, null);
	}

	/**
	 * Loads into the map with put (no change events). A name or value equal to an entry of the
	 * dictionary is stored as that entry's instance, so repeated values share one string.
	 */
	@SuppressWarnings("unchecked")
	public static void load(Map<?, ?> p_props, InputStream p_is, final String[] p_dictionary) throws IOException {
		final Map<Object, Object> i_map = (Map<Object, Object>)p_props;
		try {
			load(new pPropertyLoader() {
				@Override
				public boolean loadProperty(pBaseStringBuilder p_name, pBaseStringBuilder p_value, int p_line_number) {
					i_map.put(intern(p_name.toString(), p_dictionary), intern(p_value.toString(), p_dictionary));
					return true;
				}
			}, p_is);
		}
		catch (IOException | RuntimeException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	public static void load(Map<?, ?> p_props, File p_file) throws pFileNotFoundException, IOException {
		load(p_props, p_file, null);
	}

	public static void load(Map<?, ?> p_props, File p_file, String[] p_dictionary) throws pFileNotFoundException, IOException {
		if (!p_file.isFile()) throw new pFileNotFoundException(p_file, "File not found: " + p_file.getAbsolutePath());
		try (InputStream i_is = new FileInputStream(p_file)) {
			load(p_props, i_is, p_dictionary);
		}
	}

	private static String intern(String p_str, String[] p_dictionary) {
		if (p_dictionary != null) {
			for (String i_word : p_dictionary) {
				if (p_str.equals(i_word)) return i_word;
			}
		}
		return p_str;
	}

	private static int skipWhitespace(CharSequence p_str, int p_start) {
		while (p_start < p_str.length()) {
			char c = p_str.charAt(p_start);
			if (c != ' ' && c != '\t' && c != '\f') break;
			p_start++;
		}
		return p_start;
	}

	private static boolean endsWithContinuation(CharSequence p_str) {
		int n = 0;
		for (int i = p_str.length() - 1; i >= 0 && p_str.charAt(i) == '\\'; i--) n++;
		return (n & 1) == 1;
	}

	private static void unescape(CharSequence p_str, int p_start, int p_end, pBaseStringBuilder p_out) {
		for (int i = p_start; i < p_end; i++) {
			char c = p_str.charAt(i);
			if (c != '\\' || i + 1 >= p_end) {
				p_out.append(c);
				continue;
			}
			c = p_str.charAt(++i);
			switch (c) {
				case 't': p_out.append('\t'); break;
				case 'n': p_out.append('\n'); break;
				case 'r': p_out.append('\r'); break;
				case 'f': p_out.append('\f'); break;
				case 'u':
					if (i + 4 >= p_end) throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
					int v = 0;
					for (int k = 1; k <= 4; k++) {
						int d = Character.digit(p_str.charAt(i + k), 16);
						if (d < 0) throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
						v = (v << 4) | d;
					}
					p_out.append((char)v);
					i += 4;
					break;
				default: p_out.append(c);
			}
		}
	}

	/* saving */

	/**
	 * Writes the map's entries to the file (its folder must exist).
	 */
	public static void save(Map<?, ?> p_props, File p_file, String p_comments) throws IOException {
		try (OutputStream i_os = new FileOutputStream(p_file)) {
			save(p_props, i_os, p_comments);
		}
	}

	/**
	 * Writes the map's entries in property file format. The stream is flushed, not closed.
	 */
	public static void save(Map<?, ?> p_props, OutputStream p_os, String p_comments) throws IOException {
		ArrayList<Object[]> i_entries = new ArrayList<Object[]>(p_props.size());
		synchronized (p_props) {
			for (Map.Entry<?, ?> i_entry : p_props.entrySet()) i_entries.add(new Object[] { i_entry.getKey(), i_entry.getValue() });
		}
		write(i_entries, p_os, p_comments);
	}

	/**
	 * Like {@link Properties#store(OutputStream, String)}, but walks {@link Properties#keys()}, so
	 * properties that order their keys are written in that order.
	 */
	public static void store(Properties p_props, OutputStream p_os, String p_comments) throws IOException {
		ArrayList<Object[]> i_entries = new ArrayList<Object[]>();
		synchronized (p_props) {
			for (Enumeration<Object> e = p_props.keys(); e.hasMoreElements();) {
				Object i_key = e.nextElement();
				i_entries.add(new Object[] { i_key, p_props.get(i_key) });
			}
		}
		write(i_entries, p_os, p_comments);
	}

	private static void write(ArrayList<Object[]> p_entries, OutputStream p_os, String p_comments) throws IOException {
		Writer i_writer = new BufferedWriter(new OutputStreamWriter(p_os, pUseEncoding.CHARSET_ISO_8859_1));
		if (p_comments != null) {
			for (String i_line : p_comments.split("\r\n|\r|\n", -1)) {
				i_writer.write('#');
				writeConvert(i_writer, i_line, false, true);
				i_writer.write('\n');
			}
		}
		i_writer.write('#');
		i_writer.write(new Date().toString());
		i_writer.write('\n');
		for (Object[] i_entry : p_entries) {
			if (i_entry[0] == null || i_entry[1] == null) continue;
			writeConvert(i_writer, i_entry[0].toString(), true, true);
			i_writer.write('=');
			writeConvert(i_writer, i_entry[1].toString(), false, true);
			i_writer.write('\n');
		}
		i_writer.flush();
	}

	/**
	 * Writes the text escaped for a property file: keys escape every space, values only a leading
	 * one; with p_escapeUnicode, characters outside 0x20..0x7E are written as '\\uXXXX'.
	 */
	public static void writeConvert(Writer p_writer, CharSequence p_str, boolean p_escapeSpace, boolean p_escapeUnicode) throws IOException {
		StringBuilder i_result = new StringBuilder(p_str.length() + 8);
		convert(i_result, p_str, p_escapeSpace, p_escapeUnicode);
		p_writer.append(i_result);
	}

	public static void saveConvert(pBaseStringBuilder p_result, String p_str, boolean p_escapeSpace, boolean p_escapeUnicode) {
		StringBuilder i_result = new StringBuilder(p_str.length() + 8);
		convert(i_result, p_str, p_escapeSpace, p_escapeUnicode);
		p_result.append(i_result);
	}

	private static void convert(StringBuilder p_out, CharSequence p_str, boolean p_escapeSpace, boolean p_escapeUnicode) {
		int i_len = p_str.length();
		for (int x = 0; x < i_len; x++) {
			char c = p_str.charAt(x);
			switch (c) {
				case ' ':
					if (x == 0 || p_escapeSpace) p_out.append('\\');
					p_out.append(' ');
					break;
				case '\\': p_out.append("\\\\"); break;
				case '\t': p_out.append("\\t"); break;
				case '\n': p_out.append("\\n"); break;
				case '\r': p_out.append("\\r"); break;
				case '\f': p_out.append("\\f"); break;
				case '=':
				case ':':
				case '#':
				case '!':
					p_out.append('\\').append(c);
					break;
				default:
					if ((c < 0x0020 || c > 0x007e) && p_escapeUnicode) {
						p_out.append("\\u").append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF]).append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
					}
					else {
						p_out.append(c);
					}
			}
		}
	}

	/* others */

	/**
	 * Returns the names of the properties, its defaults included.
	 */
	public static Set<String> getPropertyNames(Properties p_props) {
		Set<String> i_names = new LinkedHashSet<String>();
		for (Enumeration<Object> e = p_props.keys(); e.hasMoreElements();) i_names.add(e.nextElement().toString());
		i_names.addAll(p_props.stringPropertyNames());
		return i_names;
	}

	/**
	 * Removes every property whose name starts with p_prefix1 + p_prefix2 + p_prefix3.
	 */
	public static void removePropertiesByPrefix(pProperties p_props, String p_prefix1, String p_prefix2, String p_prefix3) {
		String i_prefix = p_prefix1.concat(p_prefix2).concat(p_prefix3);
		ArrayList<Object> i_keys = new ArrayList<Object>();
		synchronized (p_props) {
			for (Object i_key : p_props.keySet()) {
				if (i_key.toString().startsWith(i_prefix)) i_keys.add(i_key);
			}
		}
		for (Object i_key : i_keys) p_props.remove(i_key);
	}

}
