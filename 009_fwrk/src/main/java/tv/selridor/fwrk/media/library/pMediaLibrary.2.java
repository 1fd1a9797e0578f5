package tv.selridor.fwrk.media.library;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;
import java.util.regex.Pattern;
import tv.selridor.fwrk.backup.pBackupManager;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Medias;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Movies;
import tv.selridor.fwrk.media.library.data.pTVShows_Episodes;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObjectCache;

/**
 * A library is a collection of medias
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
        pHasSimpleAccessControl, pHasLastModified {

    public static final ArrayList<String> TASK_VALUE_IDS = new ArrayList<String>();

    public static final ArrayList<String> TASK_VALUE_TECH_IDS = new ArrayList<String>();

    /**
     * Backup of this element will be stored in {@link #m_data_folder_next_backup}
     */
    private File m_data_folder_next_backup;

    private pMediaDocumentList m_music;

    private pMediaDocumentList m_movies;

    private pMovies_Movies m_movies_movies;

    private pMediaDocumentList m_homevideos;

    private pTVShows_Episodes m_tvshows;

    private pBooks_Medias m_books;

    private pMediaDocumentGroupList m_playlists;

    private Hashtable<String, pMediaLibrary_ObjectList> m_data_lists = new Hashtable<String, pMediaLibrary_ObjectList>();

    private static HashMap<String, pMediaLibrary> m_libraries;

    private static pObjectCache m_cache_libraries;

    public static pFilePersistentProperties OPTIONS;

    private pFilePersistentProperties m_props_local;

    public static final Pattern PATTERN_URL_TITLE;

    public static final Pattern PATTERN_URL_TITLE2;

    private static final String[] CUSTOM_THUMBS;

    private String m_owner_id;

    static {
        TASK_VALUE_TECH_IDS.add("resolve");
        TASK_VALUE_TECH_IDS.add("volume.name");
        TASK_VALUE_TECH_IDS.add("import.files.playlist.files");
        TASK_VALUE_TECH_IDS.add("import.files.imported");
        TASK_VALUE_TECH_IDS.add("import.folders.pictures.only");

        for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS) {
            // One entry per media list ID, e.g. list "a" gives "disabled.a".
            TASK_VALUE_TECH_IDS.add(new StringBuilder("disabled.").append(i_lid).toString());
        }

        TASK_VALUE_IDS.add("display.name");
        TASK_VALUE_IDS.add("description");
        TASK_VALUE_IDS.add("enabled");
        TASK_VALUE_IDS.add("folder");

        // Every technical ID is also a task value ID. The loop above must run first so the
        // "disabled." entries are copied too.
        for (String i_id : TASK_VALUE_TECH_IDS) {
            TASK_VALUE_IDS.add(i_id);
        }

        // Each job property name is cut to what follows the 21-character prefix
        // "object.(${ID}).value.", so a name like "object.(${ID}).value.x" adds "x". substring
        // only checks length, not content, so these names must really start with that prefix.
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS.getName().substring(
                "object.(${ID}).value.".length()));
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS.getName().substring(
                "object.(${ID}).value.".length()));
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS.getName().substring(
                "object.(${ID}).value.".length()));
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS.getName().substring(
                "object.(${ID}).value.".length()));

        // Cache of opened libraries
        m_libraries = new HashMap<String, pMediaLibrary>();
        m_cache_libraries = new pObjectCache("0", "Media Libraries") {
        };
        OPTIONS = pFilePersistentProperties.open(new StringBuilder(String.valueOf(pMediaLibrary.class.getName()))
                .append(".cfg").toString());
        // Cached libraries are removed once unlocked, but not for being obsolete.
        m_cache_libraries.setRemoveObsoleteObjects(false);
        m_cache_libraries.setRemoveUnlockedObjects(true);
        // Registered under the class name so the shared default cache can reach this cache.
        pObjectCache.getDefaultInstance().put(pMediaLibrary.class.getName(), m_cache_libraries);

        // Register string providers for library metadata
        pStringProviders.getDefaultInstance("metadata.book.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_books);
            }
        });
        pStringProviders.getDefaultInstance("metadata.episode.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_tvshows);
            }
        });
        pStringProviders.getDefaultInstance("metadata.homevideos.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_homevideos);
            }
        });
        pStringProviders.getDefaultInstance("metadata.image.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                // Looked up by key, so if no "pictures.medias" list is registered, null is passed
                // to the parent provider. The picture folder count uses the same list.
                return p_parent.toString(p_object.m_data_lists.get("pictures.medias"));
            }
        });
        pStringProviders.getDefaultInstance("metadata.movie.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                // Uses size() directly rather than the parent provider, so m_movies_movies must be
                // set before this is asked. The same applies to m_playlists below.
                return pString.toString(p_object.m_movies_movies.size());
            }
        });
        pStringProviders.getDefaultInstance("metadata.movieVideo.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_movies);
            }
        });
        pStringProviders.getDefaultInstance("metadata.musicVideo.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_music);
            }
        });
        pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_data_lists.get("pictures.medias"));
            }
        });
        pStringProviders.getDefaultInstance("metadata.playlist.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return pString.toString(p_object.m_playlists.size());
            }
        });
        pStringProviders.getDefaultInstance("metadata.songs.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_music);
            }
        });
        pStringProviders.getDefaultInstance("metadata.title", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                String i_title = pMediaLibraryConstants.PNAME_TITLE.getValue(p_object.getUserProperties());
                // Falls back to the folder name when no title property is set.
                return i_title != null ? i_title : p_object.getFolder().getName();
            }
        });
        pStringProviders.getDefaultInstance("metadata.track.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                // Each count must parse as a base-10 integer, or Integer.parseInt throws
                // NumberFormatException out of this provider. For example, counts "3", "5" and "2"
                // give "10".
                int i_music_tracks = Integer.parseInt(p_parent.toString(p_object.m_music), 10);
                int i_movies_tracks = Integer.parseInt(p_parent.toString(p_object.m_movies), 10);
                int i_tvshows_tracks = Integer.parseInt(p_parent.toString(p_object.m_tvshows), 10);
                long i_totel = i_music_tracks + i_movies_tracks + i_tvshows_tracks;
                return pString.toString(i_totel);
            }
        });
        pStringProviders.getDefaultInstance("metadata.video.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary p_object) {
                // Same sum as "metadata.track.count": music, movies and TV show counts added
                // together.
                int i_music_tracks = Integer.parseInt(p_parent.toString(p_object.m_music), 10);
                int i_movies_tracks = Integer.parseInt(p_parent.toString(p_object.m_movies), 10);
                int i_tvshows_tracks = Integer.parseInt(p_parent.toString(p_object.m_tvshows), 10);
                long i_totel = i_music_tracks + i_movies_tracks + i_tvshows_tracks;
                return pString.toString(i_totel);
            }
        });
        pStringProviders.getDefaultInstance("properties.content.summary", false)
                .addStringProvider(Object.class, new pStringProviders.pStringProvider<Object>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, Object p_object) {
                return pMediaLibrary.contentSummary(p_object);
            }
        });
        pStringProviders.getDefaultInstance("properties.content.summary", false)
                .addStringProvider(File.class, new pStringProviders.pStringProvider<File>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file) {
                // Only folders holding a library are summarized
                if (new File(p_file, "music-medias.mlb").exists()) {
                    pMediaLibrary i_library = null;
                    try {
                        // The library is opened with this provider as owner and closed in the
                        // finally block with the same owner. A failure while summarizing still
                        // releases it, and any Throwable is printed and gives null.
                        i_library = pMediaLibrary.openLibrary(p_file, this, true);
                        return p_parent.toString(i_library);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (i_library != null) {
                            pMediaLibrary.closeLibrary(i_library, this);
                        }
                    }
                }
                return null;
            }
        });

        // Group 1 is the title and group 2 a four-digit year. "Watch Foo (1999) online now" gives
        // "Foo" and "1999". The title group is greedy, so it takes everything up to the last year
        // in parentheses.
        PATTERN_URL_TITLE = Pattern.compile("Watch (.*) \\(([0-9]{4})\\) online.*");
        PATTERN_URL_TITLE2 = Pattern.compile("Watch (.*) instantly.*");
        // Entries come in pairs: even indexes hold a name suffix, and the odd index after each
        // holds its artwork folder, e.g. ".tags" goes with "artwork/tags/".
        CUSTOM_THUMBS = new String[] { ".genres", "artwork/genres/", ".tags", "artwork/tags/", ".authors",
                "artwork/authors/", ".artists", "artwork/artists/", ".actors", "artwork/actors/", ".models",
                "artwork/models/" };
    }

    /**
     * @param p_folder
     * @param p_props
     *            The properties of the library
     * @param p_props_local
     *            The properties of the library with exclusive value for this computer
     */
    protected pMediaLibrary(final File p_folder, final pFilePersistentProperties p_props, final pFilePersistentProperties p_props_local) {
        super(p_folder);

        // Register Options
        pConfigBooleanProperty i_boolean = pMediaLibraryConstants.PROP_LIBRARY_LIST_ENABLED;

        // Registers the list-enabled query once without a list ID, then once per list ID with that
        // ID as its argument.
        getConfigHandler().register(i_boolean.getName(), new pConfigHandler.pConfigPropertyQuery.pConfigBooleanPropertyQuery(i_boolean, null));
        for (String i_list_id : pMediaLibraryConstants.LISTIDS) {
            getConfigHandler().register(i_boolean.getName(i_list_id),
                    new pConfigHandler.pConfigPropertyQuery.pConfigBooleanPropertyQuery(i_boolean, new String[] { i_list_id }));
        }

        // Init props
        setComponentProperties(getDefaultComponentProperties());
        setUserProperties(p_props);
        m_props_local = p_props_local;

        // Init data object for new libraries
        if (getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_CREATED_BY) == null) {
            // No configuration property exist -> main configuration
            getConfigHandler().setBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_USE_FOLDER_AS_GROUP, "pictures.groups",
                    true);
            pMediaLibraryConstants.PROP_LIBRARY_CREATED_DATE.setValue(p_props, null, System.currentTimeMillis());
            getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_CREATED_BY, System.getProperty("user.name"));
        }
        // The opened date is rewritten on every construction.
        pMediaLibraryConstants.PROP_LIBRARY_OPENED_DATE.setValue(p_props, null, System.currentTimeMillis());

        String i_id = pMediaLibraryConstants.PROP_LIBRARY_ID.getValue(p_props);
        changeID(pPattern.replaceMinus(i_id, ""));
        // When no ID is stored, a random UUID is generated and persisted. Later opens then reuse
        // it instead of creating a new identity. The stored property keeps the UUID as generated,
        // while the in-memory ID goes through pPattern.replaceMinus.
        if (getID() == null) {
            // No previous ID registered, create new one
            i_id = UUID.randomUUID().toString();
            changeID(pPattern.replaceMinus(i_id, ""));
            p_props.setProperty(pMediaLibraryConstants.PROP_LIBRARY_ID, i_id);
        }

        // Writes the name back to the properties, keeping the stored value in step with getName().
        setName(pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(p_props));
        if (getName() != null) {
            p_props.setProperty(pMediaLibraryConstants.PROP_LIBRARY_NAME, getName());
        }

        // Listen to changes in name, file lock and configuration
        getUserProperties().addPropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME.getName(), m_listener_name);
        getUserProperties()
                .addPropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getName(), m_listener_filelock);

        getUserProperties().addPropertyChangeListener(m_listener_config);

        m_data_folder_next_backup = pBackupManager.getDefaultInstance().createNextBackupFolder(this);

        // The owner ID is built from the final ID, e.g. ID "abc" gives "$library-abc". It must
        // come after the ID is settled.
        m_owner_id = new StringBuilder("$library-").append(getID()).toString();
    }

    private PropertyChangeListener m_listener_name = new PropertyChangeListener() {

        @Override
        public void propertyChange(final PropertyChangeEvent p_event) {
            // Re-reads the name from the user properties rather than taking the event's new value.
            setName(pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(getUserProperties()));
        }
    };

    public long lastModified() {
        // A library counts as modified when its user properties file was.
        return getUserProperties().lastModified();
    }

    public void updated() {
    }

    /**
     * Resolve the thumbnail of a document from its artwork metadata.
     *
     * @param p_doc
     *            A document which thumbnail was found to be missing
     * @return The location of the artwork, or null if none is set
     */
    public File resolveMissingThumbnail(Object p_doc) {
        // Only documents and document groups are checked. Any other object, or an artwork value
        // that fails pString.isValid, gives null.
        if (p_doc instanceof pMediaDocument) {
            // Check the artwork metadata
            String i_artf = ((pMediaDocument) p_doc).getProperty("metadata.artwork");
            if (pString.isValid(i_artf)) {
                return pFileUtil.resolveFile(new File(i_artf));
            }
        }

        if (p_doc instanceof pMediaDocumentGroup) {
            // Check the artwork metadata
            String i_artf = ((pMediaDocumentGroup) p_doc).getProperty("metadata.artwork");
            if (pString.isValid(i_artf)) {
                return pFileUtil.resolveFile(new File(i_artf));
            }
        }
        return null;
    }

    @Override
    public File getDefaultBackdropFile() {
        return new File(getFolder(), "backdrop/0.jpg");
    }

    @Override
    public File getDefaultImageFile() {
        return new File(getFolder(), "image/0.jpg");
    }

    @Override
    public File getDefaultPosterFile() {
        return new File(getFolder(), "poster/0.jpg");
    }

    @Override
    public File getDefaultScreenshotFile() {
        return new File(getFolder(), "screenshot/0.jpg");
    }

    @Override
    public File getDefaultBannerFile() {
        return new File(getFolder(), "banner/0.jpg");
    }

    @Override
    public File getDefaultThumbnailFile() {
        // The file name comes from configuration and is resolved inside the library folder.
        return new File(getFolder(), getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_THUMBNAIL_FILENAME));
    }

    @Override
    public File[] getDefaultImageFiles() {
        // Only the backdrop is listed as a default image.
        return new File[] { getDefaultBackdropFile() };
    }
}
