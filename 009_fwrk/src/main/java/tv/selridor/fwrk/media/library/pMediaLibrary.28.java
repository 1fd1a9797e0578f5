package tv.selridor.fwrk.media.library;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pCUESheetFileDocumentType;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.cue.pCUETrack;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified {


	/**
	 * An object held in one of the library's lists.
	 */
	public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport,
			pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {


		public pMediaLibrary getMediaLibrary();


		/**
		 * @return If the user can remove this {@link pMediaLibrary_Object}.
		 */
		public boolean userCanRemove();


		/**
		 * @return If the user can rename this {@link pMediaLibrary_Object}.
		 */
		public boolean userCanRename();


		/**
		 * @return If the user can play this {@link pMediaLibrary_Object}.
		 */
		public boolean userCanPlay();


		public String getListID();


		@Override
		public File getDefaultThumbnailFile();

		public Object getParent();


		public void notityUpdatedInParentList();

		public Object getValue(final CharSequence p_name);

		public void putValue(final String p_name, final Object p_value);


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


		/**
		 * @return The object type.
		 */
		public String getType();
	}


	/**
	 * A file document of the library, held in a {@link pMediaDocumentList}.
	 */
	public static class pMediaDocument extends pFileDocument implements pMediaLibrary_Object,
			pCloneable, pCloned, pObject.pCanLock, pHasMetadata, pHasLastModified, pHasAddedDate,
			pHasSequencingID {

		/**
		 * The same shared list is returned by getTwins() for every document, so callers must not
		 * add to it.
		 */
		public static final List<pMediaDocument> OBJECTS_EMPTY_LIST = new ArrayList<pMediaDocument>(
				0);


		public pMediaDocumentList m_data_parent_list = null;


		/**
		 * @see #setProperty(CharSequence, String)
		 */
		public static final pHashMapUtil.pHashMap_CharSequence<String> COMPARABLE_STRING_IDS_MAP = new pHashMapUtil.pHashMap_CharSequence<String>(
				new String[][] { //
						{ pMediaUtil.METADATA_TYPE.TITLE.getID(), "internal.prop.title" },
						{ pMediaUtil.METADATA_TYPE.TITLESORT.getID(), "internal.prop.title" },
						{ pMediaUtil.METADATA_TYPE.ALBUM.getID(), "internal.prop.album" },
						{ pMediaUtil.METADATA_TYPE.ARTIST.getID(), "internal.prop.artist" },
						{ pMediaUtil.METADATA_TYPE.YEAR.getID(), "internal.prop.year" }, //
				});

		/**
		 * @see #setDuplicated(boolean)
		 */
		private int m_duplicated = 0;


		private void changeMetadataPlayCount(final String p_date, final String p_count) {
			// When playcount saving is disabled in the library's user properties, neither the
			// played date nor the count is written.
			if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED.getBoolean(getMediaLibrary()
					.getUserProperties())) {
				return;
			}

			// The array holds type ID and value in pairs: played date first, then play count.
			changeMetadata(new String[] {
					pMediaUtil.METADATA_TYPE.PLAYED.getID(), p_date, pMediaUtil.METADATA_TYPE.PLAYCOUNT.getID(),
					p_count });
		}


		/**
		 * {@inheritDoc}
		 * <p>
		 * If no value is found, names not starting with <code>tmp.</code> are looked up in the
		 * parent list's per-document properties. A missing title falls back to the file name.
		 * </p>
		 */
		@Override
		public Object getValue(final CharSequence p_name) {
			Object i_result = super.getValue(p_name);

			// Names starting with "tmp." are never looked up in the parent list.
			if (i_result == null && (p_name.length() <= 4 //
					|| p_name.charAt(0) != 't' || p_name.charAt(1) != 'm'
							|| p_name.charAt(2) != 'p' || p_name.charAt(3) != '.')) {

				// The parent list must be set by now; a document with no parent list throws a
				// NullPointerException here when the value is missing.
				final String i_sresult = pString.valueOf(
						m_data_parent_list.getProperty(getID(), p_name), null);

				// A missing or invalid title falls back to the file name with its extension, e.g.
				// "song.mp3"; other names return the parent list's value, which may be null.
				if (pString.equals(p_name, "metadata.title") && !pString.isValid(i_sresult)) {
					File i_file = getFile();
					if (i_file != null) {
						return i_file.getName();
					}
				}

				return i_sresult;
			}

			return i_result;
		}


		/**
		 * Stores the value in the parent list's per-document properties and, for names mapped in
		 * {@link #COMPARABLE_STRING_IDS_MAP}, its comparable form as a value of this document.
		 * 
		 * @param p_name
		 * @param p_value
		 */
		public final void setProperty(final CharSequence p_name, final String p_value) {
			m_data_parent_list.setProperty(getID(), p_name, p_value);

			// TITLE and TITLESORT map to the same comparable key, so whichever was set last
			// decides the stored comparable title.
			final String i_comp_id = COMPARABLE_STRING_IDS_MAP.get(p_name);
			if (i_comp_id != null) {
				putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
			}
		}


		public final String getProperty(final CharSequence p_name) {
			return m_data_parent_list.getProperty(getID(), p_name);
		}


		public final String getProperty(final CharSequence p_name, final String p_default) {
			return m_data_parent_list.getProperty(getID(), p_name, p_default);
		}


		/**
		 * @return The empty array-list per {@link #OBJECTS_EMPTY_LIST}.
		 */
		public List<pMediaDocument> getTwins() {
			return OBJECTS_EMPTY_LIST;
		}


		@Override
		public pMediaLibrary getMediaLibrary() {
			// Assumes the parent list is also a pMediaLibrary_ObjectList; any other parent list
			// fails with a ClassCastException.
			return ((pMediaLibrary_ObjectList) m_data_parent_list).getMediaLibrary();
		}


		@Override
		public String getListID() {
			return m_data_parent_list.getType();
		}


		@Override
		public File getDefaultThumbnailFile() {
			// A document detached from any list has no default thumbnail.
			if (m_data_parent_list != null) {
				return m_data_parent_list.getDefaultThumbnailFile(this);
			}
			return null;
		}


		@Override
		public boolean userCanRemove() {
			return true;
		}


		@Override
		public boolean userCanPlay() {
			return true;
		}


		@Override
		public boolean userCanRename() {
			return false;
		}


		@Override
		public pMediaDocumentList getParent() {
			return m_data_parent_list;
		}


		private boolean acceptChangeMetadataImpl(final String p_type) {
			// The CUE check only applies when the tracks file path is valid and is accepted as a
			// CUE sheet; any other document accepts every type.
			final String i_tracks_file = Objects.toString(getValue("metadata.tracks.file"), null);
			if (pString.isValid(i_tracks_file)
					&& pCUESheetFileDocumentType.getDefaultInstance().accept(new File(i_tracks_file))
					&& pCUETrack.getMetadataKeys().contains(p_type)) {
				// Track metadata of CUE sheet documents is not changed.
				return false;
			}
			return true;
		}


		public void changeMetadata(final String p_type, final String p_value) {
			// A rejected change returns before updated(), so no update is signalled for it.
			if (!acceptChangeMetadataImpl(p_type)) {
				return;
			}

			File i_file = getFile();
			if (i_file != null) {
				i_file = pFileUtil.resolveFile(i_file);

				try {
					pMetadataConfig.setMetadata(i_file, p_type, p_value);

				} catch (Throwable ex) {
					ex.printStackTrace();
					getMediaLibrary().getErrorEventHandler().addError(ex,
							"Updating media document metadata.cfg", new Object[] { this, i_file });
				}

			} else if (pStaticTraceImpl.isWarningEnabled()) {
				pStaticTraceImpl.warn("FileDocument", "Cannot save metadata change for no-file media document: ",
						toString());
			}

			// Also reached when there is no file, so listeners see the change even though nothing
			// was saved.
			updated();
		}


		public void changeMetadata(final String[] p_values) {
			File i_file = getFile();
			if (i_file != null) {
				i_file = pFileUtil.resolveFile(i_file);

				try {
					pMetadataConfig.setMetadata(i_file, p_values);

				} catch (Throwable ex) {
					ex.printStackTrace();
					getMediaLibrary().getErrorEventHandler().addError(ex,
							"Updating media document metadata.cfg", new Object[] { this, i_file });
				}

			} else if (pStaticTraceImpl.isWarningEnabled()) {
				pStaticTraceImpl.warn("FileDocument", "Cannot save metadata change for no-file media document: ",
						toString());
			}

			updated();
		}


		public void changeMetadata(final pMediaUtil.METADATA_TYPE p_type, final String p_value) {
			changeMetadata(p_type.getID(), p_value);
		}


		public File[] listFiles(final File p_resolved, final FileFilter p_filter) {
			return pFolderUtil.listFiles(p_resolved, p_filter);
		}


		public File createFile(final File p_resolved, final String p_name) {
			return pFolderUtil.createFile(p_resolved, p_name);
		}


		public Object createClone() throws CloneNotSupportedException {
			final pMediaDocument i_doc = (pMediaDocument) super.clone();

			/*
			 * Clone identification.
			 */
			i_doc.putValue("internal.clone.parent", this);
			i_doc.putValue("internal.clone.root", getCloneRoot());

			// The clone keeps the source's ID.
			i_doc.setID(getID());

			if (getCloneRoot() == null) {
			}
			i_doc.putValue("internal.clone.root", this);

			return i_doc;
		}


		public Object getCloneParent() {
			return getValue("internal.clone.parent");
		}


		public Object getCloneRoot() {
			return getValue("internal.clone.root");
		}


		/**
		 * @return If both documents have the same class, video flag, title, album and artist.
		 */
		public static boolean areDuplicates(final pMediaDocument p_doc1, final pMediaDocument p_doc2) {

			/*
			 * Ensure the same class type.
			 */
			if (!p_doc1.getClass().equals(p_doc2.getClass())) {
				return false;
			}

			/*
			 * Ensure the same video enabled property.
			 */
			if (p_doc1.getMetadata().hasVideo() != p_doc2.getMetadata().hasVideo()) {
				return false;
			}

			for (final String i_key : new String[] {
					"metadata.title", "metadata.album",
					"metadata.artist" }) {

				final String i_title1 = pStringProviders.getDefaultInstance(i_key, false)
						.toString(p_doc1);
				final String i_title2 = pStringProviders.getDefaultInstance(i_key, false)
						.toString(p_doc2);

				// A missing value on either side means not duplicates, even when both sides are
				// missing.
				if (i_title1 == null || i_title2 == null) {
					return false;
				}

				if (!i_title1.equals(i_title2)) {
					return false;
				}
			}

			return true;
		}


		public static pRunnable_MediaLibrary getRunnableMediaLibrary(final pMediaDocument p_doc) {

			if (p_doc == null) {
				return null;
			}

			// The transaction is stored under a "tmp." name longer than four characters, so
			// getValue never looks it up in the parent list.
			final Object i_obj = p_doc.getValue("tmp.transaction");
			if (i_obj instanceof pRunnable_MediaLibrary) {
				return (pRunnable_MediaLibrary) i_obj;

			} else {
				return null;
			}
		}


		public static void reportCreatedObject(final pMediaDocument p_doc,
				pMediaDocumentGroup p_group) {
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null) {
				i_runnable.reportCreatedObject(p_group);
			}
		}


		public static void reportUpdatedObject(final pMediaDocument p_doc,
				pMediaDocumentGroup p_group) {
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null) {
				i_runnable.reportUpdatedObject(p_group);
			}
		}


		public static void reportRemovedObject(final pMediaDocument p_doc,
				pMediaDocumentGroup p_group) {
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null) {
				i_runnable.reportRemovedObject(p_group);
			}
		}


		/**
		 * @return If the {@link #m_duplicated} member is positive.
		 */
		public boolean hasDuplicates() {
			if (m_duplicated > 0) {
				return true;
			} else {
				return false;
			}
		}


		/**
		 * Increases the duplicate counter if <code>p_set</code> is <code>true</code>, else
		 * decreases it.
		 * <p>
		 * Will never be negative, so the <code>false</code> call will not be symmetric.
		 * </p>
		 * 
		 * @param p_set
		 */
		public void setDuplicated(final boolean p_set) {
			if (p_set) {
				m_duplicated++;
			} else {
				// The counter is clamped at zero: from 0, a false call leaves it at 0, so a later
				// true call makes it 1, not 0.
				m_duplicated = Math.max(0, m_duplicated - 1);
			}
		}


		public File getResolvedFile() {
			File i_file = getFile();
			if (i_file != null) {
				i_file = pFileUtil.resolveFile(i_file);
				// Returns null when the resolved file is not on disk, not just when there is no
				// file.
				if (i_file.exists()) {
					return i_file;
				}
			}
			return null;
		}


		/**
		 * @return The resolved file's parent, e.g. the AV file's folder or <code>null</code>.
		 */
		public File getResolvedParentFile() {
			File i_file = getResolvedFile();
			if (i_file != null) {
				i_file = i_file.getParentFile();
				// getParentFile() is null for a file at a root, which also yields null here.
				if (i_file != null && i_file.exists()) {
					return i_file;
				}
			}
			return null;
		}


		@Override
		public String getType() {
			return "Media Document";
		}


		public int lock(final Object p_lock_owner) {

			try {
				// Opening the library with this owner is what locks it; the result is the
				// library's lock count afterwards.
				pMediaLibrary.openLibrary(getMediaLibrary(), p_lock_owner, true);

			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("FileDocument", "Failed to lock library for: ",
							p_lock_owner.toString(), ex);
				}
				// A count of 0 signals that the lock failed.
				return 0;
			}

			return pMediaLibrary.getLibraryLockCount(getMediaLibrary());
		}


		public int unlock(final Object p_lock_owner) {
			// Returns whatever closeLibrary reports for this owner.
			return pMediaLibrary.closeLibrary(getMediaLibrary(), p_lock_owner);
		}


		public String getDefaultStringValue(final pMediaUtil.METADATA_TYPE p_type, final File p_file) {
			return null;
		}

	}

}
