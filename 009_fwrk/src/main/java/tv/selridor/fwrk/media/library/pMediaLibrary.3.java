package tv.selridor.fwrk.media.library;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.db.pSimpleDB;
import tv.selridor.fwrk.db.pSimpleDBManager;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Medias;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Movies;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;

/**
 * A media library stored in a folder, holding the lists of books, movies, music, pictures and playlists.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
        pHasSimpleAccessControl, pHasLastModified {

    /** The music collection */
    private pMediaDocumentList m_music;
    /** The albums collection */
    private pMusic_Albums m_albums;
    /** The movies collection */
    private pMediaDocumentList m_movies;
    /** The movie collection */
    private pMovies_Movies m_movies_movies;
    /** The movie groups */
    private pMediaDocumentGroupGroupList m_movie_groups;
    /** The books collection */
    private pBooks_Medias m_books;
    /** The pictures collection */
    protected pMediaDocumentGroupList m_pictures_groups;
    /** The playlists collection */
    private pMediaDocumentGroupList m_playlists;
    /** The list of data for the media library: books, movies, music, pictures. */
    private Hashtable<String, pMediaLibrary_ObjectList> m_data_lists = new Hashtable<String, pMediaLibrary_ObjectList>();
    /** The list of removed objects */
    private ArrayList<Object> m_bin = new ArrayList<Object>();
    /** The required data handlers */
    private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();
    private pHandler_SetMetadata m_handler_setMetadata = new pHandler_SetMetadata();
    private pHandler_SetImage m_handler_setImage = new pHandler_SetImage();
    /**
     * This handler receives the library during field initialisation. At that point later fields
     * such as m_search are not yet assigned.
     */
    private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
    private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();
    /**
     * This field is not created here and may stay null. close() checks it before disposing it.
     */
    private pHandler_AutoAddFiles m_handler_autoaddfiles;
    private pHandler_Remove m_handler_remove = new pHandler_Remove();
    private pHandler_Rename m_handler_rename = new pHandler_Rename();
    /** The listener to the library's name */
    private PropertyChangeListener m_listener_name = new PropertyChangeListener() {

        @Override
        public void propertyChange(@SuppressWarnings("unused") PropertyChangeEvent p_event) {
            // The event content is ignored. The name is re-read from the user properties on every
            // change, so the library name always follows the stored property.
            pMediaLibrary.this.setName(pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(pMediaLibrary.this.getUserProperties()));
        }
    };
    /** The database */
    private pSimpleDB m_data_db;
    /** The list of filters (deny) */
    private Hashtable<String, pFilter_Deny> m_data_filters_deny = new Hashtable<String, pFilter_Deny>();
    /** The list of filters (allow) */
    private Hashtable<String, pFilter_Allow> m_data_filters_allow = new Hashtable<String, pFilter_Allow>();
    /** The state handler */
    private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");
    /** The update handler */
    pHandler_Update m_handler_update = new pHandler_Update();
    /**
     * Tag group properties; close() saves the library, then closes this file.
     */
    private pFilePersistentProperties m_data_tags_groups;
    /** The search handler */
    private pMediaLibrarySearch m_search = new pMediaLibrarySearch(this);

    /*
     * ################ ~~~~~~~~ Interfaces ~~~~~~~~ ################
     */

    /**
     * This interface is used to identify objects that represent objects of the library
     */
    public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages,
            pHasName, pHasSimpleAccessControl, pHasID {

        /** @return the media library of this object */
        public pMediaLibrary getMediaLibrary();

        /** @return true if the end-user can remove this object */
        public boolean userCanRemove();

        /** @return true if the end-user can rename this object */
        public boolean userCanRename();

        /** @return true if a media player can play this object */
        public boolean userCanPlay();

        /** @return the list ID, so the index in which it is stored in the library */
        public String getListID();

        /** @return the thumbnail image for this object (may be null or have the default value) */
        @Override
        File getDefaultThumbnailFile();

        /** @return the parent object */
        public Object getParent();

        /** Notifies the object that it has been updated in its parent list */
        public void notityUpdatedInParentList();

        /**
         * Returns the value of the specified variable.
         * 
         * @param p_name
         *        The name of the variable.
         * @return
         *         the value of the variable with the given name
         */
        public Object getValue(CharSequence p_name);

        /**
         * Puts a value in the properties of this object.
         * 
         * @param p_name
         *        the name of the property
         * @param p_value
         *        the value of the property
         */
        public void putValue(String p_name, Object p_value);

        /** Notifies the object that it has been updated */
        public void updated();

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

        public String getType();
    }

    /*
     * ################ ~~~~~~~~ Other public methods ~~~~~~~~ ################
     */

    /**
     * Closes the library
     * 
     * @return
     *         true if success
     */
    protected boolean close() {
        setStatus("MediaLibrary", "Closing library...");
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", getFolder().getAbsolutePath(), ":...");
        }

        // Any Throwable raised while saving or disposing is only printed. The rest of close still
        // runs, including closing the user properties, removing listeners and setting the DISPOSED
        // state, and the method returns true either way.
        try {
            // Save
            save();
            pFilePersistentProperties.close(m_data_tags_groups);

            // Remove handlers
            m_handler_addfiles = null;
            m_handler_findMetadata = null;
            m_handler_setMetadata = null;
            m_handler_setImage = null;
            if (m_handler_autoaddfiles != null) {
                m_handler_autoaddfiles.dispose();
            } // if
            m_handler_autoaddfiles = null;
            m_handler_rename = null;

            // Close
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentGroupGroupList) {
                    i_list.dispose();
                    i_list.m_library = null;
                } // if
            } // for
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentGroupList) {
                    i_list.dispose();
                    i_list.m_library = null;
                } // if
            } // for
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentList) {
                    i_list.dispose();
                    i_list.m_library = null;
                } // if
            } // for
            m_data_lists.clear();

            // Remove the things in the bin
            for (Object i_object : m_bin) {
                m_handler_remove.removeImpl(null, i_object, false, false, true);
            } // for
            m_handler_remove = null;

            // Clean memory
            if (m_handler_threads != null) {
                m_handler_threads.clear();
                m_handler_threads.dispose();
            } // if
            // Filters are cleared under the library lock, which the synchronized methods of this
            // class also hold.
            synchronized (this) {
                if (m_data_filters_deny != null) {
                    for (pFilter_Deny i_filter : m_data_filters_deny.values()) {
                        i_filter.dispose();
                    } // for
                    m_data_filters_deny.clear();
                } // if

                if (m_data_filters_allow != null) {
                    for (pFilter_Allow i_filter : m_data_filters_allow.values()) {
                        i_filter.dispose();
                    } // for
                    m_data_filters_allow.clear();
                } // if
            } // synch

            m_search = null;
            if (m_data_db != null) {
                pSimpleDBManager.getDefaultInstance().close(m_data_db);
            } // if
            dispose();
        } // try
        catch (Throwable ex) {
            ex.printStackTrace();
        } // catch

        if (getUserProperties() instanceof pFilePersistentProperties) {
            pFilePersistentProperties.close((pFilePersistentProperties) getUserProperties());
        } // if
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", getFolder().getAbsolutePath(), ":... Done.");
        } // if
        setStatus("MediaLibrary", "Closing library... Done.");
        // These fields are nulled again outside the try, so they are cleared even when the try
        // stopped before reaching its own clean-up.
        m_handler_findMetadata = null;
        m_handler_setMetadata = null;
        m_handler_threads = null;
        m_albums = null;
        m_books = null;
        m_music = null;
        m_pictures_groups = null;
        m_playlists = null;
        m_movies = null;
        m_movie_groups = null;
        m_movies_movies = null;
        // Listeners are detached only after the user properties have been closed, so
        // getUserProperties() must still return the same object at this point.
        getUserProperties()
                .removePropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME.getName(), m_listener_name);
        m_listener_name = null;
        getUserProperties().removePropertyChangeListener(
                pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getName(),
                m_listener_filelock);
        m_listener_filelock = null;
        getUserProperties().removePropertyChangeListener(m_listener_config);
        m_listener_config = null;
        // DISPOSED is set near the end, after every resource above has been released or dropped.
        m_handler_state.setState(pStateHandler.STATE.DISPOSED);
        m_handler_update = null;
        return true;
    } // method

    /**
     * Adds a new group to a list.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_listid
     *        The list ID
     * @param p_type
     *        A type used only for error messages, like "Book Group".
     * @param p_name
     *        The name for the new group.
     *        
     * @return
     *         the new document group
     */
    private synchronized pMediaDocumentGroup addNewGroup(String p_listid, String p_type, String p_name)
            throws Exception {
        // Verifications
        if (p_name == null) {
            // Null and invalid names are rejected separately, so each case gets its own message.
            throw new Exception("A " + p_type + " Group name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new Exception("A " + p_type + " Group name cannot be empty");
        } // if
        // p_listid must name a pMediaDocumentGroupList in m_data_lists. Another list type fails
        // the cast, and an unknown ID leaves i_list null.
        pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get(p_listid);
        // Groups are keyed by name with an empty second part. The same key form is used by
        // addNewPlaylist, getPlaylist and renameGroup.
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        // The existence check and the add run under the library lock, so another synchronized call
        // here cannot add the same name in between.
        if (i_list.get(i_key) != null) {
            throw new Exception("A " + p_type + " Group already exists with the same name: " + p_name);
        } // if

        // Add group
        pMediaDocumentGroup i_group = i_list.newGroup(i_key, null);
        i_list.add(i_group, null, false);

        // Write
        save();

        // Return
        firePropertyChange("new.group", null, i_group);
        return i_group;
    } // method

    /**
     * Adds a new group to a list of groups.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_listid
     *        The list ID
     * @param p_type
     *        A type used only for error messages, like "Movie Group".
     * @param p_name
     *        The name for the new group.
     *        
     * @return
     *         the new document group group
     */
    private synchronized pMediaDocumentGroupGroup addNewGroupGroup(String p_listid, String p_type, String p_name)
            throws Exception {
        // Verifications
        if (p_name == null) {
            throw new Exception("A " + p_type + " name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new Exception("A " + p_type + " name cannot be empty");
        } // if
        // p_listid must name a pMediaDocumentGroupGroupList. Group groups are looked up by plain
        // name, not by pGroupKey.
        pMediaDocumentGroupGroupList i_list = (pMediaDocumentGroupGroupList) m_data_lists.get(p_listid);
        if (i_list.get(p_name) != null) {
            throw new Exception("A " + p_type + " already exists with the same name: " + p_name);
        } // if

        // Add group
        pMediaDocumentGroupGroup i_group = i_list.newGroupGroup(p_name, null);
        i_list.add(i_group, false);

        // Write
        save();

        // Return
        firePropertyChange("new.group", null, i_group);
        return i_group;
    } // method

    /**
     * Adds a new book group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group
     */
    public synchronized pMediaDocumentGroup addNewBookGroup(String p_name) throws Exception {
        return addNewGroup("books.groups", "Book Group", p_name);
    } // method

    /**
     * Adds a new movie group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewMovieGroup(String p_name)
            throws Exception {
        return addNewGroupGroup("movies.groups", "Movie Group", p_name);
    } // method

    /**
     * Adds a new movie actor group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewMovieActor(String p_name)
            throws Exception {
        pMediaDocumentGroupGroup i_result = addNewGroupGroup("movies.actors", "Movie Actor", p_name);
        // The actor lookup is started only after the group has been added, saved and announced,
        // and it is passed no component.
        m_handler_findMetadata.findMetadata(null, i_result, false, true); // Look up the metadata of the new actor
        return i_result;
    } // method

    /**
     * Adds a new movie genre group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewMovieGenre(String p_name)
            throws Exception {
        return addNewGroupGroup("movies.genres", "Movie Genre", p_name);
    } // method

    /**
     * Adds a new movie tag group.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewMovieTag(String p_name)
            throws Exception {
        return addNewGroupGroup("movies.tags", "Movie Tag", p_name);
    } // method

    /**
     * @param p_name
     *        The name of the movie group.
     * @return
     *         the media document group group (may be null)
     */
    public synchronized pMediaDocumentGroupGroup getMovieGroup(String p_name) {
        return m_movie_groups.get(p_name);
    } // method

    /**
     * Adds a new group for pictures.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group
     */
    public synchronized pMediaDocumentGroup addNewPicturesGroup(String p_name)
            throws Exception {
        return addNewGroup("pictures.groups", "Picture Folder Group", p_name);
    } // method

    /**
     * Adds a new genre group for pictures.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group
     */
    public synchronized pMediaDocumentGroup addNewPicturesGenre(String p_name)
            throws Exception {
        return addNewGroup("pictures.genres", "Picture Folder Genre", p_name);
    } // method

    /**
     * Adds a new tag group for pictures.
     * If a group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group.
     * @return
     *         the new document group
     */
    public synchronized pMediaDocumentGroup addNewPicturesTag(String p_name)
            throws Exception {
        return addNewGroup("pictures.tags", "Picture Folder Tag", p_name);
    } // method

    /**
     * Adds a new group group for playlists.
     * If a group group with the same name already exists, the function throws an exception.
     * This method fires a property change event.
     * 
     * @param p_name
     *        The name for the new group group.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewPlaylistGroup(String p_name)
            throws Exception {
        return addNewGroupGroup("playlists.groups", "Playlist Group", p_name);
    } // method

    /**
     * Adds a new playlist to the media library.
     * If a playlist with the same name already exists, the function throws an exception.
     * 
     * @param p_name
     *        The name of the new playlist.
     * @param p_metadata
     *        The metadata for the new playlist (may be null).
     *        
     * @return
     *         a new media document group
     */
    public synchronized pMediaDocumentGroup addNewPlaylist(String p_name, Map<String, Object> p_metadata)
            throws pDuplicateNameException {
        // Verification
        if (p_name == null) {
            // Unlike the group methods, playlist names fail with IllegalArgumentException, and a
            // duplicate raises the checked pDuplicateNameException.
            throw new IllegalArgumentException("A playlist name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A playlist name cannot be empty");
        } // if
        pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        if (i_list.get(i_key) != null) {
            throw new pDuplicateNameException("A playlist already exists with the same name: " + p_name);
        } // if

        // Add group
        pMediaDocumentGroup i_group = i_list.newGroup(i_key, null);
        // Metadata values are stored as strings before the group joins the list, so the playlist
        // is added with its properties already set.
        if (p_metadata != null) {
            for (String i_mkey : p_metadata.keySet()) {
                i_group.setProperty(i_mkey, pString.valueOf(p_metadata.get(i_mkey), null));
            } // for
        } // if
        // No property change event is fired for playlists, unlike addNewGroup.
        i_list.add(i_group, null, false);

        // Write
        save();

        // Return
        return i_group;
    } // method

    /**
     * Returns an existing playlist.
     * 
     * @param p_name
     *        The name of the playlist to get.
     *        
     * @return
     *         a media document group (may be null)
     */
    public synchronized pMediaDocumentGroup getPlaylist(String p_name) throws pDuplicateNameException {
        // Verification
        if (p_name == null) {
            throw new IllegalArgumentException("A playlist name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A playlist name cannot be empty");
        } // if
        // The lookup uses the same list and key form as addNewPlaylist, so a name added there is
        // found here.
        pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        return i_list.get(i_key);
    } // method

    /**
     * Renames a group within its list.
     * 
     * @param p_group
     *        The group that should be renamed.
     * @param p_name
     *        The new name, without any \ character. The parent folder of the current name is kept.
     */
    public synchronized void renameGroup(pMediaDocumentGroup p_group, String p_name)
            throws pDuplicateNameException, pUnauthorizedException {
        // Verifications
        if (p_name == null) {
            throw new IllegalArgumentException("A " + p_group.getHandlerCounters().getType() + " name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A " + p_group.getHandlerCounters().getType() + " name cannot be empty");
        } // if
        // Backslash is the folder separator in group names, so allowing one here would add a
        // folder level instead of renaming the last segment.
        if (p_name.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("The new name is invalid: \\ characters are not allowed");
        } // if
        // The duplicate check covers only the list that already holds this group.
        pMediaDocumentGroupList i_list = p_group.m_parent;

        // Rename
        String i_gname = p_group.getName();
        // Only the last segment of the name changes, and the folder part of the current name is
        // kept. For example, a group named "Travel\Italy" renamed to "Spain" becomes
        // "Travel\Spain". A top-level name like "Italy" is simply replaced by "Spain". The
        // duplicate check below runs on this combined name.
        p_name = i_gname.indexOf('\\') < 0 ? p_name : dirname(i_gname) + "\\" + p_name;
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        if (i_list.get(i_key) != null) {
            throw new pDuplicateNameException(
                    "A " + p_group.getHandlerCounters().getType() + " already exists with the same name: " + p_name);
        } // if
        // The rename is saved at once. If a duplicate was found above, nothing is changed or
        // saved.
        i_list.rename(p_group, p_name);
        save();
    } // method

    /**
     * Renames a group group within its list.
     * 
     * @param p_group
     *        The group that should be renamed.
     * @param p_name
     *        The new name, without any \ character. The parent folder of the current name is kept.
     */
    public synchronized void renameGroupGroup(pMediaDocumentGroupGroup p_group, String p_name) throws Exception {
        // Verifications
        if (p_name == null) {
            throw new Exception("A " + p_group.getHandlerCounters().getType() + " name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new Exception("A " + p_group.getHandlerCounters().getType() + " name cannot be empty");
        } // if
        if (p_name.indexOf('\\') >= 0) {
            throw new Exception("The new name is invalid: \\ characters are not allowed");
        } // if
        pMediaDocumentGroupGroupList i_list = p_group.m_parent;

        // Rename
        String i_gname = p_group.getName();
        // Same folder rule as renameGroup. For example, "Action\Old" renamed to "New" becomes
        // "Action\New". Here the duplicate check looks the name up directly, not through a
        // pGroupKey.
        p_name = i_gname.indexOf('\\') < 0 ? p_name : dirname(i_gname) + "\\" + p_name;
        if (i_list.get(p_name) != null) {
            throw new Exception(
                    "A " + p_group.getHandlerCounters().getType() + " already exists with the same name: " + p_name);
        } // if
        i_list.rename(p_group, p_name);
        save();
    } // method

    /**
     * Adds a new group playlist.
     * If a group playlist with the same name already exists, the function throws an exception.
     * 
     * @param p_name
     *        The name for the new group playlist.
     * @return
     *         the new document group group
     */
    public synchronized pMediaDocumentGroupGroup addNewGroupPlaylist(String p_name)
            throws Exception {
        // Verifications
        if (p_name == null) {
            throw new Exception("A group playlist name cannot be null");
        } // if
        if (!pString.isValid(p_name)) {
            throw new Exception("A group playlist name cannot be empty");
        } // if
        // Group playlists live in their own list, separate from the "playlists.groups" list used
        // by addNewPlaylistGroup.
        pMediaDocumentGroupGroupList i_list = (pMediaDocumentGroupGroupList) m_data_lists.get("group.playlists.medias");
        if (i_list.get(p_name) != null) {
            throw new Exception("A group playlist already exists with the same name: " + p_name);
        } // if

        // Add group
        pMediaDocumentGroupGroup i_group = i_list.newGroupGroup(p_name, null);
        // This method saves the library but fires no property change event.
        i_list.add(i_group, false);

        // Write
        save();

        // Return
        return i_group;
    } // method

    /**
     * Finds the metadata of an object of this library, finding its data too.
     * 
     * @return
     *         the task, or null if the object does not belong to this library
     */
    public pMediaLibrary_FutureTask findMetadata(Component p_component, pMediaLibrary_Object p_object, boolean p_user) {
        // This overload always asks the handler to find the object's data as well.
        return findMetadata(p_component, p_object, p_user, true);
    } // method

    /**
     * Finds the metadata of an object of this library.
     * 
     * @return
     *         the task, or null if the object does not belong to this library
     */
    public pMediaLibrary_FutureTask findMetadata(Component p_component, pMediaLibrary_Object p_object, boolean p_user,
            boolean p_find_data) {
        // An object with no library, or one belonging to another library, yields null, so the
        // handler only ever sees objects of this library.
        if (p_object == null) {
            return null;
        } // if
        if (p_object.getMediaLibrary() == null) {
            return null;
        } // if
        if (this != p_object.getMediaLibrary()) {
            return null;
        } // if
        return m_handler_findMetadata.findMetadata(p_component, p_object, p_user, p_find_data);
    } // method

    /**
     * @return
     *         true if the metadata of an object of this library can be found
     */
    public boolean canFindMetadata(pMediaLibrary_Object p_object, boolean p_user) {
        // The same ownership rule as findMetadata: any object not in this library gives false.
        if (p_object == null) {
            return false;
        } // if
        if (p_object.getMediaLibrary() == null) {
            return false;
        } // if
        if (this != p_object.getMediaLibrary()) {
            return false;
        } // if
        // Whether metadata can be found is decided by the object's list ID and the p_user flag
        // alone.
        return m_handler_findMetadata.canFindMetadata(p_object.getListID(), p_user);
    } // method

    /**
     * Finds one metadata value of an object of this library.
     * 
     * @return
     *         the value, or null if the object does not belong to this library
     */
    public String findMetadata(pMediaLibrary_Object p_object, String p_key) {
        // The same ownership rule applies: null is returned both for a foreign object and for a
        // value the handler does not find.
        if (p_object == null) {
            return null;
        } // if
        if (p_object.getMediaLibrary() == null) {
            return null;
        } // if
        if (this != p_object.getMediaLibrary()) {
            return null;
        } // if
        return m_handler_findMetadata.findMetadata(p_object, p_key);
    } // method

} // class
