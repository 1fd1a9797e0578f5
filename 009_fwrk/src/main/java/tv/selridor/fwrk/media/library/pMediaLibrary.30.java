package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.HashMap;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder
implements 	pHasBackup,
		pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl,
		pHasLastModified
{
	/**
	 * Common contract for entries in a media library: user permissions, default image files and
	 * keyed values.
	 */
	public interface pMediaLibrary_Object
	extends 	pCanRename,
			pHasChangeSupport,
			pMediaLibrary_ObjectImages,
			pHasName,
			pHasSimpleAccessControl,
			pHasID
	{
		public pMediaLibrary getMediaLibrary();
		public boolean userCanRemove();
		public boolean userCanRename();
		public boolean userCanPlay();
		public String getListID();
		@Override
		public File getDefaultThumbnailFile();
		public Object getParent();
		public void notityUpdatedInParentList();
		public Object getValue(CharSequence pKey);
		public void putValue(String pKey, Object pValue);
		public void updated();
		@Override
		public File getDefaultBackdropFile();
		@Override
		public File getDefaultImageFile();
		@Override
		public File getDefaultPosterFile();
		@Override
		public File getDefaultScreenshotFile();
		@Override
		public File getDefaultBannerFile();
		@Override
		public File[] getDefaultImageFiles();
		public String getType();
	}
	public interface pHasHandler_Counters
	{
		public pHandler_Counters getHandlerCounters();
	}
	/**
	 * A list of documents held under one group key, linked to the group list that owns it, with
	 * its own counters handler.
	 */
	public static class pMediaDocumentGroup
	extends pSwingUtil.pDefaultSimpleList<pMediaDocument>
	implements 	pHasID,
			pMediaLibrary_Object,
			pHasHandler_Counters,
			Comparable<Object>,
			pHasLastModified,
			pHasName,
			pObject.pCanDispose
	{
		/**
		 * One zero-length array can be shared by every caller, since nothing can be stored in it.
		 */
		public static final pMediaDocumentGroup[] OBJECT_EMPTY_ARRAY =
		new pMediaDocumentGroup [0];
		/**
		 * Of the three playlist targets, only the local option defaults to true.
		 */
		public static final pBooleanProperty PLAYLIST_OPTION_LOCAL = new pBooleanProperty("local", true);
		public static final pBooleanProperty PLAYLIST_OPTION_IOS = new pBooleanProperty("ios", false);
		public static final pBooleanProperty PLAYLIST_OPTION_WEB = new pBooleanProperty("web", false);
		public static final pProperty PLAYLIST_OPTION_PARAM_EPISODE = new pBooleanProperty("param.episode", false);
		/**
		 * These option maps are static, so every group reads and writes the same two instances.
		 */
		public static HashMap<String, Object> PLAYLIST_OPTIONS_IOS =
		new HashMap<String, Object>();
		public static HashMap<String, Object> PLAYLIST_OPTIONS_WEB =
		new HashMap<String, Object>();

		private pGroupKey m_key;

		protected pMediaDocumentGroupList m_parent;
		private pMediaDocumentList m_docs;
		/**
		 * A separate lock object, so holding it does not contend with code that synchronizes on
		 * the group itself.
		 */
		private Object m_data_lock = new Object();
		private long m_added = -1;
		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING;
		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_WITH_CHILDREN;
		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_EMPTY_STRING;
		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN;
		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN;
		public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_OBJECT_WITH_CHILDREN;
		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_NAME;
		public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE;
		public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN;
		private static final int FLAGS_LOADING_INDEX;
		private static final int FLAGS_CUSTOM_LOADED_INDEX;
		/**
		 * This initializer runs after every field above it but before any constructor body, so the
		 * handler receives this with only those earlier fields set.
		 */
		private pHandler_Counters m_handler_counter = new pHandler_Counters(this);
	}
}
