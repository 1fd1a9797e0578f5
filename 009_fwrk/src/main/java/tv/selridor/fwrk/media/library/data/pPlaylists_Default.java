/*
 * Keeps a media library's built-in playlists and each user's automatic playlists. The constructor
 * creates the default playlists when the group list is empty and adds a recently-added songs
 * playlist if none has that type. It then registers listeners on every list in
 * pPlaylists_Playlist.LISTIDS for "metadata.played" and "metadata.played.until". When a play event
 * names a user other than the process's own user, the listeners create that user's Recently
 * Played, Continue Watching and Recommended playlists if they are missing, then save. Per-user
 * group keys are cached in static maps keyed by library and user name, and each map entry is
 * dropped when its library fires "object.dispose".
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.HashMap;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibrary.pGroupKey;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentList;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_ObjectList;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pPlaylists_Default extends pMediaDocumentGroupList {
	/**
	 * Handles "metadata.played" changes on one document list. The old value identifies the
	 * document in that list, and the new value is a play record naming users; all three per-user
	 * playlists may be created for each named user.
	 */
	private class pMediaDocumentList_ChangeListener implements PropertyChangeListener {
		private pMediaDocumentList m_list;

		public pMediaDocumentList_ChangeListener(pMediaDocumentList p_list) {
			m_list = p_list;
		}

		public void propertyChange(PropertyChangeEvent p_event) {
			if (p_event == null)
				return;

			// Without the old value the document cannot be looked up, so the event is only logged
			// and ignored.
			if (p_event.getOldValue() == null) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibrary", "Missing event old value: ", p_event.getPropertyName(), ": ", p_event.getNewValue().toString());

				return;
			}

			// Only the list this listener was registered on is searched, so an event for a
			// document missing from that list does nothing.
			pMediaDocument i_doc = m_list.get(p_event.getOldValue().toString());

			if (i_doc != null) {
				boolean i_save = false;

				// The new value is converted to text, with null as the fallback, and parsed into a
				// pPlayLastDate; its user names drive the loop below.
				pPlayLastDate i_played = new pPlayLastDate(pString.valueOf(p_event.getNewValue(), null), null);

				for (String i_username : i_played.getUsernames())
					if (!i_username.equals(System.getProperty("user.name"))) {
						// Each add method returns true only when it has just created the playlist,
						// so a user whose playlists already exist causes no save.
						if (addToRecentlyPlayed(i_username, i_doc))
							i_save = true;

						if (addToContinueWatching(i_username, i_doc))
							i_save = true;

						if (addToRecommended(i_username, i_doc))
							i_save = true;
					}

				// One save covers every playlist created for all users in this event.
				if (i_save)
					save();
			}
		}
	}

	/**
	 * Same lookup as the "metadata.played" listener, but a "metadata.played.until" change only
	 * creates the Continue Watching playlist.
	 */
	private class pMediaDocumentList_ChangeListener_PlayedUntil implements PropertyChangeListener {
		private pMediaDocumentList m_list;

		public pMediaDocumentList_ChangeListener_PlayedUntil(pMediaDocumentList p_list) {
			m_list = p_list;
		}

		public void propertyChange(PropertyChangeEvent p_event) {
			if (p_event == null)
				return;

			if (p_event.getOldValue() == null) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibrary", "Missing event old value: ", p_event.getPropertyName(), ": ", p_event.getNewValue().toString());

				return;
			}

			pMediaDocument i_doc = m_list.get(p_event.getOldValue().toString());

			if (i_doc != null) {
				boolean i_save = false;

				pPlayLastDate i_played = new pPlayLastDate(pString.valueOf(p_event.getNewValue(), null), null);

				for (String i_username : i_played.getUsernames())
					if (!i_username.equals(System.getProperty("user.name"))) {
						if (addToContinueWatching(i_username, i_doc))
							i_save = true;
					}

				if (i_save)
					save();
			}
		}
	}

	/**
	 * Static caches shared by all instances: the outer map is keyed by library, the inner map by
	 * user name, giving the pGroupKey of that user's playlist. Each listener field holds the
	 * dispose listener registered most recently for its cache.
	 */
	private static HashMap<pMediaLibrary, HashMap<String, pGroupKey>> m_cache_recently_played_keys = new HashMap<pMediaLibrary, HashMap<String, pGroupKey>>();
	private static PropertyChangeListener m_listener_recently_played_keys;
	private static HashMap<pMediaLibrary, HashMap<String, pGroupKey>> m_cache_recommended_keys = new HashMap<pMediaLibrary, HashMap<String, pGroupKey>>();
	private static PropertyChangeListener m_listener_recommended_keys;
	private static HashMap<pMediaLibrary, HashMap<String, pGroupKey>> m_cache_continue_watching_keys = new HashMap<pMediaLibrary, HashMap<String, pGroupKey>>();
	private static PropertyChangeListener m_listener_continue_watching_keys;

	public pPlaylists_Default(String p_type, pMediaDocumentList p_parent) {
		super(p_type, p_parent, pPlaylists_Playlist.class, true);
		// When nothing has been loaded yet, the three basic defaults are created and saved before
		// the checks below.
		if (empty())
			createDefaults();

		boolean i_found_music_medias = false;

		// Scans the existing groups by their "type" property, so a library whose defaults already
		// existed still gets the songs playlist added once.
		for (pMediaDocumentGroup i_group : values()) {
			if (pString.equals(getProperty(i_group.getID(), "type"), "RecentlyAdded(music.medias)"))
				i_found_music_medias = true;
		}

		if (!i_found_music_medias) {
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Recently Added (Songs).");

			pGroupKey i_key = new pGroupKey(getMediaLibrary(), "Recently Added (Songs)", null);

			String i_id = pString.toString(getNextID(i_key));

			// These properties are set before newGroup runs because newGroup reads "type" for this
			// ID to pick the class; without "RecentlyAdded(music.medias)" it would return null.
			setProperty(i_id, "media.library.owner", "$admin");
			setProperty(i_id, "type", "RecentlyAdded(music.medias)");
			setProperty(i_id, "maxsize", "256");

			add(newGroup(i_key, i_id), null, false);

			save();

			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Recently Added (Songs).");
		}

		// Each list in LISTIDS that is a pMediaDocumentList gets its own listener bound to it, so
		// the document lookup uses the list that fired the event.
		for (String i_listid : pPlaylists_Playlist.LISTIDS) {
			pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList(i_listid);

			if (i_list instanceof pMediaDocumentList)
				((pMediaDocumentList)i_list).addPropertyChangeListener("metadata.played", new pMediaDocumentList_ChangeListener((pMediaDocumentList)i_list));
		}

		// A second pass registers the played-until listener on the same lists.
		for (String i_listid : pPlaylists_Playlist.LISTIDS) {
			pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList(i_listid);

			if (i_list instanceof pMediaDocumentList)
				((pMediaDocumentList)i_list).addPropertyChangeListener("metadata.played.until", new pMediaDocumentList_ChangeListener_PlayedUntil((pMediaDocumentList)i_list));
		}
	}

	/**
	 * Adds Recently Added, Recently Played and Missing Files, each under its own key and ID from
	 * getNextID, then saves once at the end. Missing Files gets no "maxsize".
	 */
	private void createDefaults() {
		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists...");

		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Recently Added.");

		String i_id;
		pGroupKey i_key;

		// Recently Added.
		i_key = new pGroupKey(getMediaLibrary(), "Recently Added", "");
		i_id = pString.toString(getNextID(i_key));
		// The playlist object is built directly here, so unlike the constructor path through
		// newGroup, "type" can be set after add.
		add(new pPlaylists_Playlist_RecentlyAdded(this, m_parent, i_key, i_id, true), null, false);
		setProperty(i_id, "media.library.owner", "$admin");
		setProperty(i_id, "maxsize", "256");
		setProperty(i_id, "type", "RecentlyAdded");

		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Recently Played.");

		// Recently Played.
		i_key = new pGroupKey(getMediaLibrary(), "Recently Played", "");
		i_id = pString.toString(getNextID(i_key));
		add(new pPlaylists_Playlist_RecentlyPlayed(this, m_parent, i_key, i_id), null, false);
		setProperty(i_id, "media.library.owner", "$admin");
		setProperty(i_id, "maxsize", "256");
		setProperty(i_id, "type", "RecentlyPlayed");
		// Recently Played and Missing Files are also marked private with "admin" as metadata
		// owner, alongside the "$admin" library owner.
		setProperty(i_id, "metadata.library.owner", "admin");
		setProperty(i_id, "metadata.library.private", "true");

		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Missing Files.");

		// Missing Files.
		i_key = new pGroupKey(getMediaLibrary(), "Missing Files", "");
		i_id = pString.toString(getNextID(i_key));
		add(new pPlaylists_Playlist_MissingFiles(this, m_parent, i_key, i_id), null, false);
		setProperty(i_id, "media.library.owner", "$admin");
		setProperty(i_id, "type", "MissingFiles");
		setProperty(i_id, "metadata.library.owner", "admin");
		setProperty(i_id, "metadata.library.private", "true");

		save();

		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Done.");
	}

	/**
	 * Picks the playlist class from the stored "type" property of p_id. A missing or unknown type
	 * returns null, so the caller must have set "type" first.
	 */
	public pMediaDocumentGroup newGroup(pGroupKey p_key, String p_id) {
		String i_type = getProperty(p_id, "type");

		if (pString.equals(i_type, "RecentlyAdded"))
			return new pPlaylists_Playlist_RecentlyAdded(this, m_parent, p_key, p_id, true);
		if (pString.equals(i_type, "RecentlyPlayed"))
			return new pPlaylists_Playlist_RecentlyPlayed(this, m_parent, p_key, p_id);
		if (pString.equals(i_type, "Recommended"))
			return new pPlaylists_Playlist_Recommended(this, m_parent, p_key, p_id);
		if (pString.equals(i_type, "ContinueWatching"))
			return new pPlaylists_Playlist_ContinueWatching(this, m_parent, p_key, p_id);
		if (pString.equals(i_type, "MissingFiles"))
			return new pPlaylists_Playlist_MissingFiles(this, m_parent, p_key, p_id);
		if (pString.equals(i_type, "RecentlyAdded(music.medias)")) {
			// The songs variant reads the lists in LISTIDS2_MUSIC_MEDIAS and overrides
			// removeObsolete with an empty body.
			pMediaDocumentGroup i_result = new pPlaylists_Playlist_RecentlyAdded(this, m_parent, p_key, p_id, true) {
				public String[] getListIDs() {
					return pPlaylists_Playlist_RecentlyAdded.LISTIDS2_MUSIC_MEDIAS;
				}

				protected void removeObsolete() {
				}
			};

			// Only an empty playlist is filled, with every object of the "music.medias" list
			// ordered by the ADDED comparator, so a playlist that already has entries is not
			// refilled.
			if (i_result.size() == 0)
				for (Object i_obj : getMediaLibrary().getList("music.medias").getObjectList(pMediaUtil.METADATA_TYPE.ADDED.getComparator(true)))
					i_result.addElement((pMediaDocument)i_obj);

			return i_result;
		}

		return null;
	}

	/**
	 * Groups are ordered by their playlist position metadata, using that comparator with false.
	 */
	public Comparator<Object> getListComparator() {
		return pMediaUtil.METADATA_TYPE.PLAYLIST_POSITION.getComparator(false);
	}

	/**
	 * Returns the same key object for repeated calls with one user and library. The first call for
	 * a library creates its inner map and registers a dispose listener that removes the entry for
	 * the library carried as the event's new value. The key name is the user, a backslash, then
	 * "Recently Played", e.g. "guest\Recently Played". All of this runs while holding the lock on
	 * the cache map.
	 */
	private pGroupKey getRecentlyPlayedKey(String i_username) {
		pGroupKey i_key = null;

		synchronized (m_cache_recently_played_keys) {
			HashMap<String, pGroupKey> i_keys = m_cache_recently_played_keys.get(getMediaLibrary());

			if (i_keys == null) {
				m_cache_recently_played_keys.put(getMediaLibrary(), i_keys = new HashMap<String, pGroupKey>());

				m_listener_recently_played_keys = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent p_event) {
						synchronized (m_cache_recently_played_keys) {
							m_cache_recently_played_keys.remove((pMediaLibrary)p_event.getNewValue());
							m_listener_recently_played_keys = null;
						}
					}
				};

				getMediaLibrary().addPropertyChangeListener("object.dispose", m_listener_recently_played_keys);
			}

			i_key = i_keys.get(i_username);

			if (i_key == null)
				i_keys.put(i_username, i_key = new pGroupKey(getMediaLibrary(), i_username + "\\" + "Recently Played", null));
		}

		return i_key;
	}

	/**
	 * Adds the user's playlist with a 256 "maxsize", private and owned by that user. It does not
	 * save, so callers that need persistence must call save.
	 */
	private pPlaylists_Playlist_RecentlyPlayed createRecentlyPlayedPlaylist(pGroupKey i_key, String i_username) {
		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug("MediaLibrary", "Creating default playlist: ", i_key.getName(), "...");

		String i_id = getNextIDAsString(i_key);
		pPlaylists_Playlist_RecentlyPlayed i_list = new pPlaylists_Playlist_RecentlyPlayed(this, m_parent, i_key, i_id);
		add(i_list, null, false);
		setProperty(i_id, "maxsize", "256");
		setProperty(i_id, "metadata.library.owner", i_username);
		setProperty(i_id, "metadata.library.private", "true");
		setProperty(i_id, "type", "RecentlyPlayed");
		return i_list;
	}

	/**
	 * Creates the user's playlist only if it is absent and seeds it with the played document,
	 * returning true so the listener saves. If the playlist already exists, nothing is added here
	 * and false is returned.
	 */
	private boolean addToRecentlyPlayed(String i_username, pMediaDocument i_doc) {
		pGroupKey i_key = getRecentlyPlayedKey(i_username);
		pPlaylists_Playlist_RecentlyPlayed i_list = (pPlaylists_Playlist_RecentlyPlayed)get(i_key);

		if (i_list == null) {
			i_list = createRecentlyPlayedPlaylist(i_key, i_username);
			i_list.addElement(i_doc);
			return true;
		}

		return false;
	}

	/**
	 * Get-or-create accessor that never returns an absent playlist, but a playlist created here is
	 * added without being saved.
	 */
	public pPlaylists_Playlist_RecentlyPlayed getRecentlyPlayed(String i_username) {
		pGroupKey i_key = getRecentlyPlayedKey(i_username);
		pPlaylists_Playlist_RecentlyPlayed i_list = (pPlaylists_Playlist_RecentlyPlayed)get(i_key);

		if (i_list == null)
			i_list = createRecentlyPlayedPlaylist(i_key, i_username);

		return i_list;
	}

	/**
	 * Same caching scheme as the Recently Played keys, with names of the form user + "\Continue
	 * Watching" and a separate static map and dispose listener.
	 */
	private pGroupKey getContinueWatchingKey(String i_username) {
		pGroupKey i_key = null;

		synchronized (m_cache_continue_watching_keys) {
			HashMap<String, pGroupKey> i_keys = m_cache_continue_watching_keys.get(getMediaLibrary());

			if (i_keys == null) {
				m_cache_continue_watching_keys.put(getMediaLibrary(), i_keys = new HashMap<String, pGroupKey>());

				m_listener_continue_watching_keys = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent p_event) {
						synchronized (m_cache_continue_watching_keys) {
							m_cache_continue_watching_keys.remove((pMediaLibrary)p_event.getNewValue());
							m_listener_continue_watching_keys = null;
						}
					}
				};

				getMediaLibrary().addPropertyChangeListener("object.dispose", m_listener_continue_watching_keys);
			}

			i_key = i_keys.get(i_username);

			if (i_key == null)
				i_keys.put(i_username, i_key = new pGroupKey(getMediaLibrary(), i_username + "\\" + "Continue Watching", null));
		}

		return i_key;
	}

	/**
	 * Adds a private 256-entry Continue Watching playlist owned by the user, without saving.
	 */
	private pPlaylists_Playlist_ContinueWatching createContinueWatchingPlaylist(pGroupKey i_key, String i_username) {
		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug("MediaLibrary", "Creating default playlist: ", i_key.getName(), "...");

		String i_id = getNextIDAsString(i_key);
		pPlaylists_Playlist_ContinueWatching i_cwlist = new pPlaylists_Playlist_ContinueWatching(this, m_parent, i_key, i_id);
		add(i_cwlist, null, false);
		setProperty(i_id, "maxsize", "256");
		setProperty(i_id, "metadata.library.owner", i_username);
		setProperty(i_id, "metadata.library.private", "true");
		setProperty(i_id, "type", "ContinueWatching");
		return i_cwlist;
	}

	/**
	 * Returns true only after creating the playlist and adding the document; an existing playlist
	 * is left unchanged.
	 */
	private boolean addToContinueWatching(String i_username, pMediaDocument i_doc) {
		pGroupKey i_key = getContinueWatchingKey(i_username);
		pPlaylists_Playlist_ContinueWatching i_cwlist = (pPlaylists_Playlist_ContinueWatching)get(i_key);

		if (i_cwlist == null) {
			i_cwlist = createContinueWatchingPlaylist(i_key, i_username);
			i_cwlist.addElement(i_doc);
			return true;
		}

		return false;
	}

	/**
	 * Creates the playlist on first request, but does not save it.
	 */
	public pPlaylists_Playlist_ContinueWatching getContinueWatching(String i_username) {
		pGroupKey i_key = getContinueWatchingKey(i_username);
		pPlaylists_Playlist_ContinueWatching i_cwlist = (pPlaylists_Playlist_ContinueWatching)get(i_key);

		if (i_cwlist == null)
			i_cwlist = createContinueWatchingPlaylist(i_key, i_username);

		return i_cwlist;
	}

	/**
	 * Same caching scheme again, with key names of the form user + "\Recommended" and their own
	 * map and dispose listener.
	 */
	private pGroupKey getRecommendedKey(String i_username) {
		pGroupKey i_key = null;

		synchronized (m_cache_recommended_keys) {
			HashMap<String, pGroupKey> i_keys = m_cache_recommended_keys.get(getMediaLibrary());

			if (i_keys == null) {
				m_cache_recommended_keys.put(getMediaLibrary(), i_keys = new HashMap<String, pGroupKey>());

				m_listener_recommended_keys = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent p_event) {
						synchronized (m_cache_recommended_keys) {
							m_cache_recommended_keys.remove((pMediaLibrary)p_event.getNewValue());
							m_listener_recommended_keys = null;
						}
					}
				};

				getMediaLibrary().addPropertyChangeListener("object.dispose", m_listener_recommended_keys);
			}

			i_key = i_keys.get(i_username);

			if (i_key == null)
				i_keys.put(i_username, i_key = new pGroupKey(getMediaLibrary(), i_username + "\\" + "Recommended", null));
		}

		return i_key;
	}

	/**
	 * Unlike the other per-user playlists, the constructor also receives the user name. The new
	 * playlist is private, has a 256 "maxsize" and is not saved here.
	 */
	private pPlaylists_Playlist_Recommended createRecommendedPlaylist(pGroupKey i_key, String i_username) {
		if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug("MediaLibrary", "Creating default playlist: ", i_key.getName(), "...");

		String i_id = getNextIDAsString(i_key);
		pPlaylists_Playlist_Recommended i_rlist = new pPlaylists_Playlist_Recommended(this, m_parent, i_key, i_id, i_username);
		add(i_rlist, null, false);
		setProperty(i_id, "maxsize", "256");
		setProperty(i_id, "metadata.library.owner", i_username);
		setProperty(i_id, "metadata.library.private", "true");
		setProperty(i_id, "type", "Recommended");
		return i_rlist;
	}

	/**
	 * A new Recommended playlist is seeded through played(i_doc) rather than addElement, and true
	 * is returned only on creation.
	 */
	private boolean addToRecommended(String i_username, pMediaDocument i_doc) {
		pGroupKey i_key = getRecommendedKey(i_username);
		pPlaylists_Playlist_Recommended i_rlist = (pPlaylists_Playlist_Recommended)get(i_key);

		if (i_rlist == null) {
			i_rlist = createRecommendedPlaylist(i_key, i_username);
			i_rlist.played(i_doc);
			return true;
		}

		return false;
	}

	/**
	 * Get-or-create accessor for the user's Recommended playlist; a playlist created here is not
	 * saved.
	 */
	public pPlaylists_Playlist_Recommended getRecommended(String i_username) {
		pGroupKey i_key = getRecommendedKey(i_username);
		pPlaylists_Playlist_Recommended i_rlist = (pPlaylists_Playlist_Recommended)get(i_key);

		if (i_rlist == null)
			i_rlist = createRecommendedPlaylist(i_key, i_username);

		return i_rlist;
	}
}
