package tv.selridor.ptools.zip.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;

/**
 * Utility methods to handle Zip Files
 */
public class pZipFileUtil {
	/**
	 * Empty array
	 */
	public static final ZipFile[] OBJECT_EMPTY_ARRAY = 
		new ZipFile[0];
	
	/**
	 * Prefix for pStaticTrace
	 */
	public static final String TRACE_PREFIX = "ZipFile";
	
	/**
	 * Implements a Folder wrappings a Zip File
	 */
	public static class pFolder_ZipFile 
		implements pFolderUtil.pVirtualFolder {
		/**
		 * Zip Entries
		 */
		private LinkedHashMap<String, File> 
			m_zip_entries;
		/**
		 * Zip File
		 */
		private File
			m_data_file;
		/**
		 * Default maximum Zip Entry size
		 */
		private long
			m_data_entry_max_size = Long.MAX_VALUE;
		/**
		 * Maximum Zip Entry Name length
		 */
		private int
			m_data_entry_max_name = 1024;
		/**
		 * Maximum Zip Entries
		 */
		private int
			m_data_max_entries = 1024;
		/**
		 * List of valid Entries. If NULL, all non folder entries are valid
		 */
		private pArrayListUtil.pArrayList<String>
			m_data_valid_entries;
		/**
		 * Output Folder, if any
		 */
		private File
			m_data_output_folder;
		/**
		 * Indicates if the files extracted from the ZIP must be deleted on exit. <code>true</code> by default.
		 */
		private boolean
			m_flag_deleteOnExit = true;
		/**
		 * Last exception, if any
		 */
		private SecurityException
			m_data_exception;

		/**
		 * Constructor
		 * @param p_file Zip File
		 */
		public pFolder_ZipFile(File p_file) {
			// The archive is not opened here; each of loadEntry, load and check opens it again.
			m_data_file = p_file;
		}
		/**
		 * Gets the Zip File as a File
		 * @return File, or NULL if none
		 */
		public File getFile() {
			return m_data_file;
		}
		/**
		 * Sets the maximum Zip Entry size
		 * @param p_size maximum Zip Entry size
		 */
		public void setEntryMaxSize(long p_size) {
			// Zero or negative values are ignored and the previous limit stays.
			if (p_size > 0l) {
				m_data_entry_max_size = p_size;
			}
		}
		/**
		 * Sets the maximum Zip Entry Name size
		 * @param p_size maximum Zip Entry Name size
		 */
		public void setEntryNameMaxSize(int p_size) {
			// Zero or negative values are ignored and the previous limit stays.
			if (p_size > 0) {
				m_data_entry_max_name = p_size;
			}
		}
		/**
		 * Sets the maximum Zip Entries
		 * @param p_size maximum Zip Entries
		 */
		public void setMaxEntries(int p_size) {
			// Zero or negative values are ignored and the previous limit stays.
			if (p_size > 0) {
				m_data_max_entries = p_size;
			}
		}
		/**
		 * Accept entry ?
		 * @param p_entry Zip Entry
		 * @return Valid: TRUE, Unallowed: FALSE
		 */
		protected boolean accept(ZipEntry p_entry) {
			// The list is matched against the full entry name, not the short name used as the map
			// key.
			return (m_data_valid_entries != null) ?
					m_data_valid_entries.contains(p_entry.getName()) :
					true;
		}
		/**
		 * Adds a valid Entry (by name)
		 * @param p_name Entry Name
		 */
		public void addValidEntry(String p_name) {
			// The first call switches from accepting every file entry to accepting only listed
			// names.
			if (m_data_valid_entries == null) {
				m_data_valid_entries = new pArrayListUtil.pOptimizedArrayList<String>();
			}
			// Duplicate names are ignored.
			if (!m_data_valid_entries.contains(p_name)) {
				m_data_valid_entries.add(p_name);
			}
		}
		/**
		 * Sets the output Folder
		 * @param p_folder output Folder
		 */
		public void setOutputFolder(File p_folder) {
			m_data_output_folder = p_folder;
		}
		/**
		 * Gets the output Folder
		 * @return output Folder
		 */
		public File getOutputFolder() {
			return m_data_output_folder;
		}
		/**
		 * Sets if the files extracted from the ZIP must be deleted on exit.
		 * <code>true</code> by default.
		 * @param p_set <code>true</code> if the files extracted from the ZIP must be deleted on exit,
		 * <code>false</code> otherwise.
		 */
		public void setDeleteFilesOnExit(boolean p_set) {
			m_flag_deleteOnExit = p_set;
		}
		/**
		 * Gets if the files extracted from the ZIP must be deleted on exit.
		 * @return <code>true</code> if the files extracted from the ZIP must be deleted on exit,
		 * <code>false</code> otherwise.
		 */
		public boolean deleteFilesOnExit() {
			return m_flag_deleteOnExit;
		}
		/**
		 * Gets the last exception
		 * @return SecurityException
		 */
		public SecurityException getLastException() {
			return m_data_exception;
		}
		/**
		 * Executed after extract
		 * @param p_file Extracted File
		 */
		protected void postextract(File p_file) {
			// Do nothing
		}
		/**
		 * Gets entry file
		 * @param p_name short name to match
		 * @return File, or NULL if none
		 */
		public File loadEntry(String p_name) {
			// Entries are scanned in archive order and the first file whose short name matches
			// wins. Every earlier entry passes through checkEntry, so one bad entry aborts the
			// lookup even if the target is fine.
			ZipFile i_zipfile = null;
			try {
				i_zipfile = new ZipFile(m_data_file);
				int n = 0;
				for (Enumeration<? extends ZipEntry> e = i_zipfile.entries();
						e.hasMoreElements();
						n++) {
					ZipEntry i_entry = e.nextElement();
					// Max entries reached ?
					if (n >= m_data_max_entries) {
						// Folders and skipped names count too. With the default 1024, the 1025th
						// entry throws, so exactly 1024 entries pass.
						throw new SecurityException("Incorrect ZIP file: too many entries: >= " + m_data_max_entries);
					}
					// Get short name
					String i_name = pZipEntryUtil.getShortName(i_entry);
					// Valid entry name?
					if (pString.isValid(i_name)) {
						// Check entry
						checkEntry(i_entry);
						// Is it a directory or target Entry?
						if (!i_entry.isDirectory() && i_name.equals(p_name)) {
							// Check reuse file
							if (m_data_output_folder != null && 
									m_data_output_folder.exists()) {
								// File path
								File i_file = new File(m_data_output_folder, i_name);
								// Exists ?
								if (i_file.exists()) {
									// return found File
									return i_file;
								}
							}
							// Extract
							File i_file = extract(i_zipfile, i_entry, getOutputFolder(), deleteFilesOnExit());
							// Later calls reuse the folder the file went into, so a temp folder
							// made on first extraction becomes the reuse folder. If extract
							// returned null, this line throws and the generic catch turns it into
							// a null result.
							m_data_output_folder = i_file.getParentFile();
							// return extracted File
							return i_file;
						}
					}
				}
				// File not found
				return null;
			} catch (SecurityException ex) {
				// Only SecurityException is kept for getLastException; other failures are only
				// logged. The stored value is not cleared by a later success.
				m_data_exception = ex;
				// Log
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(
						TRACE_PREFIX,
						"Failed to process ZIP file: ",
						getFile().getAbsolutePath(),
						ex);
				}
				// Cancel load
				return null;
			} catch (Exception ex) {
				// Log
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(
						TRACE_PREFIX,
						"Failed to process ZIP file: ",
						getFile().getAbsolutePath(),
						ex);
				}
				// Cancel load
				return null;
			} finally {
				// Runs on every path, including the early returns, after any extracted file has
				// been written.
				pZipFileUtil.close(i_zipfile, "ZIP File", m_data_file);
			}
		}
		/**
		 * Loads/extracts entries
		 * @return if Passed checks: TRUE, if Cancelled by error: FALSE
		 */
		private boolean load() {
			// Cache filled ?
			if (m_zip_entries == null) {
				ZipFile i_zipfile = null;
				try {
					i_zipfile = new ZipFile(m_data_file);
					// The map is assigned before scanning and cleared again if the scan fails,
					// so later calls scan again.
					m_zip_entries = new LinkedHashMap<String, File>(i_zipfile.size());
					int n = 0;
					for (Enumeration<? extends ZipEntry> e = i_zipfile.entries();
							e.hasMoreElements();
							n++) {
						ZipEntry i_entry = e.nextElement();
						// Max entries reached ?
						if (n >= m_data_max_entries) {
							throw new SecurityException("Incorrect ZIP file: too many entries: >= " + m_data_max_entries);
						}
						// Get short name
						String i_name = pZipEntryUtil.getShortName(i_entry);
						// Valid entry name?
						if (pString.isValid(i_name)) {
							// Check entry
							checkEntry(i_entry);
							// Is it a file entry?
							if (!i_entry.isDirectory()) {
								// Matches predicate (if any) ?
								if (accept(i_entry)) {
									// Check reuse file
									if (m_data_output_folder != null && 
											m_data_output_folder.exists()) {
										// File path
										File i_file = new File(m_data_output_folder, i_name);
										// Exists ?
										if (i_file.exists()) {
											// Keys are base names, so two entries with the same
											// name in different folders share one key and the
											// later file replaces the earlier.
											m_zip_entries.put(
												pFilenameUtil.basename(i_entry.getName()),
												new pFileUtil.pReadOnlyFile(i_file));
											// Files already present in the output folder are
											// neither extracted again nor passed to postextract.
											continue;
										}
									}
									// Extract
									File i_file = extract(i_zipfile, i_entry, getOutputFolder(), deleteFilesOnExit());
									// Same as in loadEntry: the extraction folder becomes the
									// output folder for later entries.
									m_data_output_folder = i_file.getParentFile();
									m_zip_entries.put(
										pFilenameUtil.basename(i_entry.getName()),
											new pFileUtil.pReadOnlyFile(i_file));
									// Post-extract
									postextract(i_file);
								}
							}
						}
					}
					// True even when no entry was accepted; the map is then empty.
					return true;
				} catch (SecurityException ex) {
					m_zip_entries = null;
					m_data_exception = ex;
					// Log
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(
							TRACE_PREFIX,
							"Failed to process ZIP file: ",
							getFile().getAbsolutePath(),
							ex);
					}
					// Cancel load
					return false;
				} catch (Exception ex) {
					m_zip_entries = null;
					// Log
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(
							TRACE_PREFIX,
							"Failed to process ZIP file: ",
							getFile().getAbsolutePath(),
							ex);
					}
					// Cancel load
					return false;
				} finally {
					pZipFileUtil.close(i_zipfile, "ZIP File", m_data_file);
				}
			}
			// Was already filled
			return true;
		}
		/**
		 * Checks Entry
		 * @param p_entry ZIP Entry
		 * @exception SecurityException if the ZIP Entry has incorrect properties
		 */
		public final void checkEntry(ZipEntry p_entry)
			throws SecurityException {
			// Entry name
			String i_name = p_entry.getName();
			// Too large?
			if (i_name.length() >= m_data_entry_max_name) {
				// The limit is exclusive and applies to the full name: with the default 1024, a
				// 1024-character name is rejected.
				throw new SecurityException("Incorrect ZIP entry: name length: " + i_name.length() + " >= " + m_data_entry_max_name);
			}
			// Check NULL bytes
			pURLUtil.checkNullBytes(i_name);
			// Comment
			String i_comment = p_entry.getComment();
			// A missing comment is allowed.
			if (i_comment != null) {
				// Check NULL bytes
				pURLUtil.checkNullBytes(i_comment);
			}
			// Check name
			if (i_name.indexOf("..") >= 0) {
				// Any occurrence is rejected, including names like "a..b", not only parent-folder
				// segments.
				throw new SecurityException("Incorrect ZIP entry: " + i_name + ": name contains ..");
			}
			// Check unknown size
			if (p_entry.getSize() < 0l) {
				// ZipEntry.getSize returns -1 when the size is unknown. Rejecting that keeps the
				// size limit below from being skipped.
				throw new SecurityException("Incorrect ZIP entry: " + i_name + ": " + p_entry.getSize() + " bs < 0");
			}
			// Valid size ?
			if (p_entry.getSize() >= m_data_entry_max_size) {
				// This is the size declared in the archive, not the bytes copied later. A size
				// equal to the limit is rejected.
				throw new SecurityException("Incorrect ZIP entry: " + i_name + ": " + 
						p_entry.getSize() + " bs ("+ pFilenameUtil.toString(p_entry.getSize()) + ")" +
						" >= " + m_data_entry_max_size + " bs (" + 
						pFilenameUtil.toString(m_data_entry_max_size) + ")");
			}
		}
		/**
		 * Checks ZIP file
		 */
		public final void check() {
			// Same checks as load without extracting anything. The outcome is only visible through
			// getLastException.
			ZipFile i_zipfile = null;
			try {
				i_zipfile = new ZipFile(m_data_file);
				int n = 0;
				for (Enumeration<? extends ZipEntry> e = i_zipfile.entries();
						e.hasMoreElements();
						n++) {
					ZipEntry i_entry = e.nextElement();
					// Max entries reached ?
					if (n >= m_data_max_entries) {
						throw new SecurityException("Incorrect ZIP file: too many entries: >= " + m_data_max_entries);
					}
					// Get short name
					String i_name = pZipEntryUtil.getShortName(i_entry);
					// Valid entry name?
					if (pString.isValid(i_name)) {
						// Check entry
						checkEntry(i_entry);
					}
				}
			} catch (SecurityException ex) {
				m_data_exception = ex;
				// Log
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(
						TRACE_PREFIX,
						"Failed to process ZIP file: ",
						getFile().getAbsolutePath(),
						ex);
				}
				// Cancel load
				return;
			} catch (Exception ex) {
				// Log
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(
						TRACE_PREFIX,
						"Failed to process ZIP file: ",
						getFile().getAbsolutePath(),
						ex);
				}
				// Cancel load
				return;
			} finally {
				pZipFileUtil.close(i_zipfile, "ZIP File", m_data_file);
			}
		}
		/**
		 * Lists the Entries matching the predicate
		 * @param p_filter Predicate, or NULL to match all non-directory Entries
		 * @return list of internal Files, as Temp Files
		 */
		@Override
		public File[] listFiles(FileFilter p_filter) {
			// Load
			if (!load()) {
				// Illegal ZIP file
				return null;
			}
			// Count matching entries
			int n = 0;
			// The filter runs twice per entry and must answer the same both times, or the array
			// will not match the second pass.
			if (p_filter != null) {
				for (String i_name : m_zip_entries.keySet()) {
					// Matches predicate ?
					if (p_filter.accept(m_zip_entries.get(i_name))) {
						n++;
					}
				}
			} else {
				n = m_zip_entries.size();
			}
			File[] i_result = new File[n];
			int i = 0;
			for (String i_name : m_zip_entries.keySet()) {
				File i_file = m_zip_entries.get(i_name);
				// Matches predicate (if any) ?
				if (p_filter != null && !p_filter.accept(i_file)) {
					continue;
				}
				i_result[i++] = i_file;
			}
			// Done
			return i_result;
		}
		/**
		 * Gets entry file
		 * @param p_name name to match
		 * @return File, or NULL if none
		 */
		@Override
		public File createFile(String p_name) {
			// Load
			if (!load()) {
				// Illegal ZIP file
				return null;
			}
			// Removes first slash, if any
			if (p_name.charAt(0) == '/' || 
					p_name.charAt(0) == '\\') {
				// Only one leading separator is removed; p_name must be non-empty.
				p_name = p_name.substring(1);
			}
			// Simple name ?
			if (p_name.indexOf('/') < 0 && p_name.indexOf('\\') < 0) {
				// Only base names are cached. If the name is not cached and has no "..", a path in
				// the output folder is returned; with no output folder it is a relative path.
				File i_result = m_zip_entries.get(pFilenameUtil.basename(p_name));
				if (i_result == null && p_name.indexOf("..") < 0) {
					return new File(getOutputFolder(),
						(p_name.startsWith("/") || p_name.startsWith("\\")) ?
									p_name.substring(1) :
										p_name);
				} else {
					// Null when a name containing ".." is not cached.
					return i_result;
				}
			} else {
				// Create new File within output folder
				return new File(getOutputFolder(), p_name);
			}
		}
	}

	/**
	 * Creation not allowed
	 */
	private pZipFileUtil() {
	}

	/**
	 * Closes ZIP File
	 * @param p_zip ZIP File
	 * @param p_prefix Prefix for pStaticTrace
	 */
	public static void close(ZipFile p_zip, String p_prefix) {
		close(p_zip, p_prefix, null);
	}
	/**
	 * Closes ZIP File
	 * @param p_zip ZIP File
	 * @param p_prefix Prefix for pStaticTrace
	 * @param p_file File closed
	 */
	public static void close(ZipFile p_zip, String p_prefix, File p_file) {
		// A null archive is accepted so callers can close from finally blocks even when opening
		// failed.
		if (p_zip != null) {
			try {
				p_zip.close();
			} catch (IOException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					// Close failures are logged, never thrown.
					pStaticTraceImpl.error(
						p_prefix,
						"Failed to close ZIP File",
						(p_file != null) ? ": " : null,
						(p_file != null) ? p_file.getAbsolutePath() : null,
						ex);
				}
			}
		}
	}
	/**
	 * Extracts a zip entry into a temp file
	 * @param p_zip input Zip File
	 * @param p_zipEntry zip Entry
	 * @return temp File, or NULL if no such zip Entry in Zip 
	 */
	public static File extract(ZipFile p_zip, ZipEntry p_zipEntry) {
		return extract(p_zip, p_zipEntry, null, true);
	}
	/**
	 * Extracts a Zip Entry into a temp file
	 * @param p_zip input Zip File
	 * @param p_zipEntry Zip Entry
	 * @param p_folder output folder, or NULL to use a temp folder
	 * @param p_deleteOnExit <code>true</code> to delete the temp file at exit, <code>false</code> otherwise
	 * @return File, or NULL if no such Zip Entry in Zip 
	 */
	public static File extract(ZipFile p_zip, ZipEntry p_zipEntry, File p_folder, boolean p_deleteOnExit) {
		// Invalid parameters?
		if (p_zip == null) {
			return null;
		}
		if (p_zipEntry == null) {
			return null;
		}
		// Get short name
		String i_name = pZipEntryUtil.getShortName(p_zipEntry);
		// An entry without a name cannot be extracted.
		if (i_name == null) {
			return null;
		}
		File i_file = null;
		File i_tempFolder = p_folder;
		String i_path = null;
		try {
			boolean i_deleteOnExit = p_deleteOnExit;
			// Need to create a temp folder ?
			if (i_tempFolder == null) {
				i_tempFolder = pFileUtil.createTempFolder("zip", i_deleteOnExit);
			}
			i_file = new File(i_tempFolder, i_name);
			// The canonical path resolves links and ".." segments, so the folder check below sees
			// the real target.
			i_path = i_file.getCanonicalPath();
			// Check path
			checkExtractedFile(i_path);
			// Need to delete the temp file at exit?
			if (i_deleteOnExit) {
				// Registered before copying, so a partly written file is still removed at exit.
				i_file.deleteOnExit();
			}
			// Open Zip stream
			InputStream i_stream = p_zip.getInputStream(p_zipEntry);
			// Copy Zip contents into temp file
			pUnix.copyFile(i_stream, i_file);
			// Windows MOTW markup: ZoneId=3
			// [ZoneTransfer]
			// ZoneId=3
			try {
				// Writes the Windows Zone.Identifier alternate data stream marking the file as
				// coming from the Internet zone.
				if (File.separatorChar == '\\') {
					FileOutputStream out = new FileOutputStream(i_path + ":Zone.Identifier");
					out.write("[ZoneTransfer]\r\nZoneId=3\r\n".getBytes());
					out.close();
				}
			} catch (Exception ex) {
				// Log
				if (pStaticTraceImpl.isWarningEnabled()) {
					pStaticTraceImpl.warn(
						TRACE_PREFIX,
						"Failed to save ZoneTransfer file metadata",
						i_path,
						ex.getMessage());
				}
				// The copied contents stay on disk and are returned without the metadata.
				return i_file;
			}
			return i_file;
		} catch (Throwable ex) {
			// Log
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(
					TRACE_PREFIX,
					"Failed to extract file from zip into: ",
					pString.selectValid(i_path, "null"),
					ex);
			}
			// Also catches the IllegalArgumentException from checkExtractedFile, which becomes a
			// null result.
			return null;
		}
	}

	/**
	 * Env variables naming system folders where files must not be extracted
	 */
	private final static String[] CHECK_ENV =
		new String[]{
			"ALLUSERPSROFILE",
			"USERPROFILE",
			"ProgramData",
			"ProgramFiles",
			"ProgramFiles(x86)",
			"SystemRoot",
			"windir"};
	/**
	 * Checks extracted file path
	 * @param p_path File path (canonical)
	 */
	public static void checkExtractedFile(String p_path) {
		// Ok if configuration folder
		if (pString.startsWith(
				true,
				p_path,
				0,
				p_path.length(),
				pConfigUtil.getConfFolderPath())) {
			// Paths inside the configuration folder pass even if that folder lies under one of the
			// blocked folders.
			return;
		}
		// Env variables
		for (String i_env : CHECK_ENV) {
			// Unset or empty variables are skipped, so where none are defined no folder is
			// blocked.
			String envValue = System.getenv(i_env);
			if (pString.isValid(envValue)) {
				// Matches ?
				if (pString.startsWith(true, p_path, 0, p_path.length(), envValue)) {
					throw new IllegalArgumentException("Extracted file path cannot start with: " + envValue + ": " + p_path);
				}
			}
		}
	}
}
