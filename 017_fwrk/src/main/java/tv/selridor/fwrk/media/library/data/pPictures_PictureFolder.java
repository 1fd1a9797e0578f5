/*
 * A media-library document for a picture folder. It names the folder, builds a hierarchy-based
 * sort title from its path, and counts image files lazily on a shared background pool, caching the
 * count for an hour. getImageCount returns -1 until a background count has completed, and it
 * submits a new counting task only when none is held. The static optimize method queues
 * thumbnail-folder creation and a thumbnail update on a separate configurable pool, and can wait
 * for that work to finish. The nested handler keeps a list of model groups in step with the source
 * object's "metadata.models" property.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor;
import tv.selridor.fwrk.document.file.pImageFileDocumentType;
import tv.selridor.fwrk.media.library.pMediaLibrary.pFutureTask_WithJSONStatus;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.library.pMediaLibraryHelper;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.concurrent.util.pThreadPoolExecutor;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

@SuppressWarnings("unchecked")
public class pPictures_PictureFolder extends pMediaLibrary.pMediaDocument {

	/**
	 * Read-only single-entry map that tags a document's "metadata.type" with the first configured
	 * picture-folder type.
	 */
	public static final pMapUtil.pReadOnlyMap<CharSequence, Object> METADATA_TYPE_PICTUREFOLDER = (pMapUtil.pReadOnlyMap<CharSequence, Object>) new pMapUtil.pSingletonReadOnlyMap(
			"metadata.type",
			pMediaLibraryConstants.getTypesForPictureFolders()[0]
	);

	static {
		// Makes "metadata.image.count" render getImageCount() for this class, so the rendered text
		// can be "-1" while the background count is still pending.
		pStringProviders.getDefaultInstance("metadata.image.count", false).
				addStringProvider(pPictures_PictureFolder.class,
						new pStringProviders.pStringProvider<pPictures_PictureFolder>() {

					@Override
					public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pPictures_PictureFolder p_object) {
						return pString.toString(p_object.getImageCount());
					}
				});
	}

	/**
	 * Matches a whole path segment made of '=' plus one letter between backslashes, such as
	 * "\=B\", so that A–Z index folders drop out of the hierarchy name.
	 */
	public static final Pattern PATTERN_AZ_INDEX_FOLDERNAME = Pattern.compile("\\\\=[a-zA-Z]\\\\");

	/**
	 * A value of -1 means the folder has not been counted yet or the cached count has been
	 * discarded as stale.
	 */
	private int m_file_count = -1;
	private Runnable m_runnable_file_count;
	private static pManagedThreadPoolExecutor m_executor;
	private static final Object m_executor_lock = new Object();
	/**
	 * Time of the last completed count, or -1 when there is none; the one-hour staleness check
	 * measures from this value.
	 */
	private long m_file_lastCounted = -1;

	public pPictures_PictureFolder(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id) {
		super(p_parent, p_file, p_id, false);
		if (p_file != null) {
			putValue("name", pString.toPrettyPersonsName(p_file.getName()));
		}
		// The derived sort title is stored only when no explicit "metadata.title.sort" exists, so
		// a user-set sort title wins.
		String i_library_sort_title = getLibrarySortTitle();
		if (pString.isValid(i_library_sort_title)) {
			String i_title_sort = getProperty("metadata.title.sort");
			if (!pString.isValid(i_title_sort)) {
				setProperty("metadata.library.title.sort", i_library_sort_title);
			}
		}
	}

	/**
	 * Returns the parent path without its root or index folders. Example: "/pics/=B/Trips/Rome"
	 * becomes "\pics\Trips\Rome", then "pics\Trips\Rome", and finally "pics\Trips". It returns
	 * null when the folder sits directly under the root.
	 */
	public String getHierarchyName() {
		File p_file = getFile();
		String i_path = p_file.getAbsolutePath().replace('/', '\\');
		// The replacement is a single literal backslash, so "\=B\" collapses to "\" and the
		// separators around it are kept.
		i_path = PATTERN_AZ_INDEX_FOLDERNAME.matcher(i_path).replaceAll("\\\\");
		int i_pos = i_path.indexOf('\\');
		// Cuts a drive prefix such as "C:" when the first backslash is not at position 0.
		if (i_pos > 0) {
			i_path = i_path.substring(i_pos);
		}
		while (i_path.startsWith("\\")) {
			i_path = i_path.substring(1);
		}
		// Drops the last segment, which is the folder's own name.
		i_pos = i_path.lastIndexOf("\\");
		if (i_pos > 0) {
			i_path = i_path.substring(0, i_pos);
		} else {
			i_path = "";
		}
		if (i_path.length() > 0) {
			return i_path;
		}
		return null;
	}

	/**
	 * Joins the hierarchy name and the folder name. For the example above this gives
	 * "pics\Trips\Rome".
	 */
	private String getLibrarySortTitle() {
		if (getFile() == null) {
			return null;
		}
		String i_path = getHierarchyName();
		if (i_path != null && i_path.length() > 0) {
			String i_name = getFile().getName();
			return pStringUtil.concat(i_path, "\\", i_name);
		}
		return null;
	}

	@Override
	public void dispose() {
		// Clearing the held task lets a later getImageCount call schedule a fresh count.
		m_runnable_file_count = null;
		super.dispose();
	}

	public Object getValue(String p_name) {
		Object i_result = super.getValue(p_name);
		// Fallback type, used only when no stored value exists.
		if ((i_result == null) && (pString.fastEquals(p_name, "metadata.type"))) {
			return "Picture Folder";
		}
		return i_result;
	}

	public int getImageCount() {
		File i_file = getFile();
		if (i_file == null) {
			return 0;
		}

		synchronized (this) {
			// the count is considered stale after one hour
			if (m_file_lastCounted > 0) {
				if (System.currentTimeMillis() - (3600000) >= m_file_lastCounted) {
					m_file_count = -1;
					m_file_lastCounted = -1;
					m_runnable_file_count = null;
				}
			}

			// This method never waits for the count; the first call returns -1, and the value
			// shows up on a later call once the task has finished.
			if (m_file_count < 0) {
				if (m_runnable_file_count == null) {
					m_runnable_file_count = new Runnable() {

						@Override
						public void run() {
							// If the resolved path is missing, is not a directory or cannot be
							// listed, the task returns without storing anything. The count stays
							// -1 and the held task stays set.
							File i_file = getResolvedFile();
							if (i_file == null || !i_file.isDirectory()) {
								return;
							}
							String[] i_files = i_file.list();
							if (i_files == null) {
								return;
							}
							int i_count = 0;
							for (String i_name : i_files) {
								if (pImageFileDocumentType.DEFAULT.accept(i_file, i_name)) {
									i_count++;
								}
							}
							// Locks the outer document so the count and its timestamp are
							// published together under the same lock that getImageCount reads them
							// with.
							synchronized (pPictures_PictureFolder.this) {
								m_file_count = i_count;
								m_file_lastCounted = System.currentTimeMillis();
							}
						}
					};
					// One pool with two threads and a 10-second keep-alive is created on first use
					// and shared by all folder instances.
					synchronized (m_executor_lock) {
						if (m_executor == null) {
							m_executor = new pManagedThreadPoolExecutor(2, 2, 10000L, TimeUnit.MILLISECONDS,
									new pThreadFactory("PictureFolder Image Counter ", true));
						}
						m_executor.execute(m_runnable_file_count);
					}
				}
			}
		}
		return m_file_count;
	}

	@Override
	public boolean userCanPlay() {
		return false;
	}

	@Override
	public String getDefaultStringValue(
			pMediaUtil.METADATA_TYPE p_type,
			File p_file) {
		// Metadata types other than author and title fall through to null.
		switch (p_type) {
			case AUTHOR:
				return getDefaultAuthor(p_file);
			case TITLE:
				return getDefaultTitle(p_file);
		}
		return null;
	}

	/**
	 * A pool of four threads for optimization work, which pThreadPoolExecutor.configure adjusts
	 * from a config handler keyed on this class.
	 */
	private static final pManagedThreadPoolExecutor m_executor_optimize = (pManagedThreadPoolExecutor) pThreadPoolExecutor.configure(
			new pManagedThreadPoolExecutor("optimizer", 4, 4, 10000L, TimeUnit.MILLISECONDS,
					new pThreadFactory(new ThreadGroup("Picture Folder Optimizer"), true)),
			new pConfigHandler(pPictures_PictureFolder.class));

	/**
	 * Returns null for anything that is not a directory. When p_async is false, the call blocks in
	 * get() until the task has run. Failures inside the task are caught and logged rather than
	 * passed to the caller.
	 */
	public static pFutureTask_WithJSONStatus optimize(File i_file, boolean p_scale, boolean p_async) throws Throwable {
		if (i_file.isDirectory()) {
			pFutureTask_WithJSONStatus i_task = new pFutureTask_WithJSONStatus(new pSwingUtil.pRunnable(new Object[]{i_file, p_scale}) {

				@Override
				public void run() {
					File i_file = (File) getData(0);
					boolean p_scale = (Boolean) getData(1);
					try {
						if (pStaticTraceImpl.isInfoEnabled()) {
							pStaticTraceImpl.info("FileDocument", "Optimizing file: ", i_file.getAbsolutePath(), "...");
						}
						if (p_scale) {
							for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
								// Builds a path to a child entry inside each scaling size's
								// thumbnail folder and hands it to createFileFolder before the
								// thumbnails are updated.
								File i_scaled_file = new File(i_file, i_size.getThumbFolderName() + "/foo");
								pUnix.createFileFolder(i_scaled_file);
							}
						}
						pMediaPlugin.getDefaultInstance().updateThumbnails(i_file);
						if (pStaticTraceImpl.isInfoEnabled()) {
							pStaticTraceImpl.info("FileDocument", "Optimizing file: ", i_file.getAbsolutePath(), "... Done.");
						}
					} catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("FileDocument", "Failed to optimize file: ", i_file.getAbsolutePath(), ex);
						}
					}
				}
			}, null);
			m_executor_optimize.execute(i_task);
			if (!p_async) {
				i_task.get();
			}
			return i_task;
		}
		return null;
	}

	/**
	 * Tries the file-name patterns on the folder first, then the folder-name patterns on its
	 * parent path, each looking up the author, artist and albumArtist keys.
	 */
	public static String getDefaultAuthor(File p_file) {
		if (p_file == null) {
			return null;
		}
		String i_value = pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_PICTURES_PICTUREFOLDER_FILENAME_PATTERNS, "author", "artist", "albumArtist");
		if (i_value != null) {
			return i_value;
		}
		return pMediaLibraryHelper.getDefaultValue(p_file.getParent(), pMediaLibraryHelper.PROP_PICTURES_PICTUREFOLDER_FOLDERNAME_PATTERNS, "author", "artist", "albumArtist");
	}

	public static String getDefaultTitle(File p_file) {
		return pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_PICTURES_PICTUREFOLDER_FILENAME_PATTERNS, "title");
	}

	/**
	 * Lazily builds and maintains the list of picture models referenced by a library object's
	 * "metadata.models" value.
	 */
	public static class pHandler_ObjectModels {

		private static final String m_main_uris_id = "metadata.models";

		pMediaLibrary.pMediaLibrary_Object m_data_source;

		pSwingUtil.pDefaultSimpleList<pPictures_Model> m_data_actors;
		private PropertyChangeListener m_listener_actors;

		{
			// Rebuilds the list from scratch on each change. For example, a value of "a|b" yields
			// the two "pictures.models" groups keyed by "a" and "b".
			m_listener_actors = new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent p_event) {
					m_data_actors.clear();
					String i_uris = pStringProviders.getDefaultInstance(m_main_uris_id, false).
							toString(m_data_source);
					if (i_uris == null) {
						return;
					}
					String i_token = null;
					// Holds the tokenizer's position between nextToken calls.
					int[] i_data = new int[1];
					while ((i_token = pStringTrimTokenizer.nextToken(i_uris, '|', i_data)) != null) {
						m_data_actors.addElement((pPictures_Model) m_data_source.getMediaLibrary().getMediaDocumentGroup(
								"pictures.models",
								new pMediaLibrary.pGroupKey_Single(m_data_source.getMediaLibrary(), i_token)));
					}
					return;
				}
			};

		}

		public pHandler_ObjectModels(pMediaLibrary.pMediaLibrary_Object p_source) {
			m_data_source = p_source;
		}

		/**
		 * On first call it creates the list, registers the listener once and fills the list right
		 * away by calling the listener with a null event.
		 */
		public pSimpleList getModels() {
			if (m_data_actors == null) {
				m_data_actors = new pSwingUtil.pDefaultSimpleList<pPictures_Model>();
				m_data_source.addPropertyChangeListener(m_main_uris_id, m_listener_actors);
				m_listener_actors.propertyChange(null);
			}
			return m_data_actors;
		}

	}

}
