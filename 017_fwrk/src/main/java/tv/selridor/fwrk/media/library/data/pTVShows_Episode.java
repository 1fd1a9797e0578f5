package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryHelper;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringFormat;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pTVShows_Episode extends pMediaDocumentWithImages {
	
	public static final List<pTVShows_Episode> OBJECTS_EMPTY_LIST = new ArrayList<>(0);

	/**
	 * Initialize the default string providers.
	 */
	static {
		
		/** The String Provider of the document thread information. */
		new pStringProviders.pDefaultStringProvider<pTVShows_Episode>("thread.name", pTVShows_Episode.class) {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pTVShows_Episode p_object) {
				Object i_show  = p_object.getValue("metadata.show");
				Object i_title = p_object.getValue("metadata.title");
				// Missing show or title values appear as "null" in the thread name.
				return new StringBuilder("TV Show '").append(i_show).append("' Episode '").append(i_title).append("'").toString();
			}
		}.register();
		
		/** The String Provider of the episode display title. */
		new pStringProviders.pDefaultStringProvider<pTVShows_Episode>("metadata.title.display", pTVShows_Episode.class) {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pTVShows_Episode p_object) {
				String i_svalue = pString.valueOf(p_object.getValue("metadata.title"), null);
				// A title that is missing, or that only repeats the file name, the episode number
				// or the episode ID, is not a real episode title, so the asynchronously fetched
				// title is shown instead; that may also be null.
				if (!pString.isValid(i_svalue) || !hasEpisodeTitle(p_object, i_svalue)) i_svalue = pString.valueOf(p_object.getValue("async.metadata.title"), null);
				return i_svalue;
			}
		}.register();
		
		/** The String Provider of the TV Show season display name. */
		new pStringProviders.pDefaultStringProvider<pTVShows_Episode>("metadata.season.display", pTVShows_Episode.class) {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pTVShows_Episode p_object) {
				String i_svalue = pStringProviders.getDefaultInstance("metadata.season", false).toString(p_object);
				// The excluded season value is shown as an empty string.
				if (pString.equals(i_svalue, pTVShows_Season.SEASON_EXCLUDES)) return "";
				return i_svalue;
			}
		}.register();
		
		/** The Object Provider of the TV Show Episode season posters. */
		pObjectProviders.getDefaultInstance("metadata.season.posters").addObjectProvider(pTVShows_Episode.class, new pObjectProviders.pObjectProvider<pTVShows_Episode>() {
			@Override
			public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pTVShows_Episode p_object) {
				return p_object.getSeasonPosters();
			}
		});
	}
	
	private pHandler_ObjectImages m_handler_season_posters;
	
	public pTVShows_Episode(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id) {
		super(p_parent, p_file, p_id);
		// Every episode is marked as having video when it is created.
		getMetadata().setHasVideo(true);
	}
	
	@Override
	public List<pMediaLibrary.pMediaDocument> getTwins() {
		pTVShows_Season i_season = getTVShowSeason(this);
		// Episodes with no season group have no twins and give null, not an empty list.
		return i_season != null ? pTVShows_Season.getSameEpisodes(i_season, this) : null;
	}
	
	@Override
	public boolean hasAudio() {
		return true;
	}
	
	@Override
	public boolean hasMusic() {
		return true;
	}
	
	private pSimpleList getSeasonPosters() {
		// The season poster handler is created on first use and reused afterwards.
		if (m_handler_season_posters == null) m_handler_season_posters = new pHandler_ObjectImages(this, "metadata.season.poster.uris");
		return m_handler_season_posters.getImages();
	}
	
	@Override
	public String getDefaultStringValue(pMediaUtil.METADATA_TYPE p_type, File p_file) {
		// Types not listed have no default here and give null.
		switch (p_type) {
			case SEASON: return getDefaultSeason(p_file);
			case TITLE: return getDefaultTitle(p_file);
			case TVSHOW: return getDefaultTVShow(p_file);
			case TVEPISODE: return getDefaultEpisode(p_file);
			case TVEPISODE_ID: return getDefaultEpisodeID(p_file);
			default: break;
		}
		return null;
	}
	
	public static boolean hasEpisodeTitle(pTVShows_Episode i_episode, String p_title) {
		// p_title must not be null. The title counts as an episode title only when it differs from
		// the file name, the episode number and the episode ID.
		if (p_title.equals(i_episode.getFile().getName())) return false;
		if (pString.fastEquals(pString.valueOf(i_episode.getValue("metadata.tv.episode"), null), p_title)) return false;
		if (pString.fastEquals(pString.valueOf(i_episode.getValue("metadata.tv.episode.id"), null), p_title)) return false;
		return true;
	}
	
	/**
	 * @param p_file the media file object.
	 * @return the TV show.
	 */
	public static String getDefaultTVShow(File p_file) {
		// File name patterns are tried first, then the patterns on the absolute path.
		String i_value = pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_TVSHOWS_EPISODE_FILENAME_PATTERNS, "tvshow");
		if (pString.isValid(i_value)) return i_value;
		return pMediaLibraryHelper.getDefaultValue_FromAbsolutePath(p_file, pMediaLibraryHelper.PROP_TVSHOWS_EPISODE_FULLPATH_PATTERNS, "tvshow");
	}
	
	/**
	 * @param p_file the media file object.
	 * @return the season number.
	 */
	public static String getDefaultSeason(File p_file) {
		String i_value = pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_TVSHOWS_EPISODE_FILENAME_PATTERNS, "season");
		if (pString.isValid(i_value)) return i_value;
		i_value = pMediaLibraryHelper.getDefaultValue_FromAbsolutePath(p_file, pMediaLibraryHelper.PROP_TVSHOWS_EPISODE_FULLPATH_PATTERNS, "season");
		if (pString.isValid(i_value)) return i_value;
		// An episode found in the file name without any season is placed in season "1"; with no
		// episode either, there is no default season.
		return pString.isValid(getDefaultEpisode(p_file)) ? "1" : null;
	}
	
	/**
	 * @param p_file the media file object.
	 * @return the episode number.
	 */
	public static String getDefaultEpisode(File p_file) {
		return pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_TVSHOWS_EPISODE_FILENAME_PATTERNS, "episode");
	}
	
	/**
	 * @param p_file the media file object.
	 *         
	 * @return the episode title.
	 */
	public static String getDefaultTitle(File p_file) {
		return pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_TVSHOWS_EPISODE_FILENAME_PATTERNS, "title");
	}
	
	/**
	 * @param p_file the media file object.
	 *         
	 * @return the episode ID.
	 */
	public static String getDefaultEpisodeID(File p_file) {
		return pMediaLibraryHelper.getDefaultValue(p_file, pMediaLibraryHelper.PROP_TVSHOWS_EPISODE_FILENAME_PATTERNS, "episodeid");
	}
	
	/**
	 * @param p_doc the source object for the file name.
	 * @param p_current the current file path or name, if any (it can be <code>null</code>).
	 * @param p_type the metadata type, like Movie, TV Episode or TV Clip (it can be <code>null</code>).
	 * @param p_title the metadata title, if any (if <code>null</code>, it is taken from the source object).
	 * @param p_tvshow the metadata TV show, if any (if <code>null</code>, it is taken from the source object).
	 * @param p_season the metadata season, if any (if <code>null</code>, it is taken from the source object).
	 * @param p_episode the metadata episode, if any (if <code>null</code>, it is taken from the source object).
	 * @return the file name, or <code>null</code> if p_doc is not an instance of pFileDocument or no name can be built.
	 */
	public static CharSequence getFilename(Object p_doc, String p_current, String p_type, String p_title, String p_tvshow, String p_season, String p_episode) {
		// If the source is not a file, leave right now.
		if (!(p_doc instanceof pFileDocument)) return null;
		
		// Get metadata values, if they are defined.
		if (!pString.isValid(p_type)) p_type = pStringProviders.getDefaultInstance("metadata.type", false).toString(p_doc);
		if (p_title == null)          p_title   = pStringProviders.getDefaultInstance("metadata.title", false).toString(p_doc);
		if (p_season == null)         p_season  = pStringProviders.getDefaultInstance("metadata.season", false).toString(p_doc);
		if (p_episode == null)        p_episode = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(p_doc);
		// Padded before use, so the name built below and the search for the episode in the current
		// file name both use the padded form.
		p_episode = pStringFormat.padSingleDigitInt(p_episode);
		
		if (p_tvshow == null)         p_tvshow  = pStringProviders.getDefaultInstance("metadata.show", false).toString(p_doc);
		
		// Only the directory part of the current path is kept; a bare name yields ".", which means
		// no directory.
		if (pString.isValid(p_current)) p_current = pFilenameUtil.dirname(p_current);
		if (pString.fastEquals(p_current, "."))   p_current = null;
		// Try to get the directory name from a different episode of the same season.
		if (!pString.isValid(p_current)) {
			p_current = "";
			if (p_doc instanceof pTVShows_Episode) {
				pMediaLibrary i_library = ((pTVShows_Episode)p_doc).getMediaLibrary();
				pMediaLibrary.pMediaDocumentGroup i_tvseason = i_library.getMediaDocumentGroup("tvshows.seasons", pTVShows_Season.getTVShowSeasonGroupKey((pTVShows_Episode)p_doc));
				if (i_tvseason != null) {
					for (Object i_obj : i_tvseason.getObjectList(i_tvseason.getListComparator())) {
			    		if (i_obj instanceof pTVShows_Episode && i_obj != p_doc) {
			    			File i_file = ((pTVShows_Episode)i_obj).getResolvedParentFile();
							if (i_file != null) {
								p_current = i_file.getAbsolutePath();
								break;
							}
			    		}
					}
				}
			}
		}
		
		// It can be a TV Episode video clip or a normal TV Episode file.
		if (pString.fastEquals(p_type, "TV Clip")) { // TV Episode portion or multiple episodes
			pStringBuilder i_sb = new pStringBuilder(); 
			if (pString.isValid(p_current))            {i_sb.append(p_current);i_sb.append(pFilenameUtil.separator(p_current));}
			                                   pFilenameUtil.toFilename(i_sb, p_tvshow);
			                                   i_sb.append(" # ");
			                                   pFilenameUtil.toFilename(i_sb, p_title);
			finishFilename(i_sb, p_doc, null); // The rest of the file is the same; FHD or HD and extension.
			return i_sb;
		}
		else if (pString.isValid(p_season) && pString.isValid(p_episode) && pString.isValid(p_tvshow)) { // TV Episode
			pStringBuilder i_sb = new pStringBuilder(); 
			if (pString.isValid(p_current))            {i_sb.append(p_current);i_sb.append(pFilenameUtil.separator(p_current));}
			                                   pFilenameUtil.toFilename(i_sb, p_tvshow);
			                                   i_sb.append(" # ");
			                                   pFilenameUtil.toFilename(i_sb, p_season);
			                                   i_sb.append('.');
			                                   pFilenameUtil.toFilename(i_sb, p_episode);
			                                   i_sb.append(' ');
			                                   pFilenameUtil.toFilename(i_sb, p_title);
			finishFilename(i_sb, p_doc, null); // The rest of the file is the same; FHD or HD and extension.
			return i_sb;
		}
		else if (pString.isValid(p_episode) && pString.isValid(p_tvshow)) { // TV Episode
			pStringBuilder i_sb = new pStringBuilder(); 
			if (pString.isValid(p_current))            {i_sb.append(p_current);i_sb.append(pFilenameUtil.separator(p_current));}
			                                   pFilenameUtil.toFilename(i_sb, p_tvshow);
			                                   i_sb.append(" # ");
			                                   pFilenameUtil.toFilename(i_sb, p_episode);
			                                   i_sb.append(' ');
			                                   pFilenameUtil.toFilename(i_sb, p_title);
			finishFilename(i_sb, p_doc, null); // The rest of the file is the same; FHD or HD and extension.
			return i_sb;
		}
		else if (pString.isValid(p_episode)) { // Update the episode portion of the file.
			String i_name = ((pFileDocument)p_doc).getFile().getName();
			int i_pos = i_name.indexOf(p_episode);
			if (i_pos >= 0) {
				pStringBuilder i_sb = new pStringBuilder();
				if (pString.isValid(p_current))            {i_sb.append(p_current);i_sb.append(pFilenameUtil.separator(p_current));}
				i_sb.append(i_name, 0, i_pos);
				                                       pFilenameUtil.toFilename(i_sb, p_episode);
				                                       i_sb.append(" - "); // "s01e02 - episode name.mp4"
				                                       pFilenameUtil.toFilename(i_sb, p_title);
				finishFilename(i_sb, p_doc, i_name); // The rest of the file is the same; FHD or HD and extension.
				return i_sb;
			}
		}
		// Reached when no branch can build a name.
		return null;
	}
	
	/**
	 * Appends the quality marker and the extension, taken from p_name when given, else from the
	 * document's file name.
	 */
	private static void finishFilename(pStringBuilder i_sb, Object p_doc, String p_name) {
		// The rest of the file
		String i_name  = p_name != null ? p_name : ((pFileDocument)p_doc).getFile().getName();
		boolean i_fhd = pBooleanUtil.convert(((pFileDocument)p_doc).getValue("metadata.video.fhd"), false);
		boolean i_hd  = pBooleanUtil.convert(((pFileDocument)p_doc).getValue("metadata.video.hd"), false);
		// Add the FHD/HD marker and the file extension of the original filename.
		int i_ext = pFilenameUtil.indexOfExtension(i_name);
		// FHD takes precedence over HD; at most one marker is added.
		if      (i_fhd) i_sb.append("-FHD");
		else if (i_hd)  i_sb.append("-HD");
		// The extension is copied only when its index is past 0.
		if (i_ext > 0)  i_sb.append(i_name, i_ext, i_name.length());
	}
	
	/**
	 * @param p_episode the document object.
	 * @return the episode number.
	 */
	public static int getEpisodeNumber(pTVShows_Episode p_episode) {
		if (p_episode == null) return 0;
		String i_value  = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(p_episode);
		if (i_value == null) return 0;
		// Unparseable text yields -1, which is logged and mapped to 0, the same value returned for
		// a null episode.
		int    i_result = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
		if (i_result < 0) {
			if (pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("FileDocument", "Incorrect episode number: ", i_value);
			return 0;
		}
		return i_result;
	}
	
	/**
	 * @param p_episode the document object.
	 * @return the TV shows season document group associated to the episode.
	 */
	public static pTVShows_Season getTVShowSeason(pTVShows_Episode p_episode) {
		if (p_episode == null) return null;
		pMediaLibrary.pMediaDocumentGroup i_tvseason = p_episode.getMediaLibrary().getMediaDocumentGroup("tvshows.seasons", pTVShows_Season.getTVShowSeasonGroupKey(p_episode));
		// A group stored under this key that is not a season gives null.
		return i_tvseason instanceof pTVShows_Season ? (pTVShows_Season)i_tvseason : null;
	}
}
