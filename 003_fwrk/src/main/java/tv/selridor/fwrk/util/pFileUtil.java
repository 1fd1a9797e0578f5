/*
 * Publishes file-change notifications through one shared instance and keeps file caches in step
 * with them. createFolder, rename and delete call the toolkit file helper first and fire a
 * property-change event only when it reports success, while created, updateThumbnail, update and
 * copiedFrom fire without touching disk. The nested cache classes subscribe to the shared
 * instance's deleted and renamed events when constructed and evict the files named in them. Other
 * helpers cover attribute lookup, line reading, byte-wise content comparison, CD-store detection,
 * object-to-File conversion, size formatting and recursive listing.
 */
package tv.selridor.fwrk.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.data.pFileConverter;
import tv.selridor.ptools.io.pMutableBufferedInputStream;
import tv.selridor.ptools.io.pSingleThreadBufferedReader;
import tv.selridor.ptools.io.pStaticFile;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.ptools.util.pURLUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pFileUtil extends pChangeSupportHost {

	/**
	 * Virtual-folder cache that evicts a file when the shared instance reports it deleted, and
	 * evicts both the old and new file on a rename. Eviction runs synchronously on the thread that
	 * fired the event. Each construction adds two more listeners to the shared instance.
	 */
	public static abstract class pCache_VirtualFolder extends pFolderUtil.pVirtualFolderCache {

		public pCache_VirtualFolder(String p_id, String p_name) {
			super(p_id, p_name);

			getDefaultInstance().addPropertyChangeListener(PROP_NOTITY_FILE_DELETED, new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent p_event) {

					Object i_obj = p_event.getOldValue();
					if (i_obj instanceof File) {

						remove((File) i_obj);
					}
				}
			});

			getDefaultInstance().addPropertyChangeListener(PROP_NOTITY_FILE_RENAMED, new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent p_event) {

					Object i_obj = p_event.getOldValue();
					if (i_obj instanceof File) {

						remove((File) i_obj);
					}
					// The target is evicted too, so a stale entry already cached under the new
					// name is not served after the rename.
					i_obj = p_event.getNewValue();
					if (i_obj instanceof File) {

						remove((File) i_obj);
					}
				}
			});
		}
	}

	/**
	 * Event value conventions as fired below: created and updated carry (null, file); renamed and
	 * copied carry (source, target); thumbnail carries (source, thumbnail); deleted carries
	 * (details, null).
	 */
	public static final String PROP_NOTITY_FILE_CREATED = "pFileUtil.file.created";
	public static final String PROP_NOTITY_FILE_UPDATED_THUMBNAIL = "pFileUtil.file.updated.thumbnail";
	public static final String PROP_NOTITY_FILE_RENAMED = "pFileUtil.file.renamed";
	public static final String PROP_NOTITY_FILE_DELETED = "pFileUtil.file.deleted";
	public static final String PROP_NOTITY_FILE_UPDATED = "pFileUtil.file.updated";
	public static final String PROP_NOTIFY_FILE_COPIED = "pFileUtil.file.copied";

	/**
	 * Object cache kept in step with delete and rename events. Unlike the virtual-folder cache,
	 * the eviction is handed to the framework's default executor rather than done on the firing
	 * thread.
	 */
	public static class pCache_File extends pObjectCache {

		public pCache_File(String p_id, String p_name) {
			super(p_id, p_name);

			getDefaultInstance().addPropertyChangeListener(PROP_NOTITY_FILE_DELETED, new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent p_event) {

					Object i_obj = p_event.getOldValue();
					if (i_obj instanceof File) {

						onRemoveFile((File) i_obj);
					}
				}
			});

			getDefaultInstance().addPropertyChangeListener(PROP_NOTITY_FILE_RENAMED, new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent p_event) {

					Object i_obj = p_event.getOldValue();
					if (i_obj instanceof File) {

						onRemoveFile((File) i_obj);
					}
					i_obj = p_event.getNewValue();
					if (i_obj instanceof File) {

						onRemoveFile((File) i_obj);
					}
				}
			});

		}

		/**
		 * Queues the removal on the default executor. The cache and file travel in the runnable's
		 * data array, read back by index 0 and 1. The remove runs while holding the cache's
		 * monitor, so other code that locks the same cache does not see it change mid-operation.
		 */
		final void onRemoveFile(final File p_file) {

			pFramework.getDefaultInstance().getDefaultExecutor().execute(new pSwingUtil.pRunnable(new Object[] {this, p_file}) {

				@Override
				public void run() {

					pCache_File i_cache = (pCache_File) getData(0);
					File i_file = (File) getData(1);
					synchronized (i_cache) {

						i_cache.remove(i_file);
					}
				}
			});
		}
	}

	/**
	 * Data-file cache with the same delete and rename eviction as the object cache. Only the
	 * four-argument constructor registers the listeners; the three-argument one passes a null
	 * filter straight to the superclass.
	 */
	public static abstract class pExtendedCache_File<T> extends pObjectCache.pObjectCache_DataFile<T> {

		public pExtendedCache_File(String p_trace_prefix, String p_cache_id, String p_cache_description) {
			super(p_trace_prefix, p_cache_id, p_cache_description, null);
		}

		public pExtendedCache_File(String p_trace_prefix, String p_cache_id, String p_cache_description, FileFilter p_filter) {
			super(p_trace_prefix, p_cache_id, p_cache_description, p_filter);

			getDefaultInstance().addPropertyChangeListener(PROP_NOTITY_FILE_DELETED, new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent p_event) {

					Object i_obj = p_event.getOldValue();
					if (i_obj instanceof File) {

						onRemoveFile((File) i_obj);
					}
				}
			});

			getDefaultInstance().addPropertyChangeListener(PROP_NOTITY_FILE_RENAMED, new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent p_event) {

					Object i_obj = p_event.getOldValue();
					if (i_obj instanceof File) {

						onRemoveFile((File) i_obj);
					}
					i_obj = p_event.getNewValue();
					if (i_obj instanceof File) {

						onRemoveFile((File) i_obj);
					}
				}
			});

		}

		/**
		 * Same executor hand-off as in the object cache: cache at index 0, file at index 1,
		 * removal done while holding the cache's monitor.
		 */
		final void onRemoveFile(final File p_file) {

			pFramework.getDefaultInstance().getDefaultExecutor().execute(new pSwingUtil.pRunnable(new Object[] {this, p_file}) {

				@Override
				public void run() {

					pExtendedCache_File i_cache = (pExtendedCache_File) getData(0);
					File i_file = (File) getData(1);
					synchronized (i_cache) {

						i_cache.remove(i_file);
					}
				}
			});
		}
	}

	/**
	 * Single shared instance; the constructor is private, so every event fired and every cache
	 * listener goes through this object.
	 */
	private static pFileUtil DEFAULT = new pFileUtil();

	private pFileUtil() {

	}

	/**
	 * Goes through the absolute path, so a relative File resolves against the working directory
	 * before it becomes a Path.
	 */
	private static Path getPath(final File p_file) {

		return Paths.get(p_file.getAbsolutePath());
	}

	/**
	 * Returns creation time in epoch milliseconds, or 0 when the attributes cannot be read for any
	 * reason, including a null file, because every Throwable is caught.
	 */
	public long getCreationTime(final File p_file) {

		try {

			BasicFileAttributes attr = Files.readAttributes(getPath(p_file), BasicFileAttributes.class);
			FileTime i_time = attr.creationTime();
			return i_time != null ? i_time.toMillis() : 0;
		}
		catch (Throwable e) {

			return 0;
		}
	}

	/**
	 * Same contract as getCreationTime: epoch milliseconds, 0 on any failure or a missing time.
	 */
	public long getLastAccessTime(final File p_file) {

		try {

			BasicFileAttributes attr = Files.readAttributes(getPath(p_file), BasicFileAttributes.class);
			FileTime i_time = attr.lastAccessTime();
			return i_time != null ? i_time.toMillis() : 0;
		}
		catch (Throwable e) {

			return 0;
		}
	}

	/**
	 * Reads the whole file into memory, one list entry per line without terminators, using the
	 * FileReader default charset. Read errors propagate to the caller, and the reader is closed in
	 * the finally block on both paths.
	 */
	public static List<String> readTextLines(final File p_file) throws Exception {

		ArrayList<String> i_lines = new ArrayList<String>();
		pSingleThreadBufferedReader i_reader = null;
		try {

			i_reader = new pSingleThreadBufferedReader(new FileReader(p_file));
			String i_line;
			while ((i_line = i_reader.readLine()) != null) {

				i_lines.add(i_line);
			}
			return i_lines;
		}
		finally {

			pCloseableUtil.close(i_reader, p_file);
		}
	}

	public void created(File p_src) throws Throwable {

		firePropertyChange(PROP_NOTITY_FILE_CREATED, null, p_src);
	}

	public void updateThumbnail(File p_src, File p_thumbnail) throws Throwable {

		firePropertyChange(PROP_NOTITY_FILE_UPDATED_THUMBNAIL, p_src, p_thumbnail);
	}

	/**
	 * Fires the created event only when the toolkit helper reports the folder was made; a false
	 * result fires nothing.
	 */
	public boolean createFolder(File p_src) throws Throwable {

		if (tv.selridor.ptools.util.pFileUtil.createFolder(p_src)) {

			created(p_src);
			return true;
		}
		return false;
	}

	/**
	 * Shorthand with verbose and equality checking both enabled.
	 */
	public boolean rename(final File p_src, final File p_target) throws Throwable {

		return rename(p_src, p_target, true, true);
	}

	public boolean rename(final File p_src, final File p_target, final boolean p_verbose, final boolean p_checkeq) throws Throwable {

		if (tv.selridor.ptools.util.pFileUtil.move(p_src, p_target, p_verbose, p_checkeq)) {

			// Old value is the source and new value the target; the cache listeners evict both.
			firePropertyChange(PROP_NOTITY_FILE_RENAMED, p_src, p_target);
			return true;
		}
		return false;
	}

	public boolean delete(File p_src, boolean p_verbose, boolean p_recycle) throws Throwable {

		// Built from the absolute path before the delete call, so the event's old value comes from
		// the file while it is still present.
		pStaticFile i_details = new pStaticFile(p_src.getAbsolutePath());
		if (tv.selridor.ptools.util.pFileUtil.delete(p_src, p_verbose, p_recycle)) {

			firePropertyChange(PROP_NOTITY_FILE_DELETED, i_details, null);
			return true;
		}
		return false;
	}

	/**
	 * Fires an event only and always returns true; no file is touched.
	 */
	public boolean update(File p_src) throws Throwable {

		firePropertyChange(PROP_NOTITY_FILE_UPDATED, null, p_src);
		return true;
	}

	public boolean copiedFrom(File p_src, File p_target) throws Throwable {

		firePropertyChange(PROP_NOTIFY_FILE_COPIED, p_src, p_target);
		return true;
	}

	/**
	 * Adds an accept variant taking a store type the caller already knows, which avoids a
	 * file-store lookup per file.
	 */
	public interface pFileFilter extends FileFilter {

		public boolean accept(File dir, String p_store_type);

	}

	/**
	 * Two separate thread-local holders, one per side, because both streams are read alternately
	 * in the same thread.
	 */
	private static final pMutableBufferedInputStream.pThreadLocal LOCAL_IS_A = new pMutableBufferedInputStream.pThreadLocal();
	private static final pMutableBufferedInputStream.pThreadLocal LOCAL_IS_B = new pMutableBufferedInputStream.pThreadLocal();

	/**
	 * Files of different lengths are unequal without being opened. Otherwise bytes are compared
	 * pairwise until one differs or either stream ends. Example: two equal 3-byte files match on
	 * three reads, then both return -1 and the result is true; files differing at byte 2 leave the
	 * loop there and return false. Missing or unreadable files log an error and give false.
	 */
	public static boolean fileContentEquals(final File p_a, final File p_b) {

		if (p_a.length() != p_b.length()) {

			return false;
		}

		FileInputStream i_fa = null;
		FileInputStream i_fb = null;
		pMutableBufferedInputStream i_ia = null;
		pMutableBufferedInputStream i_ib = null;
		try {

			i_ia = LOCAL_IS_A.get(i_fa = new FileInputStream(p_a));
			i_ib = LOCAL_IS_B.get(i_fb = new FileInputStream(p_b));
			int i_ca;
			int i_cb;
			do {

				i_ca = i_ia.read();
				i_cb = i_ib.read();
				// With equal lengths both streams reach end together, so reaching -1 means every
				// earlier byte pair matched.
				if (i_ca == -1 || i_cb == -1) {

					return true;
				}
			}
			while (i_ca == i_cb);

			return false;
		}
		catch (FileNotFoundException ex) {

			if (pStaticTraceImpl.isErrorEnabled()) {

				pStaticTraceImpl.error("File", "Failed to find file", ex);
			}
			return false;
		}
		catch (IOException ex) {

			if (pStaticTraceImpl.isErrorEnabled()) {

				pStaticTraceImpl.error("File", "Failed to read file", ex);
			}
			return false;
		}
		finally {
			// Only the underlying file streams are closed here; the buffered wrappers come from
			// the thread-local holders.
			pCloseableUtil.close(i_fa, p_a);
			pCloseableUtil.close(i_fb, p_b);
		}
	}

	public static pFileFilter FILTER_FOLDER_CD;

	static {
		try {
			// Accepts directories whose file store reports type CDFS, ignoring case.
			// Non-directories and any lookup failure give false.
			FILTER_FOLDER_CD = new pFileFilter() {

				@Override
				public boolean accept(File dir) {

					if (!dir.isDirectory()) {

						return false;
					}
					try {
						FileSystem fs = FileSystems.getDefault();
						FileStore store = Files.getFileStore(fs.getPath(dir.getAbsolutePath()));
						String i_type = store.type();
						if (!pString.equalsIgnoreCase(i_type, "CDFS")) {

							return false;
						}
						return true;
					}
					catch (Throwable e) {

						return false;
					}
				}

				@Override
				public boolean accept(File dir, String p_store_type) {

					if (!dir.isDirectory()) {

						return false;
					}
					return pString.equalsIgnoreCase(p_store_type, "CDFS");
				}
			};
		}
		catch (Throwable ex) {

			// Fallback used if building the main filter throws: rejects everything, so the field
			// is never left null.
			FILTER_FOLDER_CD = new pFileFilter() {

				@Override
				public boolean accept(File dir) {

					return false;
				}

				@Override
				public boolean accept(File dir, String p_store_type) {

					return false;
				}
			};

		}
	}

	/**
	 * Prints each root directory with its store type, then every file store, to standard output.
	 * It then walks a fixed list of volume names, wrapping each in backslashes, and prints whether
	 * it exists, its children and its parsed Path. Failures per entry are printed rather than
	 * thrown.
	 */
	public static void getRootTypes() {
		FileSystem fs = FileSystems.getDefault();

		for (Path rootPath : fs.getRootDirectories()) {
			try {
				FileStore store = Files.getFileStore(rootPath);
				System.out.print(rootPath);
				System.out.print(": ");
				System.out.println(store.type());
			}
			catch (Throwable ex) {

				System.out.print(rootPath);
				System.out.println(": <error getting store details>");
			}
		}

		for (FileStore st : fs.getFileStores()) {
			System.out.print("store: ");
			System.out.println(st.toString());
		}

		final String i_volumes[] = new String[] {"\\?\\Volume{06a7010a-7200-11e1-a83b-100ba93f04b0}", "\\?\\Volume{316e7ece-f0ef-11e1-a459-0021ccb50b9f}", "\\?\\Volume{316e7ee9-f0ef-11e1-a459-0021ccb50b9f}", "\\?\\Volume{86cc66c2-71fe-11e1-88b8-806e6f6e6963}", "\\?\\Volume{86cc66c3-71fe-11e1-88b8-806e6f6e6963}", "\\?\\Volume{86cc66c8-71fe-11e1-88b8-806e6f6e6963}", "\\?\\Volume{8f5df58a-72d1-11e1-b060-005056c00008}",
				"\\?\\Volume{8f5df848-72d1-11e1-b060-005056c00008}", "\\?\\Volume{968c34b5-0c94-11e2-8141-b2f891e97934}", "\\?\\Volume{968c34c1-0c94-11e2-8141-b2f891e97934}", "\\?\\Volume{a2b7f042-2ad9-11e3-b574-005056c00008}", "\\?\\Volume{a2b7f044-2ad9-11e3-b574-005056c00008}", "\\?\\Volume{ad5f7430-9912-11e1-9486-0021ccb50b9f}", "\\?\\Volume{b5257dbe-0dc8-11e3-8848-005056c00008}",
				"\\?\\Volume{b5257e50-0dc8-11e3-8848-99d263aa6b06}", "\\?\\Volume{bbc8dc0b-10ba-11e2-9008-005056c00008}", "\\?\\Volume{bbc8dcac-10ba-11e2-9008-005056c00008}", "\\?\\Volume{c81f3aa3-7268-11e1-8ee6-0021ccb50b9f}", "\\?\\Volume{c81f3ac7-7268-11e1-8ee6-0021ccb50b9f}", "\\?\\Volume{c81f3ae4-7268-11e1-8ee6-0021ccb50b9f}",
				"\\?\\Volume{c81f3afb-7268-11e1-8ee6-0021ccb50b9f}", "\\?\\Volume{d7a476ae-8e21-11e2-94a0-005056c00008}", "\\?\\Volume{d7e8e5d5-00d3-11e2-a7dd-0021ccb50b9f}", "\\?\\Volume{f9374c8a-784b-11e1-8133-0021ccb50b9f}"};

		pBaseStringBuilder i_bs = new pBaseStringBuilder();
		for (String i_volume : i_volumes) {

			// The same builder instance is passed on every pass of the loop.
			final String i_vol = pBaseStringBuilder.append(i_bs, "\\", i_volume, "\\");
			File i_file = new File(i_vol);
			System.out.println(i_volume);
			System.out.println(": ");
			System.out.println(Boolean.toString(i_file.exists()));
			String i_cfiles[] = i_file.list();
			if (i_cfiles != null) {

				for (String i_cfile : i_cfiles) {

					System.out.print("  ");
					System.out.println(new File(i_file, i_cfile).toString());
				}// for children
			}// if found

			try {
				Path i_path = fs.getPath(i_vol);

				System.out.println(i_path);
			}
			catch (InvalidPathException ex) {

				System.out.print(i_vol);
				System.out.println(": <error getting path>");
			}
		}// for all volumes

	}// getRootTypes

	/**
	 * Checks types in order: File is returned as is, URI and URL go through their toolkit helpers,
	 * then a file converter with the given options. A converter that yields null falls through to
	 * the container check, so an object of both kinds still gets a file. Null input or an unknown
	 * type gives null.
	 */
	public static File convert(Object p_object, Map<String, Object> p_options) throws Throwable {
		if (p_object == null) {

			return null;
		}
		if (p_object instanceof File) {

			return (File) p_object;
		}
		if (p_object instanceof URI) {

			return pURIUtil.getFile((URI) p_object);
		}
		if (p_object instanceof URL) {

			return pURLUtil.getFile((URL) p_object);
		}
		if (p_object instanceof pFileConverter) {

			File i_file = ((pFileConverter) p_object).convert(p_options);
			if (i_file != null) {

				return i_file;
			}
		}
		if (p_object instanceof tv.selridor.ptools.util.pFileUtil.pFileContainer) {

			return ((tv.selridor.ptools.util.pFileUtil.pFileContainer) p_object).getFile();
		}
		return null;
	}

	public static String toString(double p_size) {

		return toString(p_size, pFilenameUtil.SizeFormat.DEFAULT);
	}

	/**
	 * The format object does all the work; the one-argument overload uses the default format.
	 */
	public static String toString(double p_size, pFilenameUtil.SizeFormat p_format) {

		return p_format.format(p_size);
	}

	/**
	 * Lists the file and, when recursing, everything under it, children before parents. Example:
	 * folder d holding file a gives [d/a, d]. Without recursion, the result holds only the given
	 * file.
	 */
	public List<File> getFiles(File p_file, boolean p_recurse) {

		ArrayList<File> i_result = new ArrayList<File>();
		getFiles(i_result, p_file, p_recurse);
		return i_result;
	}

	private void getFiles(ArrayList<File> p_files, File p_file, boolean p_recurse) {

		if (p_recurse && p_file.isDirectory()) {

			String[] i_files = p_file.list();
			// list returns null when the folder cannot be read; the folder itself is still added
			// below.
			if (i_files != null) {

				for (String i_file : i_files) {

					getFiles(p_files, new File(p_file, i_file), true);
				}
			}
		}
		p_files.add(p_file);
	}

	public static pFileUtil getDefaultInstance() {

		return DEFAULT;
	}

	/**
	 * Renders a file container by passing its file back to the parent provider, so containers
	 * print exactly as their file does.
	 */
	public static final pStringProviders.pStringProvider<tv.selridor.ptools.util.pFileUtil.pFileContainer> m_provider_string_pFileContainer = new pStringProviders.pStringProvider<tv.selridor.ptools.util.pFileUtil.pFileContainer>() {

		@Override
		public String toString(pStringProviders.pMainStringProvider<Object> p_parent, tv.selridor.ptools.util.pFileUtil.pFileContainer p_object) {

			return p_parent.toString(p_object.getFile());
		}
	};

}
