package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pObjectDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
	private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();

	public static class pMediaDocumentGroupGroupList extends pMediaLibrary_ObjectList {
		protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup> m_medias;
		private pHashMapUtil.pHashMap_CharSequence<pMediaDocumentGroupGroup> m_medias_index;

		/**
		 * Lazily created key index of group groups, optionally ignoring case.
		 */
		private static class pIndex implements pObject.pCanDispose {
			private HashMap<String, pMediaDocumentGroupGroup> m_medias_index;
			private int m_capacity;
			private boolean m_case_sensitive = true;

			public pIndex(int p_capacity, boolean p_case_sensitive) {
				m_capacity = p_capacity;
				m_case_sensitive = p_case_sensitive;
			}

			public boolean caseSensitive() {
				return m_case_sensitive;
			}

			public pMediaDocumentGroupGroup get(String p_key) {
				// When not case-sensitive, keys are lowercased on both put and get, so the two
				// must match. Lookups before the first put return null.
				return m_medias_index != null ? m_medias_index.get(caseSensitive() ? p_key : p_key.toLowerCase()) : null;
			}

			public pMediaDocumentGroupGroup put(String p_key, pMediaDocumentGroupGroup p_groupgroup) {
				if (m_medias_index == null) {
					// The map is created on the first put with the capacity given to the
					// constructor.
					m_medias_index = new HashMap<String, pMediaDocumentGroupGroup>(m_capacity);
				}
				return m_medias_index.put(caseSensitive() ? p_key : p_key.toLowerCase(), p_groupgroup);
			}

			public void remove(String p_key) {
				if (m_medias_index != null) {
					m_medias_index.remove(caseSensitive() ? p_key : p_key.toLowerCase());
				}
			}

			@Override
			public void dispose() {
				if (m_medias_index != null) {
					m_medias_index.clear();
				}
			}

			public Set<String> keySet() {
				// Before any put, this returns the shared empty set.
				return m_medias_index != null ? m_medias_index.keySet() : pString.STRINGS_EMPTY_SET;
			}
		}

		/**
		 * Groups removed from this list, kept by key so that they can be
		 * reused.
		 */
		private HashMap<String, pMediaDocumentGroupGroup> m_data_recycled = new HashMap<String, pMediaDocumentGroupGroup>();
		private int i_medias_max_index = 0;
		protected pMediaDocumentGroupList m_docs;
		private boolean m_flag_hierarchy = false;
		private Class<? extends pMediaDocumentGroupGroup> m_group_class;
		private Constructor<?> m_constructor;

		public pMediaDocumentGroupGroupList(String p_type, pMediaDocumentGroupList p_docs, Class<? extends pMediaDocumentGroupGroup> p_class, boolean p_load) {
			super(p_type, p_docs.getMediaLibrary());
			setGroupGroupClass(p_class);
			m_docs = p_docs;
			if (p_load) {
				load();
			}
		}

		public boolean caseSensitive() {
			return true;
		}

		@Override
		public void dispose() {
			// Both live and recycled groups are disposed. The document list reference is dropped
			// before the superclass disposes.
			if (m_medias != null) {
				for (Object i_obj : m_medias.values()) {
					if (i_obj instanceof pMediaDocumentGroupGroup) {
						((pMediaDocumentGroupGroup) i_obj).dispose();
					}
				}
				m_medias.clear();
			}
			if (m_medias_index != null) {
				m_medias_index.clear();
			}
			if (m_data_recycled != null) {
				for (pMediaDocumentGroupGroup i_obj : m_data_recycled.values()) {
					i_obj.dispose();
				}
				m_data_recycled.clear();
			}
			m_docs = null;
			super.dispose();
		}

		@Override
		public Comparator<Object> getListComparator() {
			return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
		}

		public int size() {
			// Valid only after load() has built m_medias.
			return m_medias.size();
		}

		public Class<? extends pMediaDocumentGroupGroup> getGroupGroupClass() {
			return m_group_class;
		}

		public void setGroupGroupClass(Class<? extends pMediaDocumentGroupGroup> p_class) {
			m_group_class = p_class;
		}

		public boolean supportsHierarchy() {
			return m_flag_hierarchy;
		}

		/**
		 * Set to {@code true} to support hierarchy.
		 * 
		 * @param p_set
		 */
		public void setHierarchy(boolean p_set) {
			m_flag_hierarchy = p_set;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public pSimpleList getList() {
			return m_medias;
		}

		public pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup> getMedias() {
			return m_medias;
		}

		@Override
		public pMediaDocumentGroupGroup getRootGroupGroup() {
			// The root group group is found by the key "(Root)".
			return get("(Root)");
		}

		public pMediaDocumentGroupList getDocs() {
			return m_docs;
		}

		public boolean empty() {
			if (m_medias.size() == 0) {
				return true;
			}
			return false;
		}

		public int getNextID(String p_key) {
			// first check if a group group with the same name was deleted...
			for (String i_id : getDeletedIds()) {
				String i_name = getProperty(i_id, "name");
				if (i_name != null && pBooleanUtil.convert(getProperty(i_id, "deledted"))) {
					if (p_key.regionMatches(0, i_name, 1, p_key.length()))
						return Integer.parseInt(i_id, 10);
				}
			}
			// A new id takes the current counter, and the counter is saved at once so that a later
			// load() scans it. For example, a maximum of 5 returns id 5 and stores "6".
			int i_aid = i_medias_max_index;
			i_medias_max_index++;
			setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(i_medias_max_index));
			// Clears any user thumbnail left over from an earlier use of this id.
			setUserThumbnailFile(null, pString.toString(i_aid), null);
			return i_aid;
		}

		public pMediaDocumentGroupGroup getByID(String p_id) {
			return m_medias.get(p_id);
		}

		public pMediaDocumentGroupGroup get(String p_key) {
			// Exact key lookup; case handling follows caseSensitive() at load time.
			return m_medias_index.get(p_key);
		}

		public pMediaDocumentGroupGroup getRecycled(String p_key) {
			return getRecycled(p_key, null);
		}

		/**
		 * Restores the group with the given key, either from the index or from
		 * the recycled groups.
		 * 
		 * @param p_key
		 * @param p_folder
		 *            Optional folder searched for artwork.
		 * @return
		 */
		public pMediaDocumentGroupGroup getRecycled(String p_key, File p_folder) {
			// A key that is still indexed belongs to a live group. Here it is only marked as not
			// deleted and put back under its id.
			pMediaDocumentGroupGroup i_result = m_medias_index.get(p_key);
			if (i_result != null) {
				setProperty(i_result.getID(), "deleted", "false");
				m_medias.put(i_result.getID(), i_result);
				return i_result;
			}
			i_result = m_data_recycled.get(p_key);
			if (i_result != null) {
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug("MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key, "...");
				// Removed from the recycled map before add() so the group is never held as both
				// recycled and live.
				m_data_recycled.remove(p_key);
				// Passing true keeps the original "metadata.added" time.
				add(i_result, p_folder, true);

				// findMetadata if not updated yet...
				if (getProperty(i_result.getID(), "metadata.asyncupdated") == null) {
					getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_result, false, true);
				}
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug("MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key, "... Done.");
				return i_result;
			}
			return null;
		}

		public pMediaDocumentGroupGroup add(pMediaDocumentGroupGroup p_group, boolean p_recycled) {
			return add(p_group, null, p_recycled);
		}

		public pMediaDocumentGroupGroup add(pMediaDocumentGroupGroup p_group, File p_folder, boolean p_recycled) {
			// Adding a group that is already listed returns it unchanged, so add() can be called
			// repeatedly.
			if (m_medias.containsValue(p_group))
				return p_group;

			String p_id = p_group.getID();
			String i_oname = getProperty(p_id, "name");
			// An id with no stored name, or one marked deleted, may carry stale metadata,
			// thumbnail and type properties from an earlier group. These are cleared before the
			// new group uses them.
			if (i_oname == null || pBooleanUtil.convert(getProperty(p_id, "deleted"))) {
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
					String i_key = i_type.getID();
					setProperty(p_id, i_key, null);
				}
				for (String i_name : pMediaUtil.MNAME_NOTYPE) {
					setProperty(p_id, i_name, null);
				}
				for (String i_name : pObjectDocument.MNAMES_THUMBNAIL) {
					setProperty(p_id, i_name, null);
				}
				setProperty(p_id, "deleted", "false");
			}
			pStringProviders.getDefaultInstance("clear.temp.data.all", false).toStrings(p_group);

			setDefaultThumbnailFile(p_group, null);
			if (p_folder != null) {
				Object i_obj = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_folder);
				if (i_obj instanceof File) {
					// Artwork failures are only printed. The group is still added without art.
					try {
						storeArtFile(p_group, (File) i_obj);
					} catch (pIOException e) {
						e.printStackTrace();
					} catch (pFileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The group is entered into both maps before any parent is created, so the recursive
			// add below finds it.
			m_medias.put(p_group.getID(), p_group);
			m_medias_index.put(p_group.m_key, p_group);
			setProperty(p_group.getID(), "name", p_group.getName());
			if (!p_recycled)
				setProperty(p_group.getID(), "metadata.added", pString.toString(System.currentTimeMillis()));
			removeDeletedId(p_group.getID());
			// With hierarchy on, a name containing a backslash needs its parent, named by
			// pMediaLibrary.dirname. The parent is created if missing, and the recursive add
			// repeats this for each ancestor name that still has a backslash.
			if (supportsHierarchy()) {
				String i_name = p_group.getName();
				int i_index = i_name.indexOf('\\');
				if (i_index >= 0) {
					i_name = pMediaLibrary.dirname(i_name);
					pMediaDocumentGroupGroup i_ggroup = m_medias_index.get(i_name);
					if (i_ggroup == null) {
						add(newGroupGroup(i_name, null), false);
					}
				}
			}
			return p_group;
		}

		/**
		 * Copies the given artwork to the group's default thumbnail file and
		 * stores a backup copy of it.
		 * 
		 * @param p_group
		 * @param i_art
		 */
		protected void storeArtFile(pMediaDocumentGroupGroup p_group, File i_art) throws pIOException, pFileNotFoundException, IOException {
			// Does nothing when the group has no default thumbnail file.
			File i_artf = getDefaultThumbnailFile(p_group.getID());
			if (i_artf != null) {
				pUnix.createFileFolder(i_artf);
				pUnix.copyFile(i_art, i_artf);
				i_artf.setLastModified(System.currentTimeMillis());
				// store backup!
				try {
					if (pUnix.testFileExists(i_artf)) {
						pUnix.copyFile(i_artf, getMediaLibrary().getBackupFile(i_artf));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Removes the given group...
		 * 
		 * @param p_runnable
		 *            Optional runnable that is told about the removed group.
		 * @param p_group
		 * @return
		 */
		public pMediaDocumentGroupGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_group) {
			if (!m_medias.containsValue(p_group))
				return null;
			// The runnable is told before the group leaves the list.
			if (p_runnable != null) {
				p_runnable.reportRemovedObject(p_group);
			}
			pMediaDocumentGroupGroup i_grouproup = m_medias.remove(p_group.getID());
			if (i_grouproup != null) {
				getMediaLibrary().m_handler_findMetadata.remove(i_grouproup);
				// The group moves from the key index to the recycled map under the same key, so
				// getRecycled(key) can restore it.
				m_medias_index.remove(i_grouproup.m_key);
				m_data_recycled.put(i_grouproup.m_key, i_grouproup);
				setProperty(i_grouproup.getID(), "deleted", "true");
				addDeletedId(i_grouproup.getID());

				// The artwork property, the default thumbnail and the image files are all dropped.
				// A restored group gets its art again from add().
				setProperty(i_grouproup.getID(), "metadata.artwork", null);
				setDefaultThumbnailFile(i_grouproup, null);
				for (File i_afile : i_grouproup.getDefaultImageFiles()) {
					getMediaLibrary().delete(i_afile, false, false);
				}
				updated();
				return i_grouproup;
			}
			return i_grouproup;
		}

		/**
		 * Renames the given group...
		 * 
		 * @param p_group
		 * @param p_name
		 * @throws Exception
		 */
		public pMediaDocumentGroupGroup rename(pMediaDocumentGroupGroup p_group, String p_name) throws Exception {
			// Throws before anything changes if the group refuses renaming.
			if (!p_group.userCanRename())
				throw new Exception("This " + p_group.getHandlerCounters().getType() + " cannot be renamed");
			// The index entry is removed under the old key before setName, since m_key can change
			// with the name. It is re-added afterwards under the new key.
			m_medias_index.remove(p_group.m_key);
			p_group.setName(p_name);
			m_medias_index.put(p_group.m_key, p_group);
			setProperty(p_group.getID(), "name", p_name);
			m_medias.updated(p_group);
			return p_group;
		}

		protected void load() {
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library...");
			boolean i_case_sensitive = caseSensitive();
			i_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null));

			m_medias = new pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup>(i_medias_max_index) {
				@Override
				protected CharSequence getName(pMediaDocumentGroupGroup p_value) {
					return p_value.getName();
				}

				@Override
				protected boolean caseSensitive() {
					return pMediaDocumentGroupGroupList.this.caseSensitive();
				}
			};
			// The cast goes through Object because the case-insensitive map type cannot be
			// assigned directly. The choice of map is fixed at load time by caseSensitive().
			m_medias_index = !i_case_sensitive ? (pHashMapUtil.pHashMap_CharSequence<pMediaDocumentGroupGroup>) (Object) new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<pMediaDocumentGroupGroup>() : new pHashMapUtil.pHashMap_CharSequence<pMediaDocumentGroupGroup>();
			pMediaDocumentGroupGroup i_ggroup;
			// Ids are the decimal strings "0" up to the stored maximum minus one. Ids with no
			// "name" property are skipped, and ids marked deleted are only recorded as deleted.
			for (int i = 0; i < i_medias_max_index; i++) {
				String i_id = pString.toString(i);
				String i_name = getProperty(i_id, "name");
				if (i_name != null) {
					if (pBooleanUtil.convert(getProperty(i_id, "deleted"))) {
						addDeletedId(i_id);
					} else {
						String i_key = i_name;
						pMediaDocumentGroupGroup i_doc = newGroupGroup(i_key, pString.toString(i));
						// case-insensitive duplicates are merged into the group already loaded
						if (!i_case_sensitive && (i_ggroup = m_medias_index.get(i_key)) != null) {
							for (Object i_obj : i_doc.getObjectList()) {
								if (i_obj instanceof pMediaDocumentGroup && !i_ggroup.contains((pMediaDocumentGroup) i_obj)) {
									i_ggroup.addElement((pMediaDocumentGroup) i_obj);
								}
							}
							i_doc.dispose();
						} else {
							m_medias.put(i_doc.getID(), i_doc);
							m_medias_index.put(i_key, i_doc);
						}
					}
				}
			}
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library... Done.");
		}

		protected pMediaDocumentGroupGroup newGroupGroup(String p_key, String p_id) {
			if (getGroupGroupClass() != null) {
				try {
					// The constructor is looked up once and cached. The group class must accept
					// (list, docs, key, id).
					if (m_constructor == null)
						m_constructor = pReflect.getConstructor(getGroupGroupClass(), new Class<?>[] { pMediaDocumentGroupGroupList.class, pMediaDocumentGroupList.class, String.class, String.class });
					return (pMediaDocumentGroupGroup) m_constructor.newInstance(this, m_docs, p_key, p_id);
				} catch (Throwable e) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("MediaLibrary", "Failed to create group: ", p_key, e);
				}
			}
			return new pMediaDocumentGroupGroup(this, m_docs, p_key, p_id);

		}

		public List<String> search(pString.pTextMatch p_text, pString.pTextMatch p_compare, List<String> i_result, List<pString.pTextMatch.pMatch> p_matches) {
			// A caller-supplied list is cleared and reused.
			if (i_result == null) {
				i_result = new ArrayList<String>();
			} else {
				i_result.clear();
			}
			List<pString.pTextMatch.pMatch> i_matches;
			for (String i_id : pMediaLibraryConstants.MNAME_SEARCH) {
				i_matches = m_medias_storage.search(i_id, p_text, p_compare, p_matches);
				if (i_matches != null) {
					for (int j = 0, i_len = i_matches.size(); j < i_len; j++) {
						pString.pTextMatch.pMatch i_match = i_matches.get(j);
						String i_skey = Objects.toString(i_match.getUserObject(), null);
						// A key matched by several search fields is listed once, in the order it
						// was first found.
						if (!i_result.contains(i_skey)) {
							i_result.add(i_skey);
						}
					}
				}
			}
			return i_result;
		}
	}

}
