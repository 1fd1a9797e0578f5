/*
 * Keeps a user playlist inside the media library: an ordered list that may repeat entries, built
 * from clones of documents drawn from the six media lists in LISTIDS, with a size cap and 1-based
 * positions that are renumbered after every move or removal. The constructor hooks a listener onto
 * each source list and dispose unhooks it. When a document leaves a source list, the playlist
 * drops it and records its file in a deleted-files set stored in the parent list's "deleted.files"
 * property. A later add of a document with that file puts it back. Static blocks register string
 * providers that resolve description and property keys for this class.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Playlist extends pMediaLibrary.pMediaDocumentGroup {
	/**************************************************************
	 *
	 *  Constants
	 *
	 **************************************************************/

	public static final String TRACE_PREFIX = "Playlist";
	public static final Map<String, Object> METADATA_PLAYLIST_ADMIN_PUBLIC;
	public static final Map<String, Object> METADATA_PLAYLIST_ADMIN_PRIVATE;

	static {
		// Two ready-made metadata maps that differ only in "metadata.library.private", "false" for
		// the public variant and "true" for the private one.
		METADATA_PLAYLIST_ADMIN_PUBLIC = new HashMap<String, Object>();
		METADATA_PLAYLIST_ADMIN_PUBLIC.put("metadata.library.owner", "$admin");
		METADATA_PLAYLIST_ADMIN_PUBLIC.put("metadata.library.private",
				"false");

		METADATA_PLAYLIST_ADMIN_PRIVATE = new HashMap<String, Object>();
		METADATA_PLAYLIST_ADMIN_PRIVATE.put("metadata.library.owner", "$admin");
		METADATA_PLAYLIST_ADMIN_PRIVATE
				.put("metadata.library.private", "true");
	}

	/**************************************************************
	 *
	 * <STRING PROVIDERS>
	 *
	 **************************************************************/

	static {
		// Every description key, plain, async, html and long, is routed to the group's default
		// provider for this class.
		pStringProviders
				.getDefaultInstance(
						"metadata.description", false)
				.addStringProvider(
						pPlaylists_Playlist.class,
						DEFAULT_PROVIDER_STRING_GETVALUE);
		//@formatter:off
		pStringProviders.getDefaultInstance("async.metadata.description", false).addStringProvider(pPlaylists_Playlist.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
		pStringProviders.getDefaultInstance("async.metadata.description.html", false).addStringProvider(pPlaylists_Playlist.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
		pStringProviders.getDefaultInstance("async.metadata.description.long", false).addStringProvider(pPlaylists_Playlist.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
		pStringProviders.getDefaultInstance("metadata.description.html", false).addStringProvider(pPlaylists_Playlist.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
		pStringProviders.getDefaultInstance("metadata.description.long", false).addStringProvider(pPlaylists_Playlist.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
		pStringProviders.getDefaultInstance("metadata.tvshow.description", false).addStringProvider(pPlaylists_Playlist.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
		//@formatter:on
		for (final String i_id : new String[] { "type",
				"maxsize",
				"metadata.library.owner",
				"metadata.library.private" }) {
			// For each of these keys the provider returns the playlist's own property named by the
			// provider ID, e.g. "maxsize" gives getProperty("maxsize").
			pStringProviders.getDefaultInstance(i_id, false).addStringProvider(
					pPlaylists_Playlist.class,
					new pStringProviders.pStringProvider<pPlaylists_Playlist>() {
						@Override
						public String toString(
								pStringProviders.pMainStringProvider<Object> p_parent,
								pPlaylists_Playlist p_object) {
							return p_object.getProperty(p_parent.getID());
						}
					});
		}
	}

	/**************************************************************
	 *
	 * </STRING PROVIDERS>
	 *
	 **************************************************************/

	public static final String[] LISTIDS;

	static {
		//@formatter:off
		LISTIDS = new String[] {
				"books.medias",
				"music.medias",
				"movies.medias",
				"tvshows.medias",
				"podcasts.medias",
				"pictures.medias" };
		//@formatter:on
	}

	/**************************************************************
	 *
	 *  Variables
	 *
	 **************************************************************/

	private static final int POLICY_OVERFLOW_EXCEPTION = 0;
	protected static final int POLICY_OVERFLOW_DISCARD_OLD = 1;
	/**
	 * Starts as POLICY_OVERFLOW_EXCEPTION, under which addElement drops new documents once the
	 * playlist is full.
	 */
	private int m_policy_overflow = POLICY_OVERFLOW_EXCEPTION;
	/**
	 * Created lazily by getDeletedFiles; null until first needed and again after clear or dispose.
	 */
	private pDeletedFiles m_deleted_files;

	/**
	 * Keeps the playlist in step with the source lists: removals are mirrored and their files
	 * remembered, and an add re-enters a document only if its file was remembered.
	 */
	private pSimpleListListener m_listener_list_updates = new pSimpleListListener() {
		@Override
		public void added(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMediaLibrary.pMediaDocument) {
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) p_value;
				// removeFileFromDeletedFiles is true only when the file was in the set, so
				// documents never removed earlier are not added automatically.
				if (removeFileFromDeletedFiles(i_doc) && contains(i_doc) == false) {
					addElement(i_doc);
				}
			}
		}

		@Override
		public void removed(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMediaLibrary.pMediaDocument) {
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) p_value;
				// Checked before removeElement, because after the removal the answer would be
				// false and the file would never be recorded.
				boolean i_contains = contains(i_doc);
				removeElement(i_doc);
				if (i_contains) {
					// Runs after removeElement, which itself removes the file from the deleted
					// set; the other order would erase the entry just added.
					addFileIntoDeletedFiles(i_doc);
				}
			}
		}

		public void cleared(pSimpleList p_list) {
			/* not supported */
		}

		public void updated(pSimpleList p_list, Object p_value) {
			if (p_value instanceof pMediaLibrary.pMediaDocument) {
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) p_value;
				// Refreshes the playlist only if it holds an entry with the same list and ID as
				// the changed document.
				if (contains(i_doc.getListID(), i_doc.getID())) {
					pPlaylists_Playlist.this.updated();
				}
			}
		}

		public void closed(pSimpleList p_list) {
			/* not supported */
		}
	};

	/**************************************************************
	 *
	 * Constructors
	 *
	 **************************************************************/

	public pPlaylists_Playlist(pMediaLibrary.pMediaDocumentGroupList p_list,
			pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id) {
		this(p_list, p_docs, p_key, p_id, true);
	}

	public pPlaylists_Playlist(pMediaLibrary.pMediaDocumentGroupList p_list,
			pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id,
			boolean p_load) {
		super(p_list, p_docs, p_key, p_id, p_load);

		// Exposes the group key's additional name as the playlist's artist metadata.
		getMetaData().putValue("metadata.artist", p_key.getAdditionalName());
		// Registers one shared listener on each of the six source lists; dispose must remove it
		// from the same lists.
		for (String i_listid : getListIDs()) {
			getMediaLibrary().getList(i_listid)
					.addSimpleListListener(m_listener_list_updates);
		}
	}

	/**************************************************************
	 *
	 *  <OVERRIDDEN METHODS>
	 *
	 **************************************************************/

	@Override
	public String getType() {
		return "Playlist";
	}

	@Override
	public Object getValue(CharSequence p_name) {
		// Only the playlists named "Deny" and "Access" get a fixed description; every other name
		// and key falls through to the superclass.
		if (p_name.equals("metadata.description")) {
			//@formatter:off
			switch (getName()) {
			case "Deny": return "This playlist contains all medias that one user is not allowed to play even if they are not filtered by her/his parental control filters.";
			case "Access": return "This playlist contains all medias that one user is allowed to play even they are filtered by her/his parental control settings.";
			}
			//@formatter:on
		}
		return super.getValue(p_name);
	}

	@Override
	public void dispose() {
		for (String i_listid : getListIDs()) {
			getMediaLibrary().getList(i_listid)
					.removeSimpleListListener(m_listener_list_updates);
		}
		// Nulled after being detached from every list, so the listener must not be used after
		// dispose.
		m_listener_list_updates = null;
		if (m_deleted_files != null) {
			// Disposing detaches the rename listener from the file utility, which would otherwise
			// keep this playlist reachable.
			m_deleted_files.dispose();
			m_deleted_files = null;
		}
		super.dispose();
	}

	@Override
	public Comparator<? super Object> getListComparator() {
		return pMediaLibrary.pMediaDocument.COMPARATOR_POSISION_ASCENDING;
	}

	@Override
	public void clear() {
		// Empties the set in memory and detaches it without saving, so the stored "deleted.files"
		// property is left as it was.
		if (m_deleted_files != null) {
			m_deleted_files.clear();
			m_deleted_files.dispose();
		}
		m_deleted_files = null;
		super.clear();
	}

	/**************************************************************
	 *
	 * </OVERRIDDEN METHODS>
	 *
	 **************************************************************/

	public int getOverflowPolicy() {
		return m_policy_overflow;
	}

	public void setOverflowPolicy(int p_policy) {
		// Values other than the two known policies are ignored and the current policy stays.
		switch (p_policy) {
		case POLICY_OVERFLOW_EXCEPTION:
		case POLICY_OVERFLOW_DISCARD_OLD:
			m_policy_overflow = p_policy;
			break;
		}
	}

	@Override
	public boolean allowsDuplicates() {
		// The same media may appear more than once, each time as a separate clone with its own
		// position.
		return true;
	}

	public String[] getListIDs() {
		return LISTIDS;
	}

	@Override
	public void addElement(pMediaLibrary.pMediaDocument p_doc) {
		if (p_doc == null)
			return;
		String i_type = p_doc.getListID();
		// Documents from any list outside getListIDs are ignored without notice.
		if (pString.equals(i_type, getListIDs()) == false)
			return;

		// The cap is read from this playlist's "maxsize" property in the parent list and converted
		// through PROP_PLAYLIST_MAXSIZE.
		int i_maxsize = pMediaLibraryConstants.PROP_PLAYLIST_MAXSIZE
				.getInteger(m_parent.getProperty(getID(),
						"maxsize"));
		// The playlist keeps at most maxsize entries: with maxsize 100, an add is refused or
		// makes room once 100 are present. Under POLICY_OVERFLOW_EXCEPTION nothing is thrown; the
		// document is silently dropped.
		if (size() >= i_maxsize) {
			switch (m_policy_overflow) {
			case POLICY_OVERFLOW_EXCEPTION:
				return;
			case POLICY_OVERFLOW_DISCARD_OLD:
				// Evicts from the front, oldest first, until one slot is free, passing true so the
				// log marks each eviction as overflow.
				while (size() >= i_maxsize) {
					removeElement((pMediaLibrary.pMediaDocument) firstElement(),
							true);
				}
			}
		}

		pMediaLibrary.pMediaDocument i_doc = null;
		try {
			// The position is set on the clone, not on p_doc; with 3 entries the new one gets
			// position 4.
			i_doc = (pMediaLibrary.pMediaDocument) p_doc.createClone();
			i_doc.setPosition(size() + 1);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// If cloning fails, the source document itself is stored and no position is assigned
			// to it.
			i_doc = p_doc;
		}
		super.addElement(i_doc);

		// we are loading previous data -> return
		if (isLoading())
			return;

		// Adding a document clears its file from the deleted set, so a later automatic re-add does
		// not repeat.
		removeFileFromDeletedFiles(p_doc);

		if (pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info(TRACE_PREFIX, "Added media: ",
					p_doc.toString(), " into playlist ", toString(), ".");
		}
	}

	/**
	 * Matches on the entry's parent list type and ID, scanning linearly; callers pass a list ID as
	 * p_parentID.
	 */
	public boolean contains(String p_parentID, String p_id) {
		for (Object i_obj : getObjectList()) {
			if (i_obj instanceof pMediaLibrary.pMediaDocument) {
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) i_obj;
				if (i_doc.m_data_parent_list.getType().equals(p_parentID)
						&& i_doc.getID().equals(p_id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes only the first matching entry, even though duplicates are allowed.
	 */
	public boolean removeElement(String p_parentID, String p_id) {
		for (Object i_obj : getObjectList()) {
			if (i_obj instanceof pMediaLibrary.pMediaDocument) {
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) i_obj;
				if (i_doc.m_data_parent_list.getType().equals(p_parentID)
						&& i_doc.getID().equals(p_id)) {
					return removeElement((pMediaLibrary.pMediaDocument) i_obj);
				}
			}
		}
		return false;
	}

	/**
	 * Positions are 1-based. Moving 5 to 2 in five entries turns indexes 4 and 1 into a move and
	 * then renumbers all entries 1 to 5.
	 */
	public boolean setPosition(int p_old, int p_new) {
		if (size() < 1)
			return false;
		p_old--;
		p_new--;
		if (p_old < 0 || p_old >= size())
			return false;
		if (p_new < 0 || p_new >= size())
			return false;
		// Out-of-range, empty or no-op moves return false without saving or notifying.
		if (p_new == p_old)
			return false;

		pMediaLibrary.pMediaDocument i_old = (pMediaLibrary.pMediaDocument) super.elementAt(p_old);
		super.removeElementAt(p_old);
		super.insertElementAt(i_old, p_new);

		int n = 1;
		pBaseStringBuilder i_ncontent = new pBaseStringBuilder();
		for (Object i_obj : getObjectList()) {
			pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) i_obj;
			i_doc.setPosition(n++);
			if (i_ncontent.length() > 0) {
				i_ncontent.append(',');
			}
			i_ncontent.append(i_doc.getListID());
			i_ncontent.append('.');
			i_ncontent.append(i_doc.getID());
		}
		// The new order is stored as a comma-joined "listID.ID" list in the "content" property and
		// the library is saved right away.
		m_parent.setProperty(getID(),
				"content",
				i_ncontent.toString());
		getMediaLibrary().save();
		updated();
		return true;
	}

	@Override
	public boolean removeElement(pMediaLibrary.pMediaDocument p_doc) {
		// Returns false for documents not held, without touching positions or the deleted set.
		int i = super.indexOf(p_doc);
		if (i < 0)
			return false;
		return removeElement(p_doc, false);
	}

	public boolean removeElement(pMediaLibrary.pMediaDocument p_doc, boolean p_overflow) {
		int i = super.indexOf(p_doc);
		if (i < 0)
			return false;
		// After removing index i, each later entry gets position index plus one. Removing index 1
		// of four gives the former 2 and 3 positions 2 and 3.
		super.removeElement(p_doc, i);
		while (i < size()) {
			Object i_obj = super.elementAt(i);
			if (i_obj instanceof pMediaLibrary.pMediaDocument) {
				pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) i_obj;
				i_doc.setPosition(i + 1);
			}
			i++;
		}

		removeFileFromDeletedFiles(p_doc);

		if (pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info(TRACE_PREFIX, "Removed media: ",
					p_doc.toString(), " into playlist ", toString(),
					(p_overflow ? " (overflow)." : "."));
		}

		return true;
	}

	/**
	 * Creating the set loads it from the stored property and starts listening for renames.
	 */
	private pDeletedFiles getDeletedFiles() {
		if (m_deleted_files == null) {
			m_deleted_files = new pDeletedFiles();
		}
		return m_deleted_files;
	}

	/**
	 * Returns false for a null document, a document without a file, or a file that was not in the
	 * set; a real removal also saves the set.
	 */
	public boolean removeFileFromDeletedFiles(pMediaLibrary.pMediaDocument p_doc) {
		if (p_doc == null)
			return false;
		File i_file = p_doc.getFile();
		if (i_file != null) {
			return getDeletedFiles().remove(i_file);
		}
		return false;
	}

	/**
	 * Adds and saves at once; documents without a file are not recorded.
	 */
	public void addFileIntoDeletedFiles(pMediaLibrary.pMediaDocument p_doc) {
		if (p_doc == null)
			return;
		File i_file = p_doc.getFile();
		if (i_file != null) {
			getDeletedFiles().add(i_file);
		}
	}

	/**
	 * The "Access" and "Deny" playlists cannot be removed or renamed; any other name can.
	 */
	@Override
	public boolean userCanRemove() {
		//@formatter:off
		switch (getName()) {
		case "Access": return false;
		case "Deny": return false;
		}
		//@formatter:on
		return true;
	}

	@Override
	public boolean userCanRename() {
		//@formatter:off
		switch (getName()) {
		case "Access": return false;
		case "Deny": return false;
		}
		//@formatter:on
		return true;
	}

	@Override
	public pPlaylist toPlaylist(Map<String, Object> p_options) {
		// Exactly one entry gives a single-document playlist; zero or several give a file list
		// sorted by ascending position.
		if (size() == 1)
			return new pSingleDocumentPlaylist(
					(pMediaLibrary.pMediaDocument) elementAt(0));
		else
			return new pPlaylistFileListDocument(getObjectList(getListComparator()));
	}

	/** This class holds and handles all deleted files of this playlist. */
	private class pDeletedFiles implements pObject.pCanDispose {
		/**
		 * Holds pFileIgnoresDrive wrappers; the property stores their absolute paths joined with
		 * '|'.
		 */
		private pArrayListUtil.pArraySet<File> m_data_files;
		private final PropertyChangeListener m_listener_renamed_files = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				File i_old = (File) evt.getOldValue();
				File i_new = (File) evt.getNewValue();

				// When a remembered or playlisted file is renamed, the new path is added and
				// saved; the old path is kept as well.
				if (contains(i_old) || pPlaylists_Playlist.this.contains(i_old)) {
					add(i_new);
				}
			}
		};

		public pDeletedFiles() {
			m_data_files = new pArrayListUtil.pArraySet<File>();
			// Reads the saved '|'-separated paths, defaulting to an empty string so a new playlist
			// starts with an empty set.
			String i_content = getParentList().getProperty(getID(),
					"deleted.files",
					"");
			String i_token = null;
			// This one-element array is passed to every nextToken call, so the tokenizer carries
			// its place from token to token.
			int[] i_data = new int[1];
			while ((i_token = pStringTrimTokenizer.nextToken(i_content, '|',
					i_data)) != null) {
				// Uses addImpl, not add, so loading does not write the property back once per
				// token.
				addImpl(new pFileUtil.pFileIgnoresDrive(i_token));
			}
			tv.selridor.fwrk.util.pFileUtil.getDefaultInstance()
					.addPropertyChangeListener(
							"pFileUtil.file.renamed",
							m_listener_renamed_files);
		}

		public void add(File p_file) {
			addImpl(p_file);
			save();
		}

		private void addImpl(File p_file) {
			if (m_data_files == null) {
				m_data_files = new pArrayListUtil.pArraySet<File>();
			}
			// Each file is wrapped through pFileIgnoresDrive.create before storage, as in remove.
			m_data_files.add(pFileUtil.pFileIgnoresDrive.create(p_file));
		}

		public boolean contains(File p_file) {
			if (m_data_files == null)
				return false;
			if (m_data_files.contains(p_file))
				return true;
			return false;
		}

		public boolean remove(File p_file) {
			if (m_data_files == null)
				return false;
			// The argument is wrapped the same way as in addImpl so the two compare alike.
			if (m_data_files.remove(pFileUtil.pFileIgnoresDrive.create(p_file))) {
				save();
				return true;
			}
			return false;
		}

		private void save() {
			// With no set, an empty string is written, which the constructor reads back as no
			// files.
			if (m_data_files != null) {
				pBaseStringBuilder i_ncontent = new pBaseStringBuilder();
				for (int i = 0,i_len = m_data_files.size(); i < i_len; i++) {
					File i_file = m_data_files.get(i);
					if (i_ncontent.length() > 0) {
						i_ncontent.append('|');
					}
					i_ncontent.append(i_file.getAbsolutePath());
				}
				getParentList().setProperty(getID(),
						"deleted.files",
						i_ncontent.toString());
			} else {
				getParentList().setProperty(getID(),
						"deleted.files",
						"");
			}
		}

		public void clear() {
			// Clears memory only; nothing is saved here.
			if (m_data_files != null) {
				m_data_files.clear();
			}
		}

		@Override
		public void dispose() {
			// Must use the same event name as the constructor so the listener is actually removed.
			tv.selridor.fwrk.util.pFileUtil.getDefaultInstance()
					.removePropertyChangeListener(
							"pFileUtil.file.renamed",
							m_listener_renamed_files);
		}
	}
}
