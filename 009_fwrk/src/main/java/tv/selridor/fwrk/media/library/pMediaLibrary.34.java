package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMediaUtil.pProvider_String;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.string.pStringProviders.pStringProvider;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pObjectProviders.pMainObjectProvider;
import tv.selridor.ptools.util.pObjectProviders.pObjectProvider;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSimpleSwingObject;
import tv.selridor.swing.util.pSwingObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified {

	public static class pMediaDocumentGroupGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup> implements Comparable<pMediaDocumentGroupGroup>, pHasID, pMediaLibrary_Object, pHasHandler_Counters, pHasLastModified, pHasName {

		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_WITH_CHILDREN;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_NAME;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_DISPLAY_NAME;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_SHORT_NAME;
		public static final pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE;
		public static final pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN;
		public static final pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN;

		static {
			// This class's fallback representation is its display name.
			pStringProviders.getDefaultInstance().addStringProvider(pMediaDocumentGroupGroup.class, new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getDisplayName();
				}
			});
			final pStringProvider<pMediaDocumentGroupGroup> i_provider = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					// Sums the children's counts in a long. Child values that are null,
					// non-numeric or outside int range are skipped. Children "3", "x", null and
					// "4" give "7". An empty group gives "0".
					long i_total = 0;
					for (final Object i_obj : p_object.values()) {
						final String i_value = p_parent.toString(i_obj);
						if (i_value != null) {
							try {
								i_total += Integer.parseInt(i_value, 10);
							} catch (final NumberFormatException i_e) {
								// ignore
							}
						}
					}
					return pString.toString(i_total);
				}
			};
			// All count keys share one summing provider instance.
			for (final String i_key : new String[] { "metadata.book.count", "metadata.episode.count", "metadata.image.count", "metadata.movie.count", "metadata.musicVideo.count", "metadata.pictureFolder.count", "metadata.playlist.count", "metadata.songs.count", "metadata.track.count", "metadata.video.count" }) {
				pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, i_provider);
			}
			pStringProviders.getDefaultInstance("metadata.title", false).addStringProvider(pMediaDocumentGroupGroup.class, new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getDisplayName();
				}
			});
			DEFAULT_PROVIDER_STRING = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					// The value stored on the group itself takes precedence over the property kept
					// in the parent list under this group's ID.
					final Object i_value = p_object.getValue(p_parent.getID());
					if (i_value != null) {
						return i_value.toString();
					}
					return p_object.m_parent.getProperty(p_object.getID(), p_parent.getID());
				}
			};
			DEFAULT_PROVIDER_STRING_WITH_CHILDREN = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
					// Falls back to the first child that yields a non-null string. Child order
					// decides which one.
					String i_result = DEFAULT_PROVIDER_STRING.toString(p_provider, p_object);
					if (i_result != null) {
						return i_result;
					} else if (p_object.size() > 0) {
						for (final Object i_obj : p_object.values()) {
							if ((i_result = p_provider.toString(i_obj)) != null) {
								return i_result;
							}
						}
					}
					return null;
				}
			};
			DEFAULT_PROVIDER_STRING_NAME = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getName();
				}
			};
			DEFAULT_PROVIDER_STRING_DISPLAY_NAME = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getDisplayName();
				}
			};
			DEFAULT_PROVIDER_STRING_SHORT_NAME = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(final pMainStringProvider<Object> p_parent, final pMediaDocumentGroupGroup p_object) {
					return basename(p_object.getName());
				}
			};
			DEFAULT_PROVIDER_THUMBNAIL_FILE = new pObjectProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public Object toObject(pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return getThumbnailFile(p_object);
				}
			};
			DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN = new pObjectProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public Object toObject(pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					// Same fallback order as the string variant: own thumbnail, then the first
					// child with a non-null object.
					Object i_img = getThumbnailFile(p_object);
					if (i_img != null) {
						return i_img;
					} else if (p_object.size() > 0) {
						for (final Object i_obj : p_object.values()) {
							if ((i_img = p_parent.toObject(i_obj)) != null) {
								return i_img;
							}
						}
					}
					return null;
				}
			};
			// Despite the name, this is true if the group's own value or any single child converts
			// to true. An empty group is "false".
			DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
					if (pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) {
						return "true";
					} else if (p_object.size() > 0) {
						for (final Object i_obj : p_object.values()) {
							if (pBooleanUtil.convert(p_provider.toString(i_obj))) {
								return "true";
							}
						}
					} else {
						return "false";
					}
					return "false";
				}
			};
			// An own true value wins outright. Otherwise every child must convert to true. An
			// empty group gives "false", not true. '&=' does not short-circuit, so every child is
			// evaluated.
			DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN = new pStringProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public String toString(pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
					if (pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) {
						return "true";
					} else if (p_object.size() > 0) {
						boolean i_result = true;
						for (final Object i_obj : p_object.values()) {
							i_result &= pBooleanUtil.convert(p_provider.toString(i_obj));
						}
						if (i_result) {
							return "true";
						} else {
							return "false";
						}
					} else {
						return "false";
					}
				}
			};

			pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING_NAME);

			for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
				final String i_key = i_type.getID();
				// case labels are the 1-based declaration positions of the types in pMediaUtil.METADATA_TYPE
				switch (i_type.ordinal() + 1) {
				case 5:
					pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN);
					break;
				case 6:
				case 97:
					// Non-empty child values are joined with ';' and one ';' is put in front.
					// Children "A", "", "B" give ";A;B". A group with no valid child value gives
					// null.
					pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, new pProvider_String<pMediaDocumentGroupGroup>(i_type) {
						@SuppressWarnings("unchecked")
						@Override
						public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
							final StringBuilder i_result = new StringBuilder();
							for (final Object i_obj : p_object.getObjectList()) {
								final String i_tvrating = ((pStringProviders.pMainStringProvider<Object>) p_parent).toString(i_obj);
								if (pString.isValid(i_tvrating)) {
									if (i_result.length() > 0) {
										i_result.append(';');
									}
									i_result.append(i_tvrating);
								}
							}
							if (i_result.length() > 0) {
								i_result.insert(0, ';');
								return i_result.toString();
							}
							return null;
						}
					});
					// the default registration below applies as well
				default: {
					if (i_type.getValueClass().equals(String.class)) {
						pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
						if (!i_type.getLibraryName().equals(i_key)) {
							pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
						}
					} else {
						final pObjectProvider<pMediaDocumentGroupGroup> i_provider1 = new pObjectProvider<pMediaDocumentGroupGroup>() {
							@SuppressWarnings("unchecked")
							@Override
							public Object toObject(pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
								// One provider instance serves every non-String type. Only
								// "metadata.added" and "metadata.updated" give a value. Any other
								// key gives null.
								if (p_parent.getID().equals("metadata.added")) {
									return p_object.getAdded();
								} else if (p_parent.getID().equals("metadata.updated")) {
									return new Date(p_object.lastModified());
								}
								return null;
							}
						};
						pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroupGroup.class, i_provider1);
					}
					break;
				}
				case 68: {
					pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, new pProvider_String<pMediaDocumentGroupGroup>(i_type) {
						@SuppressWarnings("unchecked")
						@Override
						public String toString(pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
							String i_svalue = null;
							Object i_value = p_object.getValue(p_parent.getID());
							// Own value first, reduced to its basename. Then the basename of the
							// parent list's stored property. Only then the children.
							if (i_value != null && pString.isValid(i_svalue = i_value.toString())) {
								return basename(i_value.toString());
							} else if (p_object.m_parent != null && (i_value = basename(p_object.m_parent.getProperty(p_object.getID(), p_parent.getID()))) != null && pString.isValid(i_svalue = i_value.toString())) {
								return i_svalue;
							}
							// Child values are trimmed before the duplicate check, so " a" and "a"
							// count once. Insertion order is kept and the result is joined with
							// '|'.
							final ArrayList<String> i_presult = new ArrayList<String>();
							for (final Object i_obj : p_object.values()) {
								String i_cvalue = p_parent.toString(i_obj);
								if (pString.isValid(i_cvalue)) {
									i_cvalue = i_cvalue.trim();
									if (!i_presult.contains(i_cvalue)) {
										i_presult.add(i_cvalue);
									}
								}
							}
							return pStringList.toString(i_presult, "|", true);
						}
					});
					break;
				}
				}
			}

			// Names without a metadata type get the plain per-group/parent-property lookup.
			for (final String i_name : pMediaUtil.MNAME_NOTYPE) {
				pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
			}

			pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_THUMBNAIL_FILE);
			pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider(pMediaDocumentGroupGroup.class, new pObjectProvider<pMediaDocumentGroupGroup>() {
				@SuppressWarnings("unchecked")
				@Override
				public Object toObject(pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
					return p_object.getImages();
				}
			});

		}

		/**
		 * Indices are reserved once per class, so every instance uses the same two flag slots.
		 */
		private static final int FLAGS_LOADING_INDEX;
		private static final int FLAGS_CUSTOM_LOADED_INDEX;
		static {
			FLAGS_LOADING_INDEX = reserveInternalFlagIndex();
			FLAGS_CUSTOM_LOADED_INDEX = reserveInternalFlagIndex();
		}

		private String m_key;
		protected pMediaDocumentGroupGroupList m_parent;
		private pMediaDocumentGroupList m_docs;
		private Object m_data_lock = new Object();
		private long m_added = -1;

		private pHandler_ObjectImages m_handler_images;
		private pHandler_Counters m_handler_counter = new pHandler_Counters(this);

		private void setLoading(final boolean v) {
			setInternalFlag(FLAGS_LOADING_INDEX, v);
		}

		private boolean customLoaded() {
			return getInternalFlag(FLAGS_CUSTOM_LOADED_INDEX);
		}

		private void setCustomLoaded(final boolean v) {
			setInternalFlag(FLAGS_CUSTOM_LOADED_INDEX, v);
		}

		private pSimpleList getImages() {

			// The image handler is created on first use and bound to "metadata.image.uris".
			if (m_handler_images == null) {
				m_handler_images = new pHandler_ObjectImages(this, "metadata.image.uris");
			}
			return m_handler_images.getImages();
		}

		public pMediaDocumentGroupGroup(final pMediaDocumentGroupGroupList p_list, final pMediaDocumentGroupList p_docs, final String p_key, final String p_id) {
			// With no explicit ID, the parent list hands out the next ID for this key.
			super(p_id == null ? pString.toString(p_list.getNextID(p_key)) : p_id);

			// The loading flag stays set only while members are parsed from "content". It is
			// cleared afterwards.
			setLoading(true);

			putValue("thumbnail.uri.resolve", "true");
			m_parent = p_list;
			m_docs = p_docs;
			m_key = p_key;
			// A missing or non-positive stored date is replaced by the parent list's lastModified,
			// so added and updated are always set after construction.
			if (0 >= pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"))) {
				m_parent.setProperty(getID(), "metadata.added", pString.toString(m_parent.lastModified()));
			}
			if (0 >= pMediaLibraryConstants.PROP_LIST_ITEM_UPDATED_DATE.getLong(m_parent.getProperty(getID(), "metadata.updated"))) {
				m_parent.setProperty(getID(), "metadata.updated", pString.toString(m_parent.lastModified()));
			}

			// "content" is a comma-separated list of member references. A token with no ':' or '.'
			// is looked up by ID in m_docs. Otherwise it is split at the first ':' or, if there is
			// none, at the last '.'. The prefix names a list in the library's m_data_lists and the
			// suffix is the ID in it. So "movies:42" gives list "movies", ID "42", and "a.b.7"
			// gives list "a.b", ID "7".
			final String i_others = m_parent.getProperty(getID(), "content", "");
			// Pre-sizes for the number of comma tokens. Tokens that do not resolve leave the spare
			// capacity unused.
			ensureCapacity(pStringTokenizer.countTokens(i_others, ','));
			final int[] i_data = pStringTrimTokenizer.nextSubstringData();
			while (pStringTrimTokenizer.nextSubstring(i_others, ',', i_data)) {
				pMediaDocumentGroup i_doc = null;
				int i_cpos = pStringUtil.indexOf(i_others, i_data[1], i_data[2], ':');
				int i_dpos = pStringUtil.indexOf(i_others, i_data[1], i_data[2], '.');
				if (i_cpos < 1 && i_dpos < 1) {
					i_doc = m_docs.getByID(i_others.substring(i_data[1], i_data[2]));
				} else {
					if (i_cpos < 0) {
						i_cpos = pStringUtil.lastIndexOf(i_others, i_data[1], i_data[2], '.');
					}
					final pMediaLibrary_ObjectList i_list = getMediaLibrary().m_data_lists.get(i_others.substring(i_data[1], i_cpos));
					if (i_list instanceof pMediaDocumentGroupList) {
						i_doc = ((pMediaDocumentGroupList) i_list).getByID(i_others.substring(i_cpos + 1, i_data[2]));
					}
				}
				// Unresolved references, lists that are not pMediaDocumentGroupList, and repeated
				// members are dropped silently, so each member appears at most once.
				if (i_doc != null && !contains(i_doc)) {
					addElement(i_doc);
				}
			}

			setLoading(false);

			// Prepare Sortable Strings.
			for (final CharSequence i_key : pMediaDocument.COMPARABLE_STRING_IDS_MAP.keySet()) {
				putValue(pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(i_key), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue(i_key), null)));
			}

		}

		public pSwingObject getMetaData() {
			// Created lazily on first request and reused afterwards.
			if (m_data_metadata == null) {
				m_data_metadata = new pSimpleSwingObject();
			}
			return m_data_metadata;
		}
	}

	public static interface pHasHandler_Counters {
		public pHandler_Counters getHandlerCounters();
	}

	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName,
			pHasSimpleAccessControl, pHasID {
		pMediaLibrary getMediaLibrary();

		boolean userCanRemove();

		boolean userCanRename();

		boolean userCanPlay();

		String getListID();

		@Override
		File getDefaultThumbnailFile();

		Object getParent();

		void notityUpdatedInParentList();

		Object getValue(CharSequence p_name);

		void putValue(String p_name, Object p_value);

		void updated();

		@Override
		File getDefaultBackdropFile();

		@Override
		File getDefaultImageFile();

		@Override
		File getDefaultPosterFile();

		@Override
		File getDefaultScreenshotFile();

		@Override
		File getDefaultBannerFile();

		@Override
		File[] getDefaultImageFiles();

		String getType();
	}

	private Hashtable<String, pMediaLibrary_ObjectList> m_data_lists = new Hashtable<>();

}
