/*
 * Serves a UPnP ContentDirectory over the media libraries: browse maps a slash-separated object ID
 * to DIDL-Lite containers and items, and each item points at the library's HTTP play URLs. Object
 * IDs take the form library/list/id. "0" lists the libraries, a bare library ID lists its category
 * folders, a category lists its sub-lists, and a list or group lists its members. A "-" suffix on
 * the list or id segment picks one letter or month bucket, which append and appendHomeVideos
 * create when a list holds more than 64 entries. addVideo, addSong, createMusicTrack and
 * createPhoto build resources from the static MIME and protocol tables and cache built items on
 * the document; every request runs as the one static DLNA user and session.
 */
package tv.selridor.fwrk.media.dlna;

import java.awt.Dimension;
import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Protocol;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.PhotoAlbum;
import org.fourthline.cling.support.model.container.StorageFolder;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.Movie;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.support.model.item.MusicVideoClip;
import org.fourthline.cling.support.model.item.Photo;
import org.seamless.util.MimeType;
import org.w3c.dom.Document;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.media.data.util.pMetadataUtil;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pBooks_Genre;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pBooks_Tag;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Movie;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer;
import tv.selridor.fwrk.media.library.pTheaterView;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pTextIndexer;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * The base class exposes browse and search as the ContentDirectory actions; this class overrides
 * browse and leaves search to the base implementation.
 */
public class pDirectoryService extends AbstractContentDirectoryService
{

	/**
	 * Tag passed to pStaticTraceImpl on every error this class logs, so DLNA failures can be
	 * picked out of the trace.
	 */
	public static final String TRACE_PREFIX = "DLNA";

	/**
	 * Parser used by returnResult for non-empty results; it swaps in a plain JAXP transformer for
	 * the DOM-to-string step.
	 */
	private static class pDIDLParser extends DIDLParser
	{
		/**
		 * Serialises the DIDL DOM through a fresh default Transformer. A new factory and
		 * transformer are made per call, so calls from concurrent browses share no transformer
		 * state.
		 */
		protected String documentToString(final Document document, final boolean omitProlog) throws Exception
		{
			final TransformerFactory transFactory = TransformerFactory.newInstance();
			final Transformer transformer = transFactory.newTransformer();
			// With omitProlog set, the output carries no XML declaration and is encoded as UTF-8;
			// otherwise the transformer's defaults apply.
			if(omitProlog)
			{
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			}
			final StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		}
	}

	/**
	 * DLNA extra fields for AAC audio, used verbatim as the fourth field of the protocol info
	 * below; the JPEG, PNG, GIF and MP3 profiles follow the same pattern.
	 */
	private static final String PROFILE_AAC_ISO = "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";

	/**
	 * Protocol info pairing HTTP GET, any network and the MIME type with the profile;
	 * PROTOCOL_INFOS maps both audio/mp4 and audio/x-m4a to this one.
	 */
	private static final ProtocolInfo PROTOCOLINFO_AAC_ISO = new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/mp4", PROFILE_AAC_ISO);

	private static final String PROFILE_JPEG_LRG = "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";

	private static final ProtocolInfo PROTOCOLINFO_JPEG_LRG = new ProtocolInfo(Protocol.HTTP_GET, "*", "image/jpeg", PROFILE_JPEG_LRG);

	private static final String PROFILE_PNG_LRG = "DLNA.ORG_PN=PNG_LRG;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";

	private static final ProtocolInfo PROTOCOLINFO_PNG_LRG = new ProtocolInfo(Protocol.HTTP_GET, "*", "image/png", PROFILE_PNG_LRG);

	private static final String PROFILE_GIF_LRG = "DLNA.ORG_PN=GIF_LRG;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";

	private static final ProtocolInfo PROTOCOLINFO_GIF_LRG = new ProtocolInfo(Protocol.HTTP_GET, "*", "image/gif", PROFILE_GIF_LRG);

	private static final String PROFILE_MP3 = "DLNA.ORG_PN=MP3;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";

	/**
	 * Advertised as audio/mp3 although the static block stores it under the audio/mpeg key, so
	 * files detected as audio/mpeg go out with this MIME string.
	 */
	private static final ProtocolInfo PROTOCOL_INFO_MP3 = new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/mp3", PROFILE_MP3);

	/**
	 * MP4 video carries "*" in place of a DLNA profile string.
	 */
	private static final ProtocolInfo PROTOCOL_INFO_MP4 = new ProtocolInfo(Protocol.HTTP_GET, "*", "video/mp4", "*");

	/**
	 * Photo list given to each PhotoAlbum built by add(Object); the album's photos are listed only
	 * when that album ID is browsed.
	 */
	private static final ArrayList<Photo> PHOTOS_EMPTY_LIST = new ArrayList<Photo>();

	/**
	 * Key, on each media document, that holds the play-session ID of the DIDL item cached for it
	 * ("$tmp.didl"); addVideo, addSong and createMusicTrack read and write it.
	 */
	private static final String NAME_TEMP_DIDL = "$tmp.".concat("didl");

	/**
	 * Content serialised by returnResult when firstResult is past the end of the result.
	 */
	private static final DIDLContent EMPTY_DIDL = new DIDLContent();

	/**
	 * The single registered user that every DLNA request acts as; pRegisteredUser.isPrivate checks
	 * against it decide which libraries are hidden.
	 */
	private static final pRegisteredUser m_data_user = new pRegisteredUser(null, "98796189-0c77-4c21-ab46-df60991bd3b7", "dlna",
			"DLNA Default Client");

	/**
	 * Session that owns every play session and resource URL created here; its ID replaces the
	 * "rose" token in play URLs. The static block registers it with the HTTP viewer.
	 */
	public static final pHTTPUserSession m_data_session = new pHTTPUserSession(m_data_user, -1L);

	/**
	 * Random per-run value appended to media URLs as the cookie-SID query parameter.
	 */
	public static final String m_csid = UUID.randomUUID().toString();

	/**
	 * Host name written into every generated URL; if the viewer returns no valid Wi-Fi address,
	 * the static block sets it to "localhost". It is public and mutable, so later changes affect
	 * URLs built afterwards.
	 */
	public static String m_host = pMediaLibraryHTTPViewer.getWifiHostAddress();

	/**
	 * MIME string to parsed MimeType, filled once from the file-response extension table;
	 * getMimeType reuses these instances.
	 */
	private static final HashMap<String, MimeType> MIMES = new HashMap<String, MimeType>();

	/**
	 * Maps a MIME type to the protocol info to advertise; a type with no entry makes the item
	 * builders skip the file.
	 */
	private static final HashMap<MimeType, ProtocolInfo> PROTOCOL_INFOS = new HashMap<MimeType, ProtocolInfo>();

	/**
	 * Filter deciding which files in a picture folder become Photo items.
	 */
	private static final pWebImageFileDocumentType FILETYPE = pWebImageFileDocumentType.getDefaultInstance();

	/**
	 * "-A" through "-Z", appended to a container ID to form the ID of a letter bucket in append.
	 */
	private static final String[] SLASH_LETTERS = new String[26];

	/**
	 * Separator between a list or group ID and a bucket name, e.g. "music.albums-A"; addList,
	 * browseLibrary and append split on its first occurrence.
	 */
	private static final String LETTER_SEP = "-";

	/**
	 * Order matters here: MIMES must be filled before PROTOCOL_INFOS is keyed by its entries, and
	 * the session is registered before any request can build play sessions for it.
	 */
	static
	{
		// Index 0 gives "-A" and index 25 gives "-Z"; append uses the same index for its letters
		// array.
		for(int i = 0; i < 26; i++)
		{
			SLASH_LETTERS[i] = LETTER_SEP.concat(String.valueOf((char)('A' + i)));
		}

		// Registers the shared DLNA session with the HTTP viewer, so the play and resource URLs
		// carrying its ID are served.
		pMediaLibraryHTTPViewer.onCreateUserSession(null, m_data_session);

		{
			// A failure while reading the extension table is printed and leaves MIMES with
			// whatever was stored before it; class initialisation still completes.
			try
			{
				for(final CharSequence i_key : pHTTPRequestHandler_FileResponse.getMimeTypeExtensions())
				{
					final String i_mime = pHTTPRequestHandler_FileResponse.getMimeTypeByExtension(i_key.toString(), null);
					// Extensions with no known MIME type are skipped; several extensions sharing a
					// MIME type collapse to one key.
					if(i_mime != null)
					{
						MIMES.put(i_mime, MimeType.valueOf(i_mime));
					}
				}
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}

		// Keys are the MimeType instances from MIMES, which getMimeType hands back, so its lookups
		// hit these entries.
		PROTOCOL_INFOS.put(MIMES.get("video/mp4"), PROTOCOL_INFO_MP4);
		PROTOCOL_INFOS.put(MIMES.get("audio/mpeg"), PROTOCOL_INFO_MP3);

		PROTOCOL_INFOS.put(MIMES.get("audio/mp4"), PROTOCOLINFO_AAC_ISO);
		PROTOCOL_INFOS.put(MIMES.get("audio/x-m4a"), PROTOCOLINFO_AAC_ISO);

		PROTOCOL_INFOS.put(MIMES.get("image/gif"), PROTOCOLINFO_GIF_LRG);
		PROTOCOL_INFOS.put(MIMES.get("image/jpeg"), PROTOCOLINFO_JPEG_LRG);
		PROTOCOL_INFOS.put(MIMES.get("image/png"), PROTOCOLINFO_PNG_LRG);

		// Fallback so generated URLs always have a host part.
		if(!pString.isValid(m_host)) m_host = "localhost";
	}

	/**
	 * All state is static, so neither constructor has anything to set up and every instance shares
	 * the same session, host and tables.
	 */
	public pDirectoryService()
	{
	}

	public pDirectoryService(final pMediaLibrary p_library)
	{
	}

	private String getHost()
	{
		return m_host;
	}

	/**
	 * No search handling of its own; the call is handed unchanged to the base class.
	 */
	@Override
	public BrowseResult search(final String containerId, final String searchCriteria, final String filter, final long firstResult,
			final long maxResults, final SortCriterion[] orderBy) throws ContentDirectoryException
	{
		return super.search(containerId, searchCriteria, filter, firstResult, maxResults, orderBy);
	}

	/**
	 * Wraps DIDL content in a BrowseResult. n counts containers plus items, e.g. 3 folders and 2
	 * tracks give n = 5. With firstResult 5 or more an empty DIDL is returned with counts 0, 0.
	 * With firstResult 2 all five entries are still returned, and both the returned and total
	 * counts are 5. maxResults, the browse flag, filter and sort order are not consulted.
	 */
	private BrowseResult returnResult(final DIDLContent didl, final BrowseFlag browseFlag, final String filter, final long firstResult,
			final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final int n = didl.getContainers().size() + didl.getItems().size();
		if(firstResult >= n)
			return new BrowseResult(new DIDLParser().generate(EMPTY_DIDL), 0, 0);
		else
			return new BrowseResult(new pDIDLParser().generate(didl), n, n);
	}

	@SuppressWarnings("unused")
	@Override
	public BrowseResult browse(final String objectID, final BrowseFlag browseFlag, final String filter, final long firstResult,
			final long maxResults, final SortCriterion[] orderby) throws ContentDirectoryException
	{
		// Any failure below, including runtime exceptions from the library, is logged and turned
		// into a CANNOT_PROCESS ContentDirectoryException for the UPnP caller.
		try
		{
			switch(objectID)
			{
			// "0" is the root: one StorageFolder per library, each with parent "0" and the library
			// ID as its object ID.
			case "0":
				// Root
				final DIDLContent didl = new DIDLContent();

				for(final pMediaLibrary i_lib : pMediaLibraryHTTPViewer.getMediaLibraries())
				{
					// Libraries that pRegisteredUser.isPrivate reports private for the DLNA user
					// are left out of the root list.
					if(pRegisteredUser.isPrivate(i_lib, m_data_session.getRegisteredUser())) continue;
					didl.addContainer(new StorageFolder(i_lib.getID(), objectID, i_lib.getName(), "Unknown", null, null));
				}

				return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
			}

			// Cursor shared by the three nextToken calls so each continues after the previous '/'.
			// For "lib1/music.albums/42" this gives library "lib1", list "music.albums" and id
			// "42". Missing segments come back as values browseLibrary treats as null.
			final int[] i_data = new int[1];
			final String i_lib = pStringTrimTokenizer.nextToken(objectID, '/', i_data);
			final String i_lid = pStringTrimTokenizer.nextToken(objectID, '/', i_data);
			final String i_id = pStringTrimTokenizer.nextToken(objectID, '/', i_data);

			return browseLibrary(objectID, i_lib, i_lid, i_id, browseFlag, filter, firstResult, maxResults, orderby);
		}
		catch(Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to browse DLNA directory", ex);
			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}
	}

	/**
	 * Lists the picture groups of a library. The source is chosen in order: root group plus its
	 * children, else root group-of-groups plus its children, else the flat "pictures.groups" list.
	 * Theater-view filters are added to the union, and the merged list, sorted by the object
	 * list's comparator, goes to append with i_id as the bucket ID and objectID as parent.
	 */
	private void addPictureFolders(final DIDLContent didl, final String objectID, final String i_lib, final String i_lid, String i_id,
			final BrowseFlag browseFlag, final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final pMediaLibrary m_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);
		final pSimpleListUnion i_list = new pSimpleListUnion();
		// The object list supplies the comparator used on the merged union whichever source is
		// taken, so getObjectList must return non-null for "pictures.groups".
		final pMediaLibrary.pMediaLibrary_ObjectList i_olist = m_library.getObjectList("pictures.groups");

		final pMediaLibrary.pMediaDocumentGroup i_group_root = m_library.getRootGroup("pictures.groups");
		final pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = m_library.getRootGroupGroup("pictures.groups");

		if(i_group_root != null)
		{
			i_list.getLists().addElement(i_group_root);
			i_list.getLists().addElement(i_group_root.getChildren());
		}
		else if(i_group_group_root != null)
		{
			i_list.getLists().addElement(i_group_group_root);
			i_list.getLists().addElement(i_group_group_root.getChildren());
		}
		else
		{
			i_list.getLists().addElement(i_olist);
		}
		pTheaterView.addFilters(m_data_session, m_library, i_list);
		append(didl, i_list.getObjectArrayList(i_olist.getListComparator()), i_id, null, objectID, browseFlag,
				filter, firstResult, maxResults, orderby);
	}

	/**
	 * Same flow as addPictureFolders over the "books.groups" list: root group or root
	 * group-of-groups with children, else the flat list, then filters, sort and append.
	 */
	private void addBooks(final DIDLContent didl, final String objectID, final String i_lib, final String i_lid, String i_id,
			final BrowseFlag browseFlag, final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final pMediaLibrary m_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);
		final pSimpleListUnion i_list = new pSimpleListUnion();
		final pMediaLibrary.pMediaLibrary_ObjectList i_olist = m_library.getObjectList("books.groups");

		final pMediaLibrary.pMediaDocumentGroup i_group_root = m_library.getRootGroup("books.groups");
		final pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = m_library.getRootGroupGroup("books.groups");

		if(i_group_root != null)
		{
			i_list.getLists().addElement(i_group_root);
			i_list.getLists().addElement(i_group_root.getChildren());
		}
		else if(i_group_group_root != null)
		{
			i_list.getLists().addElement(i_group_group_root);
			i_list.getLists().addElement(i_group_group_root.getChildren());
		}
		else
		{
			i_list.getLists().addElement(i_olist);
		}
		pTheaterView.addFilters(m_data_session, m_library, i_list);
		append(didl, i_list.getObjectArrayList(i_olist.getListComparator()), i_id, null, objectID, browseFlag,
				filter, firstResult, maxResults, orderby);
	}

	/**
	 * Same flow as addPictureFolders over the "playlists.groups" list.
	 */
	private void addPlaylists(final DIDLContent didl, final String objectID, final String i_lib, final String i_lid, String i_id,
			final BrowseFlag browseFlag, final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final pMediaLibrary m_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);
		final pSimpleListUnion i_list = new pSimpleListUnion();
		final pMediaLibrary.pMediaLibrary_ObjectList i_olist = m_library.getObjectList("playlists.groups");

		final pMediaLibrary.pMediaDocumentGroup i_group_root = m_library.getRootGroup("playlists.groups");
		final pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = m_library.getRootGroupGroup("playlists.groups");

		if(i_group_root != null)
		{
			i_list.getLists().addElement(i_group_root);
			i_list.getLists().addElement(i_group_root.getChildren());
		}
		else if(i_group_group_root != null)
		{
			i_list.getLists().addElement(i_group_group_root);
			i_list.getLists().addElement(i_group_group_root.getChildren());
		}
		else
		{
			i_list.getLists().addElement(i_olist);
		}
		pTheaterView.addFilters(m_data_session, m_library, i_list);
		append(didl, i_list.getObjectArrayList(i_olist.getListComparator()), i_id, null, objectID, browseFlag,
				filter, firstResult, maxResults, orderby);
	}

	/**
	 * Appends the members of one named object list. i_lid may carry a bucket suffix, e.g.
	 * "music.albums-A": the list is looked up as "music.albums", while the full "music.albums-A"
	 * is passed on so append or appendHomeVideos can pick the bucket. An unknown list adds
	 * nothing.
	 */
	private void addList(final DIDLContent didl, final String i_lib, String i_lid, final String objectID, final BrowseFlag browseFlag,
			final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final pMediaLibrary m_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);
		final String i_flid = i_lid;
		int i_pos = i_lid.indexOf(LETTER_SEP);
		// Only a separator after the first character counts, matching the i_pos > 0 test in
		// append.
		if(i_pos > 0)
		{
			i_lid = i_lid.substring(0, i_pos);
		}

		final pMediaLibrary.pMediaLibrary_ObjectList i_list = m_library.getObjectList(i_lid);

		if(i_list != null)
		{
			// Home videos are bucketed by month rather than by first letter and get no
			// theater-view filter.
			if(i_lid.equals("homevideos.movies"))
			{
				appendHomeVideos(didl, i_list.getList().getObjectList(i_list.getListComparator()), i_flid, objectID, browseFlag, filter,
						firstResult, maxResults, orderby);
			}
			else
			{
				// Other lists pass through the theater-view filter for the DLNA session before
				// being appended.
				append(didl, i_list.getList().getObjectList(i_list.getListComparator()), i_flid, pTheaterView.getFilter(m_data_session,
						m_library), objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
		}
	}

	/**
	 * Resolves a non-root object ID. A private library yields an empty result. With no list
	 * segment it lists the category folders enabled in the library config. A category name is
	 * expanded to its fixed sub-lists. A list ID alone lists that list. A list ID with an id is
	 * resolved as a group, then a group-of-groups, then a single document.
	 */
	private BrowseResult browseLibrary(final String objectID, final String i_lib, final String i_lid, String i_id, final BrowseFlag browseFlag,
			final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final DIDLContent didl = new DIDLContent();
		// Container IDs below are built from the library ID, e.g. "lib1/music" or
		// "lib1/music.albums", so a later browse of that ID comes back here with the second
		// segment set.
		final String m_data_id = i_lib;

		final pMediaLibrary i_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);

		if((i_library != null) && pRegisteredUser.isPrivate(i_library, m_data_session.getRegisteredUser()))
		{
			return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
		}

		// Library level: one folder per category whose PROP_LIBRARY_LIST_*_MEDIAS_ENABLED flag is
		// set. Browsing such a folder reaches the matching case of the switch below.
		if(i_lid == null)
		{
			if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MUSIC_MEDIAS_ENABLED))
			{
				didl.addContainer(new StorageFolder(m_data_id.concat("/music"), objectID, "Music", "Unknown", null, null));
			}

			if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_MEDIAS_ENABLED))
			{
				didl.addContainer(new StorageFolder(m_data_id.concat("/movies"), objectID, "Movies", "Unknown", null, null));
			}

			if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_TVSHOWS_MEDIAS_ENABLED))
			{
				didl.addContainer(new StorageFolder(m_data_id.concat("/tvshows"), objectID, "TV Shows", "Unknown", null, null));
			}

			if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_MEDIAS_ENABLED))
			{
				didl.addContainer(new StorageFolder(m_data_id.concat("/pictures"), objectID, "Pictures", "Unknown", null, null));
			}

			if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PLAYLISTS_MEDIAS_ENABLED))
			{
				didl.addContainer(new StorageFolder(m_data_id.concat("/playlists"), objectID, "Playlists", "Unknown", null, null));
			}
		}
		else
		{
			switch(i_lid)
			{
			// Albums and Artists are always offered; Genres only when its config flag is set.
			case "music":
				didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "music.albums"), objectID, "Albums", "Unknown", null, null));
				didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "music.artists"), objectID, "Artists", "Unknown", null,
						null));
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MUSIC_GENRES_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "music.genres"), objectID, "Genres", "Unknown", null,
							null));
				}
				return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
			case "movies":
				// The movies list itself is inlined here, before the optional Actors, Genres and
				// Tags folders, so its entries (or its letter buckets) come first in the result.
				addList(didl, i_lib, "movies.movies", new StringBuilder().append(m_data_id).append("/").append("movies.movies").toString(),
						browseFlag, filter, firstResult, maxResults, orderby);
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_ACTORS_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "movies.actors"), objectID, "Actors", "Unknown", null,
							null));
				}
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_GENRES_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "movies.genres"), objectID, "Genres", "Unknown", null,
							null));
				}
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_TAGS_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "movies.tags"), objectID, "Tags", "Unknown", null,
							null));
				}
				return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
			case "tvshows":
				// Seasons are inlined like the movie list, then an optional Genres folder follows.
				addList(didl, i_lib, "tvshows.seasons", pStringUtil.concat(m_data_id, "/", "tvshows.seasons"), browseFlag, filter, firstResult,
						maxResults, orderby);
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_TVSHOWS_GENRES_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "tvshows.genres"), objectID, "Genres", "Unknown", null,
							null));
				}
				return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
			case "pictures":
				// The picture groups are inlined with the category name "pictures" as bucket ID;
				// it has no separator, so a list over 64 entries shows letter buckets under parent
				// "lib1/pictures.groups".
				addPictureFolders(didl, pStringUtil.concat(m_data_id, "/", "pictures.groups"), i_lib, "pictures.groups", i_lid, browseFlag, filter,
						firstResult, maxResults, orderby);
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_AUTHORS_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "pictures.authors"), objectID, "Authors", "Unknown",
							null, null));
				}
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_GENRES_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "pictures.genres"), objectID, "Genres", "Unknown", null,
							null));
				}
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_MODELS_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "pictures.models"), objectID, "Models", "Unknown",
							null, null));
				}
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_TAGS_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "pictures.tags"), objectID, "Tags", "Unknown", null,
							null));
				}
				return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
			case "playlists":
				// Playlists are inlined the same way, with no extra folders.
				addPlaylists(didl, pStringUtil.concat(m_data_id, "/", "playlists.groups"), i_lib, "playlists.groups", i_lid, browseFlag, filter,
						firstResult, maxResults, orderby);
				return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
			case "books":
				addBooks(didl, pStringUtil.concat(m_data_id, "/", "books.groups"), i_lib, "books.groups", i_lid, browseFlag, filter, firstResult,
						maxResults, orderby);
				if(i_lid.equals("books"))
				{
					if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_AUTHORS_ENABLED))
					{
						didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "books.authors"), objectID, "Authors", "Unknown",
								null, null));
					}
					if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_GENRES_ENABLED))
					{
						didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "books.genres"), objectID, "Genres", "Unknown", null,
								null));
					}
					if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_TAGS_ENABLED))
					{
						didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "books.tags"), objectID, "Tags", "Unknown", null,
								null));
					}
				}
				return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
			// Home videos are inlined via addList, whose appendHomeVideos splits lists over 64
			// entries into month buckets.
			case "homevideos":
				addList(didl, i_lib, "homevideos.movies", pStringUtil.concat(m_data_id, "/", "homevideos.movies"), browseFlag, filter, firstResult,
						maxResults, orderby);
				if(i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_HOMEVIDEOS_TAGS_ENABLED))
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(m_data_id, "/", "homevideos.tags"), objectID, "Tags", "Unknown", null,
							null));
				}
				return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
			}

			// Reached for a list ID that is not a category name, e.g. "music.albums" or a bucket
			// such as "music.albums-A". Picture and book groups go through their group-aware
			// builders; any other list goes through addList.
			if(i_id == null)
			{
				if(i_lid.equals("pictures.groups"))
				{
					addPictureFolders(didl, objectID, i_lib, i_lid, i_id, browseFlag, filter, firstResult, maxResults, orderby);
				}
				else if(i_lid.equals("books.groups"))
				{
					addBooks(didl, objectID, i_lib, i_lid, i_id, browseFlag, filter, firstResult, maxResults, orderby);
				}
				else
				{
					addList(didl, i_lib, i_lid, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
			}
			else
			{
				// i_fid keeps the full id with any bucket suffix for the group browsers, while
				// i_id is cut to the bare ID used for lookups; e.g. "17-B" looks up group "17" and
				// shows its bucket "B".
				final String i_fid = i_id;

				int i_pos = i_id.indexOf(LETTER_SEP);
				if(i_pos > 0)
				{
					i_id = i_id.substring(0, i_pos);
				}

				final pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroupByID(i_lid, i_id);
				if(i_group instanceof pMusic_Album)
				{
					for(final Object i_obj : i_group.getObjectList(i_group.getListComparator()))
					{
						if(!(i_obj instanceof pMediaLibrary.pMediaDocument)) continue;
						if(i_obj instanceof pMusic_Song)
						{
							addSong(didl, (pMediaLibrary.pMediaDocument)i_obj, objectID);
						}
					}
				}
				// Picture and book groups are checked before the generic group case because they
				// merge in child groups and filters; each branch returns its own result.
				if(i_group instanceof pPictures_Group)
				{
					return browse((pPictures_Group)i_group, i_lid, i_fid, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				if(i_group instanceof pBooks_Group)
				{
					return browse((pBooks_Group)i_group, i_lid, i_fid, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				if(i_group != null)
				{
					return browse(i_group, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				// Reached only when no group has the ID: group-of-groups list their member groups,
				// with the theater-view filter.
				final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = i_library.getMediaDocumentGroupGroupByID(i_lid, i_id);
				if(i_ggroup != null)
				{
					return browse(i_ggroup, i_lid, i_fid, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				// Last resort: a picture folder or picture-folder book is expanded into Photo
				// items in this didl; other documents give an empty result.
				final pMediaLibrary.pMediaDocument i_doc = i_library.getMediaDocumentByID(i_lid, i_id);
				if(i_doc instanceof pPictures_PictureFolder)
				{
					addContent(didl, null, (pPictures_PictureFolder)i_doc, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				if(i_doc instanceof pBooks_Media)
				{
					addContent(didl, null, (pBooks_Media)i_doc, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
			}
		}

		return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
	}

	/**
	 * Loads a properties file into p_props. On failure the error is recorded with the library's
	 * error handler when there is one, traced, and false is returned. Callers ignore the result
	 * and keep using the Properties object they passed in.
	 */
	private boolean loadProperties(final pMediaLibrary p_library, final Map<?, ?> p_props, final File p_file)
	{
		try
		{
			pPropertiesUtil.load(p_props, p_file, null);
			return true;
		}
		catch(final Exception ex)
		{
			if(p_library != null) p_library.getErrorEventHandler().addError(ex,
					"Failed to load property file: ".concat(p_file.getAbsolutePath()), new Object[] { p_file });
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load property file: ", p_file.getAbsolutePath());
			return false;
		}
	}

	/**
	 * Expands a picture folder into Photo items. The play session gives the folder, picture
	 * metadata comes from "metadata.cfg" and, if a "=Thumbs" folder exists, from the thumbnail
	 * metadata file. The play URL with the session ID in place of "rose" prefixes each resource.
	 * Photos go into i_album when one is given, otherwise straight into didl.
	 */
	private void addContent(final DIDLContent didl, final PhotoAlbum i_album, final pPictures_PictureFolder p_doc, final String objectID,
			final BrowseFlag browseFlag, final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_doc,
				m_data_session);
		final File[] i_sfiles = pMediaLibraryHTTPViewer.getPictureFolderContent(null, m_data_session, p_doc);
		// An empty or unreadable folder adds nothing.
		if((i_sfiles == null) || (i_sfiles.length <= 0)) return;
		final pMediaPlugin.pImageMetadata i_img_metadata = new pMediaPlugin.pImageMetadata();
		// The play session's first file is used as the directory the picture names are resolved
		// against.
		final File i_first_parent = i_play_session.getFirstFile();
		final File i_folder_thumb = new File(i_first_parent, "=Thumbs");
		final boolean i_exists_thumb = i_folder_thumb.exists();
		Properties i_props_thumbs = null;
		Properties i_props = null;
		File i_metadata = new File(i_first_parent, "metadata.cfg");
		if(i_metadata.exists())
		{
			i_props = new Properties();
			loadProperties(p_doc.getMediaLibrary(), i_props, i_metadata);
		}
		if(i_exists_thumb)
		{
			i_metadata = new File(i_first_parent, pMediaPlugin.FILE_THUMB_PREFIX_AND_METADATA);
			if(i_metadata.exists())
			{
				i_props_thumbs = new Properties();
				loadProperties(p_doc.getMediaLibrary(), i_props_thumbs, i_metadata);
			}
		}
		// The play URL comes from a newly created play session for the folder; the pBooks_Media
		// overload uses the URL of the session it already fetched instead.
		final String i_play_url = pString.replaceAll(pMediaLibraryHTTPViewer.createPlaySession(null, p_doc, m_data_session), "rose",
				m_data_session.getID()).toString();
		for(final File i_sfile : i_sfiles)
		{
			final String i_name = i_sfile.getName();
			// Files the web-image type rejects are skipped; accepted names are re-resolved against
			// the folder.
			if(FILETYPE.accept(i_first_parent, i_name))
			{
				final File i_file = new File(i_first_parent, i_name);
				// Width and height come from pImageMetadata using both property sets; a value that
				// doesn't convert becomes -1, and createPhoto then leaves the resolution unset.
				final int w = pIntegerUtil.convert(i_img_metadata.getWidth(i_file, i_name, null, i_props, i_props_thumbs), -1);
				final int h = pIntegerUtil.convert(i_img_metadata.getHeight(i_file, i_name, null, i_props, i_props_thumbs), -1);
				final Photo i_photo = createPhoto(i_file, i_name, i_first_parent, w, h, i_img_metadata.getDateTaken(i_file, i_name, i_props,
						i_props_thumbs), objectID, p_doc.getName(), i_play_url);
				if(i_photo != null)
				{
					if(i_album != null)
						i_album.addItem(i_photo);
					else
						didl.addItem(i_photo);
				}
			}
		}
	}

	/**
	 * Like the picture-folder overload, but only for book media flagged "metadata.picturefolder",
	 * and with dimensions looked up here. Photos are titled with the book's "metadata.title".
	 */
	private void addContent(final DIDLContent didl, final PhotoAlbum i_album, final pBooks_Media p_doc, final String objectID, final BrowseFlag browseFlag,
			final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		if(!pBooleanUtil.convert(p_doc.getValue("metadata.picturefolder"))) return;
		final String i_title = pString.valueOf(p_doc.getValue("metadata.title"), null);
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_doc,
				m_data_session);
		final File[] i_sfiles = pMediaLibraryHTTPViewer.getPictureFolderContent(null, m_data_session, p_doc);
		if((i_sfiles == null) || (i_sfiles.length <= 0)) return;
		final pMediaPlugin.pImageMetadata i_img_metadata = new pMediaPlugin.pImageMetadata();
		final File i_first_parent = i_play_session.getFirstFile();
		final File i_folder_thumb = new File(i_first_parent, "=Thumbs");
		final boolean i_exists_thumb = i_folder_thumb.exists();
		Properties i_props_thumbs = null;
		Properties i_props = null;
		File i_metadata = new File(i_first_parent, "metadata.cfg");
		if(i_metadata.exists())
		{
			i_props = new Properties();
			loadProperties(p_doc.getMediaLibrary(), i_props, i_metadata);
		}
		if(i_exists_thumb)
		{
			i_metadata = new File(i_first_parent, pMediaPlugin.FILE_THUMB_PREFIX_AND_METADATA);
			if(i_metadata.exists())
			{
				i_props_thumbs = new Properties();
				loadProperties(p_doc.getMediaLibrary(), i_props_thumbs, i_metadata);
			}
		}
		final String i_play_url = pString.replaceAll(i_play_session.getURL(), "rose", m_data_session.getID()).toString();
		for(final File i_sfile : i_sfiles)
		{
			final String i_name = i_sfile.getName();
			if(FILETYPE.accept(i_first_parent, i_name))
			{
				// Width lookup order for a file such as "a.jpg": "(a.jpg).metadata.width" in
				// metadata.cfg, then "(a.jpg).metadata.owidth" in the thumbnail metadata, then the
				// "metadata.dimension" object provider read from the file itself.
				String i_value = null;
				final File i_file = new File(i_first_parent, i_name);
				final String i_file_metadata_width_propname = null;
				final String i_file_metadata_height_propname = null;
				Dimension i_dim = null;
				int w = -1;
				int h = -1;
				i_value = i_props != null ? i_props.getProperty(i_file_metadata_width_propname != null ? i_file_metadata_width_propname : //
						new StringBuilder().append("(").append(i_name).append(").metadata.width").toString()) : null;
				if(!pString.isValid(i_value))
				{
					i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(new StringBuilder().append("(").append(i_name).append(").metadata.owidth")
							.toString()) : null;
				}
				// Conversion runs before the fallback, so an unparsable value gives -1 and only a
				// missing value reaches the provider.
				w = pIntegerUtil.convert(i_value, -1);
				if(!pString.isValid(i_value))
				{
					if((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
					{
						w = i_dim.width;
					}
				}
				// Height follows the same order with ".metadata.height" and ".metadata.oheight".
				i_value = i_props != null ? i_props.getProperty(i_file_metadata_height_propname != null ? i_file_metadata_height_propname : //
						new StringBuilder().append("(").append(i_name).append(").metadata.height").toString()) : null;
				if(!pString.isValid(i_value))
				{
					i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(new StringBuilder().append("(").append(i_name).append(").metadata.oheight")
							.toString()) : null;
				}
				h = pIntegerUtil.convert(i_value, -1);
				if(!pString.isValid(i_value))
				{
					// A Dimension already fetched for the width is reused, so the provider runs at
					// most once per file.
					if(i_dim != null)
					{
						h = i_dim.height;
					}
					else if((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
					{
						h = i_dim.height;
					}
				}
				final Photo i_photo = createPhoto(i_file, i_name, i_first_parent, w, h, i_img_metadata.getDateTaken(i_file, i_name, i_props, i_props_thumbs),
						objectID, i_title, i_play_url);
				if(i_photo != null)
				{
					if(i_album != null)
						i_album.addItem(i_photo);
					else
						didl.addItem(i_photo);
				}
			}
		}
	}

	/**
	 * Builds the listing of one media group. Seasons list their episodes as Movie items. Book
	 * authors, genres and tags are handed to the list browser so they get filtering-free
	 * bucketing. Any other group lists songs, movie media and episodes as items and picture
	 * folders or book media as folders. An exception is logged and the content built so far is
	 * still returned.
	 */
	private BrowseResult browse(final pMediaLibrary.pMediaDocumentGroup p_group, final String objectID, final BrowseFlag browseFlag, final String filter,
			final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final DIDLContent didl = new DIDLContent();
		try
		{
			if(p_group instanceof pTVShows_Season)
			{
				pBaseStringBuilder i_title = null;
				final ArrayList<String> i_episode_numbers = new ArrayList<String>();
				int n = 0;
				// Episodes are read in ascending order, so when two share a number the first one
				// in that order is kept.
				for(final Object i_object : p_group.getObjectList(pTVShows_Season.COMPARATOR_ASCENDING))
				{
					if(i_object instanceof pTVShows_Episode)
					{
						final pTVShows_Episode i_episode = (pTVShows_Episode)i_object;

						String i_episode_number = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(
								i_episode);
						if(pString.isValid(i_episode_number))
						{
							try
							{
								// Numeric episode values are normalised, so "05" and "5" count as
								// the same episode; non-numeric values are compared as given.
								// Episodes with no value are never treated as duplicates.
								final int ep = Integer.parseInt(i_episode_number);
								i_episode_number = pString.toString(ep);
							}
							catch(final NumberFormatException ex)
							{
							}

							if(i_episode_numbers.contains(i_episode_number))
							{
								continue;
							}

							i_episode_numbers.add(i_episode_number);
						}

						// One builder is reused across episodes and cleared before each title.
						if(i_title == null)
						{
							i_title = new pBaseStringBuilder();
						}
						else
						{
							i_title.setLength(0);
						}
						// Titles take the form "3 - Pilot"; without a name they become "3 -
						// Episode 3", or "Episode" when the number is 0 or less.
						final int i_ep = pTVShows_Episode.getEpisodeNumber(i_episode);
						final String i_name = pString.valueOf(i_episode.getValue("metadata.title"), null);
						if(i_ep > 0)
						{
							i_title.append(i_ep);
							i_title.append(" - ");
						}
						if(pString.isValid(i_name))
						{
							i_title.append(i_name);
						}
						else
						{
							i_title.append("Episode");
							if(i_ep > 0)
							{
								i_title.append(' ');
								i_title.append(i_ep);
							}
						}

						if(addVideo(didl, i_episode, i_title.toString(), objectID))
						{
							n++;
						}
					}
				}
			}
			else if(p_group instanceof pBooks_Author)
			{
				// Author, genre and tag groups go through the list browser without filter and with
				// a null bucket ID, so append takes the bucket from the last segment of objectID.
				return browse(p_group.getObjectList(p_group.getListComparator()), null, null, objectID, browseFlag, filter, firstResult, maxResults,
						orderby);
			}
			else if(p_group instanceof pBooks_Genre)
			{
				return browse(p_group.getObjectList(p_group.getListComparator()), null, null, objectID, browseFlag, filter, firstResult, maxResults,
						orderby);
			}
			else if(p_group instanceof pBooks_Tag)
			{
				return browse(p_group.getObjectList(p_group.getListComparator()), null, null, objectID, browseFlag, filter, firstResult, maxResults,
						orderby);
			}
			else
			{
				final List<Object> i_objs = p_group.getObjectList(p_group.getListComparator());
				pBaseStringBuilder i_title = null;
				int n = 0;
				for(int i = 0; i < i_objs.size(); i++)
				{
					final Object i_obj = i_objs.get(i);
					// Entries that are not media documents, such as nested groups, are skipped in
					// this generic branch.
					if(!(i_obj instanceof pMediaLibrary.pMediaDocument)) continue;
					if(i_obj instanceof pMusic_Song)
					{
						if(addSong(didl, (pMediaLibrary.pMediaDocument)i_obj, objectID))
						{
							n++;
						}
					}
					else if(i_obj instanceof pMovies_Media)
					{
						// Movie media inside a generic group are titled with the group's name
						// rather than their own.
						if(addVideo(didl, (pMediaLibrary.pMediaDocument)i_obj, p_group.getName(), objectID))
						{
							n++;
						}
					}
					else if(i_obj instanceof pTVShows_Episode)
					{
						if(i_title == null)
						{
							i_title = new pBaseStringBuilder();
						}
						else
						{
							i_title.setLength(0);
						}
						final int i_ep = pTVShows_Episode.getEpisodeNumber((pTVShows_Episode)i_obj);
						final String i_name = pString.valueOf(((pTVShows_Episode)i_obj).getValue("metadata.title"), null);
						if(i_ep > 0)
						{
							i_title.append(i_ep);
							i_title.append(" - ");
						}
						if(pString.isValid(i_name))
						{
							i_title.append(i_name);
						}
						else
						{
							i_title.append("Episode");
							if(i_ep > 0)
							{
								i_title.append(' ');
								i_title.append(i_ep);
							}
						}
						if(addVideo(didl, (pMediaLibrary.pMediaDocument)i_obj, i_title.toString(), objectID))
						{
							n++;
						}
					}
					else if(i_obj instanceof pPictures_PictureFolder)
					{
						// Picture folders become browsable folders with ID library/list/document;
						// browsing that ID reaches the document branch of browseLibrary, which
						// lists its photos.
						didl.addContainer(new StorageFolder(pStringUtil.concat(((pMediaLibrary.pMediaDocument)i_obj).getMediaLibrary().getID(), "/",
								((pMediaLibrary.pMediaDocument)i_obj).getListID(), "/", ((pMediaLibrary.pMediaDocument)i_obj).getID()), objectID,
								((pMediaLibrary.pMediaDocument)i_obj).getName(), "Unknown", null, null));
						n++;
					}
					else if(i_obj instanceof pBooks_Media)
					{
						didl.addContainer(new StorageFolder(pStringUtil.concat(((pMediaLibrary.pMediaDocument)i_obj).getMediaLibrary().getID(), "/",
								((pMediaLibrary.pMediaDocument)i_obj).getListID(), "/", ((pMediaLibrary.pMediaDocument)i_obj).getID()), objectID,
								((pMediaLibrary.pMediaDocument)i_obj).getName(), "Unknown", null, null));
						n++;
					}
				}
			}
		}
		catch(Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to generate content for ", p_group.toString(), ex);
		}
		return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
	}

	/**
	 * Lists the member groups of a group-of-groups, filtered by the theater view; i_id carries any
	 * bucket suffix for append.
	 */
	private BrowseResult browse(final pMediaLibrary.pMediaDocumentGroupGroup p_ggroup, final String i_lid, final String i_id, final String objectID,
			final BrowseFlag browseFlag, final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		return browse(p_ggroup.getObjectList(p_ggroup.getListComparator()), i_id, pTheaterView.getFilter(m_data_session, p_ggroup.getMediaLibrary()),
				objectID, browseFlag, filter, firstResult, maxResults, orderby);
	}

	/**
	 * Lists a picture group. If the list has a root group, the group's children are merged in;
	 * otherwise only its own entries are listed. Theater-view filters are then added, the result
	 * is sorted with the group's comparator, and i_id carries any bucket suffix.
	 */
	private BrowseResult browse(final pPictures_Group p_group, final String i_lid, final String i_id, final String objectID, final BrowseFlag browseFlag,
			final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final pSimpleListUnion i_list = new pSimpleListUnion();
		final pMediaLibrary.pMediaDocumentGroup i_group_root = p_group.getMediaLibrary().getRootGroup(p_group.getListID());
		if(i_group_root != null)
		{
			i_list.getLists().addElement(p_group);
			i_list.getLists().addElement(p_group.getChildren());
		}
		else
		{
			i_list.getLists().addElement(p_group);
		}
		pTheaterView.addFilters(m_data_session, p_group.getMediaLibrary(), i_list);
		return browse(i_list.getObjectArrayList(p_group.getListComparator()), i_id, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
	}

	/**
	 * Same as the picture-group browser, for book groups.
	 */
	private BrowseResult browse(final pBooks_Group p_group, final String i_lid, final String i_id, final String objectID, final BrowseFlag browseFlag,
			final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final pSimpleListUnion i_list = new pSimpleListUnion();
		final pMediaLibrary.pMediaDocumentGroup i_group_root = p_group.getMediaLibrary().getRootGroup(p_group.getListID());
		if(i_group_root != null)
		{
			i_list.getLists().addElement(p_group);
			i_list.getLists().addElement(p_group.getChildren());
		}
		else
		{
			i_list.getLists().addElement(p_group);
		}
		pTheaterView.addFilters(m_data_session, p_group.getMediaLibrary(), i_list);
		return browse(i_list.getObjectArrayList(p_group.getListComparator()), i_id, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
	}

	/**
	 * Turns one list entry into DIDL. A movie or home video holding exactly one document becomes a
	 * playable Movie item; one holding several falls through to the group case and becomes a
	 * folder. Picture folders and picture-folder books become empty PhotoAlbum containers whose
	 * photos are listed when their ID is browsed.
	 */
	private void add(final DIDLContent didl, final Object i_object, final String objectID, final BrowseFlag browseFlag, final String filter,
			final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		if(i_object instanceof pMovies_Movie)
		{
			final List<Object> i_docs = ((pMovies_Movie)i_object).getObjectList(((pMovies_Movie)i_object).getListComparator());
			if(i_docs.size() == 1)
			{
				final String i_name = ((pMovies_Movie)i_object).getName();
				// A valid year gives a title such as "Alien (1979)"; otherwise the plain name is
				// used.
				final String i_year = pString.valueOf(((pMovies_Movie)i_object).getValue("metadata.year"), null);
				addVideo(didl, (pMediaLibrary.pMediaDocument)i_docs.get(0),
						pString.isValid(i_year) ? pStringUtil.concat(i_name, " (", i_year, ")") : i_name, objectID);
				return;
			}
		}
		if(i_object instanceof pHomeVideos_Movie)
		{
			final List<Object> i_docs = ((pHomeVideos_Movie)i_object).getObjectList(((pHomeVideos_Movie)i_object).getListComparator());
			if(i_docs.size() == 1)
			{
				addVideo(didl, (pMediaLibrary.pMediaDocument)i_docs.get(0), ((pHomeVideos_Movie)i_object).getName(), objectID);
				return;
			}
		}
		// Groups and groups of groups are dispatched to the public add overloads, which pick the
		// container type and title.
		if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
		{
			add(didl, (pMediaLibrary.pMediaDocumentGroup)i_object, objectID);
		}
		else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
		{
			add(didl, (pMediaLibrary.pMediaDocumentGroupGroup)i_object, objectID);
		}
		else if(i_object instanceof pPictures_PictureFolder)
		{
			final PhotoAlbum i_album = new PhotoAlbum(new StringBuilder().append(((pMediaLibrary.pMediaDocument)i_object).getMediaLibrary().getID())
					.append("/").append(((pMediaLibrary.pMediaDocument)i_object).getListID()).append("/")
					.append(((pMediaLibrary.pMediaDocument)i_object).getID()).toString(), objectID, pFilenameUtil
					.basename(((pMediaLibrary.pMediaDocument)i_object).getName()), "Unknown", null, PHOTOS_EMPTY_LIST);
			didl.addContainer(i_album);
		}
		else if(i_object instanceof pBooks_Media)
		{
			// Book media without the "metadata.picturefolder" flag produce nothing.
			if(pBooleanUtil.convert(((pBooks_Media)i_object).getValue("metadata.picturefolder")))
			{
				final String i_title = pString.valueOf(((pMediaLibrary.pMediaDocument)i_object).getValue("metadata.title"), null);
				final PhotoAlbum i_album = new PhotoAlbum(new StringBuilder().append(((pMediaLibrary.pMediaDocument)i_object).getMediaLibrary().getID())
						.append("/").append(((pMediaLibrary.pMediaDocument)i_object).getListID()).append("/")
						.append(((pMediaLibrary.pMediaDocument)i_object).getID()).toString(), objectID, i_title, "Unknown", null, PHOTOS_EMPTY_LIST);
				didl.addContainer(i_album);
			}
		}
	}

	/**
	 * Builds a result from an arbitrary object list; a null list gives an empty result. The filter
	 * and bucket ID are passed on to append.
	 */
	private BrowseResult browse(final List<Object> i_list, final String i_lid, final pFilter p_filter, final String objectID, final BrowseFlag browseFlag,
			final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		final DIDLContent didl = new DIDLContent();

		if(i_list == null)
		{
			return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
		}

		append(didl, i_list, i_lid, p_filter, objectID, browseFlag, filter, firstResult, maxResults, orderby);

		return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
	}

	/**
	 * Adds list entries to didl, first removing those the filter rejects. Up to 64 entries are
	 * added directly. Larger lists are split by first letter: without a bucket suffix, one folder
	 * per letter that occurs is listed, plus "#" for anything else; with one, only the entries in
	 * that bucket are added.
	 */
	private void append(final DIDLContent didl, final List<Object> i_list, final String i_lid, final pFilter p_filter, final String objectID,
			final BrowseFlag browseFlag, final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		int i;
		if(p_filter != null)
		{
			// Rejected entries are removed from the given list in place; i steps back after a
			// removal so the entry that moved into that slot is tested too.
			for(i = 0; i < i_list.size(); i++)
			{
				if(!p_filter.accept(i_list.get(i)))
				{
					i_list.remove(i);
					i--;
				}
			}
		}

		final int i_len = i_list.size();
		if(i_len <= 64)
		{
			for(i = 0; i < i_len; i++)
			{
				add(didl, i_list.get(i), objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
		}
		else
		{
			// An i_lid with a "-" after its first character is a request for one bucket; without
			// it the bucket containers themselves are listed. A null i_lid is replaced by the
			// last segment of objectID.
			final String i_bid = i_lid != null ? i_lid : objectID.substring(objectID.lastIndexOf('/') + 1);
			final int i_pos = i_bid.indexOf(LETTER_SEP);
			if(i_pos > 0)
			{
				// The bucket name after the first "-", e.g. "A" from "music.albums-A"; "_" is the
				// ID form of the "#" bucket and is mapped back before matching.
				String l = i_bid.substring(i_pos + 1);
				if(l.equals("_")) l = "#";

				for(i = 0; i < i_len; i++)
				{
					final Object i_object = i_list.get(i);
					// Bucketing casts each entry to pHasName, so lists above 64 entries must hold
					// named objects.
					String i_name = ((pHasName)i_object).getName();
					// Picture and book entries carry path-like names; only the base name decides
					// the bucket.
					if((i_object instanceof pPictures_PictureFolder) || (i_object instanceof pPictures_Group))
					{
						i_name = pFilenameUtil.basename(i_name);
					}
					if((i_object instanceof pBooks_Media) || (i_object instanceof pBooks_Group))
					{
						i_name = pFilenameUtil.basename(i_name);
					}
					final String i_fl = pTextIndexer.getDefaultInstance().firstLetter(i_name);
					// An entry belongs to the bucket when the indexer's first-letter string
					// contains the bucket letter, so a string with several letters places the
					// entry in more than one bucket.
					if(i_fl.indexOf(l) >= 0)
					{
						add(didl, i_list.get(i), objectID, browseFlag, filter, firstResult, maxResults, orderby);
					}
				}
			}
			else
			{
				// Slots 0 to 25 stand for A to Z case-insensitively and slot 26 for any other
				// first character; n counts filled slots so the scan of one name stops once all 27
				// are set.
				final boolean[] letters = new boolean[27];
				int n = 0;

				for(i = 0; i < letters.length; i++)
				{
					letters[i] = false;
				}

				for(i = 0; i < i_len; i++)
				{
					final Object i_object = i_list.get(i);
					String i_name = ((pHasName)i_object).getName();
					if((i_object instanceof pPictures_PictureFolder) || (i_object instanceof pPictures_Group))
					{
						i_name = pFilenameUtil.basename(i_name);
					}
					if((i_object instanceof pBooks_Media) || (i_object instanceof pBooks_Group))
					{
						i_name = pFilenameUtil.basename(i_name);
					}
					final String i_fl = pTextIndexer.getDefaultInstance().firstLetter(i_name);
					for(int j = 0; j < i_fl.length(); j++)
					{
						final char c = i_fl.charAt(j);
						if(c >= 'A' && c <= 'Z')
						{
							if(!letters[c - 'A'])
								n++;
							letters[c - 'A'] = true;
						}
						else if(c >= 'a' && c <= 'z')
						{
							if(!letters[c - 'a'])
								n++;
							letters[c - 'a'] = true;
						}
						else
						{
							if(!letters[26])
								n++;
							letters[26] = true;
						}
						if(n == 27) break;
					}
				}

				// Letter folders are added in A to Z order with IDs such as "lib1/music.albums-A"
				// and titles from pTextIndexer.LETTERS at the same index; the "#" folder, ID
				// suffix "-_", comes last.
				for(i = 0; i < letters.length; i++)
				{
					if(letters[i] && i < 26)
					{
						didl.addContainer(new StorageFolder(objectID.concat(SLASH_LETTERS[i]), objectID, pTextIndexer.LETTERS[i], "Unknown", null, null));
					}
				}

				if(letters[26])
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(objectID, LETTER_SEP, "_"), objectID, "#", "Unknown", null, null));
				}
			}
		}
	}

	/**
	 * Home-video counterpart of append, bucketing by month instead of letter. Up to 64 entries are
	 * added directly. Without a bucket suffix, an "ALL" folder and one folder per distinct month
	 * are listed; with one, the movies of that month, or all of them for "-ALL", are added.
	 */
	private void appendHomeVideos(final DIDLContent didl, final List<Object> i_list, final String i_lid, final String objectID,
			final BrowseFlag browseFlag, final String filter, final long firstResult, final long maxResults, final SortCriterion[] orderby) throws Exception
	{
		int i;

		final int i_len = i_list.size();
		if(i_len <= 64)
		{
			for(i = 0; i < i_len; i++)
			{
				add(didl, i_list.get(i), objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
		}
		else
		{
			final int i_pos = i_lid.indexOf(LETTER_SEP);
			if(i_pos > 0)
			{
				// The month is everything after the first "-", so a month value that itself
				// contains "-" is kept whole.
				final String l = i_lid.substring(i_pos + 1);

				for(i = 0; i < i_len; i++)
				{
					final Object i_object = i_list.get(i);
					if(i_object instanceof pHomeVideos_Movie)
					{
						// Movies with no month of their own are grouped under the fixed default
						// month passed here.
						final String i_month = ((pHomeVideos_Movie)i_object).getMonth("1970-01");
						if(i_lid.endsWith("-ALL") || i_month.equals(l))
						{
							add(didl, i_list.get(i), objectID, browseFlag, filter, firstResult, maxResults, orderby);
						}
					}
				}
			}
			else
			{
				final ArrayList<String> i_months = new ArrayList<String>();

				for(i = 0; i < i_len; i++)
				{
					final Object i_object = i_list.get(i);
					if(i_object instanceof pHomeVideos_Movie)
					{
						final String i_month = ((pHomeVideos_Movie)i_object).getMonth("1970-01");
						if(pString.isValid(i_month) && !i_months.contains(i_month)) i_months.add(i_month);
					}
				}

				// Months are sorted as strings, and the "ALL" folder is placed before them.
				Collections.sort(i_months);

				didl.addContainer(new StorageFolder(pStringUtil.concat(objectID, LETTER_SEP, "ALL"), objectID, "ALL", "Unknown", null, null));
				for(i = 0; i < i_months.size(); i++)
				{
					didl.addContainer(new StorageFolder(pStringUtil.concat(objectID, LETTER_SEP, i_months.get(i)), objectID, i_months.get(i),
							"Unknown", null, null));
				}
			}
		}
	}

	/**
	 * Adds a Movie item for a video document and returns whether one was added. A missing file, an
	 * invalid play session, or a MIME type without protocol info adds nothing. An item cached for
	 * the same play session is reused unless the document changed after it was built.
	 */
	private boolean addVideo(final DIDLContent didl, final pMediaLibrary.pMediaDocument p_doc, final String p_title, final String objectID)
	{
		final File i_file = p_doc.getResolvedFile();
		if((i_file == null) || !i_file.exists()) return false;
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_session = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play
				.createPlaySession(null, null, p_doc, m_data_session);
		// Clearing the session marker drops any cached item, since it belonged to a session that
		// is no longer valid.
		if((i_session == null) || !i_session.isValid())
		{
			p_doc.putValue(NAME_TEMP_DIDL, null);
			return false;
		}

		// Cache layout on the document: NAME_TEMP_DIDL holds the session ID, "$tmp.<sid>" the item
		// and "$tmp.<sid>.datetime" the build time in milliseconds. A cached item is reused when
		// its build time is at or after the document's lastModified; otherwise the marker is
		// cleared and the item rebuilt.
		final String i_session_id = Objects.toString(p_doc.getValue(NAME_TEMP_DIDL), null);
		if(pString.isValid(i_session_id))
		{
			if(i_session_id.equals(i_session.getID()))
			{
				final Object i_obj = p_doc.getValue("$tmp.".concat(i_session_id));
				if(i_obj instanceof Item)
				{
					final long i_datetime = pLongUtil.convert(p_doc.getValue(pStringUtil.concat("$tmp.", i_session_id, ".datetime")));
					if(i_datetime >= p_doc.lastModified())
					{
						didl.addItem((Item)i_obj);
						return true;
					}
					else
						p_doc.putValue(NAME_TEMP_DIDL, null);
				}
			}
		}

		final MimeType i_mime = getMimeType(p_doc.getFile().getName());
		if(i_mime == null) return false;

		final ProtocolInfo i_protocol_info = getProtocolInfo(i_mime);
		if(i_protocol_info == null) return false;

		{
			final String i_genres = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.genre");
			final Object i_duration = pObjectProviders.getDefaultInstance("metadata.length").toObject(p_doc);
			final String i_brate = p_doc.getParent().getProperty(p_doc.getID(), "metadata.bitrate");
			final Res i_res = new Res(i_mime, i_session.getFirstFile().length(), i_duration instanceof pDuration ? pDuration.toFullString(
					((pDuration)i_duration).getMilliseconds()).toString() : null, Long.valueOf(Math.round(pMetadataUtil.parseMetadataBitRate(i_brate))),
					pStringUtil.concat("http://", getHost(), ":", pString.toString(pMediaLibraryHTTPViewer.getPort()), i_session.getURL().replace("rose",
							m_data_session.getID()), "?cookie-SID=", m_csid));
			i_res.setProtocolInfo(i_protocol_info);
			if(p_doc.getMetadata().hasDimension())
			{
				i_res.setResolution(p_doc.getMetadata().getWidth(), p_doc.getMetadata().getHeight());
			}
			final Movie i_movie = new Movie(pStringUtil.concat(p_doc.getMediaLibrary().getID(), "/", p_doc.getListID(), "/", p_doc.getID()), objectID,
					p_title, "Unknown", new Res[] { i_res });
			// Genres are stored in the library as one "|"-separated string.
			i_movie.setGenres(pStringTrimTokenizer.splitToArray(i_genres, '|'));

			// The icon URL is host, port, session ID, library ID and "/resources/", followed by
			// the path pTheaterView appends for the default thumbnail.
			final pBaseStringBuilder i_icon_url = new pBaseStringBuilder(64);
			i_icon_url.append("http://", getHost(), ":");
			i_icon_url.append(pMediaLibraryHTTPViewer.getPort());
			i_icon_url.append("/", m_data_session.getID(), "/");
			i_icon_url.append(p_doc.getMediaLibrary().getID(), "/resources/");
			pTheaterView.appendResourceHTTPURL(i_icon_url, p_doc, p_doc.getDefaultThumbnailFile());
			addIcon(p_doc, i_movie, i_icon_url.toString());
			didl.addItem(i_movie);

			// The build time is stored before the marker and the item, so a later call on the same
			// session finds all three keys set.
			p_doc.putValue(pStringUtil.concat("$tmp.", i_session.getID(), ".datetime"), pString.toString(System.currentTimeMillis()));
			p_doc.putValue(NAME_TEMP_DIDL, i_session.getID());
			p_doc.putValue("$tmp.".concat(i_session.getID()), i_movie);
		}
		return true;
	}

	/**
	 * Returns a MusicTrack for an audio-only document, or null for documents with video, an
	 * invalid session, or no protocol info; used by add to fill MusicAlbum containers. It shares
	 * the cache keys with addSong but returns any cached MusicTrack without a time check and
	 * writes no build time.
	 */
	private MusicTrack createMusicTrack(final pMediaLibrary.pMediaDocument p_doc, final String objectID)
	{
		final boolean i_video = p_doc.getMetadata().hasVideo();
		if(!i_video)
		{
			final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_session = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play
					.createPlaySession(null, null, p_doc, m_data_session);
			if((i_session == null) || !i_session.isValid())
			{
				p_doc.putValue(NAME_TEMP_DIDL, null);
			}
			else
			{
				final String i_session_id = Objects.toString(p_doc.getValue(NAME_TEMP_DIDL), null);
				if(pString.isValid(i_session_id))
				{
					if(i_session_id.equals(i_session.getID()))
					{
						final Object i_obj = p_doc.getValue("$tmp.".concat(i_session_id));
						if(i_obj instanceof MusicTrack)
						{
							return (MusicTrack)i_obj;
						}
					}
				}

				final String i_name = i_session.getFirstFile().getName();
				final MimeType i_mime = getMimeType(i_name);
				if(i_mime == null) return null;

				final ProtocolInfo i_protocol_info = getProtocolInfo(i_mime);
				if(i_protocol_info == null) return null;

				final String i_artist_name = p_doc.getParent().getProperty(p_doc.getID(), "metadata.artist");
				final String i_album_name = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.album");
				final String i_title = p_doc.getParent().getProperty(p_doc.getID(), "metadata.title");
				final String i_genres = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.genre");
				final String i_brate = p_doc.getParent().getProperty(p_doc.getID(), "metadata.bitrate");
				final PersonWithRole artist = new PersonWithRole(i_artist_name, "Performer");
				final Object i_duration = pObjectProviders.getDefaultInstance("metadata.length").toObject(p_doc);
				// Unlike the addSong URL, this resource URL has no "/play.mp3" part and no
				// cookie-SID parameter.
				final Res i_res = new Res(i_mime, i_session.getFirstFile().length(), i_duration instanceof pDuration ? pDuration.toFullString(
						((pDuration)i_duration).getMilliseconds()).toString() : null, Long.valueOf(Math.round(pMetadataUtil.parseMetadataBitRate(i_brate))),
						pStringUtil.concat("http://", getHost(), ":", pString.toString(pMediaLibraryHTTPViewer.getPort()), i_session.getURL().replace(
								"rose", m_data_session.getID())));
				i_res.setProtocolInfo(i_protocol_info);
				final MusicTrack track = new MusicTrack(pStringUtil.concat(p_doc.getMediaLibrary().getID(), "/", p_doc.getListID(), "/", p_doc.getID()),
						objectID, i_title, i_artist_name, i_album_name, artist, new Res[] { i_res });
				track.setGenres(pStringTrimTokenizer.splitToArray(i_genres, '|'));
				// A missing or non-numeric "metadata.track" leaves the track number unset.
				try
				{
					track.setOriginalTrackNumber(Integer.parseInt(p_doc.getParent().getProperty(p_doc.getID(), "metadata.track")));
				}
				catch(final NumberFormatException ex)
				{
				}

				addIcon(p_doc, track, pStringUtil.concat("http://", getHost(), ":", pString.toString(pMediaLibraryHTTPViewer.getPort()), "/",
						m_data_session.getID(), "/", p_doc.getMediaLibrary().getID(), "/resources/", //
						pTheaterView.getResourceHTTPURL(p_doc, p_doc.getDefaultThumbnailFile()).toString()));

				p_doc.putValue(NAME_TEMP_DIDL, i_session.getID());
				p_doc.putValue("$tmp.".concat(i_session.getID()), track);

				return track;
			}
		}
		return null;
	}

	/**
	 * Adds a song as a MusicTrack, or as a MusicVideoClip when the document has video. Caching
	 * works as in addVideo, and false is returned when no item is added.
	 */
	private boolean addSong(final DIDLContent didl, final pMediaLibrary.pMediaDocument p_doc, final String objectID)
	{
		final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_session = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play
				.createPlaySession(null, null, p_doc, m_data_session);
		if((i_session == null) || !i_session.isValid())
		{
			p_doc.putValue(NAME_TEMP_DIDL, null);
			return false;
		}

		final String i_session_id = Objects.toString(p_doc.getValue(NAME_TEMP_DIDL), null);
		if(pString.isValid(i_session_id))
		{
			if(i_session_id.equals(i_session.getID()))
			{
				final Object i_obj = p_doc.getValue("$tmp.".concat(i_session_id));
				if(i_obj instanceof Item)
				{
					final long i_datetime = pLongUtil.convert(p_doc.getValue(pStringUtil.concat("$tmp.", i_session_id, ".datetime")));
					if(i_datetime >= p_doc.lastModified())
					{
						didl.addItem((Item)i_obj);
						return true;
					}
					else
						p_doc.putValue(NAME_TEMP_DIDL, null);
				}
			}
		}

		final MimeType i_mime = getMimeType(p_doc.getFile().getName());
		if(i_mime == null) return false;

		final ProtocolInfo i_protocol_info = getProtocolInfo(i_mime);
		if(i_protocol_info == null) return false;

		{
			final boolean i_video = p_doc.getMetadata().hasVideo();
			final String i_artist_name = p_doc.getParent().getProperty(p_doc.getID(), "metadata.artist");
			final String i_album_name = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.album");
			final String i_title = p_doc.getParent().getProperty(p_doc.getID(), "metadata.title");
			final String i_genres = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.genre");
			final String i_brate = p_doc.getParent().getProperty(p_doc.getID(), "metadata.bitrate");
			final PersonWithRole artist = new PersonWithRole(i_artist_name, "Performer");
			final Object i_duration = pObjectProviders.getDefaultInstance("metadata.length").toObject(p_doc);
			// Audio URLs get "/play.mp3" appended to the play path before the cookie-SID query;
			// video clips use the play path as is.
			final Res i_res = new Res(i_mime, i_session.getFirstFile().length(), i_duration instanceof pDuration ? pDuration.toFullString(
					((pDuration)i_duration).getMilliseconds()).toString() : null, Long.valueOf(Math.round(pMetadataUtil.parseMetadataBitRate(i_brate))),
					pStringUtil.concat("http://", getHost(), ":", pString.toString(pMediaLibraryHTTPViewer.getPort()), i_session.getURL().replace(
							"rose", m_data_session.getID()), i_video ? "" : "/play.mp3", "?cookie-SID=", m_csid));
			i_res.setProtocolInfo(i_protocol_info);
			Item i_track = null;
			if(i_video)
			{
				// Only video clips get a resolution; one is set only when the metadata has a
				// dimension.
				final Dimension i_dim = p_doc.getMetadata().getDimension();
				if(i_dim != null)
				{
					i_res.setResolution(i_dim.width, i_dim.height);
				}
				i_track = new MusicVideoClip(pStringUtil.concat(p_doc.getMediaLibrary().getID(), "/", p_doc.getListID(), "/", p_doc.getID()), objectID,
						i_title, i_artist_name, new Res[] { i_res });
				((MusicVideoClip)i_track).setAlbum(i_album_name);
				((MusicVideoClip)i_track).setGenres(pStringTrimTokenizer.splitToArray(i_genres, '|'));
			}
			else
			{
				i_track = new MusicTrack(pStringUtil.concat(p_doc.getMediaLibrary().getID(), "/", p_doc.getListID(), "/", p_doc.getID()), objectID,
						i_title, i_artist_name, i_album_name, artist, new Res[] { i_res });
				((MusicTrack)i_track).setGenres(pStringTrimTokenizer.splitToArray(i_genres, '|'));
				try
				{
					((MusicTrack)i_track).setOriginalTrackNumber(Integer.parseInt(p_doc.getParent().getProperty(p_doc.getID(), "metadata.track")));
				}
				catch(final NumberFormatException ex)
				{
				}
			}
			addIcon(p_doc, i_track, pStringUtil.concat("http://", getHost(), ":", pString.toString(pMediaLibraryHTTPViewer.getPort()), "/",
					m_data_session.getID(), "/", p_doc.getMediaLibrary().getID(), "/resources/", //
					pTheaterView.getResourceHTTPURL(p_doc, p_doc.getDefaultThumbnailFile()).toString()));
			didl.addItem(i_track);

			p_doc.putValue(pStringUtil.concat("$tmp.", i_session.getID(), ".datetime"), pString.toString(System.currentTimeMillis()));
			p_doc.putValue(NAME_TEMP_DIDL, i_session.getID());
			p_doc.putValue("$tmp.".concat(i_session.getID()), i_track);
		}
		return true;
	}

	/**
	 * Looks up a MIME type by file name. The shared MimeType from MIMES is returned when there is
	 * one so PROTOCOL_INFOS lookups match; other types are parsed fresh, and unknown extensions
	 * give null.
	 */
	private static MimeType getMimeType(final String p_filename)
	{
		final String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(p_filename, null);
		if(i_mime != null)
		{
			final MimeType i_mimeType = MIMES.get(i_mime);
			return i_mimeType != null ? i_mimeType : MimeType.valueOf(i_mime);
		}
		else
			return null;
	}

	/**
	 * Null for any type without a DLNA entry, which makes callers skip the file.
	 */
	private static ProtocolInfo getProtocolInfo(final MimeType p_type)
	{
		return PROTOCOL_INFOS.get(p_type);
	}

	/**
	 * Builds a Photo for one picture, or returns null when its MIME type or protocol info is
	 * unknown. The ID is objectID plus "/" and the lower-cased URL-encoded name, and the title is
	 * the name without its extension. If a thumbnail exists, its resource and the matching scaled
	 * copies are added as extra resources.
	 */
	private Photo createPhoto(File i_file, String i_name, final File i_parent, final int w, final int h, final String p_date, final String objectID,
			final String p_album, final String p_play_url)
	{
		Photo i_photo = null;
		Dimension i_dim = null;
		final String i_uname = pURLEncoder.encode(i_name.toLowerCase(), pUseEncoding.CHARSET_UTF_8);
		final String i_name_noext = pFilenameUtil.removeExtension(i_name);
		MimeType i_mime = getMimeType(i_name);
		if(i_mime == null) return null;
		ProtocolInfo i_protocol_info = getProtocolInfo(i_mime);
		if(i_protocol_info == null) return null;
		// Main resource URL: host, port, the folder's play URL, "/", the encoded lower-cased name,
		// and the cookie-SID query.
		Res i_res = new Res(i_mime, new Long(i_file.length()), pStringUtil.concat("http://", getHost(), ":", pString.toString(pMediaLibraryHTTPViewer
				.getPort()), p_play_url, "/", i_uname, "?cookie-SID=", m_csid));
		i_res.setProtocolInfo(i_protocol_info);
		// Width and height of -1 mark unknown dimensions, and the resolution is then left unset.
		if((w >= 0) && (h >= 0))
		{
			i_res.setResolution(w, h);
		}
		i_photo = new Photo(pStringUtil.concat(objectID, "/", i_uname), objectID, i_name_noext, "Unknown", null, new Res[] { i_res });
		// "-1" marks an unknown date; otherwise the first ten characters are kept as the date.
		if(pString.isValid(p_date) && !p_date.equals("-1"))
		{
			i_photo.setDate(p_date.substring(0, 10));
		}
		i_photo.setDescription(i_name_noext);
		final File i_thumb = pMediaPlugin.getThumbnailFile(i_parent, i_name);
		if(i_thumb.exists())
		{
			// Thumbnail
			final String i_tname = i_thumb.getName();
			// The thumbnail's MIME type and protocol info are taken from the original picture
			// name; if they fail, the photo is returned with just its main resource.
			i_mime = getMimeType(i_name);
			if(i_mime == null) return i_photo;
			i_protocol_info = getProtocolInfo(i_mime);
			if(i_protocol_info == null) return i_photo;
			// Thumbnail URL: the play URL, "/=Thumbs/", then the encoded thumbnail file name; it
			// also becomes the photo's icon and album art.
			final String i_turl = pStringUtil.concat("http://", getHost(), ":", pString.toString(pMediaLibraryHTTPViewer.getPort()), p_play_url, "/",
					"=Thumbs/", pURLEncoder.encode(i_tname, pUseEncoding.CHARSET_UTF_8), "?cookie-SID=", m_csid);
			i_res = new Res(i_mime, new Long(i_thumb.length()), i_turl);
			i_res.setProtocolInfo(i_protocol_info);
			i_dim = pImageUtil.getImageDimension(i_thumb);
			if(i_dim != null)
			{
				i_res.setResolution(i_dim.width, i_dim.height);
			}
			i_photo.addResource(i_res);

			addIcon(i_file, i_photo, i_turl);

			// Scaled
			for(final pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES)
			{
				// Scaled copies sit in folders named by each scaling size next to the picture and
				// are looked for only when a thumbnail exists; a missing copy is skipped.
				final String i_prefix = i_size.getThumbFolderName();
				final File i_sfile = pMediaPlugin.getScaledFile(new File(i_file.getParentFile(), i_prefix), i_name);
				if(i_sfile.exists())
				{
					i_mime = getMimeType(i_name);
					if(i_mime == null) continue;
					i_protocol_info = getProtocolInfo(i_mime);
					if(i_protocol_info == null) continue;
					// The size's folder name is joined directly to the encoded picture name in the
					// URL, with no "/" between them.
					i_res = new Res(i_mime, new Long(i_sfile.length()), pStringUtil.concat("http://", getHost(), ":", pString
							.toString(pMediaLibraryHTTPViewer.getPort()), p_play_url, "/", i_size.getThumbFolderName(), pURLEncoder.encode(i_name,
							pUseEncoding.CHARSET_UTF_8), "?cookie-SID=", m_csid));
					i_res.setProtocolInfo(i_protocol_info);
					i_dim = pImageUtil.getImageDimension(i_sfile);
					if(i_dim != null)
					{
						i_res.setResolution(i_dim.width, i_dim.height);
					}
					i_photo.addResource(i_res);
				}
			}
		}
		return i_photo;
	}

	/**
	 * Sets the same URI as both the icon and the album-art property of an item; a URI that fails
	 * to parse is logged with p_src and the item keeps no icon.
	 */
	private void addIcon(final Object p_src, final Item i_item, final String p_uri)
	{
		try
		{
			final URI i_uri = new URI(p_uri);
			i_item.addProperties(new org.fourthline.cling.support.model.DIDLObject.Property[] {
					new org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ICON(i_uri),
					new org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI(i_uri) });
		}
		catch(Exception ex)
		{
			if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to add icon to DIDL object: ", p_src.toString(), ex);
		}
	}

	/**
	 * Adds a container for a group, with the type and title chosen by the group's class. Music
	 * albums become MusicAlbum containers filled with their audio-only tracks and titled "Artist -
	 * Album" when an album artist is set. Picture and book groups use the base name. Seasons
	 * append the season name or label. Other groups get capitalized tag names or base-name
	 * playlists.
	 */
	public void add(final DIDLContent didl, final pMediaLibrary.pMediaDocumentGroup p_group, final String objectID)
	{
		if(p_group instanceof pMusic_Album)
		{
			final ArrayList<MusicTrack> i_tracks = new ArrayList<MusicTrack>();

			for(final Object i_obj : p_group.getObjectList(p_group.getListComparator()))
			{
				if(i_obj instanceof pMusic_Song)
				{
					// createMusicTrack returns null for songs with video or no playable session,
					// so such songs are left out of the album's track list.
					final MusicTrack i_track = createMusicTrack((pMusic_Song)i_obj, objectID);
					if(i_track != null)
					{
						i_tracks.add(i_track);
					}
				}
			}

			final String i_album_artist = p_group.getAdditionalName();
			final String i_name = pString.isValid(i_album_artist) ? new StringBuilder().append(i_album_artist).append(" - ").append(p_group.getName())
					.toString() : p_group.getName();
			didl.addContainer(new MusicAlbum(pStringUtil.concat(p_group.getMediaLibrary().getID(), "/", p_group.getListID(), "/", p_group.getID()),
					objectID, i_name, i_album_artist, null, i_tracks));
		}
		else if(p_group instanceof pPictures_Group)
		{
			didl.addContainer(new StorageFolder(pStringUtil.concat(p_group.getMediaLibrary().getID(), "/", p_group.getListID(), "/", p_group.getID()),
					objectID, pFilenameUtil.basename(p_group.getName()), "Unknown", null, null));
		}
		else if(p_group instanceof pBooks_Group)
		{
			didl.addContainer(new StorageFolder(pStringUtil.concat(p_group.getMediaLibrary().getID(), "/", p_group.getListID(), "/", p_group.getID()),
					objectID, pFilenameUtil.basename(p_group.getName()), "Unknown", null, null));
		}
		else if(p_group instanceof pTVShows_Season)
		{
			// A season titled from its name plus " - " and "metadata.tv.season.name" when set,
			// otherwise the additional name unless it is "Season 0" in any case.
			final pBaseStringBuilder i_name = new pBaseStringBuilder(p_group.getName());
			final String i_season = p_group.getAdditionalName();
			final String i_sname = Objects.toString(p_group.getValue("metadata.tv.season.name"), null);
			if(pString.isValid(i_sname))
			{
				i_name.append(" - ");
				i_name.append(i_sname);
			}
			else if(pString.isValid(i_season) && !i_season.equalsIgnoreCase("Season 0"))
			{
				i_name.append(" - ");
				i_name.append(i_season);
			}
			didl.addContainer(new StorageFolder(pStringUtil.concat(p_group.getMediaLibrary().getID(), "/", p_group.getListID(), "/", p_group.getID()),
					objectID, i_name.toString(), "Unknown", null, null));
		}
		else
		{
			final String i_lid = p_group.getListID();
			String i_name = p_group.getName();
			if(i_lid.endsWith(".tags"))
			{
				i_name = pString.toCapitalized(i_name);
			}
			else if(i_lid.startsWith("playlists."))
			{
				i_name = pFilenameUtil.basename(i_name);
			}
			didl.addContainer(new StorageFolder(pStringUtil.concat(p_group.getMediaLibrary().getID(), "/", i_lid, "/", p_group.getID()), objectID, i_name,
					"Unknown", null, null));
		}
	}

	/**
	 * Folder variant for a music album; Java picks it only when the caller's static type is
	 * pMusic_Album, and add(Object) casts to the group type, so it reaches the MusicAlbum branch
	 * instead.
	 */
	public void add(final DIDLContent didl, final pMusic_Album p_group, final String objectID)
	{
		final String i_album_artist = p_group.getAdditionalName();
		final String i_name = pString.isValid(i_album_artist) ? pStringUtil.concat(i_album_artist, " - ", p_group.getName()) : p_group.getName();
		didl.addContainer(new StorageFolder(pStringUtil.concat(p_group.getMediaLibrary().getID(), "/", p_group.getListID(), "/", p_group.getID()),
				objectID, i_name, "Unknown", null, null));
	}

	/**
	 * Adds a folder for a group of groups, with tag names capitalized; its ID resolves in
	 * browseLibrary to the group-of-groups branch.
	 */
	public void add(final DIDLContent didl, final pMediaLibrary.pMediaDocumentGroupGroup p_ggroup, final String objectID)
	{
		final String i_lid = p_ggroup.getListID();
		String i_name = p_ggroup.getName();
		if(i_lid.endsWith(".tags"))
		{
			i_name = pString.toCapitalized(i_name);
		}
		didl.addContainer(new StorageFolder(pStringUtil.concat(p_ggroup.getMediaLibrary().getID(), "/", p_ggroup.getListID(), "/", p_ggroup.getID()),
				objectID, i_name, "Unknown", null, null));
	}

	/**
	 * Exposes the static user that all DLNA browsing runs as.
	 */
	public static pRegisteredUser getUser()
	{
		return m_data_user;
	}

}
