package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Date;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pMovieFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.impl.pBaseMetadataImpl;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.pPlayCount;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.fwrk.media.pPlayedUntil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringBuilderUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified {

	/**
	 * Anything shown in a media library implements this interface. It covers permission checks,
	 * the owning library and list, a key/value store, and default artwork file locations.
	 */
	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName,
			pHasSimpleAccessControl, pHasID {
		pMediaLibrary getMediaLibrary();

		boolean userCanRemove();

		boolean userCanRename();

		boolean userCanPlay();

		String getListID();

		@Override
		public File getDefaultThumbnailFile();

		public Object getParent();

		void notityUpdatedInParentList();

		Object getValue(CharSequence key);

		void putValue(String key, Object value);

		void updated();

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

	public static class pMediaDocument extends pFileDocument implements pMediaLibrary_Object, pCloneable, pCloned,
			pObject.pCanLock, pHasMetadata, pHasLastModified, pHasAddedDate, pHasSequencingID {
		/**
		 * This guards the lazily created playlist, default image files and play and rating
		 * records.
		 */
		private Object m_data_lock = new Object();

		private long m_lastModified = System.currentTimeMillis();

		public pMediaDocumentList m_data_parent_list;

		private pBaseMetadataImpl m_data_metadata = new pBaseMetadataImpl() {
			protected Object getParentObject() {
				return pMediaDocument.this;
			}

			@Override
			public String getMediaDocumentID() {
				return pMediaDocument.this.getSequencingID();
			}

			@Override
			public String getMatchingValue(CharSequence key) {
				// A null or empty key matches against the document name. A non-String value under
				// the key throws ClassCastException.
				if (key != null && key.length() > 0) {
					return (String) pMediaDocument.this.getValue(key);
				} else
					return pMediaDocument.this.getName();
			}

			@Override
			public String getSomeValue(String key) {
				return pString.valueOf(pMediaDocument.this.getValue(key), null);
			}

			@Override
			public void setSomeValue(String key, String value) {
				pMediaDocument.this.putValue(key, value);
			}

			@Override
			public boolean isMovie() {
				// Any regular file counts as a movie, even without the video flag. A folder counts
				// only through the flag.
				return m_data_has_video || pMediaDocument.this.getFile().isFile();
			}

			@Override
			public boolean isTVEpisode() {
				return false;
			}

			@Override
			public boolean isTVSeason() {
				return false;
			}

			@Override
			public boolean isTVShow() {
				return false;
			}

			@Override
			public boolean isAnime() {
				return false;
			}
		};

		private pPlaylistFileListDocument m_data_playlist;

		// maps a metadata id to the id under which its comparable string is stored
		public static final pHashMapUtil.pHashMap_CharSequence<String> COMPARABLE_STRING_IDS_MAP = new pHashMapUtil.InlineHashMap_CharSequence<String>(
				new Object[] { pMediaUtil.METADATA_TYPE.AGE.getID(),
						pMediaUtil.METADATA_KEYS.COMPARABLE_STRING_AGE.getID(),
						pMediaUtil.METADATA_TYPE.NAME.getID(),
						pMediaUtil.METADATA_KEYS.COMPARABLE_STRING_NAME.getID() });

		public pMediaDocument(pMediaDocumentList parent, File file, String id) {
			this(parent, file, id, true);
		}

		public pMediaDocument(pMediaDocumentList parent, File file, String id, boolean checkvideo) {
			super(id, file, null);

			this.putValue("thumbnail.uri.resolve", Boolean.TRUE);
			this.putValue("file.resolve", Boolean.TRUE);

			m_data_parent_list = parent;
			// The first match among movie file, URL file, DVD folder or Blu-ray folder marks the
			// document as having video. With checkvideo false, the flag is left at its default.
			if (checkvideo) {
				if (pMovieFileDocumentType.getDefaultInstance().accept(file))
					this.getMetadata().setHasVideo(true);
				else if (pURLFileDocumentType.getDefaultInstance().accept(file))
					this.getMetadata().setHasVideo(true);
				else if (pMediaUtil.FILTER_FOLDER_DVD.accept(file))
					this.getMetadata().setHasVideo(true);
				else if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(file))
					this.getMetadata().setHasVideo(true);
			}
			// Each comparable string is derived from the AGE or NAME value as it stands at
			// construction time. It must run after all values used here are set. A missing value
			// is passed on as null.
			for (CharSequence i_key : COMPARABLE_STRING_IDS_MAP.keySet()) {
				this.putValue(COMPARABLE_STRING_IDS_MAP.get(i_key),
						pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(this.getValue(i_key), null)));
			}

		}

		@Override
		public String getSequencingID() {
			// The format is libraryID-listID-ID, for example "3-7-125". It also serves as the
			// metadata's media document ID.
			return new StringBuilder(256).append(getMediaLibrary().getID()).append('-').append(getListID())
					.append('-').append(getID()).toString();
		}

		public pPlaylistFileListDocument getPlaylist() {
			// The lock ensures only one playlist is created, even with concurrent first calls.
			synchronized (m_data_lock) {
				if (m_data_playlist == null)
					m_data_playlist = new pPlaylistFileListDocument(this);
			}
			return m_data_playlist;
		}

		/**
		 * The image handler is disposed, then its slot is cleared. A later artwork request then
		 * builds a fresh handler instead of reusing the disposed one.
		 */
		@Override
		public void dispose() {
			pHandler_ObjectImages i_handler = this.getImageHandler();
			if (i_handler != null) {
				i_handler.dispose();
			}

			// clear myself
			this.putValue("internal.handler.images", null);

			super.dispose();
		}

		@Override
		public void updated() {
			m_lastModified = System.currentTimeMillis();
			clearTempValues();
		}

		public boolean isPrivate() {
			return pBooleanUtil.convert(this.getValue("metadata.library.private"), false);
		}

		public String getOwners() {
			return pString.valueOf(this.getValue("metadata.library.owner"), null);
		}

		public long lastModified() {
			return m_lastModified;
		}

		@Override
		public pMetadata getMetadata() {
			return m_data_metadata;
		}

		private pHandler_ObjectImages getImageHandler() {
			Object i_obj = this.getValue("internal.handler.images");
			return i_obj instanceof pHandler_ObjectImages ? (pHandler_ObjectImages) i_obj : null;
		}

		private pSimpleList getArtworks() {
			pHandler_ObjectImages i_handler = this.getImageHandler();
			// The handler is created on first use and kept in the value map. This is not
			// synchronized.
			if (i_handler == null)
				this.putValue("internal.handler.images", i_handler = new pHandler_ObjectImages(this));
			return i_handler.getImages();
		}

		public boolean hasAudio() {
			return false;
		}

		public boolean hasMusic() {
			return false;
		}

		public int getPosition() {
			// Returns -1 when no position has been stored.
			return pIntegerUtil.convert(this.getValue("internal.position"), -1);
		}

		public void setPosition(int position) {
			this.putValue("internal.position", position);
		}

		@Override
		public File getDefaultBackdropFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				// The resolved file is cached in the value map. Later calls return the cached
				// path, even if the list ID or library folder changes, until that value is
				// removed.
				Object i_obj = this.getValue("internal.file.default.backdrop");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					// The ID must be a plain decimal integer, or parseInt throws
					// NumberFormatException. Dividing by 1000 spreads the files over subfolders:
					// ID "12345" in list "7" resolves to "backdrop/7/12/12345.jpg" under the
					// library folder. The same rule applies to the image, poster, screenshot and
					// banner getters.
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "backdrop/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.backdrop",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File getDefaultImageFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				Object i_obj = this.getValue("internal.file.default.image");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "image/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.image",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File getDefaultPosterFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				Object i_obj = this.getValue("internal.file.default.poster");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "poster/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.poster",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File getDefaultScreenshotFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				Object i_obj = this.getValue("internal.file.default.screenshot");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "screenshot/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.screenshot",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File getDefaultBannerFile() {
			File i_file = null;
			synchronized (m_data_lock) {
				Object i_obj = this.getValue("internal.file.default.banner");
				i_file = i_obj instanceof File ? (File) i_obj : null;
				if (i_file == null) {
					int i_mid = Integer.parseInt(this.getID(), 10);
					char[] i_value = new char[32];
					int[] i_count = new int[1];
					i_value = pStringBuilderUtil.append(i_value, i_count, "banner/");
					i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
					i_value = pStringBuilderUtil.append(i_value, i_count, '/');
					i_value = pStringBuilderUtil.append(i_value, i_count, this.getID());
					i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
					this.putValue("internal.file.default.banner",
							i_file = new pFileUtil.pFile(this.getMediaLibrary().getFolder(),
									pStringBuilderUtil.toString(i_value, i_count)));
				}
			}
			return i_file;
		}

		@Override
		public File[] getDefaultImageFiles() {
			// The order is fixed: backdrop, image, poster, screenshot, banner. Callers may index
			// into the array.
			return new File[] { this.getDefaultBackdropFile(), this.getDefaultImageFile(), this.getDefaultPosterFile(),
					this.getDefaultScreenshotFile(), this.getDefaultBannerFile() };
		}

		@Override
		public void notityUpdatedInParentList() {
			// This needs the parent list passed to the constructor. A document built without one
			// throws NullPointerException here.
			m_data_parent_list.m_medias.updated(this);
		}

		@SuppressWarnings("resource")
		@Override
		public final long getAdded() {
			// A clone has no counters of its own and reports its clone root's added time. -1 means
			// no added time has been set or loaded yet.
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getAdded();
			} else
				return m_added;
		}

		private long m_added = -1;

		/**
		 * A time of zero or less reloads "metadata.added" from the parent list instead of storing
		 * anything. If that value fails to parse, it is ignored and m_added keeps its previous
		 * value. A positive time is persisted and then cached.
		 */
		public void setAdded(long time) {
			if (time <= 0) {
				String i_value = m_data_parent_list.getProperty(this.getID(), "metadata.added");
				if (i_value != null) {
					try {
						m_added = pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
					} catch (NumberFormatException nfe) {
					}
				}
			} else {
				m_data_parent_list.setProperty(this.getID(), "metadata.added", pString.toString(time));
				m_added = time;
			}
		}

		@SuppressWarnings("resource")
		public Date getPlayed(String user) {
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getPlayed(user);
			} else {
				synchronized (m_data_lock) {
					Object i_ratings = this.getValue("played");
					// The played record is parsed from the parent list's "metadata.played" on
					// first use, then kept in the value map. The type check also replaces any
					// foreign object stored under "played".
					if (!(i_ratings instanceof pPlayLastDate)) {
						this.putValue("played", i_ratings = new pPlayLastDate(
								m_data_parent_list.getProperty(this.getID(), "metadata.played"), null));
					}
					return ((pPlayLastDate) i_ratings).getAsDate(user);
				}
			}
		}

		/**
		 * This getter takes no lock, so callers must hold m_data_lock. playingImpl and resetPlays
		 * do.
		 */
		private pPlayLastDate getPlayed() {
			Object i_ratings = this.getValue("played");
			if (!(i_ratings instanceof pPlayLastDate)) {
				this.putValue("played", i_ratings = new pPlayLastDate(
						m_data_parent_list.getProperty(this.getID(), "metadata.played"), null));
			}
			return (pPlayLastDate) i_ratings;
		}

		@SuppressWarnings("resource")
		public pPlayedUntil getPlayedUntil(String user) {
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getPlayedUntil(user);
			} else {
				synchronized (m_data_lock) {
					Object i_ratings = this.getValue("playeduntil");
					if (!(i_ratings instanceof pPlayedUntil)) {
						this.putValue("playeduntil", i_ratings = new pPlayedUntil(
								m_data_parent_list.getProperty(this.getID(), "metadata.played.until"), null));
					}
					return ((pPlayedUntil) i_ratings);
				}
			}
		}

		@SuppressWarnings("resource")
		public long getPlayCount(String user) {
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getPlayCount(user);
			} else {
				synchronized (m_data_lock) {
					Object i_ratings = this.getValue("playcount");
					if (!(i_ratings instanceof pPlayCount)) {
						this.putValue("playcount", i_ratings = new pUserRatings(
								m_data_parent_list.getProperty(this.getID(), "metadata.played.count"), null));
					}
					return ((pPlayCount) i_ratings).get(user);
				}
			}
		}

		private pPlayCount getPlayCount() {
			Object i_ratings = this.getValue("playcount");
			if (!(i_ratings instanceof pPlayCount)) {
				this.putValue("playcount", i_ratings = new pUserRatings(
						m_data_parent_list.getProperty(this.getID(), "metadata.played.count"), null));
			}
			return (pPlayCount) i_ratings;
		}

		public void playing(final String user, boolean doAsync) {
			// Each asynchronous call starts its own thread and returns without waiting for it.
			// Twins are updated on that thread.
			if (doAsync) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						playingImpl(user, true);
					}
				}).start();
			} else
				playingImpl(user, true);
		}

		/**
		 * Twins are called with checkTwins false, so a twin does not loop back into this
		 * document's twins. Counters change under the lock, then are serialized, persisted,
		 * announced and pushed into the metadata.
		 */
		final void playingImpl(String user, boolean checkTwins) {
			// The history entry is written before the counters change. It is still written if a
			// later step fails.
			this.addToHistory(user, true, 0);

			pPlayCount i_play_count = null;
			pPlayLastDate i_played = null;

			synchronized (m_data_lock) {
				i_play_count = this.getPlayCount();
				i_play_count.incr(user);

				i_played = this.getPlayed();
				i_played.update(user);
			}

			String s_played = i_played.toString();
			String s_play_count = i_play_count.toString();

			m_data_parent_list.setProperty(this.getID(), "metadata.played", s_played);
			// The event carries only this user's played value, while the stored property holds
			// every user's values.
			m_data_parent_list.firePropertyChange("metadata.played", this.getID(), i_played.toString(user));
			m_data_parent_list.setProperty(this.getID(), "metadata.played.count", s_play_count);
			// One save covers both properties set above.
			m_data_parent_list.save();

			this.changeMetadataPlayCount(s_played, s_play_count);

			if (checkTwins) {
				for (pMediaDocument i_twin : this.getTwins())
					i_twin.playingImpl(user, false);
			}
		}

		public void playingUpdated(String user, long position, boolean checkTwins) {
			this.addToHistory(user, false, position);

			// History is logged even when saving play counts is disabled. In that case nothing
			// about the resume point is changed or announced.
			if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED
					.getBoolean(this.getMediaLibrary().getUserProperties())) {
				return;
			}

			pPlayedUntil i_date = new pPlayedUntil();
			pDuration i_duration = this.getMetadata().getDuration();
			// Reaching or passing the known duration counts as finished: the user's resume point
			// is reset instead of being stored. With no duration, the position is always stored.
			if (i_duration != null && position >= i_duration.getMilliseconds()) {
				i_date.reset(user);
				this.changeMetadata("metadata.played.until", i_date.toString());
				m_data_parent_list.firePropertyChange("metadata.played.until", this.getID(), i_date.toString());
				return;
			}

			i_date.update(user, position);
			this.changeMetadata("metadata.played.until", i_date.toString());
			m_data_parent_list.firePropertyChange("metadata.played.until", this.getID(), i_date.toString());

			if (checkTwins) {
				for (pMediaDocument i_twin : this.getTwins())
					i_twin.playingUpdated(user, position, false);
			}
		}

		private void addToHistory(String user, boolean start, long position) {
			this.getMediaLibrary().addToHistory(
					user,
					new StringBuilder(128).append(start ? "start: " : "stop: ").append(this.getFile().getAbsolutePath())
							.append(": ").append(position).append(" ms").toString());
		}

		/**
		 * The counters are reset under the lock, then persisted with a single save before twins
		 * are reset.
		 */
		public void resetPlays(String user) {
			pPlayCount i_play_count = null;
			pPlayLastDate i_played = null;

			synchronized (m_data_lock) {
				i_play_count = this.getPlayCount();
				i_play_count.reset(user);

				i_played = this.getPlayed();
				i_played.reset(user);
			}

			String s_played = i_played.toString();
			String s_play_count = i_play_count.toString();
			m_data_parent_list.setProperty(this.getID(), "metadata.played", s_played);
			m_data_parent_list.setProperty(this.getID(), "metadata.played.count", s_play_count);
			m_data_parent_list.save();

			this.changeMetadataPlayCount(s_played, s_play_count);

			for (pMediaDocument i_twin : this.getTwins())
				i_twin.resetPlays(user);
		}

		public int getUserRating(String user) {
			if (this.getCloneRoot() != null) {
				return ((pMediaDocument) this.getCloneRoot()).getUserRating(user);
			} else {
				synchronized (m_data_lock) {
					Object i_ratings = this.getValue("ratings");
					if (!(i_ratings instanceof pUserRatings)) {
						this.putValue("ratings", i_ratings = new pUserRatings(
								m_data_parent_list.getProperty(this.getID(), "metadata.rating"), null));
					}
					return ((pUserRatings) i_ratings).get(user);
				}
			}
		}

		@SuppressWarnings("resource")
		private pUserRatings getUserRatings() {
			Object i_ratings = this.getValue("ratings");
			if (!(i_ratings instanceof pUserRatings)) {
				this.putValue("ratings", i_ratings = new pUserRatings(
						m_data_parent_list.getProperty(this.getID(), "metadata.rating"), null));
			}
			return (pUserRatings) i_ratings;
		}

		public void setUserRating(String user, int value) {
			// Negative ratings are dropped silently. A clone forwards the call to its root, so the
			// rating is stored only once.
			if (value < 0)
				return;
			if (this.getCloneRoot() != null) {
				((pMediaDocument) this.getCloneRoot()).setUserRating(user, value);
			} else {

				pUserRatings i_ratings = null;
				String s_ratings = null;
				synchronized (m_data_lock) {
					i_ratings = this.getUserRatings();
					i_ratings.set(user, value);
					s_ratings = i_ratings.toString();
				}

				// The serialized ratings of all users are persisted, saved, and mirrored into the
				// RATING metadata. updated() then bumps the modification time and clears temp
				// values.
				m_data_parent_list.setProperty(this.getID(), "metadata.rating", s_ratings);

				m_data_parent_list.save();
				this.changeMetadata(
						new String[] { pMediaUtil.METADATA_TYPE.RATING.getID(),
								s_ratings });
				this.updated();

				for (pMediaDocument i_twin : this.getTwins())
					i_twin.setUserRating(user, value);
			}
		}
	}
}
