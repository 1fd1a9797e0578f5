/*
 * Builds a song's suggested storage path from its metadata and derives default metadata from file
 * and folder names. getFilename takes artist, title, album, album artist and track from its
 * arguments, or else from the "metadata.*" string providers. It then picks a folder: the caller's
 * current path, the folder of another song in the same album group, or a fixed fallback root.
 * Finally it joins the parts with " # " separators and keeps the original extension. The static
 * getDefault* methods read fields from the file name or the parent folder name through the pattern
 * properties of pMediaLibraryHelper, and getDefaultStringValue picks one of them by metadata type.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryHelper;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringFormat;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMusic_Song extends pMediaLibrary.pMediaDocument {
	public pMusic_Song(final pMediaLibrary.pMediaDocumentList p_parent, final File p_file, final String p_id) {
		super(p_parent, p_file, p_id);
	}

    public void playingStopped(long p_time) {
    }

    /**
     * Songs report both audio and music content unconditionally.
     */
    public boolean hasAudio() {
        return true;
    }

    public boolean hasMusic() {
        return true;
    }

    /**
     * Returns null when p_doc is not a pFileDocument, or when album, artist or title cannot be
     * found. A null argument means "look it up on the document".
     */
    public static CharSequence getFilename(final Object p_doc, String p_current, String p_artist, String p_title, String p_album, String p_albumArtist, String p_track) {
        if (!(p_doc instanceof pFileDocument)) {
            return null;
        }

        if (p_artist == null) {
            p_artist = pStringProviders.getDefaultInstance("metadata.artist", false).toString(p_doc);
        }
        if (!pString.isValid(p_artist)) {
            p_artist = null;
        }

        if (p_title == null) {
            p_title = pStringProviders.getDefaultInstance("metadata.title", false).toString(p_doc);
        }
        if (!pString.isValid(p_title)) {
            p_title = null;
        }

        if (p_album == null) {
            p_album = pStringProviders.getDefaultInstance("metadata.album", false).toString(p_doc);
        }
        if (!pString.isValid(p_album)) {
            p_album = null;
        }

        if (p_albumArtist == null) {
            p_albumArtist = pStringProviders.getDefaultInstance("metadata.albumArtist", false).toString(p_doc);
        }
        // The album artist is converted to filename form before it is used in folder names, so the
        // prefix check further down compares against the converted text.
        if (pString.isValid(p_albumArtist)) {
            p_albumArtist = pFilenameUtil.toFilename(p_albumArtist);
        }
        if (!pString.isValid(p_albumArtist)) {
            p_albumArtist = null;
        }

        if (p_track == null) {
            p_track = pStringProviders.getDefaultInstance("metadata.track", false).toString(p_doc);
        }
        // Keep only the track number of a "track/total" value
        if (p_track != null && p_track.indexOf('/') > 0) {
            // Only the characters before the slash are parsed, so "7/12" yields 7. A value
            // starting with '/' fails the > 0 test and is left unchanged.
            p_track = pString.toString(pIntegerUtil.parseInt(p_track, 0, p_track.indexOf('/'), 10, 1));
        }
        p_track = pStringFormat.padSingleDigitInt(p_track);

        if (pString.isValid(p_current)) {
            // p_current is an existing file path, so only its directory is kept.
            p_current = pFilenameUtil.dirname(p_current);
            
            if (pString.fastEquals(p_current, ".")) {
                p_current = null;    
            } else if (p_albumArtist != null && p_album != null) {
                String i_dirname = pFilenameUtil.basename(p_current);
                // If the folder is not already named "<albumArtist> # ...", a sibling folder under
                // the same parent is used instead. For example, a current path of
                // "D:\Music\X\a.mp3" with artist "A" and album "B" becomes "D:\Music\A # B\".
                // Backslashes are appended whatever separator the path uses.
                if (!pString.startsWithAnd(i_dirname, p_albumArtist, " #")) {
                    final pBaseStringBuilder i_n = new pBaseStringBuilder();
                    pFilenameUtil.dirname(i_n, p_current, 0, p_current.length());
                    i_n.append('\\');
                    i_n.append(p_albumArtist);
                    i_n.append(" # ");
                    pFilenameUtil.toFilename(i_n, p_album);
                    i_n.append('\\');
                    p_current = i_n.toString();
                }
            }
        }

        if (pString.fastEquals(p_current, ".")) {
            p_current = null;
        }
        if (pString.isValid(p_current)) {
            // A trailing separator is added so the file name can be appended directly later.
            if (!p_current.endsWith("/") && !p_current.endsWith("\\")) {
                p_current = p_current + pFilenameUtil.separator(p_current);
            }
        } else {
            // With no usable folder, the prefix stays empty unless both album and album artist are
            // known.
            p_current = "";
            if (p_albumArtist != null && p_album != null) {
				final Object i_doc = p_doc;
				if (i_doc instanceof pMusic_Song) {
                    // Reuse the folder of another song of the same album
                    final pMediaLibrary i_library = ((pMusic_Song) i_doc).getMediaLibrary();
                    final pMediaLibrary.pMediaDocumentGroup i_album = i_library.getMediaDocumentGroup("music.albums", pMusic_Album.getMusicAlbumGroupKey((pMusic_Song) i_doc));
					if (i_album != null) {
						for (final Object i_obj : i_album.getObjectList(i_album.getListComparator())) {
							// The song itself is skipped. The first other song in the group's
							// sorted order that has a resolved parent folder supplies the path.
							if (i_obj instanceof pMusic_Song && i_obj != i_doc) {
								final File i_file = ((pMusic_Song) i_obj).getResolvedParentFile();
								if (i_file != null) {
									p_current = i_file.getAbsolutePath();
									p_current = p_current + pFilenameUtil.separator(p_current);
									break;
								}
							}
						}
					}
                }

                // If no sibling folder was found, the path falls back to
                // root\<albumArtist>\<albumArtist> # <album>\ under a fixed misc root.
                if (!pString.isValid(p_current)) {
                    final pBaseStringBuilder i_n = new pBaseStringBuilder();

                    i_n.append("C:\\Music\\=Misc\\");
                    i_n.append(p_albumArtist);
                    i_n.append('\\');
                    i_n.append(p_albumArtist);
                    i_n.append(" # ");
                    pFilenameUtil.toFilename(i_n, p_album);
                    i_n.append('\\');
                    p_current = i_n.toString();
                }
            }
        }

        // A name is produced only when album, artist and title are all known; otherwise the method
        // returns null, even if a folder was computed.
        if (p_album != null && p_artist != null && p_title != null) {
            final pStringBuilder i_result = new pStringBuilder();
            if (pString.isValid(p_current)) {
                i_result.append(p_current);
            }

            final String i_name = ((pFileDocument) p_doc).getFile().getName();
            // The tail of the original name from this index is copied unchanged. No extension is
            // appended when the index is 0 or less.
            final int i_ext = pFilenameUtil.indexOfExtension(i_name);

            // Compilations are named "12 # Artist # Title.ext" with the track first. Other albums
            // are named "Artist # 12 - Title.ext". The track part is left out when it is not
            // valid.
            if (pString.fastEquals(p_albumArtist, "Various Artists")) {
                if (pString.isValid(p_track)) {
                    pFilenameUtil.toFilename(i_result, p_track);
                    i_result.append(" # ");
                }
                pFilenameUtil.toFilename(i_result, p_artist);
                i_result.append(" # ");
                pFilenameUtil.toFilename(i_result, p_title);
                if (i_ext > 0) {
                    i_result.append(i_name, i_ext, i_name.length());
                }
            } else {
                pFilenameUtil.toFilename(i_result, p_artist);
                i_result.append(" # ");
                if (pString.isValid(p_track)) {
                    pFilenameUtil.toFilename(i_result, p_track);
                    i_result.append(" - ");
                }

                pFilenameUtil.toFilename(i_result, p_title);
                if (i_ext > 0) {
                    i_result.append(i_name, i_ext, i_name.length());
                }
            }
            return i_result;
        }

        return null;
    }

    /**
     * Metadata types other than these five return null.
     */
    public String getDefaultStringValue(final pMediaUtil.METADATA_TYPE p_type, final File p_file) {
        switch (p_type) {
            case ALBUM:
                return getDefaultAlbum(p_file);
            case ALBUMARTIST:
                return getDefaultAlbumArtist(p_file);
            case ARTIST:
                return getDefaultArtist(p_file);
            case TITLE:
                return getDefaultTitle(p_file);
            case TRACK:
                return getDefaultTrack(p_file);
        }
        return null;
    }

    /**
     * The artist is looked up in the file name first, then in the parent folder name, accepting
     * either an "artist" or "albumArtist" field there.
     */
    public static String getDefaultArtist(final File p_file) {
        if (p_file == null) {
            return null;
        }
        final String i_value = pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_MUSIC_SONG_FILENAME_PATTERNS, "artist");
        if (i_value != null) {
            return i_value;
        }

        return pMediaLibraryHelper.getDefaultValue(p_file.getParent(), pMediaLibraryHelper.PROP_MUSIC_SONG_FILENAME_PATTERNS, "artist", "albumArtist");
    }

    /**
     * Unlike the artist, album and album artist lookups, this one has no null check and passes
     * p_file straight to the helper.
     */
    public static String getDefaultTitle(final File p_file) {
        return pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_MUSIC_SONG_FILENAME_PATTERNS, "title");
    }

    public static String getDefaultAlbumArtist(final File p_file) {
        if (p_file == null) {
            return null;
        }
        // The album artist comes only from the parent folder name, matched with the folder-name
        // patterns.
        return pMediaLibraryHelper.getDefaultValue(p_file.getParent(), pMediaLibraryHelper.PROP_MUSIC_SONG_FOLDERNAME_PATTERNS, "artist", "albumArtist");
    }

    public static String getDefaultAlbum(final File p_file) {
        if (p_file == null) {
            return null;
        }
        // The album is the folder pattern's "title" or "album" field of the parent folder.
        return pMediaLibraryHelper.getDefaultValue(p_file.getParent(), pMediaLibraryHelper.PROP_MUSIC_SONG_FOLDERNAME_PATTERNS, "title", "album");
    }

    public static String getDefaultTrack(final File p_file) {
        // The track is read from the file name pattern's "track" field and, like the title, has no
        // null guard.
        return pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_MUSIC_SONG_FILENAME_PATTERNS, "track");
    }
}
