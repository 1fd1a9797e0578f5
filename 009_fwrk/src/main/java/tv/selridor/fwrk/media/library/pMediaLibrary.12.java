package tv.selridor.fwrk.media.library;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified {

	/**
	 * Contract for items held in a media library: naming, access control, change support, default
	 * image files and a key/value store that the metadata search writes into.
	 */
	public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport,
			pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		public pMediaLibrary getMediaLibrary();

		public boolean userCanRemove();

		public boolean userCanRename();

		public boolean userCanPlay();

		public String getListID();

		public File getDefaultThumbnailFile();

		public Object getParent();

		public void notityUpdatedInParentList();

		public Object getValue(CharSequence key);

		public void putValue(String key, Object value);

		public void updated();

		public File getDefaultBackdropFile();

		public File getDefaultImageFile();

		public File getDefaultPosterFile();

		public File getDefaultScreenshotFile();

		public File getDefaultBannerFile();

		public File[] getDefaultImageFiles();

		public String getType();
	}

	public static interface pHasHandler_Counters {
		public pHandler_Counters getHandlerCounters();
	}

	/**
	 * Keeps running per-kind counts of the documents and groups in a container and fires
	 * "properties.content.summary" on it whenever they change. Counts are kept in step only
	 * through add and remove.
	 */
	public static class pHandler_Counters implements pSimpleListListener {
		private int m_data_song_count = 0;
		private int m_data_music_video_count = 0;
		private int m_data_book_count = 0;
		private int m_data_episode_count = 0;
		private int m_data_movie_video_count = 0;
		private int m_data_pictureFolder_count = 0;
		private int m_data_playlist_count = 0;
		private int m_data_track_count = 0;
		private int m_data_video_count = 0;

		private pChangeSupportHost m_container;

		@Override
		public void added(pSimpleList p_list, Object p_value) {
			if (m_container != null) {
				// Old and new values are both null, so listeners learn only that the summary
				// changed and must read the counts again.
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		@Override
		public void removed(pSimpleList p_list, Object p_value) {
			if (m_container != null) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		public void cleared(pSimpleList p_list) {
			if (m_container != null) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		public void updated(pSimpleList p_list, Object p_value) {
		}

		public void closed(pSimpleList p_list) {
		}

		static {
			pStringProviders.getDefaultInstance("properties.type", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return p_object.getHandlerCounters().getType();
						}
					});
			pStringProviders.getDefaultInstance("metadata.book.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getBookCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.episode.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getTVEpisodeCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.image.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getImageCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.movieVideo.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getMovieVideoCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.musicVideo.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getMusicVideoCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getPictureFolderCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.playlist.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getPlaylistCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.songs.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getSongCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.track.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getTrackCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.video.count", false).addStringProvider(
					pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
							return pString.toString(p_object.getHandlerCounters().getVideoCount());
						}
					});

			pStringProviders.getDefaultInstance("metadata.book.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getBookCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.episode.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getTVEpisodeCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.image.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getImageCount());
						}
					});
			// These two providers refer to the getters by name as strings. Renaming
			// getMovieVideoCount or getMusicVideoCount needs these strings changed too.
			new pStringProviders.pDefaultStringProvider_Method("metadata.movieVideo.count",
					pHandler_Counters.class, "getMovieVideoCount").register();
			new pStringProviders.pDefaultStringProvider_Method("metadata.musicVideo.count",
					pHandler_Counters.class, "getMusicVideoCount").register();
			pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getPictureFolderCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.playlist.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getPlaylistCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.songs.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getSongCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.track.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getTrackCount());
						}
					});
			pStringProviders.getDefaultInstance("metadata.video.count", false).addStringProvider(
					pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {
						@Override
						public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
							return pString.toString(p_object.getVideoCount());
						}
					});
		}

		public pHandler_Counters(pChangeSupportHost p_container) {
			setContainer(p_container);
		}

		public void setContainer(pChangeSupportHost p_container) {
			this.m_container = p_container;
		}

		/**
		 * Null unless the container is a pMediaLibrary_Object.
		 */
		public String getType() {
			return m_container instanceof pMediaLibrary_Object ? ((pMediaLibrary_Object) m_container).getType()
					: null;
		}

		public int getBookCount() {
			return m_data_book_count;
		}

		/**
		 * Unlike the other counts, this is computed on every call by summing picture folders in
		 * the container's list. It is 0 when the container is not a pSimpleList.
		 */
		public long getImageCount() {
			long i_total = 0;
			if (m_container instanceof pSimpleList) {
				for (Object i_object : ((pSimpleList) m_container).getObjectList()) {
					if (i_object instanceof pPictures_PictureFolder) {
						i_total += ((pPictures_PictureFolder) i_object).getImageCount();
					}
				}
			}
			return i_total;
		}

		public int getPlaylistCount() {
			return m_data_playlist_count;
		}

		public int getPictureFolderCount() {
			return m_data_pictureFolder_count;
		}

		public int getSongCount() {
			return m_data_song_count;
		}

		public int getMusicVideoCount() {
			return m_data_music_video_count;
		}

		public int getTVEpisodeCount() {
			return m_data_episode_count;
		}

		public int getMovieVideoCount() {
			return m_data_movie_video_count;
		}

		public int getTrackCount() {
			return m_data_track_count;
		}

		public int getVideoCount() {
			return m_data_video_count;
		}

		public void ensureCapacity(int c) {
		}

		/**
		 * The track count always goes up. A pMusic_Song counts as a music video or a song
		 * depending on hasVideo. A "movies.medias" document counts as a movie whether or not it
		 * has video, while an episode needs both video and "tvshows.medias". getListID must not be
		 * null, because equals is called on it.
		 */
		public void add(pMediaDocument p_doc, boolean p_notify) {
			m_data_track_count++;
			if (p_doc instanceof pMusic_Song) {
				if (p_doc.getMetadata().hasVideo()) {
					m_data_music_video_count++;
				} else {
					m_data_song_count++;
				}
			}
			String i_type = p_doc.getListID();
			if (p_doc.getMetadata().hasVideo()) {
				m_data_video_count++;
				if (i_type.equals("tvshows.medias")) {
					m_data_episode_count++;
				}
				if (i_type.equals("movies.medias")) {
					m_data_movie_video_count++;
				}
			} else if (i_type.equals("movies.medias")) {
				m_data_movie_video_count++;
			}
			if (p_doc instanceof pBooks_Media) {
				m_data_book_count++;
			}
			if (p_doc instanceof pPictures_PictureFolder) {
				m_data_pictureFolder_count++;
			}
			// With p_notify false the counts still change but nobody is told. The caller must fire
			// the summary itself after a batch.
			if (m_container != null && p_notify) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		/**
		 * Registers this handler as a listener on the group, so adds, removes and clears inside
		 * the group also fire the summary change. There is no duplicate check here: adding the
		 * same playlist twice counts it twice.
		 */
		public void add(pMediaDocumentGroup p_doc, boolean p_notify) {
			if (p_doc instanceof pPlaylists_Playlist) {
				m_data_playlist_count++;
			}
			p_doc.addSimpleListListener(this);
			if (m_container != null && p_notify) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		/**
		 * This must mirror add exactly. hasVideo and getListID have to answer the same as when the
		 * document was added, or the counters drift and can go negative. Unlike add, this always
		 * notifies.
		 */
		public void remove(pMediaDocument p_doc) {
			m_data_track_count--;
			if (p_doc instanceof pMusic_Song) {
				if (p_doc.getMetadata().hasVideo()) {
					m_data_music_video_count--;
				} else {
					m_data_song_count--;
				}
			}
			String i_type = p_doc.getListID();
			if (p_doc.getMetadata().hasVideo()) {
				m_data_video_count--;
				if (i_type.equals("tvshows.medias")) {
					m_data_episode_count--;
				}
				if (i_type.equals("movies.medias")) {
					m_data_movie_video_count--;
				}
			} else if (i_type.equals("movies.medias")) {
				m_data_movie_video_count--;
			}
			if (p_doc instanceof pBooks_Media) {
				m_data_book_count--;
			}
			if (p_doc instanceof pPictures_PictureFolder) {
				m_data_pictureFolder_count--;
			}
			if (m_container != null) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}

		/**
		 * Undoes add(pMediaDocumentGroup) by decrementing the playlist count and detaching the
		 * listener, so later group changes no longer fire the summary.
		 */
		public void remove(pMediaDocumentGroup p_doc) {
			if (p_doc instanceof pPlaylists_Playlist) {
				m_data_playlist_count--;
			}
			p_doc.removeSimpleListListener(this);
			if (m_container != null) {
				m_container.firePropertyChange("properties.content.summary", null, null);
			}
		}
	}

	private class pHandler_FindMetadata {
		protected class pRunnable_FindMetadata extends pRunnable_MediaLibrary {
			public pRunnable_FindMetadata(Component p_source, pMediaLibrary_Object p_target,
					boolean p_find_data) {
				super(null, p_target, new Object[] { p_source, p_target, p_find_data });
				String i_title = pStringProviders.getDefaultInstance("thread.name", true)
						.toString(p_target);
				// Falls back to the target's own toString when the provider gives nothing,
				// including the literal text "null".
				if (i_title == null || i_title.equals("null")) {
					i_title = p_target.toString();
				}
				setTitle("Find metadata for " + i_title);
				// The task id joins library ID, list ID and target ID with dots. For example,
				// library 3, list "movies.medias" and target 42 give
				// "findmetadata.3.movies.medias.42".
				putValue("taskid", "findmetadata." + p_target.getMediaLibrary().getID() + '.'
						+ p_target.getListID() + '.' + p_target.getID());
			}

			/**
			 * Runs the "clear.temp.data" provider over the object and each twin. The returned
			 * strings are ignored.
			 */
			private void clearTempData(Object i_obj, List<pMediaDocument> i_twins) {
				pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(i_obj);
				for (pMediaDocument i_twin : i_twins) {
					pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(i_twin);
				}
			}

			/**
			 * Unlike findMetadata, this stores the provider's result even when it is null or
			 * empty, and counts every eligible type. The return value is therefore the number of
			 * identifier types tried, not the number actually found.
			 */
			private int findWebIDS(Object i_obj, HashMap<String, Object> i_metadata,
					List<pMediaDocument> i_twins) {
				int i_found = 0;
				// Only identifier types that can be found on the internet and hold String values
				// are handled.
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.TYPES_ID) {
					if (i_type.canFindOnInternet() && i_type.getValueClass().equals(String.class)) {
						String i_aname = i_type.getAsyncID();
						String i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
						i_metadata.put(i_aname, i_value);
						if (i_obj instanceof pMediaLibrary_Object) {
							((pMediaLibrary_Object) i_obj).putValue(i_aname, i_value);
						}
						for (pMediaDocument i_twin : i_twins) {
							i_twin.putValue(i_aname, i_value);
						}
						i_found++;
					}
				}
				return i_found;
			}

			/**
			 * For each String-valued type, plus TIME, this asks the provider registered under the
			 * type's async ID. A value that is valid after trimming is written to the map, to the
			 * object when it is a pMediaLibrary_Object, and to every twin. Returns how many types
			 * produced a value.
			 */
			private int findMetadata(Object i_obj, HashMap<String, Object> i_metadata,
					List<pMediaDocument> i_twins) {
				int i_found = 0;
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
					if (i_type.getValueClass().equals(String.class)
							|| i_type == pMediaUtil.METADATA_TYPE.TIME) {
						try {
							String i_aname = i_type.getAsyncID();
							String i_value = null;
							switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
							case 29:
							case 30:
								// keep the best scored value; a "%%NN" prefix carries the score
								List<String> i_values = pStringProviders.getDefaultInstance(i_aname,
										false).toStrings(i_obj);
								if (i_values != null) {
									i_value = null;
									final int i_len = i_values.size();
									int i_score = 100;
									// Each valid value is trimmed and then competes. The first
									// valid value is always taken. A later value replaces it only
									// if it is no longer than the current pick and its score is
									// strictly higher. Unprefixed values score 100. Example:
									// "%%40Longer name" then "%%90Name": the second wins, since 4
									// <= 11 and 90 > 40. With "Long title" then "%%80Short", the
									// first stays, because 80 < 100.
									for (int i_index = 0, i_score_max = 0; i_index < i_len; i_index++) {
										String i_avalue = i_values.get(i_index);
										i_avalue = pString.trim(i_avalue);
										if (pString.isValid(i_avalue)) {
											// The prefix is recognised only when the text is
											// longer than four characters, and the first four
											// characters are always stripped from what is kept.
											if (i_avalue.length() > 4 && i_avalue.charAt(0) == '%'
													&& i_avalue.charAt(1) == '%') {
												i_score = pIntegerUtil
														.parseInt(i_avalue, 2, 4, 10);
												i_avalue = i_avalue.substring(4);
											} else {
												i_score = 100;
											}
											if (i_value == null
													|| (i_avalue.length() <= i_value.length() && i_score_max < i_score)) {
												i_value = i_avalue;
												i_score_max = i_score;
											}
										}
									}
								}
								break;
							// Joins all valid trimmed values with single spaces, e.g. [" a ", "",
							// "b"] gives "a b". If nothing is valid, i_value stays null and the
							// type is skipped.
							case 46:
								StringBuilder i_builder = new StringBuilder();
								i_values = pStringProviders.getDefaultInstance(i_aname, false).toStrings(
										i_obj);
								if (i_values != null) {
									final int i_len = i_values.size();
									for (int i_index = 0; i_index < i_len; i_index++) {
										String i_avalue = i_values.get(i_index);
										i_avalue = pString.trim(i_avalue);
										if (pString.isValid(i_avalue)) {
											if (i_builder.length() > 0) {
												i_builder.append(' ');
											}
											i_builder.append(i_avalue);
										}
									}
									if (i_builder.length() > 0) {
										i_value = i_builder.toString();
									}
								}
								break;
							default:
								i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
								break;
							}
							// The value is checked before it is trimmed, and trimmed again before
							// it is stored.
							if (pString.isValid(i_value)) {
								i_value = pString.trim(i_value);
								i_metadata.put(i_aname, i_value);
								if (i_obj instanceof pMediaLibrary_Object) {
									((pMediaLibrary_Object) i_obj).putValue(i_aname, i_value);
								}
								for (pMediaDocument i_twin : i_twins) {
									i_twin.putValue(i_aname, i_value);
								}
								i_found++;
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
				return i_found;
			}
		}
	}

}
