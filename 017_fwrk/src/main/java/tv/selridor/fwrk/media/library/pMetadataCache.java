/*
 * Keeps a folder tree of metadata and artwork for media library objects and reads it back. The
 * static saveMetadata writes an object's text metadata through pMetadataLiteConfig and copies its
 * default image files into a per-object folder, and getMetadataFolder decides that folder from the
 * object's type and name. The lookup methods find that folder again, remember it on the object
 * under a value key, and load the text values and image files into a caller's map. The instance
 * methods use the root folder from configuration, so properties must be applied before they are
 * called.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_Object;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pPictures_Author;
import tv.selridor.fwrk.media.library.data.pPictures_Model;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pComplexObject;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMetadataCache extends pComplexObject {

	/** the trace prefix */
	public static final String TRACE_PREFIX = "MediaLibrary";

	/**
	 * 
	 * the property to setup the cache folder
	 * 
	 * @default the configuration folder followed by /metadata
	 * 
	 * @format String stating the cache folder for metadata, i.e. /tmp/.mylib
	 */
	public static final pConfigProperty PROP_CACHE_FOLDER = new pConfigProperty("metadata.cache.(${ID}).folder",
			pConfigUtil.getConfFolder().getAbsolutePath().concat("/metadata"), true, true, true, true);

	/**
	 * Root of the cache tree; it stays null until applyAnyProperties runs, and every instance
	 * method passes it on as the root.
	 */
	private File m_folder;

	@Override
	protected void applyAnyProperties() {
		// The parent's properties are applied first, so the configuration handler is ready before
		// the folder is read from it.
		super.applyAnyProperties();

		/* assign values */
		m_folder = new File(getConfigHandler().getString(PROP_CACHE_FOLDER));
	}

	/**
	 * True only when the ids string passes pString.isValid and indexOf returns 0 or less for both
	 * ":error" and ":null". For example, "123:error" gives index 3 and returns false, while "123"
	 * gives -1 for both and returns true.
	 */
	public static boolean hasMetadata(pMediaLibrary_Object p_obj) {
		String i_ids = (String) p_obj.getValue("async.metadata.ids");
		if (pString.isValid(i_ids) && i_ids.indexOf(":error") <= 0 && i_ids.indexOf(":null") <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a flat list that alternates async ID and value, such as [idA, valA, idB, valB], or
	 * null when no metadata type qualifies.
	 */
	protected static List<String> getAsyncMetadata(pMediaLibrary_Object p_obj) {
		/* prepare buff */
		ArrayList<String> i_metadata_to_save = null;

		/* search the grouping metadata */
		for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
			// Only writable, non-technical types whose values are Strings are collected;
			// findMetadata reads back the same selection.
			if (!i_type.isReadOnly() && !i_type.isTechnical() /* not and the only String values */
					&& i_type.getValueClass().equals(String.class)) {
				// An absent value is added as the null default, so IDs and values stay paired.
				String i_value = pString.valueOf(p_obj.getValue(i_type.getAsyncID()), null);
				/* create buff */
				if (i_metadata_to_save == null) {
					i_metadata_to_save = new ArrayList<String>();
				}
				/* add metadata to save */
				i_metadata_to_save.add(i_type.getAsyncID());
				i_metadata_to_save.add(i_value);
			}
		}
		/* yea, return value */
		return i_metadata_to_save;
	}

	/**
	 * Both instance overloads save under the configured root folder.
	 */
	public void saveMetadata(String p_type_name, pMediaLibrary_Object i_group, String p_name) {
		saveMetadata(m_folder, p_type_name, i_group, p_name, null);
	}

	public void saveMetadata(String p_type_name, pMediaLibrary_Object i_group, String p_name, String p_index_name) {
		saveMetadata(m_folder, p_type_name, i_group, p_name, p_index_name);
	}

	public static void saveMetadata(File p_root_folder, String p_type_name, pMediaLibrary_Object i_group,
			String p_name) {
		saveMetadata(p_root_folder, p_type_name, i_group, p_name, null);
	}

	/**
	 * An object is cached only if one of its default image files exists on disk or hasMetadata
	 * accepts it; otherwise nothing is written or logged.
	 */
	public static void saveMetadata(File p_root_folder, String p_type_name, pMediaLibrary_Object i_group,
			String p_name, String p_index_name) {
		/* check if we should cache */
		boolean i_save = false;

		/* check if save for this object */
		for (File i_file : i_group.getDefaultImageFiles()) {
			if (i_file.exists()) {
				i_save = true;
				/* yea, done */
				break;
			}
		}
		if (!i_save) {/* still nope, check it gotten metadata */
			if (hasMetadata(i_group)) {
				i_save = true;
			}
		}

		if (i_save) {
			/* show info */
			if (pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX, "Saving ", p_type_name, " ", p_name, " information...");
			}
			/* get the folder */
			File i_folder = getMetadataFolder(p_root_folder, i_group, p_index_name);
			if (i_folder == null) {
				/* no folder layout for this type */
				return;
			}

			/* init buff */
			File i_file;

			try {
				// A child path under the metadata folder is passed, so the folder itself is the
				// parent to be created.
				pUnix.createFileFolder(new File(i_folder, "foo"));
				/* save metadata */
				List<String> i_data = getAsyncMetadata(i_group);
				if (i_data != null) {
					/* save */
					pMetadataLiteConfig.setMetadata(i_folder, i_data.toArray(new String[0]));
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			/* save files, if any */
			if ((i_file = i_group.getDefaultBackdropFile()) != null && i_file.exists()) {
				try {
					pUnix.copyFile(i_file, new File(i_folder, "backdrop.jpg"));
				} catch (IOException | pFileNotFoundException | pIOException e) {
					e.printStackTrace();
				}
			}
			if ((i_file = i_group.getDefaultBannerFile()) != null && i_file.exists()) {
				try {
					pUnix.copyFile(i_file, new File(i_folder, "banner.jpg"));
				} catch (IOException | pFileNotFoundException | pIOException e) {
					e.printStackTrace();
				}
			}
			if ((i_file = i_group.getDefaultImageFile()) != null && i_file.exists()) {
				try {
					pUnix.copyFile(i_file, new File(i_folder, "image.jpg"));
				} catch (IOException | pFileNotFoundException | pIOException e) {
					e.printStackTrace();
				}
			}
			if ((i_file = i_group.getDefaultPosterFile()) != null && i_file.exists()) {
				try {
					pUnix.copyFile(i_file, new File(i_folder, "poster.jpg"));
				} catch (IOException | pFileNotFoundException | pIOException e) {
					e.printStackTrace();
				}
			}
			if ((i_file = i_group.getDefaultScreenshotFile()) != null && i_file.exists()) {
				try {
					pUnix.copyFile(i_file, new File(i_folder, "screenshot.jpg"));
				} catch (IOException | pFileNotFoundException | pIOException e) {
					e.printStackTrace();
				}
			}
			if ((i_file = i_group.getDefaultThumbnailFile()) != null && i_file.exists()) {
				try {
					pUnix.copyFile(i_file, new File(i_folder, "thumbnail.jpg"));
				} catch (IOException | pFileNotFoundException | pIOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public File getMetadataFolder(pMediaLibrary_Object i_obj) {
		return getMetadataFolder(m_folder, i_obj, null);
	}

	/**
	 * Builds root/Category/Index/Name. The index is p_index_name if given, otherwise the name's
	 * first character in upper case, or "#" when that is not A to Z. For example, an actor "brad"
	 * gives "/Actors/B/brad" and "2pac" gives "/Actors/#/2pac". The filename must not be empty,
	 * because substring(0, 1) would throw.
	 */
	private static File getMetadataFolder(File p_folder, pMediaLibrary_Object i_obj, String p_index_name) {
		if (i_obj instanceof pMovies_Actor) {
			String i_name = pFilenameUtil.toFilename(((pMovies_Actor) i_obj).getName());
			String fl = i_name.substring(0, 1).toUpperCase();
			if (fl.charAt(0) < 'A' || 'Z' < fl.charAt(0)) {
				fl = "#";
			}
			return new File(p_folder, pStringUtil.concat("/Actors/", p_index_name != null ? p_index_name : fl, "/", i_name));
		} else if (i_obj instanceof pPictures_Model) {
			String i_name = pFilenameUtil.toFilename(((pPictures_Model) i_obj).getName());
			String fl = i_name.substring(0, 1).toUpperCase();
			if (fl.charAt(0) < 'A' || 'Z' < fl.charAt(0)) {
				fl = "#";
			}
			return new File(p_folder, pStringUtil.concat("/Models/", p_index_name != null ? p_index_name : fl, "/", i_name));
		} else if (i_obj instanceof pPictures_Author) {
			String i_name = pFilenameUtil.toFilename(((pPictures_Author) i_obj).getName());
			String fl = i_name.substring(0, 1).toUpperCase();
			if (fl.charAt(0) < 'A' || 'Z' < fl.charAt(0)) {
				fl = "#";
			}
			return new File(p_folder, pStringUtil.concat("/Picture Authors/", p_index_name != null ? p_index_name : fl, "/",
					i_name));
		} else if (i_obj instanceof pBooks_Author) {
			String i_name = pFilenameUtil.toFilename(((pBooks_Author) i_obj).getName());
			String fl = i_name.substring(0, 1).toUpperCase();
			if (fl.charAt(0) < 'A' || 'Z' < fl.charAt(0)) {
				fl = "#";
			}
			return new File(p_folder, pStringUtil.concat("/Book Authors/", p_index_name != null ? p_index_name : fl, "/",
					i_name));
		} else if (i_obj instanceof pMovies_Movie) {
			// Movie folders add the additional name in brackets, e.g. "Alien (1979)" if toFilename
			// keeps the text.
			String i_name = pFilenameUtil.toFilename(pStringUtil.concat(((pMovies_Movie) i_obj).getName(), " (",
					((pMovies_Movie) i_obj).getAdditionalName(), ")"));
			String fl = i_name.substring(0, 1).toUpperCase();
			if (fl.charAt(0) < 'A' || 'Z' < fl.charAt(0)) {
				fl = "#";
			}
			return new File(p_folder, pStringUtil.concat("/Movies/", p_index_name != null ? p_index_name : fl, "/", i_name));
		} else if (i_obj instanceof pTVShows_Season) {
			String i_name = pFilenameUtil.toFilename(pStringUtil.concat(((pTVShows_Season) i_obj).getName(), " (",
					((pTVShows_Season) i_obj).getAdditionalName(), ")"));
			String fl = i_name.substring(0, 1).toUpperCase();
			if (fl.charAt(0) < 'A' || 'Z' < fl.charAt(0)) {
				fl = "#";
			}
			// A season folder adds the additional name twice; for name "Lost" and additional name
			// "2" it becomes "/TV Shows/L/Lost (2) # Season 2".
			return new File(p_folder, pStringUtil.concat("/TV Shows/", p_index_name != null ? p_index_name : fl, "/",
					i_name, " # Season ", ((pTVShows_Season) i_obj).getAdditionalName()));
		}
		return null;
	}

	/**
	 * A folder already stored on the object is returned without checking that it still exists. A
	 * folder worked out here uses the default first-letter index, never an index name, and is
	 * stored only if it exists, so a missing folder is looked up again on the next call.
	 */
	private File reuseMetadataFolder(Object i_obj) {
		/* check the argument */
		if (!(i_obj instanceof pMediaLibrary_Object)) {
			return null;
		}
		/* check the folder to reuse */
		Object i_folder = ((pMediaLibrary_Object) i_obj).getValue(VALUE_NAME_FOLDER);
		if (i_folder instanceof File) {
			return (File) i_folder;
		}

		/* check for a pre calculated folder */
		i_folder = getMetadataFolder((pMediaLibrary_Object) i_obj);
		if (i_folder != null && ((File) i_folder).exists()) {
			((pMediaLibrary_Object) i_obj).putValue(VALUE_NAME_FOLDER, i_folder);
			/* yea */
			return (File) i_folder;
		}

		/* ups, nope */
		return null;
	}

	private static final String VALUE_NAME_FOLDER = "cached-metadata-folder";

	/**
	 * Removes the stored folder so the next lookup works it out again, for example after the
	 * object's name changes.
	 */
	public static void clearReuseMetadataFolder(Object i_obj) {
		/* check the argument */
		if (!(i_obj instanceof pMediaLibrary_Object)) {
			return;
		}
		/* delete assignation */
		((pMediaLibrary_Object) i_obj).putValue(VALUE_NAME_FOLDER, null);
	}

	/**
	 * Returns null when no cache folder is found for the object.
	 */
	public String getMetadata(String p_id, Object i_obj) {
		/* init buff */
		File i_folder;

		/* get folder */
		if ((i_folder = reuseMetadataFolder(i_obj)) != null) {
			return pMetadataLiteConfig.getMetadata(i_folder, p_id, null);
		}

		/* nope */
		return null;
	}

	/**
	 * Returns how many text values were found, or 0 if there is no cache folder.
	 */
	public int findMetadata(pMediaLibrary_Object i_obj, HashMap<String, Object> i_metadata) {
		/* init buff */
		File i_folder;
		/* get folder */
		if ((i_folder = reuseMetadataFolder(i_obj)) != null) {
			return findMetadata(i_folder, i_metadata);
		}
		/* nope */
		return 0;
	}

	private static final String[] IMAGE_NAMES = new String[] { "backdrop", "banner", "image", "poster", "screenshot",
			"thumbnail" };

	/**
	 * Values are trimmed and stored under their async IDs; images are stored as File objects under
	 * their base name, e.g. "poster". Only text values count toward the return value. The log
	 * message looks at the whole map, so entries already there before the call also trigger it.
	 */
	private static int findMetadata(File i_folder, HashMap<String, Object> i_metadata) {
		if (i_folder.exists()) {
			/* init buff */
			int i_found = 0;

			/* search the grouping metadata */
			for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
				if (!i_type.isReadOnly() && !i_type.isTechnical() /* not and the only String values */
						&& i_type.getValueClass().equals(String.class)) {
					String i_aname = i_type.getAsyncID();
					String i_value = pMetadataLiteConfig.getMetadata(i_folder, i_aname, null);
					if (pString.isValid(i_value)) {
						i_value = pStringUtil.trim(i_value);
						i_metadata.put(i_aname, i_value);
						i_found++;
					}
				}
			}

			/* get default images */
			for (String i_img : IMAGE_NAMES) {
				File i_file = new File(i_folder, i_img.concat(".jpg"));
				if (i_file.exists()) {
					i_metadata.put(i_img, i_file);
				}
			}

			/* show info if found */
			if (i_metadata.size() > 0 && pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX, "Found metadata in local Metadata Cache...");
			}

			/* ok, done */
			return i_found;
		}
		// A missing folder adds nothing to the map.
		return 0;
	}
}
