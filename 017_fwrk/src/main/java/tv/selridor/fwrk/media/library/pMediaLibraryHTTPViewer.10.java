/*
 * Serves media-library playback over HTTP: a request is mapped to a per-user play session, which
 * is found by an id from the path or from the x-playback-session-id header. The play handler then
 * either forwards to the session's own handler, reuses or starts a media transcoder, or serves the
 * source file directly. Transcoders are stored in the play session under a play id, so later
 * requests (HLS segments, /play-incr, /ended) find the same transcoder. Book and picture folders
 * are served as slideshows, and single images are converted to JPEG when the client cannot accept
 * their type. The static user-session handler must be assigned before any lookup runs.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.transcode.pDefaultMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.media.transcode.pVideoTranscoder_HLS;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.io.filter.pTrimmedContentFile;
import tv.selridor.ptools.io.filter.pTrimmedRandomAccessFile;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_Slideshow;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer
extends pFrameworkObject
{
	/**
	 * Image MIME types that the single-file image path always serves unchanged, even when the
	 * client's Accept header does not list them.
	 */
	public static final String[] NO_TRANSCODING_MIME_IMAGE_TYPES = new String[] { "image/bmp", "image/gif", "image/jpeg", "image/png" };
	
	/**
	 * Parameters handed to the transcoder manager when an image must be converted to JPEG for the
	 * client.
	 */
	public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE = new pDefaultQueryParameters("type=img&format=jpg");
	
	/**
	 * Shared by every play handler to resolve the HTTP user session of a request; it is read
	 * without a null check, so it must be set first.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	// --------------------------------------------------------------------------------
	
	// ================================================================================
	
	public static class pHTTPRequest_Handler_Play
	extends pHTTPRequest_Handler
	{	
		/**
		 * Resolves the request's user session through the shared handler, then looks the id up in
		 * that user's play-session list; yields null when the user has no list or no entry for the
		 * id.
		 */
		public static pPlaySession getSession(pHTTPMessage_Request p_request, String p_id)
		{
			pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
			pPlaySessionList i_play_sessions = getSessionList(i_session_user);
			return i_play_sessions != null ? i_play_sessions.get(p_id, null) : null;
		}
		
		/**
		 * Same lookup as above for callers that already hold the user session.
		 */
		public static pPlaySession getSession(pHTTPUserSession p_session_user, String p_id)
		{
			pPlaySessionList i_play_sessions = getSessionList(p_session_user);
			return i_play_sessions != null ? i_play_sessions.get(p_id, null) : null;
		}
		
		/**
		 * Builds the key in the same "x-playback-session-id:<id>" form that handleImpl uses for
		 * header-based ids, so a header value "42" looks up "x-playback-session-id:42".
		 */
		public pMediaLibrary.pMediaDocument getMediaDocument(pHTTPMessage_Request p_request, String p_playback_session_id)
		{
			String i_id = pStringUtil.concat("x-playback-session-id", ":", p_playback_session_id);			
			pPlaySession i_session = getSession(p_request, i_id);
			if (i_session == null)
				return null;
			
			return i_session.getFirstMediaDocument();
		}
		
		
		// ================================================================================
		
		private final Pattern m_pattern_path;
		
		// --------------------------------------------------------------------------------
		
		@Override
		public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
		{
			// i_other starts as "" so header-identified requests skip the sub-command switch below
			// and go to the general playback dispatch.
			String i_id = null;
			String i_other = "";
			
			String i_path = p_request.getPath();
			Matcher i_matcher = m_pattern_path.matcher(i_path);
			// On a path match, group 1 is the session id and group 2 the remainder (e.g.
			// "/index.m3u8" or "/ended") that selects what is served.
			if (i_matcher.matches())
			{
				i_id = i_matcher.group(1);
				i_other = i_matcher.group(2);
			}
			else
			{
				// Without a path match, the session is identified only by the playback header; it
				// is prefixed so it cannot collide with ids taken from paths.
				i_id = p_request.getHeaderValue("x-playback-session-id");	
				if (!pString.isValid(i_id))
					return null;
				
				i_id = pStringUtil.concat("x-playback-session-id", ":", i_id);
			}
			
			pPlaySession i_session = getSession(p_request, i_id);
			// An unknown session yields null rather than an error response.
			if (i_session == null)
				return null;
			
			if (i_other != null)
			{
				switch (i_other)
				{
					case "/play-incr":
					{
						return playIncr(p_request, i_session);
					}
					
					case "/play-update":
					{
						return playUpdate(p_request, i_session);
					}
					
					// Tells the transcoder's manager that playback ended and then drops the
					// transcoder from the session, so the next play request for this play id
					// starts a fresh one.
					case "/ended":
					{
						String i_play_id = getPlayID(p_request);
						pMediaTranscoder i_transcoder = i_session.getMediaTranscoder(i_play_id);
						if (i_transcoder != null)
						{
							i_transcoder.getManager().playEnded(i_transcoder, i_play_id);
							
							i_session.setMediaTranscoder(i_play_id, null, null);
						}
		
						return handle(p_request, pHTTPMessage_Response.RESPONSE_200);
					}
				}
			}
			return handle(p_request, i_id, i_session, i_other);
		}
		
		// --------------------------------------------------------------------------------
		
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, File p_file) throws Throwable
		{
			// Converts to JPEG only when the type is not one of the four plain image types and the
			// client either asks with transcode=jpg or gives the type an Accept weight of 0; e.g.
			// a TIFF requested with "Accept: image/jpeg" gets weight 0 and is converted.
			String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(p_file);
			if (!pString.equals(i_mime, pMediaLibraryHTTPViewer.NO_TRANSCODING_MIME_IMAGE_TYPES) &&
				(pString.fastEquals(p_request.getQueryParameter("transcode"), "jpg") ||
				 (p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT).weight(i_mime, 0f) == 0f)))
			{
				pMediaTranscoder i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(p_file, QUERY_PARAMS_TRANSCODE_IMAGE);
				i_transcoder.start();
				if (i_transcoder instanceof pHasOutputFile)
				{
					File i_result = ((pHasOutputFile) i_transcoder).getOutputFile();
					// If conversion yields no regular output file, control falls through and the
					// original file is served instead.
					if ((i_result != null) && i_result.exists() && i_result.isFile())
					{
						return pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_result, null, null);
					}
				}
			}
			return pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, p_file, null, null);
			
		}
		
		// --------------------------------------------------------------------------------
		
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other, pMediaTranscoder i_transcoder) throws Throwable
		{
			pHTTPMessage_Response i_response;

			// Serves a running non-HLS transcoder's result: the output path comes from the
			// transcoder when it exposes one, otherwise it is the source file's name inside the
			// transcoder's output folder.
			File i_file = p_session.getFirstFile();
			String i_name = null;
			
			File i_output = null;
			if (i_transcoder instanceof pHasOutputFile)
			{
				i_output = ((pHasOutputFile) i_transcoder).getOutputFile();
			}
			else
			{
				if (i_name == null)
					i_name = i_file.getName();
				
				i_output = new File(i_transcoder.getOutputFolder(), i_name);
			}

			// The loop counts 10 ms sleeps and gives up once the counter exceeds 30000, so it
			// waits roughly 300 seconds at most before logging a failure.
			long i_max_attempts = 30 * 1000l;
			long i_delay_ms = 10l; 
			for (int i = 0; !i_transcoder.failed() && !i_transcoder.completed(); i++)
			{
				if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", i_name != null ? i_name : (i_name = i_file.getName()), " as HTTP stream: ", i_other, "... Waiting ", pString.toString(i_delay_ms), " ms...");				
				Thread.sleep(i_delay_ms);
				
				if (i > i_max_attempts)
				{
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", i_name != null ? i_name : (i_name = i_file.getName()), " as HTTP stream: ", i_other, "... Failed.");				
					break;
				}
				
				if (i_transcoder.failed() || i_transcoder.completed())
				{
					break;
				}
			}

			// A transcoder that is still running after the wait also gives 500, but only a failed
			// one is removed from the session, so a later request can keep waiting on the same
			// transcoder.
			if (i_transcoder.failed() || !i_transcoder.completed())
			{
				if (i_transcoder.failed())
					p_session.setMediaTranscoder(getPlayID(p_request), null, null);
				return handle(p_request, pHTTPMessage_Response.RESPONSE_500);
			}

			i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_output, null, null);
			// The playback header is echoed back so the client can keep tying requests to the same
			// session.
			i_response.setHeaderValue("x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
			
			if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_output.getAbsolutePath(), " as HTTP stream");
			
			return handle(p_request, i_response);
		}

		// --------------------------------------------------------------------------------
		
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other, pVideoTranscoder_HLS i_transcoder) throws Throwable
		{
			pHTTPMessage_Response i_response;
			
			String i_name = null;
			
			File i_file = p_session.getFirstFile();
			// For HLS, the remaining path (e.g. "/segment3.ts") names a file directly in the
			// transcoder's output folder.
			File i_output = new File(i_transcoder.getOutputFolder(), i_other);
			
			if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", i_name != null ? i_name : (i_name = i_file.getName()), " as HLS stream: ", i_other, "...");
			// Waiting happens only while transcoding is still running and a duration is known; a
			// completed transcoder is served at once.
			if (!i_transcoder.completed())
			{
				if (i_transcoder.getDuration() != null)
				{
					// When the transcoder names a following file, the loop runs until both the
					// requested file and that following file exist, the transcoder fails or
					// completes, or about 300 seconds pass.
					String i_next = i_transcoder.getNextFilename(i_other);
					if (i_next != null)
					{
						File i_tfile = new File(i_transcoder.getOutputFolder(), i_next);
	
						long i_max_attempts = 30 * 1000l;
						long i_delay_ms = 10l; 
						for (int i = 0; !i_output.exists() || !i_tfile.exists(); i++)
						{
							if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", i_name != null ? i_name : (i_name = i_file.getName()), " as HLS stream: ", i_other, "... Waiting ", pString.toString(i_delay_ms), " ms...");
							Thread.sleep(i_delay_ms);
							
							if (i > i_max_attempts)
							{
								if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", i_name != null ? i_name : (i_name = i_file.getName()), " as HLS stream: ", i_other, "... Failed.");
								break;
							}
							
							if (i_transcoder.failed() || i_transcoder.completed())
							{
								break;
							}
						}
					}
				}
				else
				{
					if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing .../", i_name != null ? i_name : (i_name = i_file.getName()), " as HLS stream: ", i_other, "... no duration ...");
				}
			}
			
			// Only failure gives 500; after a timeout the requested file is still handed to the
			// file responder whether or not it exists yet.
			if (i_transcoder.failed())
			{
				p_session.setMediaTranscoder(getPlayID(p_request), null, null);
				return handle(p_request, pHTTPMessage_Response.RESPONSE_500);
			}
			
			i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_output, null, null);
			i_response.setHeaderValue("x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
			
			return i_response;
		}
						
		// --------------------------------------------------------------------------------
		
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other) throws Throwable
		{
			// A handler attached to the play session takes precedence over all transcoding and
			// file logic.
			if (p_session.getHandler() != null)
				return handle(p_request, p_session.getHandler().handle(p_request));
			
			String i_play_id = getPlayID(p_request);
			pMediaTranscoder i_transcoder;

			i_transcoder = p_session.getMediaTranscoder(i_play_id);
			// Reuses the transcoder already stored for this play id; a deleted one is removed and
			// the request continues as if none were stored, starting a new transcoder later if
			// needed.
			if (i_transcoder != null)
			{
				if (i_transcoder.deleted())
				{
					p_session.setMediaTranscoder(i_play_id, null, null);
				}
				else
				{
					// The HLS check must come first because the second test holds for any non-null
					// transcoder, so every non-deleted stored transcoder returns at one of these
					// two branches.
					if (i_transcoder instanceof pVideoTranscoder_HLS)
					{
						return handle(p_request, p_id, p_session, i_other, ((pVideoTranscoder_HLS) i_transcoder));
					}
					
					if (i_transcoder instanceof pMediaTranscoder)
					{
						return handle(p_request, p_id, p_session, i_other, i_transcoder);
					}
				}
			}
			
			// A non-null response from accept ends handling here, before any file is examined.
			pHTTPMessage_Response i_response = accept(p_request, null, null, null);
			if (i_response != null)
				return i_response;

			File i_file = p_session.getFirstFile(); 
			pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();
			boolean i_check_mode = true;
			
			// A book or picture document whose file is a folder is shown as a slideshow: sub-paths
			// are resolved inside the folder, "/list.ais" produces the slideshow list, and any
			// other sub-path is served as a single file through the image-conversion overload.
			if (((i_doc instanceof pBooks_Media) ||
				 (i_doc instanceof pPictures_PictureFolder)) &&
				i_doc.isFileFolder(i_file))
			{
				if (i_other != null)
				{
					i_file = p_session.createFile(i_other, false);
					
					if (i_other.equals("/list.ais"))
						return pHTTPRequestHandler_Slideshow.getDefaultInstance().handle(null, i_file, p_request);
					else
						return handle(p_request, p_id, p_session, i_file);
				}
				else
				{
					String i_title = pString.valueOf(i_doc.getValue("metadata.title"), null);
					// With no sub-path the client is redirected to the slideshow list, adding the
					// URL-encoded UTF-8 title when there is one; e.g. path "/play/7" with title
					// "Trip" redirects to "/play/7/list.ais?title=Trip".
					return new pHTTPRequestHandler_TemporaryRedirect(p_request.getPath() + "/list.ais" + (pString.isValid(i_title) ? "?title=" + pURLEncoder.encode(i_title, pUseEncoding.CHARSET_UTF_8) : "")).handle(p_request);
				}
			}
			else if ((i_doc instanceof pBooks_Media) ||
					 (i_doc instanceof pPictures_PictureFolder))
			{
			    // A book or picture document that is a single file is served inline, with its file
			    // name in Content-Disposition.
			    pHTTPMessage_Response i_fresponse = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_file, null, null);
				i_fresponse.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION, pFilenameUtil.getName("inline; filename=\"", i_file, "\"").toString());
				return i_fresponse;
			}
			
			// --------------------------------------------------------------------------------
			
			String i_scaled = p_request.getQueryParameter("scaled");
			// The scaled parameter names a sibling of the media file; it replaces the file only if
			// it exists and resolves inside the same folder, so a value such as "../x" that
			// resolves outside is ignored and the original file is kept.
			if (pString.isValid(i_scaled))
			{
				File i_sfile = new File(i_file.getParent(), i_scaled);
				File i_sfolder = i_file.getParentFile();
				if (i_sfile.exists() && isInsideFolder(i_sfolder != null ? i_sfolder : new File(""), i_sfile))
				{
					i_file = i_sfile;
					// A scaled file is never handed to local playback, because check mode is
					// switched off here.
					i_check_mode = false;
				}
			}
			
			{
				// --------------------------------------------------------------------------------
				// check for transcode parameter / mp3 on iOS
				boolean i_transcode = (pFilenameUtil.extensionMatches(i_file, ".mp3") && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request)) ||
									  pHTTPMessage_RequestUtil.getBoolean(p_request, "transcode", false);
				// Transcoding is forced for MP3 on iOS or when transcode=true is passed; otherwise
				// local or VLC playback may take over.
				if (!i_transcode)
				{
					// --------------------------------------------------------------------------------
					// play locally if the cookie device or the query parameter mode is set and the remote host is localhost
					// except for /play.mp3
					if (i_check_mode && (pString.isValid(p_request.getHeader_Cookie("device", null)) ||
										 pString.isValid(p_request.getQueryParameter("mode"))) &&
						!pString.equals(i_other, "/play.mp3") &&
						p_request.isRemoteHostLocalhost())
					{
						return play_local(p_request, p_session);
					}
					
					// --------------------------------------------------------------------------------
					// play with VLC URL on iOS
					if (getVLCURL(p_request))
					{
						if (i_file.exists() && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request))
						{
							String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(i_file);
							if ((i_mime != null) &&
								i_mime.startsWith("video/") &&
								!pString.equals(i_mime, new String[] { "video/quicktime", "video/mp4", "video/x-m4v", "video/3gpp" }))
							{
								String i_host = p_request.getHeaderValue("Host");
								
								if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream (VLC URL)");
								return new pHTTPRequestHandler_TemporaryRedirect("vlc://" + i_host + p_request.getPath()).handle(p_request);
							}
						}
					}
				}

				// --------------------------------------------------------------------------------
				// Transcode
				
				if (i_transcode)
				{
					// A null reply from transcode means nothing was produced, and the file is
					// served directly below.
					pHTTPMessage_Response i_reply = transcode(p_request, p_id, p_session, i_other, i_file, i_doc);
					if (i_reply != null)
						return i_reply;
				}
			}
			
			if (pFilenameUtil.extensionMatches(i_file, ".mp3") && 
				(p_request.getPath().endsWith("/file.m3u") || pString.equals(i_other, "/file.m3u")))
			{
				pBaseStringBuilder i_text = new pBaseStringBuilder();
				
				i_text.append("#EXTM3U\n");
				
				i_text.append("#EXT-X-TARGETDURATION:");
				i_text.append(i_doc.getMetadata().getDuration().getSeconds()); 
				i_text.append("\n");
	
				i_text.append("#EXT-X-MEDIA-SEQUENCE:0\n");
				
				i_text.append("http://");
				i_text.append(p_request.getHeaderValue("host"));
				i_text.append(p_request.getPath());
				i_text.append(".mp3\n");
				
				i_text.append("#EXT-X-ENDLIST\n");
				
				pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("audio/x-mpegurl", i_text.toString());
				return handle(p_request, i_handler.handle(p_request));
			}
			else
			{
				pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file, null);
				// Direct file responses advertise byte ranges and echo the playback header.
				i_handler.setHeaderValue(0, pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES, "bytes");
				i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
				
				if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream");
				return handle(p_request, i_handler.handle(p_request)); 
			}
		}
		
		// --------------------------------------------------------------------------------

		private static boolean isInsideFolder(File p_folder, File p_file) throws IOException
		{
			// Canonical paths resolve "..", "." and links before comparing, and the separator is
			// appended so "/media/a" does not count as containing "/media/ab/x"; the folder itself
			// is not inside itself, and any IOException from resolving paths is passed to the
			// caller.
			String i_base = p_folder.getCanonicalPath();
			String i_path = p_file.getCanonicalPath();
			return i_path.startsWith(i_base.endsWith(File.separator) ? i_base : i_base + File.separator);
		}
		
		// --------------------------------------------------------------------------------

		private pHTTPMessage_Response transcode(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other, File i_file, pMediaLibrary.pMediaDocument i_doc) throws Throwable, Exception
		{
			pMediaTranscoder i_transcoder = null;
			
			String i_path = i_file.getAbsolutePath();
			
			pHTTPMessage_Response i_response;
			// Checks the type parameter against "none" and "audiotrim"; for MP3 files this path
			// serves the audio without a transcoder, and any other file makes this method return
			// null.
			if (p_request.queryParameterEquals("type", "none", "audiotrim"))
			{
				if (pFilenameUtil.extensionMatches(i_file, ".mp3"))
				{
					File i_sfile = null;
					// A provider registered as "media.transcoder.audiotrim" may supply a trimmed
					// view of the file; otherwise the file is wrapped with an offset of 0, and the
					// trimmed random-access factory is passed so reads go through that view.
					Object i_ofile = pObjectProviders.getDefaultInstance("media.transcoder.audiotrim").toObject(i_file);
					pTrimmedContentFile i_trimmed;
					if (i_ofile instanceof pTrimmedContentFile)
						i_trimmed = (pTrimmedContentFile) i_ofile;
					else
						i_trimmed = new pTrimmedContentFile(i_file, 0L);
					i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_trimmed, null, pTrimmedRandomAccessFile.FACTORY);
					i_response.setHeaderValue("x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
					if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HTTP stream (audiotrim)");
					return handle(p_request, i_response);
				}
			}
			else					
			{
				Object i_tdoc = i_doc;
				// The document's resolved file, when it is a File, is what gets transcoded;
				// otherwise the request's file is used.
				Object i_tfile = i_doc.getResolvedFile();
				
				if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "...");		
				
				boolean i_static = pHTTPMessage_RequestUtil.getBoolean(p_request, "static", false);
				boolean i_flag_local =  pHTTPMessage_RequestUtil.getBoolean(p_request, "local", false);
				pQueryParameters i_params = p_request.getQueryParameters();
				// The static and local flags are read first and then cleared from the parameter
				// set before it is handed to the transcoder managers.
				i_params.putValue("static", null);
				i_params.putValue("local", null);
				File i_ttfile = i_tfile instanceof File ? (File) i_tfile : i_file;
				File i_local = pBasePlaySession.getLocalTranscoder(i_ttfile);
				// A per-file local transcoder manager is used when both flags are set or its
				// location already exists; failing that, the static default manager is tried, and
				// then the default manager.
				if ((i_static && i_flag_local) || i_local.exists())
				{
					pTranscoderManager i_mgr = pTranscoderManager.getDefaultInstance(i_local, false, true);
					i_mgr.setPurgeEnabled(false);
					i_transcoder = i_mgr.getVideoTranscoder(i_ttfile, i_params, i_static && i_flag_local);
				}
				if (i_transcoder == null)
				{
					pTranscoderManager i_mgr = pTranscoderManager.getStaticDefaultTranscoder();
					i_transcoder = i_mgr.getVideoTranscoder(i_ttfile, i_params, i_static);
				}
				if (i_transcoder == null)
					i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(i_ttfile, i_params);
						
				i_transcoder.setDocument((i_tdoc instanceof pDocument) ? (pDocument) i_tdoc : i_doc);
				i_transcoder.start();
				{
						//+ Simple play handler
						String i_play_id2 = getPlayID(p_request);
						
						String i_play_id1 = p_request.getQueryParameter("playid");
						// The transcoder is stored under the playid query parameter when one is
						// given and differs from the computed play id, otherwise under the
						// computed one, together with the playback header, so later segment and
						// /ended requests find it.
						p_session.setMediaTranscoder(i_play_id1 != null && !i_play_id1.equals(i_play_id2) ? i_play_id1 : i_play_id2, p_request.getHeaderValue("x-playback-session-id"), i_transcoder);
						//- Simple play handler
				}
				
				if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "... Done.");
				
				if (i_transcoder instanceof pVideoTranscoder_HLS)
				{
					if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HLS stream");
					// For HLS, the playlist is served when "/index.m3u8" was requested; any other
					// request is redirected to path + "/index.m3u8", which comes back here and is
					// served from the stored transcoder.
					if (pString.fastEquals(i_other, "/index.m3u8"))
					{
						pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(((pVideoTranscoder_HLS) i_transcoder).getOutputFilePlaylist(), null);
						return handle(p_request, i_handler.handle(p_request));
					}
					else
					{
						String i_redirect = p_request.getPath().concat("/index.m3u8");
						return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
					}
				}
				
				// A default (non-HLS) transcoder is served by waiting for its whole output; any
				// other transcoder type makes the method return null and the source file is served
				// instead.
				if (i_transcoder instanceof pDefaultMediaTranscoder)
				{
					return handle(p_request, p_id, p_session, i_other, i_transcoder);
				}				
			}

			return null;
		}
	}
	
}
