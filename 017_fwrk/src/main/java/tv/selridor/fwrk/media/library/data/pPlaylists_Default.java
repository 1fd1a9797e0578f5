/*
 * Maintains the playlist list of a media library. On construction it seeds the built-in playlists
 * if the list is empty and adds the music Recently Added playlist if it is absent. It then
 * registers played, played-until and rating listeners on every document list named in
 * pPlaylists_Playlist.LISTIDS. When a listener fires, it resolves the changed document and calls
 * the add-to helpers. Those helpers create a user's Recently Played, Top Rated, Recommended or
 * Continue Watching playlist only when that user has none yet, and then the list is saved.
 * Per-user group keys are shared through static maps keyed by media library, each guarded by
 * locking its own map and cleared when the library fires "object.dispose".
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Each stored group is rebuilt through newGroup, which picks the playlist subclass from the
 * group's "type" property, so every playlist created here must have that property written for it
 * to survive a reload.
 */
public class pPlaylists_Default extends pMediaLibrary.pMediaDocumentGroupList
{
                                    /**
                                     * Registers pMediaDocumentGroup's default getValue provider
                                     * against this class for seven description keys: plain, html
                                     * and long, each in a synchronous and an async form, plus the
                                     * TV show description. Lookups of those keys for this class
                                     * then resolve through that provider.
                                     */
                                    static
                                    {
                                        pStringProviders.getDefaultInstance("metadata.description", false).addStringProvider(pPlaylists_Default.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
                                        pStringProviders.getDefaultInstance("async.metadata.description", false).addStringProvider(pPlaylists_Default.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
                                        pStringProviders.getDefaultInstance("async.metadata.description.html", false).addStringProvider(pPlaylists_Default.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
                                        pStringProviders.getDefaultInstance("async.metadata.description.long", false).addStringProvider(pPlaylists_Default.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
                                        pStringProviders.getDefaultInstance("metadata.description.html", false).addStringProvider(pPlaylists_Default.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
                                        pStringProviders.getDefaultInstance("metadata.description.long", false).addStringProvider(pPlaylists_Default.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
                                        pStringProviders.getDefaultInstance("metadata.tvshow.description", false).addStringProvider(pPlaylists_Default.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_STRING_GETVALUE);
                                    }

                                    /**
                                     * Constructs the default playlists list, creating the default playlists when missing
                                     * and registering the played, played-until and rating listeners on the media lists.
                                     * 
                                     * @param p_type
                                     *            The list type.
                                     * @param p_parent
                                     *            The parent list.
                                     */
                                    public pPlaylists_Default(final String p_type, final pMediaLibrary.pMediaDocumentList p_parent)
                                    {
                                        // The base class receives pPlaylists_Playlist as the group
                                        // class and must be fully set up before empty(), values()
                                        // and the property calls below are used.
                                        super(p_type, p_parent, pPlaylists_Playlist.class, true);
                                        
                                        // Only a list with no playlists at all, such as a freshly
                                        // created library, is seeded with the three built-in
                                        // playlists; a list that already holds any playlist skips
                                        // this step entirely.
                                        if (empty() == true)
                                        {
                                            createDefaults();
                                        }
                                        
                                        // The music Recently Added playlist is checked separately
                                        // from the seeded defaults. A library that already holds
                                        // other playlists but lacks this one still gets it created
                                        // exactly once, and later loads find it by its type and
                                        // skip creation.
                                        boolean i_found_music_medias = false;
                                        
                                        for (final Iterator i_list = values().iterator(); i_list.hasNext() == true;)
                                        {
                                            final pMediaLibrary.pMediaDocumentGroup i_group = (pMediaLibrary.pMediaDocumentGroup) i_list.next();
                                            
                                            // Matches on the stored "type" property rather than on
                                            // the group's name, so a playlist renamed by a user is
                                            // still recognised as the music Recently Added one.
                                            if (pString.fastEquals(this.getProperty(i_group.getID(), "type"), "RecentlyAdded(music.medias)") == true)
                                            {
                                                i_found_music_medias = true;
                                            }
                                        }
                                        
                                        if (i_found_music_medias == false)
                                        {
                                            if (pStaticTraceImpl.isDebugEnabled() == true)
                                            {
                                                pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Recently Added (Songs).");
                                            }
                                            
                                            // A single-part key with a fixed name and no owning
                                            // user, unlike the per-user keys built later, which
                                            // carry the username as their second part.
                                            final pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey_Single(this.getMediaLibrary(), "Recently Added (Songs)");
                                            
                                            // The numeric ID from getNextID is turned into the
                                            // string that all setProperty calls and newGroup use
                                            // to address this playlist's stored properties.
                                            final String i_id = pString.toString(this.getNextID(i_key));
                                            
                                            // The properties are written before newGroup is called
                                            // because newGroup reads "type" to choose the
                                            // subclass. Without "RecentlyAdded(music.medias)" in
                                            // place first, newGroup would return null and a null
                                            // group would be added.
                                            this.setProperty(i_id, "media.library.owner", "$admin");
                                            this.setProperty(i_id, "type", "RecentlyAdded(music.medias)");
                                            this.setProperty(i_id, "maxsize", "256");
                                            
                                            // Going through newGroup builds the same anonymous
                                            // music subclass that later loads will build, and its
                                            // first-time fill from "music.medias" happens inside
                                            // that call.
                                            this.add(this.newGroup(i_key, i_id), null, false);
                                            
                                            // Saves straight away so that the new playlist and its
                                            // properties persist even if no later change triggers
                                            // a save.
                                            this.save();
                                            
                                            if (pStaticTraceImpl.isDebugEnabled() == true)
                                            {
                                                pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Recently Added (Songs).");
                                            }
                                        }
                                        
                                        // Three separate passes over the same list IDs attach one
                                        // listener kind each. Only entries that are
                                        // pMediaDocumentList receive listeners; any other
                                        // object-list type, or an ID that resolves to nothing, is
                                        // skipped by the instanceof test.
                                        for (final String i_listid : pPlaylists_Playlist.LISTIDS)
                                        {
                                            final pMediaLibrary.pMediaLibrary_ObjectList i_list = this.getMediaLibrary().getObjectList(i_listid);
                                            
                                            // Each listener keeps the list it was registered on,
                                            // because event old values are document IDs that only
                                            // that list can resolve.
                                            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
                                            {
                                                ((pMediaLibrary.pMediaDocumentList) i_list).addPropertyChangeListener("metadata.played", new pMediaDocumentList_ChangeListener((pMediaLibrary.pMediaDocumentList) i_list));
                                            }
                                        }
                                        
                                        // Played-until changes feed only the Continue Watching
                                        // playlists, so this listener is kept apart from the
                                        // general played listener.
                                        for (final String i_listid : pPlaylists_Playlist.LISTIDS)
                                        {
                                            final pMediaLibrary.pMediaLibrary_ObjectList i_list = this.getMediaLibrary().getObjectList(i_listid);
                                            
                                            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
                                            {
                                                ((pMediaLibrary.pMediaDocumentList) i_list).addPropertyChangeListener("metadata.played.until", new pMediaDocumentList_ChangeListener_PlayedUntil((pMediaLibrary.pMediaDocumentList) i_list));
                                            }
                                        }
                                        
                                        // Rating changes feed only the Top Rated playlists.
                                        for (final String i_listid : pPlaylists_Playlist.LISTIDS)
                                        {
                                            final pMediaLibrary.pMediaLibrary_ObjectList i_list = this.getMediaLibrary().getObjectList(i_listid);
                                            
                                            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
                                            {
                                                ((pMediaLibrary.pMediaDocumentList) i_list).addPropertyChangeListener("metadata.rating", new pMediaDocumentList_ChangeListener_Rating((pMediaLibrary.pMediaDocumentList) i_list));
                                            }
                                        }
                                    }
    
                                    /**
                                     * Seeds Recently Added, Recently Played and Missing Files.
                                     * Unlike the constructor's music path, each playlist object is
                                     * built directly and added before its properties are written,
                                     * so the "type" property is only needed for later reloads
                                     * through newGroup. A single save at the end persists all
                                     * three.
                                     */
                                    private void createDefaults()
                                    {
                                        if (pStaticTraceImpl.isDebugEnabled() == true)
                                        {
                                            pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists...");
                                        }
                                        
                                        if (pStaticTraceImpl.isDebugEnabled() == true)
                                        {
                                            pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Recently Added.");
                                        }
                                        
                                        // The variables i_key and i_id are reused for each of the
                                        // three playlists; each must get a fresh ID from getNextID
                                        // before its properties are written, or one playlist's
                                        // properties would overwrite another's.
                                        pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey_Single(this.getMediaLibrary(), "Recently Added");
                                        
                                        String i_id = pString.toString(this.getNextID(i_key));
                                        
                                        // The trailing true matches the flag newGroup passes for
                                        // "RecentlyAdded", so the playlist built now and the one
                                        // rebuilt on reload are configured alike.
                                        this.add(new pPlaylists_Playlist_RecentlyAdded(this, this.m_parent, i_key, i_id, true), null, false);
                                        
                                        this.setProperty(i_id, "media.library.owner", "$admin");
                                        this.setProperty(i_id, "maxsize", "256");
                                        // The type string must match a case in newGroup exactly,
                                        // or the playlist cannot be rebuilt when the list is
                                        // loaded again.
                                        this.setProperty(i_id, "type", "RecentlyAdded");
                                        
                                        if (pStaticTraceImpl.isDebugEnabled() == true)
                                        {
                                            pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Recently Played.");
                                        }
                                        
                                        i_key = new pMediaLibrary.pGroupKey_Single(this.getMediaLibrary(), "Recently Played");
                                        
                                        i_id = pString.toString(this.getNextID(i_key));
                                        
                                        this.add(new pPlaylists_Playlist_RecentlyPlayed(this, this.m_parent, i_key, i_id), null, false);
                                        
                                        this.setProperty(i_id, "media.library.owner", "$admin");
                                        this.setProperty(i_id, "maxsize", "256");
                                        this.setProperty(i_id, "type", "RecentlyPlayed");
                                        // Recently Played and Missing Files get both
                                        // "media.library.owner" set to "$admin" and
                                        // "metadata.library.owner" set to "admin", plus the
                                        // private flag; Recently Added only gets the first owner
                                        // property.
                                        this.setProperty(i_id, "metadata.library.owner", "admin");
                                        this.setProperty(i_id, "metadata.library.private", "true");
                                        
                                        if (pStaticTraceImpl.isDebugEnabled() == true)
                                        {
                                            pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Missing Files.");
                                        }
                                        
                                        i_key = new pMediaLibrary.pGroupKey_Single(this.getMediaLibrary(), "Missing Files");
                                        
                                        i_id = pString.toString(this.getNextID(i_key));
                                        
                                        // Missing Files is the only default playlist without a
                                        // "maxsize" property.
                                        this.add(new pPlaylists_Playlist_MissingFiles(this, this.m_parent, i_key, i_id), null, false);
                                        
                                        this.setProperty(i_id, "media.library.owner", "$admin");
                                        this.setProperty(i_id, "type", "MissingFiles");
                                        this.setProperty(i_id, "metadata.library.owner", "admin");
                                        this.setProperty(i_id, "metadata.library.private", "true");
                                        
                                        // Persists all three defaults together; if an exception
                                        // stops the method earlier, none of them is saved by this
                                        // call.
                                        this.save();
                                        
                                        if (pStaticTraceImpl.isDebugEnabled() == true)
                                        {
                                            pStaticTraceImpl.debug("MediaLibrary", "Creating default playlists... Done.");
                                        }
                                    }                            
    
                                    /**
                                     * Rebuilds a stored playlist from its key and ID by reading
                                     * the "type" property written when it was created. The null
                                     * check is needed because a Java switch on a null String
                                     * throws; a null type, or one that matches no case, falls
                                     * through and yields null.
                                     */
                                    @Override
                                    public pMediaLibrary.pMediaDocumentGroup newGroup(final pMediaLibrary.pGroupKey p_key, final String p_id)
                                    {
                                        final String i_type = this.getProperty(p_id, "type");
                                        
                                        if (i_type != null)
                                        {
                                            switch (i_type)
                                            {
                                                // Each case returns the subclass that the matching
                                                // create method or default seeding builds, so a type
                                                // string written elsewhere and the case label here
                                                // must stay identical.
                                                case "MissingFiles":
                                                    return new pPlaylists_Playlist_MissingFiles(this, this.m_parent, p_key, p_id);
                                                case "RecentlyAdded":
                                                    // The trailing true is also passed when
                                                    // createDefaults builds Recently Added, so a reload
                                                    // reproduces the same configuration.
                                                    return new pPlaylists_Playlist_RecentlyAdded(this, this.m_parent, p_key, p_id, true);
                                                case "RecentlyPlayed":
                                                    return new pPlaylists_Playlist_RecentlyPlayed(this, this.m_parent, p_key, p_id);
                                                case "TopRated":
                                                    return new pPlaylists_Playlist_TopRated(this, this.m_parent, p_key, p_id);
                                                case "Recommended":
                                                    // The username passed to
                                                    // pPlaylists_Playlist_Recommended by
                                                    // createRecommendedPlaylist is not passed here, so a
                                                    // reloaded Recommended playlist is built through the
                                                    // four-argument constructor.
                                                    return new pPlaylists_Playlist_Recommended(this, this.m_parent, p_key, p_id);
                                                case "ContinueWatching":
                                                    return new pPlaylists_Playlist_ContinueWatching(this, this.m_parent, p_key, p_id);
                                                case "RecentlyAdded(music.medias)":
                                                    // An anonymous Recently Added subclass is built
                                                    // whose getListIDs returns the music-only list IDs,
                                                    // and whose removeObsolete is overridden to do
                                                    // nothing.
                                                    final pMediaLibrary.pMediaDocumentGroup i_result = new pPlaylists_Playlist_RecentlyAdded(this, this.m_parent, p_key, p_id, true)
                                                    {
                                                        @Override
                                                        public String[] getListIDs()
                                                        {
                                                            return pPlaylists_Playlist_RecentlyAdded.LISTIDS2_MUSIC_MEDIAS;
                                                        }                                            
                                                            
                                                        @Override
                                                        protected void removeObsolete()
                                                        {
                                                            // do nothing (static list)
                                                        }
                                                    };
                                                    
                                                    // Filling only when size is 0 means the full
                                                    // "music.medias" load happens on first creation or
                                                    // whenever the playlist comes back empty. A playlist
                                                    // that already holds elements is returned untouched,
                                                    // and both branches return the same object.
                                                    if (i_result.size() == 0)
                                                    {
                                                        final pMediaLibrary.pMediaDocumentList i_list = this.getMediaLibrary().getList("music.medias");
                                                        
                                                        // Documents are added in the order of the ADDED
                                                        // metadata comparator built with true, so the
                                                        // playlist starts out in that date order.
                                                        for (final Iterator i_docs = i_list.getObjectList(pMediaUtil.METADATA_TYPE.ADDED.getComparator(true)).iterator(); i_docs.hasNext() == true;)
                                                        {
                                                            i_result.addElement((pMediaLibrary.pMediaDocument) i_docs.next());
                                                        }
                                                        
                                                        return i_result;
                                                    }
                                                    
                                                    return i_result;
                                            }
                                        }
                                        
                                        // Reached for a missing "type" property or any type string
                                        // not listed above.
                                        return null;
                                    }        
                                    
                                    @Override
                                    public Comparator<Object> getListComparator()
                                    {
                                        // Orders the playlists in this list by their
                                        // PLAYLIST_POSITION metadata, using the comparator built
                                        // with false.
                                        return pMediaUtil.METADATA_TYPE.PLAYLIST_POSITION.getComparator(false);
                                    }                    
        
                                    // PLAYLIST STATIC RECENTLY PLAYED
                                    //    
                                    // ==============================================================================
                                    private static final HashMap<pMediaLibrary, HashMap<String, pMediaLibrary.pGroupKey>> m_cache_recently_played_keys = new HashMap<pMediaLibrary, HashMap<String, pMediaLibrary.pGroupKey>>();
                                    /**
                                     * Refers to the dispose listener most recently created for the
                                     * Recently Played cache. It is overwritten each time a new
                                     * library gets its first entry, and set back to null when a
                                     * dispose event is handled.
                                     */
                                    private static PropertyChangeListener                                                m_listener_recently_played_keys;

                                    /**
                                     * Static, so it is shared by every instance in the process:
                                     * media library to (username to Top Rated key). Every access
                                     * takes this map's own lock.
                                     */
                                    private static final HashMap<pMediaLibrary, HashMap<String, pMediaLibrary.pGroupKey>> m_cache_top_rated_keys = new HashMap<pMediaLibrary, HashMap<String, pMediaLibrary.pGroupKey>>();
                                    /**
                                     * Refers to the dispose listener most recently created for the
                                     * Top Rated cache, replaced per new library and nulled on
                                     * dispose.
                                     */
                                    private static PropertyChangeListener                                                m_listener_top_rated_keys;

                                    /**
                                     * Returns the same key object for repeated calls with one
                                     * library and username, so this.get(key) in the add and get
                                     * methods looks up the playlist under that cached key. The
                                     * whole check-then-create runs under the map's lock, so two
                                     * concurrent listener calls for a new user receive one key,
                                     * not two.
                                     */
                                    private pMediaLibrary.pGroupKey getRecentlyPlayedKey(final String i_username)
                                    {
                                        pMediaLibrary.pGroupKey i_key = null;

                                        synchronized (pPlaylists_Default.m_cache_recently_played_keys)
                                        {
                                            // The outer map is keyed by this list's media library,
                                            // so two libraries in one process keep separate caches
                                            // even for the same username.
                                            HashMap<String, pMediaLibrary.pGroupKey> i_keys = pPlaylists_Default.m_cache_recently_played_keys.get(this.getMediaLibrary());
                                            
                                            if (i_keys == null)
                                            {
                                                // First use for a library creates its inner map and
                                                // registers a listener that drops this library's
                                                // entry again on dispose.
                                                pPlaylists_Default.m_cache_recently_played_keys.put(this.getMediaLibrary(), i_keys = new HashMap<String, pMediaLibrary.pGroupKey>());
                                                
                                                // remove cache on dispose!
                                                //
                                                pPlaylists_Default.m_listener_recently_played_keys = new PropertyChangeListener() {
                                                    @Override
                                                    public void propertyChange(final PropertyChangeEvent p_event)
                                                    {
                                                        synchronized (pPlaylists_Default.m_cache_recently_played_keys)
                                                        {
                                                            // The disposed library is taken from the event's new
                                                            // value, so the "object.dispose" event must carry
                                                            // the library there; any other type makes the cast
                                                            // throw.
                                                            pPlaylists_Default.m_cache_recently_played_keys.remove((pMediaLibrary) p_event.getNewValue());
                                                            pPlaylists_Default.m_listener_recently_played_keys = null;
                                                        }
                                                    }
                                                };
                                                
                                                // Registered on the library that owns this list, so
                                                // only that library's dispose clears the entry.
                                                this.getMediaLibrary().addPropertyChangeListener("object.dispose", pPlaylists_Default.m_listener_recently_played_keys);
                                            }
                                            
                                            i_key = i_keys.get(i_username);
                                            
                                            if (i_key == null)
                                            {
                                                // The key pairs the fixed name "Recently Played"
                                                // with the username as its additional part. This is
                                                // the same split that newGroupKey produces from a
                                                // stored name such as "alice\Recently Played".
                                                i_keys.put(i_username, i_key = new pMediaLibrary.pGroupKey_Default(this.getMediaLibrary(), "Recently Played", i_username));
                                            }
                                        }
                                                                                
                                        return i_key;
                                    }

                                    /**
                                     * Creates and registers an empty per-user Recently Played
                                     * playlist but does not save; the caller decides when to
                                     * persist. The object is built directly, so writing "type"
                                     * after add only matters for reloads through newGroup.
                                     */
                                    private pPlaylists_Playlist_RecentlyPlayed createRecentlyPlayedPlaylist(final pMediaLibrary.pGroupKey i_key, final String i_username)
                                    {
                                        if (pStaticTraceImpl.isDebugEnabled() == true)
                                        {
                                            pStaticTraceImpl.debug("MediaLibrary", "Creating default playlist: ", i_key.getName(), "...");
                                        }

                                        // Each call allocates a fresh ID, so calling this twice
                                        // for one key would register two playlists; callers avoid
                                        // that by first checking this.get(key) for null.
                                        final String i_id = this.getNextIDAsString(i_key);
                                        final pPlaylists_Playlist_RecentlyPlayed i_list = new pPlaylists_Playlist_RecentlyPlayed(this, this.m_parent, i_key, i_id);
                                        
                                        this.add(i_list, null, false);

                                        this.setProperty(i_id, "maxsize", "256");
                                        // Unlike the admin-owned default, this playlist is owned
                                        // by the given user and marked private.
                                        this.setProperty(i_id, "metadata.library.owner", i_username);
                                        this.setProperty(i_id, "metadata.library.private", "true");
                                        this.setProperty(i_id, "type", "RecentlyPlayed");
                                        
                                        return i_list;
                                    }
                                    
                                    /**
                                     * Same pattern as getRecentlyPlayedKey, against the Top Rated
                                     * cache and with the fixed name "Top Rated"; one key object
                                     * per library and username.
                                     */
                                    private pMediaLibrary.pGroupKey getTopRatedKey(final String i_username)
                                    {
                                        pMediaLibrary.pGroupKey i_key = null;

                                        synchronized (pPlaylists_Default.m_cache_top_rated_keys)
                                        {
                                            HashMap<String, pMediaLibrary.pGroupKey> i_keys = pPlaylists_Default.m_cache_top_rated_keys.get(this.getMediaLibrary());
                                            
                                            if (i_keys == null)
                                            {
                                                pPlaylists_Default.m_cache_top_rated_keys.put(this.getMediaLibrary(), i_keys = new HashMap<String, pMediaLibrary.pGroupKey>());
                                                
                                                // remove cache on dispose!
                                                //
                                                pPlaylists_Default.m_listener_top_rated_keys = new PropertyChangeListener() {
                                                    @Override
                                                    public void propertyChange(final PropertyChangeEvent p_event)
                                                    {
                                                        synchronized (pPlaylists_Default.m_cache_top_rated_keys)
                                                        {
                                                            pPlaylists_Default.m_cache_top_rated_keys.remove((pMediaLibrary) p_event.getNewValue());
                                                            pPlaylists_Default.m_listener_top_rated_keys = null;
                                                        }
                                                    }
                                                };
                                                
                                                this.getMediaLibrary().addPropertyChangeListener("object.dispose", pPlaylists_Default.m_listener_top_rated_keys);
                                            }
                                            
                                            i_key = i_keys.get(i_username);
                                            
                                            if (i_key == null)
                                            {
                                                i_keys.put(i_username, i_key = new pMediaLibrary.pGroupKey_Default(this.getMediaLibrary(), "Top Rated", i_username));
                                            }
                                        }
                                                                                
                                        return i_key;
                                    }
                                    
                                    /**
                                     * Creates and registers an empty per-user Top Rated playlist
                                     * with a cap of 256, owned by the user and private; it does
                                     * not save.
                                     */
                                    private pPlaylists_Playlist_TopRated createTopRatedPlaylist(final pMediaLibrary.pGroupKey i_key, final String i_username)
                                    {
                                        if (pStaticTraceImpl.isDebugEnabled() == true)
                                        {
                                            pStaticTraceImpl.debug("MediaLibrary", "Creating default playlist: ", i_key.getName(), "...");
                                        }

                                        final String i_id = this.getNextIDAsString(i_key);
                                        final pPlaylists_Playlist_TopRated i_list = new pPlaylists_Playlist_TopRated(this, this.m_parent, i_key, i_id);
                                        
                                        this.add(i_list, null, false);

                                        this.setProperty(i_id, "maxsize", "256");
                                        this.setProperty(i_id, "metadata.library.owner", i_username);
                                        this.setProperty(i_id, "metadata.library.private", "true");
                                        this.setProperty(i_id, "type", "TopRated");
                                        
                                        return i_list;
                                    }

                                    /**
                                     * Acts only when the user has no Recently Played playlist yet:
                                     * it creates one, seeds it with the document and returns true
                                     * so the listener saves. When the playlist already exists the
                                     * method adds nothing and returns false.
                                     */
                                    private boolean addToRecentlyPlayed(final String i_username, final pMediaLibrary.pMediaDocument i_doc)
                                    {
                                        final pMediaLibrary.pGroupKey i_key = this.getRecentlyPlayedKey(i_username);
                                        pPlaylists_Playlist_RecentlyPlayed i_list = (pPlaylists_Playlist_RecentlyPlayed) this.get(i_key);

                                        if (i_list == null)
                                        {
                                            i_list = this.createRecentlyPlayedPlaylist(i_key, i_username);

                                            // The document that triggered creation becomes the
                                            // first element, so a new user's playlist is not empty
                                            // after its first play.
                                            i_list.addElement(i_doc);

                                            return true;
                                        }
                                        
                                        return false;                                                                        
                                    }

                                    /**
                                     * Returns the user's playlist, creating an empty one on first
                                     * request. It never calls save, so a playlist created here
                                     * persists only when a later save runs.
                                     */
                                    public pPlaylists_Playlist_RecentlyPlayed getRecentlyPlayed(String i_username)
                                    {
                                        final pMediaLibrary.pGroupKey i_key = this.getRecentlyPlayedKey(i_username);
                                        
                                        pPlaylists_Playlist_RecentlyPlayed i_list = (pPlaylists_Playlist_RecentlyPlayed) this.get(i_key);

                                        if (i_list == null)
                                        {
                                            i_list = this.createRecentlyPlayedPlaylist(i_key, i_username);                                            
                                        }
                                        
                                        return i_list;
                                    }
                                    
                                    /**
                                     * Acts only on first use for a user: it creates the Top Rated
                                     * playlist, seeds it with the rated document and returns true.
                                     * If the playlist exists it returns false and adds nothing.
                                     */
                                    private boolean addToTopRated(final String i_username, final pMediaLibrary.pMediaDocument i_doc)
                                    {
                                        final pMediaLibrary.pGroupKey i_key = this.getTopRatedKey(i_username);
                                        
                                        pPlaylists_Playlist_TopRated i_list = (pPlaylists_Playlist_TopRated) this.get(i_key);

                                        if (i_list == null)
                                        {
                                            i_list = this.createTopRatedPlaylist(i_key, i_username);

                                            i_list.addElement(i_doc);
                                            
                                            return true;
                                        }
                                        
                                        return false;
                                    }
                                    
                                    /**
                                     * Returns the user's Top Rated playlist, creating an empty one
                                     * when missing, without saving.
                                     */
                                    public pPlaylists_Playlist_TopRated getTopRated(final String i_username)
                                    {
                                        final pMediaLibrary.pGroupKey i_key = this.getTopRatedKey(i_username);

                                        pPlaylists_Playlist_TopRated i_list = (pPlaylists_Playlist_TopRated) this.get(i_key);

                                        if (i_list == null)
                                        {
                                            i_list = this.createTopRatedPlaylist(i_key, i_username);                                            
                                        }
                                        
                                        return i_list;
                                    }

                                    /**
                                     * Reacts to "metadata.played" changes. The event's old value
                                     * is taken as the document ID in the watched list, and the new
                                     * value as a play record listing usernames. Each listed user,
                                     * except the one the process runs as, gets the Recently
                                     * Played, Continue Watching and Recommended playlists created
                                     * on first play.
                                     */
                                    private class pMediaDocumentList_ChangeListener implements PropertyChangeListener
                                    {
                                        private final pMediaLibrary.pMediaDocumentList m_list;

                                        public pMediaDocumentList_ChangeListener(final pMediaLibrary.pMediaDocumentList p_list)
                                        {
                                            this.m_list = p_list;
                                        }

                                        @Override
                                        public void propertyChange(final PropertyChangeEvent p_event)
                                        {
                                            // A null event is ignored rather than treated as a
                                            // missing old value.
                                            if (p_event == null)
                                            {
                                                return;
                                            }

                                            // Without an old value there is no document ID to
                                            // resolve, so the event is only logged.
                                            if (p_event.getOldValue() != null)
                                            {
                                                // An ID the watched list does not hold, such as one
                                                // from another list, leaves everything unchanged.
                                                final pMediaLibrary.pMediaDocument i_doc = this.m_list.get(p_event.getOldValue().toString());

                                                if (i_doc != null)
                                                {
                                                    boolean i_save = false;
                                                    
                                                    // The play record is parsed from the string form of
                                                    // the new value; only its usernames are used here.
                                                    final pPlayLastDate i_played = new pPlayLastDate(pString.valueOf(p_event.getNewValue(), null), null);
                                                    
                                                    for (final String i_username : i_played.getUsernames())
                                                    {
                                                        // Compares against the JVM's "user.name" system
                                                        // property, the account the process runs under, so
                                                        // plays recorded for that account create no per-user
                                                        // playlists.
                                                        if (i_username.equals(System.getProperty("user.name")) == false)
                                                        {                                                     
                                                            // Three separate if statements rather than one
                                                            // combined condition ensure that all three helpers
                                                            // run for each user. Short-circuiting would skip
                                                            // creating the later playlists once an earlier one
                                                            // returned true.
                                                            if (pPlaylists_Default.this.addToRecentlyPlayed(i_username, i_doc) == true)
                                                            {
                                                                i_save = true;
                                                            }
                                                            
                                                            if (pPlaylists_Default.this.addToContinueWatching(i_username, i_doc) == true)
                                                            {
                                                                i_save = true;
                                                            }
                                                            
                                                            if (pPlaylists_Default.this.addToRecommended(i_username, i_doc) == true)
                                                            {
                                                                i_save = true;
                                                            }
                                                        }
                                                    }

                                                    // At most one save per event, however many users or
                                                    // playlists were created; when no helper created
                                                    // anything, nothing is saved.
                                                    if (i_save == true)
                                                    {
                                                        pPlaylists_Default.this.save();
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // The error log prints the new value with toString,
                                                // so it expects a non-null new value when the old
                                                // value is missing.
                                                if (pStaticTraceImpl.isErrorEnabled() == true)
                                                {
                                                    pStaticTraceImpl.error("MediaLibrary", "Missing event old value: ", p_event.getPropertyName(), ": ", p_event.getNewValue().toString());
                                                }
                                            }
                                        }
                                    }

                                    /**
                                     * Reacts to "metadata.played.until" changes with the same ID
                                     * and play-record handling as the played listener. It only
                                     * creates Continue Watching playlists, and it also skips the
                                     * process account.
                                     */
                                    private class pMediaDocumentList_ChangeListener_PlayedUntil implements PropertyChangeListener
                                    {
                                        private final pMediaLibrary.pMediaDocumentList m_list;

                                        public pMediaDocumentList_ChangeListener_PlayedUntil(final pMediaLibrary.pMediaDocumentList p_list)
                                        {
                                            this.m_list = p_list;
                                        }

                                        @Override
                                        public void propertyChange(final PropertyChangeEvent p_event)
                                        {
                                            if (p_event == null)
                                            {
                                                return;
                                            }

                                            if (p_event.getOldValue() != null)
                                            {
                                                final pMediaLibrary.pMediaDocument i_doc = this.m_list.get(p_event.getOldValue().toString());

                                                if (i_doc != null)
                                                {
                                                    boolean i_save = false;
                                                    
                                                    final pPlayLastDate i_played = new pPlayLastDate(pString.valueOf(p_event.getNewValue(), null), null);
                                                    
                                                    for (final String i_username : i_played.getUsernames())
                                                    {
                                                        if (i_username.equals(System.getProperty("user.name")) == false)
                                                        {                                                     
                                                            // Only Continue Watching applies here; Recently
                                                            // Played and Recommended are left to the played
                                                            // listener.
                                                            if (pPlaylists_Default.this.addToContinueWatching(i_username, i_doc) == true)
                                                            {
                                                                i_save = true;
                                                            }
                                                        }
                                                    }

                                                    if (i_save == true)
                                                    {
                                                        pPlaylists_Default.this.save();
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                if (pStaticTraceImpl.isErrorEnabled() == true)
                                                {
                                                    pStaticTraceImpl.error("MediaLibrary", "Missing event old value: ", p_event.getPropertyName(), ": ", p_event.getNewValue().toString());
                                                }
                                            }
                                        }
                                    }

                                    /**
                                     * Reacts to "metadata.rating" changes. Here the new value is a
                                     * single username rather than a play record, and that user
                                     * gets a Top Rated playlist on first rating. Unlike the two
                                     * play listeners, this one has no check against the process
                                     * account.
                                     */
                                    private class pMediaDocumentList_ChangeListener_Rating implements PropertyChangeListener
                                    {
                                        private final pMediaLibrary.pMediaDocumentList m_list;

                                        public pMediaDocumentList_ChangeListener_Rating(final pMediaLibrary.pMediaDocumentList p_list)
                                        {
                                            this.m_list = p_list;
                                        }

                                        @Override
                                        public void propertyChange(final PropertyChangeEvent p_event)
                                        {
                                            if (p_event == null)
                                            {
                                                return;
                                            }

                                            if (p_event.getOldValue() != null)
                                            {
                                                final pMediaLibrary.pMediaDocument i_doc = this.m_list.get(p_event.getOldValue().toString());

                                                if (i_doc != null)
                                                {
                                                    boolean i_save = false;
                                                    
                                                    // The new value must be a String, otherwise the cast
                                                    // throws.
                                                    final String i_username = (String) p_event.getNewValue();
                                                    
                                                    // A true result means a playlist was created, so the
                                                    // list is saved below; an existing playlist leads to
                                                    // no save.
                                                    if (pPlaylists_Default.this.addToTopRated(i_username, i_doc) == true)
                                                    {
                                                        i_save = true;
                                                    }

                                                    if (i_save == true)
                                                    {
                                                        pPlaylists_Default.this.save();
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                if (pStaticTraceImpl.isErrorEnabled() == true)
                                                {
                                                    pStaticTraceImpl.error("MediaLibrary", "Missing event old value: ", p_event.getPropertyName(), ": ", p_event.getNewValue().toString());
                                                }
                                            }
                                        }
                                    }

                                    // PLAYLIST RECOMMENDED
                                    // ==============================================================================
                                    //
                                    private static final HashMap<pMediaLibrary, HashMap<String, pMediaLibrary.pGroupKey>> m_cache_recommended_keys = new HashMap<pMediaLibrary, HashMap<String, pMediaLibrary.pGroupKey>>();
                                    /**
                                     * Refers to the dispose listener most recently created for the
                                     * Recommended cache, replaced per new library and nulled on
                                     * dispose.
                                     */
                                    private static PropertyChangeListener                                                m_listener_recommended_keys;
                                    
                                    /**
                                     * Same pattern as the other key getters, against the
                                     * Recommended cache and with the fixed name "Recommended"; the
                                     * check-then-create runs under that map's lock.
                                     */
                                    private pMediaLibrary.pGroupKey getRecommendedKey(final String i_username)
                                    {
                                        pMediaLibrary.pGroupKey i_key = null;
                                        
                                        synchronized (pPlaylists_Default.m_cache_recommended_keys)
                                        {
                                            HashMap<String, pMediaLibrary.pGroupKey> i_keys = pPlaylists_Default.m_cache_recommended_keys.get(this.getMediaLibrary());
                                            
                                            if (i_keys == null)
                                            {
                                                pPlaylists_Default.m_cache_recommended_keys.put(this.getMediaLibrary(), i_keys = new HashMap<String, pMediaLibrary.pGroupKey>());
                                                
                                                // remove cache on dispose!
                                                //
                                                pPlaylists_Default.m_listener_recommended_keys = new PropertyChangeListener() {
                                                    @Override
                                                    public void propertyChange(final PropertyChangeEvent p_event)
                                                    {
                                                        synchronized (pPlaylists_Default.m_cache_recommended_keys)
                                                        {
                                                            pPlaylists_Default.m_cache_recommended_keys.remove((pMediaLibrary) p_event.getNewValue());
                                                            pPlaylists_Default.m_listener_recommended_keys = null;
                                                        }
                                                    }
                                                };
                                                
                                                this.getMediaLibrary().addPropertyChangeListener("object.dispose", pPlaylists_Default.m_listener_recommended_keys);
                                            }
                                            
                                            i_key = i_keys.get(i_username);
                                            
                                            if (i_key == null)
                                            {
                                                i_keys.put(i_username, i_key = new pMediaLibrary.pGroupKey_Default(this.getMediaLibrary(), "Recommended", i_username));
                                            }
                                        }
                                                                                
                                        return i_key;
                                    }

                                    /**
                                     * Unlike the other per-user create methods, this one passes
                                     * the username into the playlist's constructor as well as into
                                     * its owner property. Like them, it does not save.
                                     */
                                    private pPlaylists_Playlist_Recommended createRecommendedPlaylist(final pMediaLibrary.pGroupKey i_key, final String i_username)
                                    {
                                        if (pStaticTraceImpl.isDebugEnabled() == true)
                                        {
                                            pStaticTraceImpl.debug("MediaLibrary", "Creating default playlist: ", i_key.getName(), "...");
                                        }

                                        final String i_id = this.getNextIDAsString(i_key);
                                        final pPlaylists_Playlist_Recommended i_rlist = new pPlaylists_Playlist_Recommended(this, this.m_parent, i_key, i_id, i_username);
                                        
                                        this.add(i_rlist, null, false);

                                        this.setProperty(i_id, "maxsize", "256");
                                        this.setProperty(i_id, "metadata.library.owner", i_username);
                                        this.setProperty(i_id, "metadata.library.private", "true");
                                        this.setProperty(i_id, "type", "Recommended");
                                        
                                        return i_rlist;
                                    }

                                    /**
                                     * On first use for a user, it creates the Recommended playlist
                                     * and reports the triggering document through played() rather
                                     * than addElement(), then returns true so the listener saves.
                                     * An existing playlist gets no call here and the method
                                     * returns false.
                                     */
                                    private boolean addToRecommended(final String i_username, final pMediaLibrary.pMediaDocument i_doc)
                                    {
                                        final pMediaLibrary.pGroupKey i_key = this.getRecommendedKey(i_username);
                                        pPlaylists_Playlist_Recommended i_rlist = (pPlaylists_Playlist_Recommended) this.get(i_key);

                                        if (i_rlist == null)
                                        {
                                            i_rlist = this.createRecommendedPlaylist(i_key, i_username);

                                            i_rlist.played(i_doc);

                                            return true;
                                        }
                                        
                                        return false;                                                                        
                                    }

                                    /**
                                     * Returns the user's Recommended playlist, creating an empty
                                     * one when missing, without saving.
                                     */
                                    public pPlaylists_Playlist_Recommended getRecommended(String i_username)
                                    {
                                        final pMediaLibrary.pGroupKey i_key = this.getRecommendedKey(i_username);
                                        
                                        pPlaylists_Playlist_Recommended i_rlist = (pPlaylists_Playlist_Recommended) this.get(i_key);

                                        if (i_rlist == null)
                                        {
                                            i_rlist = this.createRecommendedPlaylist(i_key, i_username);
                                        }
                                        
                                        return i_rlist;
                                    }
                                                                        
                                    // PLAYLIST CONTINUE WATCHING
                                    // ==============================================================================
                                    //
                                    private static final HashMap<pMediaLibrary, HashMap<String, pMediaLibrary.pGroupKey>> m_cache_continue_watching_keys = new HashMap<pMediaLibrary, HashMap<String, pMediaLibrary.pGroupKey>>();
                                    /**
                                     * Refers to the dispose listener most recently created for the
                                     * Continue Watching cache, replaced per new library and nulled
                                     * on dispose.
                                     */
                                    private static PropertyChangeListener                                                m_listener_continue_watching_keys;
                                                                        
                                    /**
                                     * Same pattern as the other key getters, against the Continue
                                     * Watching cache and with the fixed name "Continue Watching".
                                     */
                                    private pMediaLibrary.pGroupKey getContinueWatchingKey(final String i_username)
                                    {
                                        pMediaLibrary.pGroupKey i_key = null;
                                        
                                        synchronized (pPlaylists_Default.m_cache_continue_watching_keys)
                                        {
                                            HashMap<String, pMediaLibrary.pGroupKey> i_keys = pPlaylists_Default.m_cache_continue_watching_keys.get(this.getMediaLibrary());
                                            
                                            if (i_keys == null)
                                            {
                                                pPlaylists_Default.m_cache_continue_watching_keys.put(this.getMediaLibrary(), i_keys = new HashMap<String, pMediaLibrary.pGroupKey>());
                                                
                                                // remove cache on dispose!
                                                //
                                                pPlaylists_Default.m_listener_continue_watching_keys = new PropertyChangeListener() {
                                                    @Override
                                                    public void propertyChange(final PropertyChangeEvent p_event)
                                                    {
                                                        synchronized (pPlaylists_Default.m_cache_continue_watching_keys)
                                                        {
                                                            pPlaylists_Default.m_cache_continue_watching_keys.remove((pMediaLibrary) p_event.getNewValue());
                                                            pPlaylists_Default.m_listener_continue_watching_keys = null;
                                                        }
                                                    }
                                                };
                                                
                                                this.getMediaLibrary().addPropertyChangeListener("object.dispose", pPlaylists_Default.m_listener_continue_watching_keys);
                                            }
                                            
                                            i_key = i_keys.get(i_username);
                                            
                                            if (i_key == null)
                                            {
                                                i_keys.put(i_username, i_key = new pMediaLibrary.pGroupKey_Default(this.getMediaLibrary(), "Continue Watching", i_username));
                                            }
                                        }
                                                                                
                                        return i_key;
                                    }

                                    /**
                                     * Creates and registers an empty per-user Continue Watching
                                     * playlist with a cap of 256, owned by the user and private;
                                     * it does not save.
                                     */
                                    private pPlaylists_Playlist_ContinueWatching createContinueWatchingPlaylist(final pMediaLibrary.pGroupKey i_key, final String i_username)
                                    {
                                        if (pStaticTraceImpl.isDebugEnabled() == true)
                                        {
                                            pStaticTraceImpl.debug("MediaLibrary", "Creating default playlist: ", i_key.getName(), "...");
                                        }

                                        final String i_id = this.getNextIDAsString(i_key);
                                        final pPlaylists_Playlist_ContinueWatching i_cwlist = new pPlaylists_Playlist_ContinueWatching(this, this.m_parent, i_key, i_id);
                                        
                                        this.add(i_cwlist, null, false);

                                        this.setProperty(i_id, "maxsize", "256");
                                        this.setProperty(i_id, "metadata.library.owner", i_username);
                                        this.setProperty(i_id, "metadata.library.private", "true");
                                        this.setProperty(i_id, "type", "ContinueWatching");
                                        
                                        return i_cwlist;
                                    }

                                    /**
                                     * On first use for a user, it creates the Continue Watching
                                     * playlist and may seed it with the document. It returns true
                                     * whether or not the document was added, because the new
                                     * playlist itself must be saved.
                                     */
                                    private boolean addToContinueWatching(final String i_username, final pMediaLibrary.pMediaDocument i_doc)
                                    {
                                        final pMediaLibrary.pGroupKey i_key = this.getContinueWatchingKey(i_username);
                                        pPlaylists_Playlist_ContinueWatching i_cwlist = (pPlaylists_Playlist_ContinueWatching) this.get(i_key);

                                        if (i_cwlist == null)
                                        {
                                            i_cwlist = this.createContinueWatchingPlaylist(i_key, i_username);

                                            // The document is added only when the user's rating is
                                            // strictly above 30. For example, a rating of 45 adds
                                            // it, while a rating of exactly 30 leaves the new
                                            // playlist empty.
                                            if (i_doc.getUserRating(i_username) > 30)
                                            {
                                                i_cwlist.addElement(i_doc);
                                            }

                                            return true;
                                        }
                                        
                                        return false;                                                                        
                                    }

                                    /**
                                     * Returns the user's Continue Watching playlist, creating an
                                     * empty one when missing, without saving.
                                     */
                                    public pPlaylists_Playlist_ContinueWatching getContinueWatching(String i_username)
                                    {
                                        final pMediaLibrary.pGroupKey i_key = this.getContinueWatchingKey(i_username);
                                        
                                        pPlaylists_Playlist_ContinueWatching i_cwlist = (pPlaylists_Playlist_ContinueWatching) this.get(i_key);

                                        if (i_cwlist == null)
                                        {
                                            i_cwlist = this.createContinueWatchingPlaylist(i_key, i_username);
                                        }
                                        
                                        return i_cwlist;
                                    }
                                    
                                    /**
                                     * Supplies the fixed string "owner" to the base class through
                                     * this hook.
                                     */
                                    @Override
                                    protected String getNameKey2Name()
                                    {
                                        return "owner";
                                    }                    
                               
                                    /**
                                     * Builds a key from a name and an optional additional part.
                                     * When the additional part is not valid, a name of the form
                                     * "user\playlist" is split at its first backslash. For
                                     * example, "alice\Top Rated" gives index 5, name "Top Rated"
                                     * and additional "alice", matching the keys the per-user
                                     * getters create.
                                     */
                                    @Override
                                    public pMediaLibrary.pGroupKey newGroupKey(final String p_name, final String p_additional)
                                    {
                                        if (pString.isValid(p_additional) == false)
                                        {
                                            final int i_pos = p_name.indexOf('\\');
                                            
                                            // Requiring an index above 0 means a name with no
                                            // backslash (index -1), or one starting with a
                                            // backslash (index 0), is not split and falls through
                                            // to the unsplit key below.
                                            if (i_pos > 0)
                                            {
                                                return new pMediaLibrary.pGroupKey_Default(this.getMediaLibrary(), p_name.substring(i_pos + 1), p_name.substring(0, i_pos));
                                            }
                                        }
                                        
                                        // Reached when the additional part is valid or the name
                                        // has no usable backslash; the name is kept whole and the
                                        // given additional part is passed through unchanged.
                                        return new pMediaLibrary.pGroupKey_Default(this.getMediaLibrary(), p_name, p_additional);
                                    }                            
    }
