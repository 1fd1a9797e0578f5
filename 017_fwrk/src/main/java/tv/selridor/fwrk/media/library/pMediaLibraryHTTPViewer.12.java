/*
 * Answers HTTP play requests for media library documents and playlists by creating play sessions
 * and then either returning a JSON description of the files to play or redirecting to the session
 * URL. Both play methods resolve the user session through the shared static session handler,
 * create a play session, and let a Last-Modified check answer first when it can. playJSON writes
 * one file's members into an object the caller has already opened: availability, URLs, subtitles,
 * play history, scaled copies, technical metadata, tracks, chapters and country. The static map
 * from library to file-resource handler supplies the handler used to build thumbnail URLs.
 */
package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class  pMediaLibraryHTTPViewer 
  extends tv.selridor.fwrk.pFrameworkObject
{

  /**
   * Maps each media library to the aliased file-resource handler that serves its resources;
   * playJSON looks up the document's library here to build the thumbnail URL, so a library with no
   * entry yields a null handler.
   */
  private static HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases>  m_server_libraries_file_resources = new HashMap<>(1);
  /**
   * Session handler that turns a request into its user session; both play methods dereference it
   * without a null check, so it must be assigned before either runs.
   */
  static pHTTPRequest_Handler_UserSession  m_data_server_handler_session;
  
  public static class  pHTTPRequest_Handler_Play
    extends tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.pHTTPRequest_Handler
  {
    /**
     * Metadata types written as flat JSON members by playJSON, in this order; how each one is
     * written is decided by the switch near the end of playJSON, not by its place in this array.
     */
    private static final tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE [] m_technical_types =
          new tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE [] {
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.VIDEO_BITRATE,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.AUDIO_BITRATE,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.VIDEO_CODEC,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.AUDIO_CODEC,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.RELEASE_YEAR,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.RESOLUTION_X,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.RESOLUTION_Y,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.HAS_AUDIO,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.HAS_MUSIC,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.HAS_VIDEO,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.YEAR,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.DIMENSION_X,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.DIMENSION_Y,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.IMDB_ID,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.ALGO_DUPLICATE_KEY,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.ALBUM,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.AUTHOR_NAME,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.SERIES_SEASON,
              tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE.SERIES_EPISODE_NUMBER,
          };
    
    /**
     * Appends members for one file to an object the caller has opened and will close on i_result.
     * p_request may be null, in which case the request counts as non-local and the height
     * parameter defaults to 1020; i_file and i_session_user must not be null.
     */
    private static void  playJSON(
            final pJSONObjectBuilder i_result,   final pHTTPMessage_Request p_request,  final pHTTPUserSession i_session_user,
            final pPlaySession p_play_session, final pMediaLibrary.pMediaDocumentGroup p_group,
            final pMediaLibrary.pMediaDocument  p_doc,  final java.io.File i_file
            )
      throws
      pUnsupportedEncodingException
      {
        
        // Only a request from localhost gets "mrl_local" entries for scaled files; the flag is
        // cleared again below for internet shortcut files.
        boolean  i_local = (p_request != null) ? p_request.isRemoteHostLocalhost() : false;
        String  i_v = null;
        // "unavailable" and "optimised" never appear together; an existing file that is not
        // optimised gets neither.
        if (!i_file.exists())
          i_result.addMember("unavailable",  true);
        else if (pBasePlaySession.isOptimised(i_file))
          i_result.addMember("optimised",  true);
        i_result.addMember("doc_url", "/rose/", p_doc.getMediaLibrary().getID(), "/", p_doc.getParent().getID(),
                          "/",  p_doc.getID());
        i_result.addMember("lang",  p_doc.getValue("metadata.lang"));
        String  i_parent = i_file.getParent();
        if (i_parent != null) {
          i_result.addObject("file");
            i_result.addObject("parent");
              String  i_path = i_parent;
              // The name member takes the characters of the parent path from this index to its
              // end; a negative index falls back to 0 and so keeps the whole path.
              int  i_pos = (pFilenameUtil.indexOfBasename(i_path));
              
              i_result.addMember("name",  i_path,  (i_pos >= 0) ? i_pos : 0,  i_path.length());
              i_result.closeObject();
            i_result.closeObject();
          }
        pDuration  i_duration;
        i_duration = p_doc.getMetadata().getDuration();
        if (i_duration != null)
          i_result.addMember("ms",  i_duration.getMilliseconds());
        Object   i_fragment;
        long  i_duration_total_ms;
        // A missing property becomes "", which parses to the fallback -1, so "totalms" is left
        // out; a value of 0 is left out as well.
        i_v = pString.valueOf(p_doc.getProperty("metadata.length.total"),  "");
        i_duration_total_ms = pLongUtil.parseLong(i_v, 10, -1);
        if (i_duration_total_ms > 0)
          i_result.addMember("totalms",  i_duration_total_ms);
        i_fragment = p_doc.getFragment();
        // Start and stop times are written only for position fragments; any other fragment type
        // adds nothing.
        if (i_fragment instanceof pFragmentPosition)
          {
            i_result.addMember("start_time",  ((pFragmentPosition)i_fragment).getStartPosition());
            i_result.addMember("stop_time",  ((pFragmentPosition)i_fragment).getEndPosition());
            }
        boolean   i_url_file;
        URL  i_url;
        // For an internet shortcut file the shortcut's own URL is played: transcoding is turned
        // off, the entry is marked as provided and local MRLs are suppressed. If the shortcut URL
        // cannot be read, no "url" member is written at all.
        i_url_file = (pURLFileDocumentType.getDefaultInstance().accept(i_file));
        if (i_url_file) {
          if ((i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file)) != null) {
            i_result.addMember("url",  i_url.toString());
            i_result.addMember("canTranscode",  false);
            i_result.addMember("provided",  true);
            i_local = false;
            }
          }// if
        else
          i_result.addMember("url",  p_play_session.getURL());
        // The MIME type is looked up from the file with a null fallback, and the member is written
        // only when a valid string comes back.
        i_v = pHTTPRequestHandler_FileResponse.getMimeType(i_file,  null);
        if (pString.isValid(i_v))
          i_result.addMember("mime",  i_v);
          String  i_ass_name;
          File  i_ass;
          // Looks for a sidecar subtitle beside the media file, named like the file with ".ass" as
          // its extension, and describes it with one fixed track entry: type "s", ASS format,
          // language "en".
          i_ass_name = pFilenameUtil.getNameNoExtension(null,  i_file,  ".ass").toString();
          i_ass = new File(i_parent,  i_ass_name);
          if (i_ass.exists() && i_ass.isFile() && i_ass.canRead()) {
            i_result.addArray("subtitle_files");
              i_result.addArrayObject();
                i_result.addMember("file",  i_ass_name);
                i_result.addJSONMember("tracks",  "[{\"type\":\"s\",\"metadata_format\":\"S_TEXT/ASS\",\"metadata_lang\":\"en\",\"name\":\".ass file\"}]");
                i_result.closeObject();
              i_result.closeArray();
            }// if
        String  i_username;
        long  i_lv;
        // Play history is kept per username; counts and times of zero or less are not written.
        i_username = i_session_user.getUsername();
        i_lv = p_doc.getPlayCount(i_username);
        if (i_lv > 0)
          i_result.addMember("play_count",  i_lv);
        // Unlike the count and the last play date, the played-until position is looked up for this
        // specific file.
        i_lv = p_doc.getPlayedUntil(i_username,  i_file);
        if (i_lv > 0)
          i_result.addMember("play_time",  i_lv);
        i_lv = p_doc.getPlayLastTime(i_username);
        if (i_lv > 0)
          i_result.addMember("play_date",  i_lv);
        i_result.addObject("urls");
          i_result.addMember("incr",  p_play_session.getIncrURL());
          // The thumbnail path is relative to the library's resources, so it is prefixed with
          // "/rose/<library id>/resources/".
          CharSequence  i_thumbnail_url = pTheaterView.getThumbnailHTTPURL(
                                                                        (pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases)pMediaLibraryHTTPViewer.m_server_libraries_file_resources.get(p_doc.getMediaLibrary()),
                                                                        p_doc.getMediaLibrary(),
                                                                        p_doc);
          if (pString.isValid(i_thumbnail_url)) {
            i_result.addMember("thumb",  "/rose/", p_doc.getMediaLibrary().getID(), "/resources/",
                                     i_thumbnail_url
                                     );
            }
          i_result.addMember("update",  p_play_session.getUpdateURL());
          i_result.addMember("ended",  p_play_session.getEndedURL());
          // A transcode URL is offered only for regular files that are not shortcuts. Because the
          // else binds to the inner if, a known duration of 3000 ms or less (say 2500) gets a
          // single MP4, while 3001 ms or an unknown duration gets an HLS playlist.
          if ((!i_url_file) && i_file.isFile())
            if ((i_duration != null) && i_duration.getMilliseconds() <= 3000)
              i_result.addMember("transcode",  p_play_session.getURL(),  "/output.mp4?type=mp4&transcode=1");
            else
              i_result.addMember("transcode",  p_play_session.getURL(),  "/index.m3u8?type=hls&transcode=1");
          i_result.closeObject();
        final int  i_h;
        if (p_request != null) {
          // The "h" parameter defaults to "1020"; text that does not parse gives -1, which skips
          // the =Thumbs scan below.
          String  i_sh = p_request.getQueryParameter("h",  "1020");
          i_h = pIntegerUtil.parseInt(i_sh,  0,  i_sh.length(),  10,  -1);
          }// if
        else
          i_h = 1020;
        if (i_h > 0) {
          File  i_thumbs;
          i_thumbs = new File(i_parent,  "=Thumbs");
          // largest "-<number>" suffix among the matching files in =Thumbs
          int  i_max = 0;
          // Scans the "=Thumbs" folder beside the file for names that start with the media file's
          // base name (ignoring case) and end in the file's own extension or ".m4v". For
          // "movie.mp4", the entry "movie-720.m4v" leaves "-720" after the prefix and extension
          // are removed, and parsing from index 1 skips the dash to give 720. Suffixes that are
          // not numbers are dropped by the empty catch.
          if (i_thumbs.exists()) {
            String[]  i_fthumbs = i_thumbs.list();
            String  i_filename_noex;
            i_filename_noex = pFilenameUtil.getNameNoExtension(null,  i_file,  null).toString();
            if (i_fthumbs != null) {
              for (String i_tfile : i_fthumbs)
                if (pString.startsWithIgnoreCase(i_tfile,  i_filename_noex))
                  if (pFilenameUtil.extensionMatches(i_tfile,  i_file) || pFilenameUtil.extensionMatches(i_tfile,  ".m4v")) {
                    String  i_tname = i_tfile;
                    String  i_size;
                    i_size = pFilenameUtil.removeExtension(i_tname.substring(i_filename_noex.length()));
                    if (i_size.length() > 0 && i_size.charAt(0) == '-')
                      try {
                        int  i_hh;
                        i_hh = pIntegerUtil.parseInt(i_size,  1,  i_size.length(),  10);
                        i_max = Math.max(i_max,  i_hh);
                      } catch (NumberFormatException e) {
                        }
                    }// if
              }// if
            }// if
          }// if
        // For each scaling size, in SCALING_SIZES order, candidate names are built by prefixing
        // the size's thumb folder name; the first candidate that exists adds one entry, so each
        // size contributes at most one.
        i_result.addArray("scaled");
        pMediaLibraryConstants.pScalingSize i_size;
        for (final pMediaLibraryConstants.pScalingSize i_size1 : pMediaLibraryConstants.SCALING_SIZES) {
          i_size = i_size1;
          pBaseStringBuilder  i_scaled = new pBaseStringBuilder();
          String  i_sscaled;
          File  i_sfile;
          // first try the scaled file with the original name, then with the .m4v extension
          for (int i = 0;  i < 3;  i++) {
            i_scaled.setLength(0);
              i_scaled.append(i_size.getThumbFolderName());
              if (i == 0)
                pFilenameUtil.appendName(i_scaled,  null,  i_file,  null);
              else if (i == 1)
                pFilenameUtil.appendNameNoExtension(i_scaled,  null,  i_file,  ".m4v");
              else
                pFilenameUtil.appendNameNoExtension(i_scaled,  null,  i_file,  ".m4v");
            i_sscaled = i_scaled.toString();
            i_sfile = new File(i_parent,  i_sscaled);
            if (i_sfile.exists()) {
              i_result.addArrayObject();
                i_result.addMember("screen_width",  i_size.getWidthString());
                i_result.addMember("screen_height",  i_size.getHeightString());
                // The scaled entry plays through the session URL, with the relative path of the
                // scaled file passed as the "scaled" query parameter.
                pURIAndQueryParameters  i_suri = new pURIAndQueryParameters(
                                                                    p_play_session.getURL());
                i_suri.putValue("scaled",  i_sscaled);
                i_result.addMember("url",  i_suri.toString());
                if (i_local)
                  i_result.addMember("mrl_local",  toMRL(i_sfile));
                i_result.addMember("mime",  pHTTPRequestHandler_FileResponse.getMimeType(i_sfile));
                i_result.closeObject();
              break;
              }// if
            }// for
          }// for : scaling sizes
        i_result.closeArray();
        // Width and height are written only when the metadata holds a dimension.
        Dimension i_dim = p_doc.getMetadata().getDimension();
        if (i_dim != null) {
            i_result.addMember("width", i_dim.width);
            i_result.addMember("height", i_dim.height);
        }
        if (p_doc.hasAudio())
            i_result.addMember("hasAudio", 1);
        if (p_doc.hasMusic())
            i_result.addMember("hasMusic", 1);
        if (p_doc.getMetadata().hasVideo())
            i_result.addMember("hasVideo", 1);
        i_v = p_doc.getProperty("metadata.orientation.exif");
        if (pString.isValid(i_v))
            i_result.addMember("metadata_orientation",  i_v);
        // Member names come from the track JSON name table by type ID, falling back to the
        // underscore form of the ID. Bitrates are converted to kbps and written only when
        // positive, boolean types are written as 1 only when true, the listed group is skipped,
        // and every other type is written as a string when valid.
        for (final pMediaUtil.METADATA_TYPE i_type : m_technical_types) {
          switch (i_type) {
            case VIDEO_BITRATE:case AUDIO_BITRATE:
                final int  i_k = pMediaUtil.METADATA_TYPE.toKbps(i_type.getProvider().toString(p_doc));
                if (i_k > 0)
                  i_result.addMember(pMediaTrack.JSON_NAMES.getOrDefault(i_type.getID(),  i_type.getUnderscoreID()),  i_k);
                  break;
            case IS_ANIMATION:case HAS_AUDIO:case HAS_MUSIC:case HAS_VIDEO:
                i_v = i_type.getProvider().toString(p_doc);
                if (pBooleanUtil.convertXMLvalue(i_v,  false))
                    i_result.addMember(pMediaTrack.JSON_NAMES.getOrDefault(i_type.getID(),  i_type.getUnderscoreID()),  1);
                break;
            case IMDB_ID:case COVER_MIME_TYPE:case COVER_DATA:case LYRICS:case LET_LOVE_MARK:
            case GENRE:
                break;
            default:
                i_v = i_type.getProvider().toString(p_doc);
                if (pString.isValid(i_v))
                    i_result.addMember(pMediaTrack.JSON_NAMES.getOrDefault(i_type.getID(),  i_type.getUnderscoreID()),  i_v);
                break;
          }
        }
        pContentRating i_value;
        i_value = pContentRating.getContentRating(p_doc);
        if (i_value != null)
            i_result.addMember("metadata_tv_content_rating_icon_url",  i_value.getBigIconName());
        // A provider value of the literal "(Unknown)" is treated as absent.
        i_v = pStringProviders.getDefaultInstance("metadata.provider",  false).toString(p_doc);
        if (pString.isValid(i_v))
          switch (i_v) {
            case "(Unknown)":
                break;
            default:
                i_result.addMember("metadata_provider",  i_v);
                break;
          }
        // The "tracks" array is always written, even when empty; each parsed track writes its own
        // members into its own array object.
        i_result.addArray("tracks");
        String  i_tracks = pStringProviders.getDefaultInstance("metadata.tracks",  false).toString(p_doc);
        if (pString.isValid(i_tracks)) {
          pMediaTrackList i_trackss = new pMediaTrackList(i_tracks);
            if (i_trackss.size() > 0) {
              int  i_len = i_trackss.size();
              for (int i = 0; i < i_len; i++) {
                pMediaTrack  i_track = i_trackss.get(i);
                i_result.addArrayObject();
                i_track.append(i_result);
                i_result.closeObject();
                }
              }
          }
        i_result.closeArray();
        // Chapters are inserted as raw JSON, and an empty "[]" list is left out.
        i_v = xgetMetadata("metadata.chapters.json",  p_group,  p_doc,  null,  false);
        if (pString.isValid(i_v) && (!i_v.equals("[]")))
          i_result.addJSONMember("chapters",  i_v);
        // Only the first entry of the countries list is written, as "country".
        i_v = xgetMetadata("metadata.countries",  p_group,  p_doc,  null,  true);
        if (pString.isValid(i_v)) {
          i_v = pStringList.first(i_v);
          if (pString.isValid(i_v))
            i_result.addMember("country",  i_v);
          }// if
        }
    
    
    
    /**
     * Plays a single document. When the request has an x-playback-session-id header and a handler
     * is given, a session keyed by that header value is created and the handler answers the
     * request; otherwise a normal session is created. With no session this returns null, and if
     * the Last-Modified check produces a response, that response is returned.
     */
    public static pHTTPMessage_Response  play(
            final pHTTPMessage_Request p_request,  final pMediaLibrary.pMediaDocumentGroup i_group,
            final pMediaLibrary.pMediaDocument i_doc, final pHTTPRequest_Handler_Play  p_play)
      throws
      Throwable
      {
        
        String  i_id;
        i_id = p_request.getHeaderValue("x-playback-session-id");
        if (pString.isValid(i_id))
          if (p_play != null) {
             final pHTTPUserSession  i_session_user = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(
                                                                                                 p_request);
             // The returned session is not used here; the handler's handleImpl is what builds the
             // response.
             createPlaySession(p_request,  i_group,  i_doc,  i_session_user,  "x-playback-session-id"+":"+i_id);
             {
            return p_play.handleImpl(p_request);
               }
          }// if
       final pHTTPUserSession  i_session_user = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(
                                                                                                 p_request);
       final pPlaySession  i_session;
       i_session = createPlaySession(p_request,  i_group,  i_doc,  i_session_user);
       if (i_session != null) {
         
         pHTTPMessage_Response  i_response;
         i_response = pHTTPMessageHeaderUtil.handleLastModified(
                                                                       p_request,
                                                                       i_session,
                                                                       "application/json; charset=\"UTF-8\"");
              if (i_response != null)
                return i_response;
         // The JSON answer is one "files" array holding a single object for the session's first
         // file, with the builder created from the "while(1);" string.
         if (p_request.queryParameterEquals("format",  "html",  "json")) {
          final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
          i_result.addArray("files");
               i_result.addArrayObject();
                 i_result.addMember("sid",  i_session.getID());
                 playJSON(
                                                  i_result,   p_request,  i_session_user,
                                                  i_session,  i_group,
                                                  i_doc,  i_session.getFirstFile());
               i_result.closeObject();
             i_result.closeArray();
            return  returnJSON(p_request,  i_result.getBytes(pUseEncoding.CHARSET_UTF_8),
                                                               null,  i_session);
          }
         String  i_redirect;
         i_redirect = i_session.getURL();
         if (i_session.getFirstFile().isDirectory()) {
           i_redirect += "/list.ais";
           String  i_title;
           i_title = pString.valueOf(i_doc.getValue("metadata.title"),  null);
           if (pString.isValid(i_title))
             i_redirect += "?title="+ pURLEncoder.encode(i_title,  pUseEncoding.CHARSET_UTF_8);
           }// if
         else
           i_redirect = i_session.getURL()+ "/"+ i_session.getFirstFile().getName();
         return  (new pHTTPRequestHandler_TemporaryRedirect(i_redirect)).handle(p_request);
         }// if
       return null;
       }
    
    
    
    /**
     * Plays a playlist. A session is created from the list; when there is none, a JSON request
     * gets the 404 JSON response and any other request gets null.
     */
    public static pHTTPMessage_Response  play(
            final pHTTPMessage_Request p_request,  final pMediaLibrary.pMediaDocumentGroup i_group,
            final pMediaLibrary.pMediaDocument i_doc, final pPlaylist  i_list)
      throws
      Throwable
      {
       final pHTTPUserSession  i_session_user = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(
                                                                                                 p_request);
       final pPlaySession  i_session;
       i_session = createPlaySession(p_request,  i_group,  i_list,  i_session_user);
       if (i_session != null) {
         
         pHTTPMessage_Response  i_response;
         i_response = pHTTPMessageHeaderUtil.handleLastModified(
                                                                       p_request,
                                                                       i_session,
                                                                       "application/json; charset=\"UTF-8\"");
              if (i_response != null)
                return i_response;
         // The redirect uses only the session URL, with "/list.ais" and the title added for a
         // directory; unlike the single-document play, no file name is appended for a regular
         // file.
         pURIAndQueryParameters  i_uri = new pURIAndQueryParameters(i_session.getURL());
         
         if (p_request.queryParameterEquals("format",  "html",  "json")) {
          final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
          i_result.addArray("files");
          
                                         // Each file of the session gets one array object,
                                         // described through its own sub-session and document.
                                         int  i_len = i_session.size();
                                         for (int i = 0; i < i_len; i++) {
            File  i_file = i_session.get(i);
            pPlaySession  i_ssession = i_session.getSubSession(i);
                                         i_result.addArrayObject();
                                           i_result.addMember("sid",  i_ssession.getID());
                                           playJSON(
                                                  i_result,   p_request,  i_session_user,
                                                  i_ssession,  i_group,
                                                  i_session.getDocument(i),  i_file);
                                           
                                           // In first-only mode the remaining files become "alt"
                                           // entries under the first object. That object is closed
                                           // here because the break skips the usual closeObject at
                                           // the end of the loop body, so "files" ends up with
                                           // exactly one object.
                                           if (i_session.firstOnly()) {
                                             i_result.addArray("alt");
                                             for (int j = 1; j < i_len; j++) {
                                               i_ssession = i_session.getSubSession(j);
                                               i_result.addArrayObject();
                                                 i_result.addMember("sid",  i_ssession.getID());
                                                 playJSON(
                                                  i_result,   p_request,  i_session_user,
                                                  i_ssession,  i_group,
                                                  i_ssession.getDocument(0),  (File)i_ssession.get(0));
                                                 i_result.closeObject();
                                               }// for
                                             i_result.closeArray();
                                             i_result.closeObject();
                                             break;
                                             }// if
                                           final pArrayListUtil.pLowMemoryArrayList<pPlaySession>  i_alt_files;
                                           pPlaySession  i_alt_session;
                                           // In normal mode, each file's alternative sessions, if
                                           // any, are listed under its "alt" array; a null or
                                           // empty list adds no "alt" array.
                                           i_alt_files = i_session.getAltSessions(i);
                                           if (i_alt_files != null) {
                                             if (i_alt_files.size() > 0) {
                                               i_result.addArray("alt");
                                                 int  i_alen = i_alt_files.size();
                                                 for (int j = 0; j < i_alen; j++) {
                                                   i_result.addArrayObject();
                                                   i_alt_session = i_alt_files.get(j);
                                                   i_result.addMember("sid",  i_alt_session.getID());
                                                   playJSON(
                                                                    i_result,   p_request,  i_session_user,
                                                                    i_alt_session,  i_group,
                                                                    i_alt_session.getDocument(0),  i_alt_session.getFirstFile());
                                                   i_result.closeObject();
                                                 }// for
                                               i_result.closeArray();
                                               }// if
                                             }// if
                                           i_result.closeObject();
                                         }// for
            i_result.closeArray();
            return  returnJSON(p_request,  i_result.getBytes(pUseEncoding.CHARSET_UTF_8),
                                                               null,  i_session);
          }
         String  i_redirect;
         i_redirect = i_uri.toString();
         if (i_session.getFirstFile().isDirectory()) {
           i_redirect += "/list.ais";
           String  i_title;
           i_title = pString.valueOf(i_doc.getValue("metadata.title"),  null);
           if (pString.isValid(i_title))
             i_redirect += "?title="+ pURLEncoder.encode(i_title,  pUseEncoding.CHARSET_UTF_8);
           }// if
         
         return  (new pHTTPRequestHandler_TemporaryRedirect(i_redirect)).handle(p_request);
         }// if
       
       if (p_request.queryParameterEquals("format",  "html",  "json"))
         return pHTTPMessage_Response.RESPONSE_404_JSON;
       
       return null;
       }
    
    
    
    
    /**
     * Builds a standalone JSON object for one sub-session, using its own group, its first document
     * and its first file; unlike the play methods, it has no "files" array and no "while(1);"
     * string.
     */
    private static String  json(pHTTPMessage_Request p_request,  final pHTTPUserSession i_session_user,  pPlaySession i_ssession)
      throws
      pUnsupportedEncodingException
      {
        final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
          i_result.addMember("sid",  i_ssession.getID());
          playJSON(
                                                  i_result,   p_request,  i_session_user,
                                                  i_ssession,  i_ssession.getGroup(),
                                                  i_ssession.getFirstMediaDocument(),  i_ssession.getFirstFile());
          return i_result.toString();
              }
    
    
    
    }// class : pHTTPRequest_Handler_Play
  
  }// class
