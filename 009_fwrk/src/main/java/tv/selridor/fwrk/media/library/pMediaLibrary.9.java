package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pMediaFileDocumentType;
import tv.selridor.fwrk.document.file.pMovieFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pRadios_Medias;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Episodes;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.swing.util.service.pFileToMediaFilelist;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.event.util.pErrorEventHandlerUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * Media library stored in a folder. Files are routed into per-type lists (music, movies, home
 * videos, TV shows, radios, plus podcasts, books and pictures found by list ID in m_data_lists).
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
        pHasSimpleAccessControl, pHasLastModified {
    private pMediaDocumentList m_music;
    private pMediaDocumentList m_movies;
    private pMediaDocumentList m_homevideos;
    private pTVShows_Episodes m_tvshows;
    private pRadios_Medias m_radios;
    private Hashtable<String, pMediaLibrary_ObjectList> m_data_lists = new Hashtable<>();
    pHandler_Update m_handler_update = new pHandler_Update();

    private class pHandler_AddFiles {

        /**
         * Adds one file or folder. Files the pFileToMediaFilelist service expands are recursed
         * into before the lock is taken, so each resulting file is checked and typed on its own.
         * Every rejection returns quietly after reporting; nothing is thrown to the caller.
         */
        private void addFileImpl(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags) {
            if (pFilenameUtil.extensionMatches(p_file.getName(), ".ais")) {
                return;
            }

            if (pFilenameUtil.extensionMatches(p_file.getName(), ".cfg")) {
                // Ignore.
                return;
            }

            String i_fcontext = "Adding '" + p_file.getAbsolutePath() + "' file into library...";
            String i_scontext = "Adding '" + p_file.getName() + "' file into library...";
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", i_scontext);
            }
            // The status is fired before any validation, so listeners see every file attempted,
            // including rejected ones.
            p_transaction.getChangeSupport().firePropertyChange("notify.status", null, i_scontext);

            if (!p_file.canRead()) {
                pErrorEventHandlerUtil.addFileError(getErrorEventHandler(), p_file, i_fcontext, "File cannot be read");
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary", "Cannot add '", p_file.getName(), "' file into library... File cannot be read.");
                }
                return;
            }

            // Directories skip the size test because their length says nothing about their
            // content.
            if (!p_file.isDirectory() && p_file.length() < 1) {
                pErrorEventHandlerUtil.addFileError(getErrorEventHandler(), p_file, i_fcontext, "File is empty");
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary", "Cannot add '", p_file.getName(), "' file into library... File is empty.");
                }
                return;
            }

            // A non-null result from the "security.exception" provider means the file is rejected.
            // Only SecurityException values reach the error handler; other values are just logged.
            Object i_ex = pObjectProviders.getDefaultInstance("security.exception").toObject(p_file);
            if (i_ex != null) {
                if (i_ex instanceof SecurityException) {
                    getErrorEventHandler().addError((SecurityException) i_ex, i_fcontext, new Object[]{p_file});
                }
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary", "Cannot add '", p_file.getName(), "' file into library... File has safety issues: ", Objects.toString(i_ex));
                }
                return;
            }

            final boolean i_info = pStaticTraceImpl.isInfoEnabled();

            // A successful service result replaces the file entirely: the original is never added
            // itself, and an empty result adds nothing.
            pFileToMediaFilelist i_service_request = pFileToMediaFilelist.newInstance(p_file);
            if (i_service_request.invoke() && i_service_request.getResult() != null) {
                for (File i_doc : i_service_request.getResult()) {
                    addFileImpl(p_transaction, i_doc, p_metadata, p_flags);
                }
                return;
            }

            // The duplicate check, the type resolution and the list insertion run under the
            // library lock, so two threads cannot both judge the same file absent and add it
            // twice.
            synchronized (pMediaLibrary.this) {
                if (!canAddFile(p_transaction, p_file, p_flags)) {
                    return;
                }

                if (p_flags != null && p_flags.addPlaylistFiles() &&
                        pPlaylistFileDocumentType.getDefaultInstance().accept(p_file)) {
                    addPlaylistFile(p_file);
                    return;
                }

                String i_type = p_transaction.prepareStringMetaData(p_file, "metadata.type", p_metadata);
                // The first movie type is used as the canonical value written into i_type.
                final String i_type_movie = pMediaLibraryConstants.getTypesForMovieMedias()[0];

                // Precedence reads as ((no type and movie file) or plain video-files type), and
                // only when importVideosAsHomeVideos is set. Without the flag these files fall
                // through to the movie or TV show rules below.
                if ((!pString.isValid(i_type) && pMovieFileDocumentType.getDefaultInstance().accept(p_file) ||
                        pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.TYPES_VIDEO_FILES))
                        && p_flags != null && p_flags.importVideosAsHomeVideos()) {
                    i_type = "Home Video";
                }

                // Later assignments win, so a name yielding both title+year and show+episode ends
                // up as a TV show, not a movie.
                if (!pString.isValid(i_type) || pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForVideoMedias())) {
                    final String i_type_tvshow = pMediaLibraryConstants.getTypesForTVShowMedias()[0];

                    // A typeless media file defaults to movie unless it is a playlist. The
                    // filename checks below may still change that.
                    if (!pString.isValid(i_type) && pMediaFileDocumentType.getDefaultInstance().accept(p_file) &&
                            !pPlaylistFileDocumentType.getDefaultInstance().accept(p_file)) {
                        i_type = i_type_movie;
                    }

                    final String i_title = pMovies_Media.getDefaultTitle(p_file);
                    final String i_year = pMovies_Media.getDefaultYear(p_file);
                    final String i_tvshow = pTVShows_Episode.getDefaultTVShow(p_file);
                    final String i_ep = pTVShows_Episode.getDefaultEpisode(p_file);
                    final String i_epid = pTVShows_Episode.getDefaultEpisodeID(p_file);
                    if (pString.isValid(i_title) && pString.isValid(i_year)) {
                        i_type = i_type_movie;
                    }
                    if (pString.isValid(i_tvshow) && pString.isValid(i_ep)) {
                        i_type = i_type_tvshow;
                    }
                    if (pString.isValid(i_tvshow) && pString.isValid(i_epid)) {
                        i_type = i_type_tvshow;
                    }
                }

                // Last chance for files still untyped or generic video: movie files, DVD folders
                // and Blu-ray folders all count as movies.
                if (!pString.isValid(i_type) || pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForVideoMedias())) {
                    if (pMovieFileDocumentType.getDefaultInstance().accept(p_file)) {
                        i_type = i_type_movie;
                    } else if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file)) {
                        i_type = i_type_movie;
                    } else if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file)) {
                        i_type = i_type_movie;
                    }
                }

                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", i_scontext, " Type: ", i_type, "...");
                }

                // Each known type is gated by its list ID in the flags. A type matching none of
                // these groups passes the gate, but no branch below adds it.
                if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForMusicMedias())) {
                    if (!canAddType("music.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForMovieMedias())) {
                    if (!canAddType("movies.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForHomeVideoMedias())) {
                    if (!canAddType("homevideos.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForTVShowMedias())) {
                    if (!canAddType("tvshows.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPodcastMedias())) {
                    if (!canAddType("podcasts.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias())) {
                    if (!canAddType("books.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPictureFolders())) {
                    if (!canAddType("pictures.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForRadios())) {
                    if (!canAddType("radios.medias", p_flags)) {
                        return;
                    }
                }

                if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForMusicMedias())) {
                    m_music.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForMovieMedias())) {
                    m_movies.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForHomeVideoMedias())) {
                    m_homevideos.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForTVShowMedias())) {
                    m_tvshows.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPodcastMedias())) {
                    // Podcasts and books are only added when their list exists and is a
                    // pMediaDocumentList; otherwise the file is dropped silently.
                    final pMediaLibrary_ObjectList i_podcasts = m_data_lists.get("podcasts.medias");
                    if (i_podcasts instanceof pMediaDocumentList) {
                        ((pMediaDocumentList) i_podcasts).add(p_transaction, p_file, null, 0, p_metadata, i_type);
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias())) {
                    final pMediaLibrary_ObjectList i_books = m_data_lists.get("books.medias");
                    if (i_books instanceof pMediaDocumentList) {
                        ((pMediaDocumentList) i_books).add(p_transaction, p_file, null, 0, p_metadata, i_type);
                    }
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPictureFolders())) {
                    addPictureFolder(p_transaction, p_file, p_metadata, p_flags);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForRadios())) {
                    m_radios.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                } else if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForVideoMedias())) {
                    m_movies.add(p_transaction, p_file, null, 0, p_metadata, i_type);
                }

                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", i_scontext, " Type: ", i_type, "... Done.");
                }
            }
        }

        /**
         * Null flags allow every list.
         */
        private boolean canAddType(String p_list_id, pFlags_AddFiles p_flags) {
            if (p_flags == null) {
                return true;
            }
            return p_flags.isListIDEnabled(p_list_id);
        }

        /**
         * Returns true when the file should be added. With no flags or reImportFiles, every
         * existing entry for any of the file's drive variants is removed first, across all
         * document lists. Otherwise a file already present returns false, and the only change is
         * an image refresh.
         */
        private boolean canAddFile(pRunnable_MediaLibrary p_runnable, File p_file, pFlags_AddFiles p_flags) {
            final boolean i_info = pStaticTraceImpl.isInfoEnabled();

            File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
            if (p_flags == null || p_flags.reImportFiles()) {
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", p_file.getName(), "' file from library...");
                }
                for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                    if (i_list instanceof pMediaDocumentList) {
                        for (File i_file : i_files) {
                            String i_mid = ((pMediaDocumentList) i_list).indexOf(i_file);
                            if (i_mid != null) {
                                ((pMediaDocumentList) i_list).remove(p_runnable, i_file);
                            }
                        }
                    }
                }
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", p_file.getName(), "' file from library... Done.");
                }
                return true;
            }

            boolean i_found = false;
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library...");
            }
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentList) {
                    for (File i_file : i_files) {
                        String i_mid = ((pMediaDocumentList) i_list).indexOf(i_file);

                        if (i_mid != null) {
                            i_found = true;

                            // Refresh the image from a matching screenshot file next to the media.
                            final String i_fname = pFilenameUtil.removeExtension(p_file.getName());
                            // Screenshot lookup, e.g. "/v/Movie.avi" looks for
                            // "/v/=Html/SC_Movie.jpg".
                            File i_sc = new File(p_file.getParentFile(), "=Html/SC_" + i_fname + ".jpg");
                            if (i_sc.exists()) {
                                pMediaDocument i_doc = ((pMediaDocumentList) i_list).get(i_mid);
                                m_handler_update.downloadImageImage(i_doc, new pImageURIDocument(i_sc.toURI()));
                                ((pMediaDocumentList) i_list).updated(i_doc);
                            }

                            // Leaves only the drive-variant loop; i_found then stops the scan of
                            // the remaining lists.
                            break;
                        }
                    }
                }
                if (i_found) {
                    break;
                }
            }
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library... Done.");
            }
            return !i_found;
        }

        /**
         * All or nothing: a non-file entry or any entry not already in the library aborts without
         * creating the playlist. Media files must therefore be imported before playlists that
         * reference them. The playlist is named after the file without its extension.
         */
        private void addPlaylistFile(File p_file) {
            try {
                pDocument[] i_docs = pPlaylistFileDocumentType.parse(p_file);
                ArrayList<pMediaDocument> i_ids = new ArrayList<>(i_docs.length);
                for (pDocument i_doc : i_docs) {
                    if (!(i_doc instanceof pFileDocument)) {
                        return;
                    }
                    File i_file = ((pFileDocument) i_doc).getFile();
                    File[] i_files = pFileUtil.extrapolateFileDrive(i_file);
                    boolean i_found = false;
                    for (File i_efile : i_files) {
                        pMediaDocument i_mdoc = getMediaDocument(i_efile);
                        if (i_mdoc != null) {
                            i_ids.add(i_mdoc);
                            i_found = true;
                            break;
                        }
                    }
                    if (!i_found) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to add playlist: ", p_file.getAbsolutePath());
                        pStaticTraceImpl.error("MediaLibrary", "Cannot find file in library: ", i_file.getAbsolutePath());
                        return;
                    }
                }
                final pMediaDocumentGroup i_playlist = addNewPlaylist(pFilenameUtil.removeExtension(p_file.getName()), pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PUBLIC);
                for (pMediaDocument i_mdoc : i_ids) {
                    i_playlist.addElement(i_mdoc);
                }
            } catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", "Failed to import playlist file: ", p_file.getAbsolutePath(), ex);
                }
            }
        }

        /**
         * Builds a .url path under the library folder from episode metadata. Example, with
         * toFilename keeping the values unchanged: owner, show "lost", year "2004", season "1",
         * episode "3", title "Pilot", lang "en|fr", no provider gives "library/TV Shows/L/lost
         * (2004) # Season 1/lost - S1E3 Pilot-en-null.url".
         */
        private File prepareTVShowURLFile(pMediaLibrary p_library, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
            pBaseStringBuilder i_filename = new pBaseStringBuilder();
            String value = null;
            if (p_library.isOwnerID(pString.valueOf(p_metadata.get("metadata.library.owner"), null))) {
                i_filename.append("library/TV Shows");
            } else {
                i_filename.append("medias/TV Shows");
            }

            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.show"), null))) {
                i_filename.append('/');
                // Only ASCII letters get their own initial folder, upper-cased; any other first
                // character files under "#".
                char firstChar = value.charAt(0);
                if ('a' <= firstChar && firstChar <= 'z') {
                    i_filename.append((char) ('A' + firstChar - 'a'));
                } else if ('A' <= firstChar && firstChar <= 'Z') {
                    i_filename.append(firstChar);
                } else {
                    i_filename.append('#');
                }
                i_filename.append('/');

                pFilenameUtil.toFilename(i_filename, value);
            } else {
                // A missing show yields the folder "T/TVShow", and "TVShow" again in the file
                // name.
                i_filename.append("T/TVShow");
            }

            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.year"), null))) {
                i_filename.append(' ');
                i_filename.append('(');

                pFilenameUtil.toFilename(i_filename, value);

                i_filename.append(')');
            }

            // Season and episode default to "0", so these parts of the name are always present.
            i_filename.append(" # Season ");
            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.season"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            } else {
                i_filename.append("0");
            }

            i_filename.append('/');

            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.show"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            } else {
                i_filename.append("TVShow");
            }
            i_filename.append(" - S");
            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.season"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            } else {
                i_filename.append("0");
            }
            i_filename.append('E');
            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.tv.episode"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            } else {
                i_filename.append("0");
            }
            i_filename.append(' ');
            if (pString.isValid(value = pString.valueOf(p_metadata.get("metadata.title"), null))) {
                pFilenameUtil.toFilename(i_filename, value);
            }

            // Remove multi-language indication.
            value = pString.valueOf(p_metadata.get("metadata.lang"), null);
            if (pString.isValid(value)) {
                // Only the first '|'-separated language is kept, so multi-language values name a
                // single language.
                value = pStringTrimTokenizer.firstToken(value, '|');
            }
            if (pString.isValid(value)) {
                i_filename.append('-');
                pFilenameUtil.toFilename(i_filename, value);
            }

            // A missing provider is written as the literal text "null", so the provider suffix is
            // always present.
            value = pString.valueOf(p_metadata.get("metadata.provider"), "null");
            i_filename.append('-');
            pFilenameUtil.toFilename(i_filename, value);

            i_filename.append(".url");

            return new File(p_library.getFolder(), i_filename.toString());
        }
    }

}
