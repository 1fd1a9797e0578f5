package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	public static interface pHasHandler_Counters {
		public pHandler_Counters getHandlerCounters();
	}

	public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		public pMediaLibrary getMediaLibrary();

		public boolean userCanRemove();

		public boolean userCanRename();

		public boolean userCanPlay();

		public String getListID();

		@Override
		public File getDefaultThumbnailFile();

		public Object getParent();

		public void notityUpdatedInParentList();

		public Object getValue(CharSequence p_name);

		public void putValue(String p_name, Object p_value);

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

	public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID, pMediaLibrary_Object, pHasHandler_Counters, Comparable<Object>, pHasLastModified, pHasName, pObject.pCanDispose {

		public static final pBooleanProperty PLAYLIST_OPTION_LOCAL = new pBooleanProperty("local", true);
		public static final pBooleanProperty PLAYLIST_OPTION_IOS = new pBooleanProperty("ios", false);
		public static final pBooleanProperty PLAYLIST_OPTION_WEB = new pBooleanProperty("web", false);

		public static HashMap<String, Object> PLAYLIST_OPTIONS_IOS = new HashMap<String, Object>();
		public static HashMap<String, Object> PLAYLIST_OPTIONS_WEB = new HashMap<String, Object>();

		private static final int FLAGS_LOADING_INDEX;
		private static final int FLAGS_CUSTOM_LOADED_INDEX;

		static {
			// The iOS map turns on both "ios" and "web" and turns off "local". The web map below
			// leaves "ios" unset, so lookups of that key get null.
			PLAYLIST_OPTIONS_IOS.put(PLAYLIST_OPTION_IOS.getName(), true);
			PLAYLIST_OPTIONS_IOS.put(PLAYLIST_OPTION_WEB.getName(), true);
			PLAYLIST_OPTIONS_IOS.put(PLAYLIST_OPTION_LOCAL.getName(), false);

			PLAYLIST_OPTIONS_WEB.put(PLAYLIST_OPTION_WEB.getName(), true);
			PLAYLIST_OPTIONS_WEB.put(PLAYLIST_OPTION_LOCAL.getName(), false);
		}

		protected pMediaDocumentGroupList m_parent;

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				// A value stored on the group itself overrides the parent list's property.
				Object i_value = p_object.getValue(p_provider.getID());
				if (i_value != null) return i_value.toString();
				// This is reached only when the group holds no value of its own. m_parent is
				// dereferenced without a check, so the group must belong to a list by then.
				return p_object.m_parent.getProperty(p_object.getID(), p_provider.getID());
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_WITH_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				String i_result = DEFAULT_PROVIDER_STRING.toString(p_provider, p_object);
				if (pString.isValid(i_result)) return i_result;
				if (p_object.size() > 0) {
					// The raw cast lets the same provider ID be resolved for each child's own
					// class. The first valid child value in list order wins, and a group with no
					// children gives null.
					for (Object i_obj : p_object.getObjectList())
						if (pString.isValid(i_result = ((pStringProviders.pMainStringProvider) p_provider).toString(i_obj))) return i_result;
					return null;
				}
				return null;
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_EMPTY_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				return "";
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				// This is true if the group's own value is true or any child's is, and false for
				// an empty group.
				if (pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) return "true";
				if (p_object.size() > 0) {
					for (Object i_obj : p_object.getObjectList())
						if (pBooleanUtil.convert(((pStringProviders.pMainStringProvider) p_provider).toString(i_obj))) return "true";
					return "false";
				}
				return "false";
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				// This is true if the group's own value is true, or else only if every child is
				// true. An empty group gives "false", not a vacuous "true".
				if (pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) return "true";
				if (p_object.size() > 0) {
					for (Object i_obj : p_object.getObjectList())
						if (!pBooleanUtil.convert(((pStringProviders.pMainStringProvider) p_provider).toString(i_obj))) return "false";
					return "true";
				}
				return "false";
			}
		};

		public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_OBJECT_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_provider, pMediaDocumentGroup p_object) {
				// This yields the first non-null child object only. The group's own value is never
				// consulted here.
				Object i_result = null;
				if (p_object.size() > 0) {
					for (Object i_obj : p_object.getObjectList())
						if ((i_result = ((pObjectProviders.pMainObjectProvider) p_provider).toObject(i_obj)) != null) return i_result;
					return null;
				}
				return null;
			}
		};

		public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
				return p_object.getName();
			}
		};

		public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object) {
				return pMediaLibrary.getThumbnailFile(p_object);
			}
		};

		public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object) {
				// The group's own thumbnail comes first. Otherwise the first child that yields a
				// non-null result is used, and an empty group gives null.
				Object i_img = pMediaLibrary.getThumbnailFile(p_object);
				if (i_img != null) return i_img;
				if (p_object.size() > 0) {
					for (Object i_obj : p_object.getObjectList())
						if ((i_img = ((pObjectProviders.pMainObjectProvider) p_parent).toObject(i_obj)) != null) return i_img;
					return null;
				}
				return null;
			}
		};

		static {
			pObjectProviders.pObjectProvider<pMediaDocumentGroup> i_provider;
			pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocumentGroup.class, pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_NAME);
			pObjectProviders.getDefaultInstance("metadata.parents").addObjectProvider(pMediaDocumentGroup.class, new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_provider, pMediaDocumentGroup p_object) {
					return p_object.getParents();
				}
			});
			for (String i_prop : pMediaLibraryConstants.PROPS_ITEM)
				pStringProviders.getDefaultInstance(i_prop, false).addStringProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_STRING);
			for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
				String i_key = i_type.getID();
				switch (i_type) {
					case ADDED:
						i_provider = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
							@Override
							public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object) {
								return p_object.getAdded();
							}
						};
						pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroup.class, i_provider);
						break;
					case UPDATED:
						i_provider = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
							@Override
							public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object) {
								// This wraps lastModified() milliseconds in a Date, so the value
								// always reflects the group's current state.
								return new Date(p_object.lastModified());
							}
						};
						pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroup.class, i_provider);
						break;
					case ADULT:
						pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN);
						break;
					case PROVIDER:
						pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class, new pMediaUtil.pProvider_String<pMediaDocumentGroup>(i_type) {
							@Override
							public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
								return pMediaDocumentGroup.getProvider(p_parent, p_object);
							}
						});
						break;
					default:
						// Only String-valued metadata types get a provider in this branch. Other
						// types with no case above get none.
						if (i_type.getValueClass().equals(String.class)) {
							pStringProviders.pStringProvider<pMediaDocumentGroup> i_provider2 = new pMediaUtil.pProvider_String<pMediaDocumentGroup>(i_type) {
								@Override
								public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_group) {
									String i_svalue = null;
									Object i_value = p_group.getValue(p_parent.getID());
									if (i_value != null && pString.isValid(i_svalue = i_value.toString())) {
										// A sort title is returned verbatim, while every other
										// type goes through basename first.
										switch (getType()) {
											case TITLE_SORT:
												return i_value.toString();
										}
										return pMediaLibrary.basename(i_value.toString());
									}
									// The second source is the parent list's stored property for
									// this group's ID, also passed through basename. It is skipped
									// when the group has no parent.
									if (p_group.m_parent != null && (i_value = pMediaLibrary.basename(p_group.m_parent.getProperty(p_group.getID(), p_parent.getID()))) != null && pString.isValid(i_svalue = i_value.toString())) {
										return i_svalue;
									}
									// nothing on the group itself: derive the value from its children
									switch (getType()) {
										// This takes the first child with a valid value. The other
										// single-value cases below behave the same way.
										case YEAR:
											for (Object i_obj : p_group.getObjectList())
												if (pString.isValid(i_svalue = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj))) return i_svalue;
											return null;
										case RATING:
										case ALBUM:
										case ALBUM_SORT:
											for (Object i_obj : p_group.getObjectList())
												if (pString.isValid(i_svalue = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj))) return i_svalue;
											return null;
										case TV_CONTENT_RATING:
											// all child ratings, each preceded by ';'
											final StringBuilder i_result = new StringBuilder();
											for (Object i_obj : p_group.getObjectList())
												if (pString.isValid(i_svalue = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj))) {
													if (i_result.length() > 0) i_result.append(';');
													i_result.append(i_svalue);
												}
											if (i_result.length() > 0) {
												// Children "PG", an empty value and "TV-14" build
												// "PG;TV-14", and this insert turns it into
												// ";PG;TV-14". Children without a valid value are
												// skipped.
												i_result.insert(0, ';');
												return i_result.toString();
											}
											return null;
										case TVSHOW_DESCRIPTION:
										case TVSHOW_IMDB_ID:
											for (Object i_obj : p_group.getObjectList())
												if (pString.isValid(i_svalue = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj))) return i_svalue;
											return null;
										case ADVISORY:
											// only an advisory shared by every child applies to the group
											String i_advisory = null;
											int i_clean = 0;
											int i_explicit = 0;
											for (Object i_obj : p_group.getObjectList()) {
												if ((i_advisory = ((pStringProviders.pMainStringProvider) p_parent).toString(i_obj)) == null) return null;
												else if (pString.equals(i_advisory, "none")) return null;
												else if (pString.equals(i_advisory, "clean")) i_clean++;
												else if (pString.equals(i_advisory, "explicit")) i_explicit++;
											}
											// The count must match every child, so an empty group
											// gives null. Three "clean" children give "clean",
											// while two "clean" and one "explicit" give null. A
											// null or "none" child ends the loop early with null,
											// and any other value is counted by neither tally, so
											// it also leads to null.
											if (i_clean > 0 && i_clean == p_group.size()) return "clean";
											if (i_explicit > 0 && i_explicit == p_group.size()) return "explicit";
											return null;
									}
									return null;
								}
							};
							pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class, i_provider2);
							// The library name, when it differs from the metadata ID, resolves
							// only from the group's own value or the parent property, never from
							// children.
							if (!i_type.getLibraryName().equals(i_key)) pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_STRING);
						}
				}
			}
			// These names likewise resolve without any fallback to children.
			for (String i_name : pMediaUtil.MNAME_NOTYPE)
				pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_STRING);
			pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocumentGroup.class, DEFAULT_PROVIDER_THUMBNAIL_FILE);
			pStringProviders.getDefaultInstance("properties.content.summary", false).addStringProvider(pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
					return pMediaLibrary.contentSummary(p_object);
				}
			});
			pStringProviders.getDefaultInstance("properties.label.created", false).addStringProvider(pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
					return "Added";
				}
			});
			pStringProviders.getDefaultInstance("properties.label.updated", false).addStringProvider(pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
					return "Updated";
				}
			});
			pStringProviders.getDefaultInstance("properties.label.accessed", false).addStringProvider(pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object) {
					return "Played";
				}
			});
			// Both static finals are blank, so Java requires each to be assigned exactly once
			// before this block ends.
			FLAGS_LOADING_INDEX = reserveInternalFlagIndex();
			FLAGS_CUSTOM_LOADED_INDEX = reserveInternalFlagIndex();
		}

	}

}
