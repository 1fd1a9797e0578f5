/*
 * Utilities for media libraries. It covers a set of libraries keyed by folder, and "caution"
 * checks that flag documents, groups and group-groups by content rating or advisory. It also reads
 * whether lists are enabled from user properties or config, and writes artwork to JPG thumbnail
 * files. The caution checks nest: a group-group checks its groups, a group checks its documents,
 * and any hit returns true at once. saveArtworkToMediaFile picks the thumbnail path, then
 * saveArtworkToFile writes that file or deletes it.
 */
package tv.selridor.fwrk.media.library.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.document.file.pJPGFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.img.util.pImageSourceUtil;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_MissingFiles;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;

public class pMediaLibraryUtil {

	/**
	 * Libraries are keyed by folder, so adding a second library with the same folder replaces the
	 * first. A null library, or one with a null folder, is ignored by all three methods. The map
	 * is created on the first add.
	 */
	public static class pMediaLibraryList {
		private pHashMapUtil.pHashMap<File, pMediaLibrary> m_data_map;

		public void add(final pMediaLibrary p_library) {
			if (p_library == null) {
				return;
			}

			if (p_library.getFolder() == null) {
				return;
			}

			if (m_data_map == null) {
				m_data_map = new pHashMapUtil.pHashMap<>();
			}

			m_data_map.put(p_library.getFolder(), p_library);
		}

		public boolean contains(final pMediaLibrary p_library) {
			if (p_library == null) {
				return false;
			}

			if (p_library.getFolder() == null) {
				return false;
			}

			return m_data_map == null ? false : m_data_map.containsKey(p_library.getFolder());
		}

		public void remove(final pMediaLibrary p_library) {
			if (p_library == null) {
				return;
			}

			if (p_library.getFolder() == null) {
				return;
			}

			if (m_data_map != null) {
				m_data_map.remove(p_library.getFolder());
			}
		}

	}

	/**
	 * Constructor
	 */
	private pMediaLibraryUtil() {
	}

	/**
	 * Dispatches on the runtime type. Any other object, including null, is not flagged.
	 */
	public static boolean caution(final Object p_doc) {
		if (p_doc instanceof pMediaLibrary.pMediaDocument) {
			return caution((pMediaLibrary.pMediaDocument) p_doc);
		}
		if (p_doc instanceof pMediaLibrary.pMediaDocumentGroup) {
			return caution((pMediaLibrary.pMediaDocumentGroup) p_doc);
		}
		if (p_doc instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
			return caution((pMediaLibrary.pMediaDocumentGroupGroup) p_doc);
		}

		return false;
	}

	/**
	 * The rating is treated as a "|"-separated list, so "x|Caution" matches because case is
	 * ignored. The advisory must equal "explicit" as a whole, ignoring case.
	 */
	public static boolean caution(final pMediaLibrary.pMediaDocument p_doc) {
		{ // metadata.tv.content.rating
			final String i_rating = pStringProviders.<pMediaLibrary.pMediaDocument> getDefaultInstance("metadata.tv.content.rating", false).toString(p_doc);
			if (i_rating != null) {
				if (pString.listContainsIgnoreCase(i_rating, "caution", "|")) {
					return true;
				}
			}
		}
		{ // metadata.advisory
			final String i_advisory = pStringProviders.<pMediaLibrary.pMediaDocument> getDefaultInstance("metadata.advisory", false).toString(p_doc);
			if (i_advisory != null) {
				if (i_advisory.equalsIgnoreCase("explicit")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Picture groups and missing-files playlists are never flagged, even when their members would
	 * be.
	 */
	public static boolean caution(final pMediaLibrary.pMediaDocumentGroup p_doc) {
		if (p_doc instanceof pPictures_Group) {
			return false;
		}
		if (p_doc instanceof pPlaylists_Playlist_MissingFiles) {
			return false;
		}

		{ // metadata.tv.content.rating
			final String i_rating = pStringProviders.<pMediaLibrary.pMediaDocumentGroup> getDefaultInstance("metadata.tv.content.rating", false).toString(p_doc);
			if (i_rating != null) {
				if (pString.listContainsIgnoreCase(i_rating, "caution", "|")) {
					return true;
				}
			}
		}
		{ // metadata.advisory
			final String i_advisory = pStringProviders.<pMediaLibrary.pMediaDocumentGroup> getDefaultInstance("metadata.advisory", false).toString(p_doc);
			if (i_advisory != null) {
				if (i_advisory.equalsIgnoreCase("explicit")) {
					return true;
				}
			}
		}

		// Otherwise a group is flagged when any member document is flagged.
		for (final Object i_object : p_doc.values()) {
			if (i_object instanceof pMediaLibrary.pMediaDocument) {
				if (caution((pMediaLibrary.pMediaDocument) i_object)) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean caution(final pMediaLibrary.pMediaDocumentGroupGroup p_doc) {
		{ // metadata.tv.content.rating
			final String i_rating = pStringProviders.<pMediaLibrary.pMediaDocumentGroupGroup> getDefaultInstance("metadata.tv.content.rating", false).toString(p_doc);
			if (i_rating != null) {
				if (pString.listContainsIgnoreCase(i_rating, "caution", "|")) {
					return true;
				}
			}
		}
		{ // metadata.advisory
			final String i_advisory = pStringProviders.<pMediaLibrary.pMediaDocumentGroupGroup> getDefaultInstance("metadata.advisory", false).toString(p_doc);
			if (i_advisory != null) {
				if (i_advisory.equalsIgnoreCase("explicit")) {
					return true;
				}
			}
		}

		// Each child group is checked in turn, and so are the documents inside it.
		for (final Object i_object : p_doc.values()) {
			if (i_object instanceof pMediaLibrary.pMediaDocumentGroup) {
				if (caution((pMediaLibrary.pMediaDocumentGroup) i_object)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Holds prebuilt ID objects for the known list IDs so listEnabled can reuse them. An unknown
	 * ID gets a new object on each call.
	 */
	private static final HashMap<String, pDefaultHasID> LISTID_HASID = new HashMap<>(pMediaLibraryConstants.LISTIDS.length);

	static {
		for (final String i_id : pMediaLibraryConstants.LISTIDS) {
			LISTID_HASID.put(i_id, new pDefaultHasID(i_id));
		}
	}

	public static boolean listEnabled(final pMediaLibrary p_library, final String p_id) {
		if (p_library == null) {
			return false;
		}

		if (p_id == null) {
			return false;
		}

		final pDefaultHasID i_hasid = LISTID_HASID.get(p_id);
		return pMediaLibraryConstants.PROP_LIBRARY_LIST_ENABLED.getBoolean(p_library.getUserProperties(), i_hasid != null ? i_hasid : new pDefaultHasID(p_id));
	}

	/**
	 * These four read library config rather than user properties, and unlike listEnabled they need
	 * a non-null library.
	 */
	public static boolean listBooksAuthorsEnabled(final pMediaLibrary p_library) {
		return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_AUTHORS_ENABLED);
	}

	public static boolean listMoviesActorsEnabled(final pMediaLibrary p_library) {
		return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_ACTORS_ENABLED);
	}

	public static boolean listPicturesAuthorsEnabled(final pMediaLibrary p_library) {
		return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_AUTHORS_ENABLED);
	}

	public static boolean listPicturesModelsEnabled(final pMediaLibrary p_library) {
		return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_MODELS_ENABLED);
	}

	/**
	 * Artwork
	 */

	public static boolean saveArtworkToFile(final Map<String, Object> p_values, final File p_file) throws Throwable {
		// Returns false, and leaves the file alone, when there is no "metadata.artwork" key. A
		// pObject.NULL value deletes the file. Any other value is converted and saved as JPG. If
		// the conversion yields null, nothing is written but the result is still true.
		if (!p_values.containsKey("metadata.artwork")) {
			return false;
		}

		if (p_values.get("metadata.artwork") != pObject.NULL) {
			final pImageSource i_cover = pImageSourceUtil.getDefaultInstance().convert(p_values.get("metadata.artwork"), null);
			if (i_cover != null) {
				pImageDocument.save(i_cover.getImage(), p_file, pJPGFileDocumentType.getDefaultInstance());
			}
		} else {
			pFileUtil.getDefaultInstance().delete(p_file, false, false);
		}
		return true;
	}

	public static File saveArtworkToMediaFile(final Map<String, Object> p_values, final File i_file) {
		// For a regular file, the thumbnail goes into the "=Html" folder beside it. Its name is
		// "TN_" plus the file name, with the extension replaced by ".jpg". For example, "clip.mp4"
		// becomes "=Html/TN_clip.jpg", and "a.jpg" stays "=Html/TN_a.jpg".
		if (i_file.isFile()) {
			File i_thumb = null;

			final String i_name = i_file.getName();
			if (pFilenameUtil.extensionMatches(i_name, ".jpg")) {
				i_thumb = new File(i_file.getParent(), "=Html/TN_".concat(i_name));
			} else {
				i_thumb = new File(i_file.getParent(), pStringUtil.concat("=Html/TN_", i_name, 0, pFilenameUtil.indexOfExtension(i_name), ".jpg"));
			}

			// The path is returned even when saveArtworkToFile returned false because no artwork
			// key was present. A thrown error is logged and gives null.
			try {
				saveArtworkToFile(p_values, i_thumb);
				return i_thumb;
			} catch (final Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibrary", "Failed to save artwork file: ".concat(i_thumb.getAbsolutePath()));
				}
			}
			return null;
		}

		// Anything that is not a regular file, such as a folder or a missing path, takes its
		// artwork path from pMediaPlugin.getArtworkFile.
		final File i_thumb = pMediaPlugin.getArtworkFile(i_file);
		try {
			saveArtworkToFile(p_values, i_thumb);
			return i_thumb;
		} catch (final Throwable e) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibrary", "Failed to save artwork file: ".concat(i_thumb.getAbsolutePath()));
			}
		}

		return null;
	}

}
