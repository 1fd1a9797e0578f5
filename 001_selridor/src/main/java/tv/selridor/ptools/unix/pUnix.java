/*
 * Static helpers for file system work: splitting paths on either slash, checking that files or
 * folders exist (either by throwing or by returning a boolean), copying files and folder trees,
 * reading and writing text or bytes, deleting recursively and filtering file arrays. Many String
 * overloads first canonicalize the path and then delegate to the File overload, so the File
 * overloads hold the logic. The copy methods size their buffer from the file.copy.buffer.size
 * system property, defaulting to 32 KiB. File-to-file copies create the target's parent folders
 * first and wrap I/O failures in pIOException.
 */
package tv.selridor.ptools.unix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pOutputStreamUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pUnix {

	/**
	 * Tag passed to the debug trace in copyFile.
	 */
	public static final String TRACE_PREFIX = "Unix";
	private pUnix() { }
	
	/**
	 * Scans the whole string and keeps the last index where either '/' or '\\' occurs, so both
	 * separator styles count; returns -1 when there is none, e.g. "a/b\\c" gives 3.
	 */
	protected static int lastIndexOfSlash(String p_filename) {
		int i_pos = -1;
		int i_length = p_filename.length();
		for (int i = 0; i < i_length; i++) {
			char c = p_filename.charAt(i);
			if ((c == '/') || (c == '\\')) {
				i_pos = i;
			}
		}
		return i_pos;
	}
	
	/**
	 * With no separator the input comes back unchanged; otherwise everything before the last
	 * separator is returned, e.g. "/usr/lib/x" gives "/usr/lib" and "x" gives "x".
	 */
	public static String dirname(String p_filename) {
		int i_pos = lastIndexOfSlash(p_filename);
		if (-1 == i_pos) {
			return p_filename;
		}
		// A separator at index 0 keeps the root, so "/x" yields "/" rather than an empty string.
		if (i_pos == 0) {
			return p_filename.substring(0, 1);
		}
		return p_filename.substring(0, i_pos);
	}
	
	public static String basename(String p_filename) {
		return basename(p_filename, null);
	}
	
	/**
	 * Recurses once on the part after the last separator, which then has no separator, and strips
	 * the suffix only if that name ends with it: "dir/a.txt" with ".txt" gives "a", while "dir/"
	 * gives "". A null suffix keeps the whole name.
	 */
	public static String basename(String p_filename, String p_suffix) {
		int i_pos = lastIndexOfSlash(p_filename);
		if (-1 == i_pos) {
			if ((p_suffix != null) && (p_filename.endsWith(p_suffix))) {
				return p_filename.substring(0, p_filename.length() - p_suffix.length());
			}
			return p_filename;
		}
		return basename(p_filename.substring(i_pos + 1), p_suffix);
	}
	
	/**
	 * Canonicalization can throw IOException before any check runs.
	 */
	public static void checkFileExists(String p_filename) throws IOException, pFileNotFoundException {
		p_filename = getCanonicalPath(p_filename);
		checkFileExists(new File(p_filename));
	}
	
	/**
	 * Returns silently for a regular file and throws with a different message for a folder and for
	 * a missing path.
	 */
	public static void checkFileExists(File p_file) throws pFileNotFoundException {
		if (!p_file.isFile()) {
			if (p_file.isDirectory()) {
				throw new pFileNotFoundException(p_file, "\"" + p_file + "\" is a folder and not a file");
			} else {
				throw new pFileNotFoundException(p_file, "\"" + p_file + "\" file does not exist");
			}
		}
	}
	
	public static boolean testFileExists(String p_filename) throws Exception {
		p_filename = getCanonicalPath(p_filename);
		return testFileExists(new File(p_filename));
	}
	
	/**
	 * Unlike checkFileExists, a missing path returns false; only a folder throws, and it throws a
	 * plain FileNotFoundException.
	 */
	public static boolean testFileExists(File p_file) throws Exception {
		if (p_file.isDirectory()) {
			throw new FileNotFoundException("\"" + p_file + "\" is a folder and not a file");
		}
		return p_file.isFile();
	}
	
	public static void checkFolderExists(String p_foldername) throws IOException, pFileNotFoundException {
		p_foldername = getCanonicalPath(p_foldername);
		checkFolderExists(new File(p_foldername));
	}
	
	/**
	 * Mirror of checkFileExists for folders: an existing regular file and a missing path each
	 * throw with their own message.
	 */
	public static void checkFolderExists(File p_folder) throws pFileNotFoundException {
		if (!p_folder.isDirectory()) {
			if (p_folder.isFile()) {
				throw new pFileNotFoundException(p_folder, "\"" + p_folder + "\" is a file and not a folder");
			} else {
				throw new pFileNotFoundException(p_folder, "\"" + p_folder + "\" folder does not exist");
			}
		}
	}
	
	public static boolean testFolderExists(String p_foldername) throws pFileNotFoundException, IOException {
		p_foldername = getCanonicalPath(p_foldername);
		return testFolderExists(new File(p_foldername));
	}
	
	/**
	 * Returns false for a missing path and throws only when the path is a regular file.
	 */
	public static boolean testFolderExists(File p_folder) throws pFileNotFoundException {
		if (p_folder.isFile()) {
			throw new pFileNotFoundException(p_folder, "\"" + p_folder + "\" is a file and not a folder");
		}
		return p_folder.isDirectory();
	}
	
	/**
	 * Canonicalizes, takes the dirname and creates any missing folders with mkdirs. If the parent
	 * path exists as a regular file, testFolderExists throws instead.
	 */
	public static void createFileFolder(String p_filename) throws Exception {
		p_filename = getCanonicalPath(p_filename);
		String i_dirname = dirname(p_filename);
		if ((i_dirname != null) && (!i_dirname.equals(""))) {
			if (!testFolderExists(i_dirname)) {
				if (!new File(i_dirname).mkdirs()) {
					throw new Exception("\"" + i_dirname + "\" folder creation failed");
				}
			}
		}
	}
	
	/**
	 * Relies on short-circuit order: a null parent skips both calls, and mkdirs runs only when the
	 * folder is missing. A parent that is a regular file makes testFolderExists throw
	 * pFileNotFoundException.
	 */
	public static void createFileFolder(File p_file) throws pIOException, pFileNotFoundException {
		File i_parent = p_file.getParentFile();
		// A file without parent path lives in the current folder, nothing to create
		if (i_parent != null && !testFolderExists(i_parent) && !i_parent.mkdirs()) {
				throw new pIOException(p_file, "\"" + i_parent + "\" folder creation failed");
		}
	}
	
	/**
	 * Paths are used as given, without canonicalization.
	 */
	public static void copyFile(String p_src, String p_target) throws Exception {
		copyFile(new File(p_src),
				 new File(p_target));
	}
	
	public static void copyFile(File p_src, File p_target) throws IOException, pFileNotFoundException, pIOException {
		copyFile(p_src, p_target, true);
	}

	/**
	 * p_copy_readonly tells whether a read-only source makes the target read-only too.
	 */
	public static void copyFile(File p_src, File p_target, boolean p_copy_readonly) throws IOException, pFileNotFoundException, pIOException {
		// The trace arguments are only built when debug output is on.
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(TRACE_PREFIX, "Copy file ", p_src.getAbsolutePath(), " into ", p_target.getAbsolutePath());
		}
		// File.equals compares abstract paths, so identical paths skip the copy, which would
		// otherwise truncate the source on open; two different spellings of the same file are not
		// matched.
		if (p_src.equals(p_target)) {
			return;
		}
		// The source must be a regular file, and the target's parents must exist before
		// FileOutputStream opens it.
		checkFileExists(p_src);
		createFileFolder(p_target);
		// Opened outside the try, so a source that vanishes here raises a plain
		// FileNotFoundException without the pIOException wrapping.
		InputStream i_input = new FileInputStream(p_src);
		OutputStream i_output = null;
		try {
			// Integer.getInteger returns the default when the property is missing or not a number;
			// zero or negative values fall back to 32768 bytes.
			int i_size = Integer.getInteger("file.copy.buffer.size", 32 * 1024);
			if (i_size <= 0) {
				i_size = 32 * 1024;
			}
			byte[] i_buffer = new byte[i_size];
			int n;
			i_output = new FileOutputStream(p_target);
			while (-1 != (n = i_input.read(i_buffer))) {
				i_output.write(i_buffer, 0, n);
			}
			// Each stream is closed and nulled on success so the catch blocks do not close it a
			// second time.
			i_output.flush();
			i_output.close();
			i_output = null;
			i_input.close();
			i_input = null;
			// The timestamp is set only after the output is closed, so no later write changes it;
			// the results of setLastModified and setReadOnly are ignored.
			long i_sourceLastModified = p_src.lastModified();
			if (i_sourceLastModified >= 0L) {
				p_target.setLastModified(i_sourceLastModified);
			}
			if (p_copy_readonly && ! p_src.canWrite()) {
				p_target.setReadOnly();
			}
		} catch (FileNotFoundException ex) {
			if (null != i_output) {
				i_output.close();
			}
			if (null != i_input) {
				i_input.close();
			}
			throw new pIOException(p_src, "Failed to copy file " + p_src.getAbsolutePath() + " into " + p_target.getAbsolutePath(), ex);		
		} catch (IOException ex) {
			if (null != i_output) {
				i_output.close();
			}
			if (null != i_input) {
				i_input.close();
			}
			throw new pIOException(p_src, "Failed to copy file " + p_src.getAbsolutePath() + " into " + p_target.getAbsolutePath(), ex);
		}
	}
	
	/**
	 * The caller keeps ownership of p_out: it is flushed but not closed, while the file input is
	 * always closed in finally. There is no existence check, so a missing source throws
	 * FileNotFoundException from the constructor.
	 */
	public static void copyFile(File p_src, OutputStream p_out) throws IOException, pFileNotFoundException, pIOException {
		InputStream i_input = new FileInputStream(p_src);
		try {
			int i_size = Integer.getInteger("file.copy.buffer.size", 32 * 1024);
			if (i_size <= 0) {
				i_size = 32 * 1024;
			}
			byte[] i_buffer = new byte[i_size];
			int n;
			while (-1 != (n = i_input.read(i_buffer))) {
				p_out.write(i_buffer, 0, n);
			}
			p_out.flush();
		} catch (FileNotFoundException ex) {
			throw new pIOException(p_src, "Failed to copy file " + p_src.getAbsolutePath() + " into output stream", ex);
		} catch (IOException ex) {
			throw new pIOException(p_src, "Failed to copy file " + p_src.getAbsolutePath() + " into output stream", ex);
		} finally {
			pCloseableUtil.close(i_input, p_src);
		}
	}

	/**
	 * Consumes the caller's input stream and closes it on success and on I/O failure, so it must
	 * not be reused afterwards; errors are reported against the target file.
	 */
	public static void copyFile(InputStream p_input, File p_target) throws IOException, pFileNotFoundException, pIOException {
		createFileFolder(p_target);
		OutputStream i_output = null;
		try {
			int i_size = Integer.getInteger("file.copy.buffer.size", 32 * 1024);
			if (i_size <= 0) {
				i_size = 32 * 1024;
			}
			byte[] i_buffer = new byte[i_size];
			int n;
			i_output = new FileOutputStream(p_target);
			while (-1 != (n = p_input.read(i_buffer))) {
				i_output.write(i_buffer, 0, n);
			}
			i_output.flush();
			i_output.close();
			i_output = null;
			p_input.close();
			p_input = null;
		} catch (FileNotFoundException ex) {
			if (null != i_output) {
				i_output.close();
			}
			if (null != p_input) {
				p_input.close();
			}
			throw new pIOException(p_target, "Failed to write file " + p_target.getAbsolutePath(), ex);
		} catch (IOException ex) {
			if (null != i_output) {
				i_output.close();
			}
			if (null != p_input) {
				p_input.close();
			}
			throw new pIOException(p_target, "Failed to write file " + p_target.getAbsolutePath(), ex);
		}
	}

	/**
	 * The target is the source's last path element inside p_folder; copyFile creates the folder if
	 * needed.
	 */
	public static void copyFileIntoFolder(String p_src, String p_folder) throws Exception {
		copyFile(new File(p_src),
				 new File(p_folder, new File(p_src).getName()));
	}
	
	public static void copyFileIntoFolder(File p_src, File p_folder) throws Exception {
		copyFile(p_src,
				 new File(p_folder, p_src.getName()));
	}
	
	public static void copyFolder(String p_src, String p_folder) throws Exception {
		copyFolder(new File(p_src),
				   new File(p_folder));
	}
	
	/**
	 * Copies depth first, placing subfolders under the same name and copying files into p_folder,
	 * which the first copied file creates implicitly. A null listing, as on an I/O error, does
	 * nothing and raises no error.
	 */
	public static void copyFolder(File p_src, File p_folder) throws Exception {
		if (p_src.equals(p_folder)) {
			return;
		}
		checkFolderExists(p_src);
		File i_childs[] = p_src.listFiles();
		if (i_childs != null) {
			int n = 0;
			for (int i = 0; i < i_childs.length; i++) {
				// Skips the "." and ".." entries if the listing contains them.
				if (pString.equals(i_childs[i].getName(), ".", "..")) {
					continue;
				}
				if (i_childs[i].isDirectory()) {
					copyFolder(i_childs[i], new File(p_folder, i_childs[i].getName()));
				} else if (i_childs[i].isFile()) {
					copyFileIntoFolder(i_childs[i], p_folder);
				}
				// n counts every other entry, so the target folder is created explicitly only for
				// an empty source folder; a tree holding just one empty subfolder still reproduces
				// both levels.
				n++;
			}
			if ((n == 0) && (! p_folder.exists())) {
				if (! p_folder.mkdirs()) {
					throw new Exception("\"" + p_folder + "\" folder creation failed");
				}
			}
		}
	}
	
	public static boolean deleteFile(String p_name) {
		return deleteFile(new File(p_name));
	}
	
	/**
	 * A single File.delete: a non-empty folder or any failure gives false, never an exception; use
	 * delete for trees.
	 */
	public static boolean deleteFile(File p_file) {
		return p_file.delete();
	}
	
	public static String getCanonicalPath(String p_name) throws IOException {
		return getCanonicalPath(new File(p_name));
	}
	
	/**
	 * Resolves "." and ".." segments into an absolute path and may throw IOException, which the
	 * String-taking check methods pass on.
	 */
	public static String getCanonicalPath(File p_file) throws IOException {
		return p_file.getCanonicalPath();
	}
	
	/**
	 * Works only on the path string and does not touch the disk.
	 */
	public static String getAbsolutePath(String p_name) {
		return new File(p_name).getAbsolutePath();
	}
	
	/**
	 * Any failure while canonicalizing gives false, so unlike testFolderExists this never throws
	 * and does not tell a file from a missing path.
	 */
	public static boolean isDirectory(String p_foldername) {
		try {
			p_foldername = getCanonicalPath(p_foldername);
			return isDirectory(new File(p_foldername));
		} catch (Exception ex) {
			return false;
		}
	}
	
	public static boolean isDirectory(File p_folder) {
		return p_folder.isDirectory();
	}
	
	public static boolean isFile(String p_filename) {
		try {
			p_filename = getCanonicalPath(p_filename);
			return isFile(new File(p_filename));
		} catch (Exception ex) {
			return false;
		}
	}
	
	public static boolean isFile(File p_file) {
		return p_file.isFile();
	}
	
	public static String readTextFile(String p_filename) throws Exception {
		return readTextFile(new File(p_filename));
	}
	
	/**
	 * Reads with the platform default charset via FileReader and rebuilds the text line by line,
	 * so every terminator becomes '\n' and one is added after the last line: "a\r\nb" gives
	 * "a\nb\n", and an empty file gives "". The builder is presized from the byte length.
	 */
	public static String readTextFile(File p_file) throws IOException {
		StringBuilder i_text = new StringBuilder((int)p_file.length());
		BufferedReader i_reader = null;
		try {
			i_reader = new BufferedReader(new FileReader(p_file));
			String i_line;
			while ((i_line = i_reader.readLine()) != null) {
				i_text.append(i_line);
				i_text.append('\n');
			}
			return i_text.toString();
		} finally {
			pCloseableUtil.close(i_reader, p_file);
		}
	}
	
	public static String readTextFile(String p_filename, String p_encoding) throws Exception {
		return readTextFile(new File(p_filename), p_encoding);
	}
	
	/**
	 * A null encoding falls back to the default-charset overload; an unknown charset name makes
	 * InputStreamReader throw UnsupportedEncodingException.
	 */
	public static String readTextFile(File p_file, String p_encoding) throws Exception {
		if (p_encoding == null) {
			return readTextFile(p_file);
		}
		StringBuilder i_text = new StringBuilder((int)p_file.length());
		BufferedReader i_reader = null;
		try {
			i_reader = new BufferedReader(new InputStreamReader(new FileInputStream(p_file), p_encoding));
			String i_line;
			while ((i_line = i_reader.readLine()) != null) {
				i_text.append(i_line);
				i_text.append('\n');
			}
			return i_text.toString();
		} finally {
			pCloseableUtil.close(i_reader, p_file);
		}
	}

	/**
	 * Returns the lines without terminators, using the default charset; the reader is closed on
	 * success and the raw stream always in finally.
	 */
	public static List<String> readTextFile(URL p_url) throws Exception {
		ArrayList<String> i_result = new ArrayList<String>();
		InputStream i_is = p_url.openStream();
		try {
			BufferedReader i_reader = new BufferedReader(new InputStreamReader(i_is));
			String i_line;
			while ((i_line = i_reader.readLine()) != null) {
				i_result.add(i_line);
			}
			i_reader.close();
		} finally {
			i_is.close();
		}
		return i_result;
	}
	
	/**
	 * Lines are returned without terminators and an empty file gives an empty list; the trace
	 * prefix is used only by the close helper.
	 */
	public static List<String> splitTextFile(String p_trace_prefix, File p_file) throws IOException {
		BufferedReader i_reader = null;
		try {
			i_reader = new BufferedReader(new FileReader(p_file));
			ArrayList<String> i_result = new ArrayList<String>();
			String i_line;
			while ((i_line = i_reader.readLine()) != null) {
				i_result.add(i_line);
			}
			return i_result;
		} finally {
			pCloseableUtil.close(i_reader, p_trace_prefix, p_file);
		}
	}
	
	public static List<String> splitTextFile(String p_trace_prefix, File p_file, String p_encoding) throws IOException {
		if (p_encoding == null) {
			return splitTextFile(p_trace_prefix, p_file);
		}
		BufferedReader i_reader = null;
		try {
			i_reader = new BufferedReader(new InputStreamReader(new FileInputStream(p_file), p_encoding));
			ArrayList<String> i_result = new ArrayList<String>();
			String i_line;
			while ((i_line = i_reader.readLine()) != null) {
				i_result.add(i_line);
			}
			return i_result;
		} finally {
			pCloseableUtil.close(i_reader, p_trace_prefix, p_file);
		}
	}
	
	/**
	 * Reads the whole file into memory in 1 KiB chunks; the bytes are taken only after the input
	 * is closed.
	 */
	public static byte[] readFile(File p_file) throws Exception {
		ByteArrayOutputStream i_bos = new ByteArrayOutputStream();
		FileInputStream i_fis = null;
		try {
			byte[] i_buffer = new byte[1024];
			int n = 0;
			i_fis = new FileInputStream(p_file);
			while (-1 != (n = i_fis.read(i_buffer))) {
				i_bos.write(i_buffer, 0, n);
			}
			i_bos.flush();
		} finally {
			pCloseableUtil.close(i_fis, p_file);
		}
		return i_bos.toByteArray();
	}
	
	/**
	 * Creates or truncates the file without creating parent folders, so a missing parent makes
	 * FileOutputStream fail.
	 */
	public static void writeFile(byte[] p_content, File p_file) throws Exception {
		FileOutputStream i_os = null;
		try {
			i_os = new FileOutputStream(p_file);
	        i_os.write(p_content);
	        i_os.flush();
		} catch (Exception ex) {
			throw ex;
		} finally {
			pCloseableUtil.close(i_os, p_file);
		}
    }
	
	/**
	 * Writes p_len bytes starting at p_offset; out-of-range values make write throw
	 * IndexOutOfBoundsException.
	 */
	public static void writeFile(byte[] p_content, int p_offset, int p_len, File p_file) throws Exception {
		FileOutputStream i_os = null;
		try {
			i_os = new FileOutputStream(p_file);
	        i_os.write(p_content, p_offset, p_len);
	        i_os.flush();
		} catch (Exception ex) {
			throw ex;
		} finally {
			pCloseableUtil.close(i_os, p_file);
		}
    }
	
	/**
	 * Truncates the file and writes with the default charset; the writer is closed before the
	 * underlying file stream.
	 */
	public static void writeTextFile(String p_text, File p_file) throws Exception {
		OutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try {
			i_fos = new FileOutputStream(p_file);
			i_writer = new OutputStreamWriter(i_fos);
			i_writer.write(p_text);
			i_writer.flush();
			i_fos.flush();
		} finally {
			if (i_writer != null) {
				i_writer.close();
			}
			if (i_fos != null) {
				i_fos.close();
			}
		}
	}
	
	/**
	 * Copies through pOutputStreamUtil into a truncated file; only the file stream is closed here.
	 */
	public static void writeFile(InputStream p_in, File p_file) throws IOException {
		FileOutputStream i_fos = null;
		try {
			i_fos = new FileOutputStream(p_file);
			pOutputStreamUtil.copy(p_in, i_fos);
		} finally {
			pCloseableUtil.close(i_fos, p_file);
		}
	}
	
	/**
	 * A null encoding delegates to the default-charset overload; the streams are closed from the
	 * outermost writer inward.
	 */
	public static void writeTextFile(String p_text, File p_file, String p_encoding) throws Exception {
		if (p_encoding == null) {
			writeTextFile(p_text, p_file);
		} else {
			FileOutputStream i_fos = null;
			OutputStreamWriter i_stream = null;
			BufferedWriter i_writer = null;
			try {
				i_fos = new FileOutputStream(p_file);
				i_stream = new OutputStreamWriter(i_fos, p_encoding);
				i_writer = new BufferedWriter(i_stream);
				i_writer.write(p_text);
				i_writer.flush();
				i_stream.flush();
				i_fos.flush();
			} finally {
				if (i_writer != null) {
					i_writer.close();
				}
				if (i_stream != null) {
					i_stream.close();
				}
				if (i_fos != null) {
					i_fos.close();
				}
			}
		}
	}
	
	/**
	 * Same flow as the String-encoding overload, but the Charset object avoids a lookup by name.
	 */
	public static void writeTextFile(String p_text, File p_file, Charset p_encoding) throws Exception {
		if (p_encoding == null) {
			writeTextFile(p_text, p_file);
		} else {
			FileOutputStream i_fos = null;
			OutputStreamWriter i_stream = null;
			BufferedWriter i_writer = null;
			try {
				i_fos = new FileOutputStream(p_file);
				i_stream = new OutputStreamWriter(i_fos, p_encoding);
				i_writer = new BufferedWriter(i_stream);
				i_writer.write(p_text);
				i_writer.flush();
				i_stream.flush();
				i_fos.flush();
			} finally {
				if (i_writer != null) {
					i_writer.close();
				}
				if (i_stream != null) {
					i_stream.close();
				}
				if (i_fos != null) {
					i_fos.close();
				}
			}
		}
	}
	
	/**
	 * Writes the lines read by splitTextFile back, each ended by a line separator. A null
	 * encoding falls back to the platform default charset.
	 */
	public static void writeTextFile(String p_trace_prefix, List<String> p_lines, File p_file, String p_encoding) throws IOException {
		BufferedWriter i_writer = null;
		try {
			// newLine writes the platform line separator, so lines read by splitTextFile may come
			// back with different terminators than the source had.
			i_writer = new BufferedWriter(p_encoding == null
				? new OutputStreamWriter(new FileOutputStream(p_file))
				: new OutputStreamWriter(new FileOutputStream(p_file), p_encoding));
			for (String i_line : p_lines) {
				i_writer.write(i_line);
				i_writer.newLine();
			}
			i_writer.flush();
		} finally {
			pCloseableUtil.close(i_writer, p_trace_prefix, p_file);
		}
	}
	
	/**
	 * Opens in append mode, creating the file if missing, and writes with the default charset.
	 */
	public static void appendTextFile(String p_text, File p_file) throws Exception {
		OutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try {
			i_fos = new FileOutputStream(p_file, true);
			i_writer = new OutputStreamWriter(i_fos);
			i_writer.write(p_text);
			i_writer.flush();
			i_fos.flush();
		} finally {
			if (i_writer != null) {
				i_writer.close();
			}
			if (i_fos != null) {
				i_fos.close();
			}
		}
	}

	/**
	 * Every argument must be non-null, since its length() is read to pass the full range to
	 * pString.trim; the file is already open by then.
	 */
	public static void appendTextFile(String p_text1, String p_text2, String p_text3, String p_text4, File p_file) throws Exception {
		OutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try {
			i_fos = new FileOutputStream(p_file, true);
			i_writer = new OutputStreamWriter(i_fos);
			i_writer.write(pString.trim(p_text1, 0, p_text1.length()));
			i_writer.write(pString.trim(p_text2, 0, p_text2.length()));
			i_writer.write(pString.trim(p_text3, 0, p_text3.length()));
			i_writer.write(pString.trim(p_text4, 0, p_text4.length()));
			i_writer.flush();
			i_fos.flush();
		} finally {
			if (i_writer != null) {
				i_writer.close();
			}
			if (i_fos != null) {
				i_fos.close();
			}
		}
	}
	
	/**
	 * Deletes children before their folder because File.delete fails on a non-empty folder. It
	 * stops at the first failure and returns false, leaving a partly deleted tree; a missing path
	 * also returns false.
	 */
	public static boolean delete(File p_file) {
		if (p_file.exists()) {
			if (p_file.isDirectory()) {
		    	File i_files[] = p_file.listFiles();
		    	if (i_files != null) {
			    	for (int i = 0; i < i_files.length; i++) {
			    		if (! delete(i_files[i])) {
			    			return false;
			    		}
			    	}
		    	}
			}
			return p_file.delete();
		}
		return false;
	}
	
	/**
	 * The first pass records each accept decision and counts the accepted entries, so the second
	 * can fill an array of exact size in the original order: 5 entries with 2 accepted give an
	 * array of length 2. The filter receives each entry's parent, which is null for a bare name,
	 * and its name.
	 */
	public static File[] applyFilter(File[] p_list, FilenameFilter p_filter) {
		boolean i_accepted[] = new boolean[p_list.length];
		int n = 0;
		for (int i = 0; i < p_list.length; i++) {
			i_accepted[i] = p_filter.accept(p_list[i].getParentFile(), p_list[i].getName());
			if (i_accepted[i]) {
				n++;
			}
		}
		File[] i_result = new File[n];
		n = 0;
		for (int i = 0; i < p_list.length; i++) {
			if (i_accepted[i]) {
				i_result[n] = p_list[i];
				n++;
			}
		}
		return i_result;
	}

}
