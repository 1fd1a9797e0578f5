package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.document.pFragmentPosition;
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
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_Slideshow;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler
	{
		private Pattern m_pattern_path;

		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pSession p_session, String i_other, pMediaTranscoder i_transcoder) throws Throwable
		{
			File i_file = p_session.m_data_files[0];
			File i_output = (i_transcoder instanceof pHasOutputFile ? ((pHasOutputFile) i_transcoder).getOutputFile() : new File(i_transcoder.getOutputFolder(), i_file.getName()));

			long i_max_attempts = 3000L;
			long i_delay_ms = 100;

			// Wait for the transcoder to complete or fail, giving up after a bounded number of attempts
			int i = 0;
			while (!i_transcoder.failed() && !i_transcoder.completed())
			{
				if (pStaticTraceImpl.isDebugEnabled())
				{
					pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HTTP stream: ", i_other, "... Waiting ", pString.toString(100L), " ms...");
				}

				Thread.sleep(100L);
				if (i > i_max_attempts)
				{
					if (pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HTTP stream: ", i_other, "... Failed.");
					}

					break;
				}
				if (i_transcoder.failed())
				{
					break;
				}
				if (i_transcoder.completed())
				{
					break;
				}

				i++;
			}

			pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_output, null);
			i_handler.setHeaderValue(0, pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES.toString(), "bytes");
			i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_output.getAbsolutePath(), " as HTTP stream");
			}

			return (handle(p_request, i_handler.handle(p_request)));
		}

		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pSession p_session, String i_other, pVideoTranscoder_HLS i_transcoder) throws Throwable
		{
			File i_file = p_session.m_data_files[0];

			pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(new File(i_transcoder.getOutputFolder(), i_other), null);
			i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

			if (pStaticTraceImpl.isDebugEnabled())
			{
				pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HLS stream: ", i_other, "...");
			}

			if (!i_transcoder.completed())
			{
				if (i_transcoder.getDuration() != null)
				{
					String i_next = i_transcoder.getNextFilename(i_other);
					if (i_next != null)
					{
						File i_tfile = new File(i_transcoder.getOutputFolder(), i_next);

						long i_max_attempts = 3000L;
						long i_delay_ms = 100;

						// Wait until both the requested segment and the next one exist
						int i = 0;
						while (!i_handler.getFile().exists() || !i_tfile.exists())
						{
							if (pStaticTraceImpl.isDebugEnabled())
							{
								pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HLS stream: ", i_other, "... Waiting ", pString.toString(100L), " ms...");
							}

							Thread.sleep(100L);
							if (i > i_max_attempts)
							{
								if (pStaticTraceImpl.isErrorEnabled())
								{
									pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HLS stream: ", i_other, "... Failed.");
								}

								break;
							}
							if (i_transcoder.failed())
							{
								break;
							}
							if (i_transcoder.completed())
							{
								break;
							}

							i++;
						}
					}
				}
				else
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing .../", i_file.getName(), " as HLS stream: ", i_other, "... no duration ...");
				}
			}
			if (i_transcoder.failed())
			{
				p_session.setMediaTranscoder(null);

				return (handle(p_request, pHTTPMessage_Response.RESPONSE_500));
			}

			return (handle(p_request, i_handler.handle(p_request)));
		}

		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pSession p_session, String i_other) throws Throwable
		{
			if (p_session.getHandler() != null)
			{
				return (handle(p_request, p_session.getHandler().handle(p_request)));
			}

			pMediaTranscoder i_transcoder = p_session.getMediaTranscoder();
			if (i_transcoder instanceof pVideoTranscoder_HLS)
			{
				return (handle(p_request, p_id, p_session, i_other, (pVideoTranscoder_HLS) i_transcoder));
			}
			else if (i_transcoder instanceof pMediaTranscoder)
			{
				return (handle(p_request, p_id, p_session, i_other, i_transcoder));
			}

			pHTTPMessage_Response i_response = accept(p_request, p_session.m_data_session_user, null, null);
			if (i_response != null)
			{
				return (i_response);
			}

			File i_file = p_session.m_data_files[0];
			pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();

			// The play mode is not checked when a scaled variant of the file is served
			boolean i_check_mode = true;

			if (!((i_doc instanceof pBooks_Media) || (i_doc instanceof pPictures_PictureFolder)) || ((i_doc).listFiles(i_file, null) == null))
			{
				if (((i_doc instanceof pBooks_Media) || (i_doc instanceof pPictures_PictureFolder)))
				{
					pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file, null);
					i_handler.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), "inline; filename=\"" + i_file.getName() + "\"");

					return (i_handler.handleImpl(p_request, i_file, null));
				}

				String i_scaled = p_request.getQueryParameter("scaled");
				if (pString.isValid(i_scaled))
				{
					File i_sfile = new File(i_file.getParentFile(), i_scaled);
					if (isInsideFolder(i_file.getParentFile(), i_sfile) && i_sfile.exists())
					{
						i_file = i_sfile;
						i_check_mode = false;
					}
				}

				boolean i_transcode = ((pFilenameUtil.extensionMatches(i_file.getName(), ".mp3") && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request)) || pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("transcode", "false"), false));
				if (!i_transcode && i_check_mode && ((pString.isValid(p_request.getHeader_Cookie("device", null))) || (pString.isValid(p_request.getQueryParameter("mode")))) && !pString.equals(i_other, "/play.mp3"))
				{
					switch (getMode(p_request, p_session))
					{
						case 1:

							return (play_local(p_request, p_session));

						case 2:

							return (play_file(p_request, i_file));

						case 3:

							String i_param_mode = p_request.getQueryParameter("mode", "auto");
							if (i_param_mode.equals("ios/file"))
							{
								return (play_file(p_request, i_file));
							}
							else if (i_param_mode.equals("ios/local"))
							{
								return (play_local(p_request, p_session));
							}

							break;

						case 4:

							break;

						default:

							if (p_request.isRemoteHostLocalhost())
							{
								return (play_local(p_request, p_session));
							}

							break;
					}
				}

				if (!i_transcode && getVLCURL(p_request) && i_file.exists() && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request))
				{
					String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(i_file);
					if (i_mime != null && i_mime.startsWith("video/"))
					{
						if (!pString.equals(i_mime, new String[] { "video/quicktime", "video/mp4" ,	"video/x-m4v", "video/3gpp" }))
						{
							String i_host = p_request.getHeaderValue("Host");

							if (pStaticTraceImpl.isInfoEnabled())
							{
								pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream (VLC URL)");
							}

							return (new pHTTPRequestHandler_TemporaryRedirect("vlc://" + i_host + p_request.getPath()).handle(p_request));
						}
					}
				}

				if (i_transcode)
				{
					pHTTPMessage_Response i_reply = transcode(p_request, p_id, p_session, i_other, i_file, i_doc);
					if (i_reply != null)
					{
						return (i_reply);
					}
				}

				if (i_file.getName().endsWith(".mp3"))
				{
					if ((p_request.getPath().endsWith("/file.m3u") || pString.equals(i_other, "/file.m3u")))
					{
						StringBuilder i_text = new StringBuilder();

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

						return (handle(p_request, i_handler.handle(p_request)));
					}
				}

				pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file, null);
				i_handler.setHeaderValue(0, pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES.toString(), "bytes");
				i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream");
				}

				return (handle(p_request, i_handler.handle(p_request)));
			}

			if (i_other != null)
			{
				File i_ofile = (i_doc).createFile(i_file, i_other);

				if (i_other.equals("/list.ais"))
				{
					return (pHTTPRequestHandler_Slideshow.getDefaultInstance().handle(null, i_ofile, p_request));
				}
				else
				{
					return (handle(p_request, p_id, p_session, i_ofile));
				}
			}
			else
			{
				String i_title = pString.valueOf(i_doc.getValue("metadata.title"), null);

				return (new pHTTPRequestHandler_TemporaryRedirect(p_request.getPath() + "/list.ais" + (pString.isValid(i_title) ? ("?title=" + pURLEncoder.encode(i_title, pUseEncoding.CHARSET_UTF_8)) : (""))).handle(p_request));
			}
		}

		private pHTTPMessage_Response transcode(pHTTPMessage_Request p_request, String p_id, pSession p_session, String i_other, File i_file, pMediaLibrary.pMediaDocument i_doc) throws Throwable, Exception
		{
			String i_path = i_file.getAbsolutePath();

			if (pFilenameUtil.extensionMatches(i_file.getName(), ".mp3"))
			{
				File i_sfile = null;

				Object i_ofile = pObjectProviders.getDefaultInstance("media.transcoder.audiotrim").toObject(i_file);

				pTrimmedContentFile file;
				if (i_ofile instanceof pTrimmedContentFile)
				{
					file = (pTrimmedContentFile) i_ofile;
				}
				else
				{
					file =	new pTrimmedContentFile(i_file, 0L);
				}

				pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse((File) (Object) file, null);
				i_handler.setRandomAccessFileFactory(pTrimmedRandomAccessFile.FACTORY);
				i_handler.setHeaderValue(0, pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES.toString(), "bytes");
				i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HTTP stream (audiotrim)");
				}

				p_session.setHandler(i_handler);

				return (handle(p_request, i_handler.handle(p_request)));
			}

			Object i_tfile = p_session.getFileForTranscoding();
			Object i_tdoc = p_session.getMediaDocumentForTranscoding();

			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "...");
			}

			boolean i_static = pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("static", "false"), false);
			pQueryParameters i_params = p_request.getQueryParameters();
			i_params.putValue("static", null);

			pTranscoderManager i_mgr = pTranscoderManager.getDefaultInstance(pTranscoderManager.FOLDER_STATIC, false);
			i_mgr.setPurgeEnabled(false);

			pMediaTranscoder i_transcoder = i_mgr.getVideoTranscoder((i_tfile instanceof File ? (File) i_tfile : i_file), i_params, i_static);
			if (i_transcoder == null)
			{
				i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder((i_tfile instanceof File ? (File) i_tfile : i_file), i_params);
			}

			i_transcoder.setDocument((i_tdoc instanceof pDocument ? (pDocument) i_tdoc : i_doc));

			i_transcoder.start();

			p_session.setMediaTranscoder(i_transcoder);

			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "... Done.");
			}

			if (i_transcoder instanceof pVideoTranscoder_HLS)
			{
				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HLS stream");
				}

				if (pString.equals(i_other, "/index.m3u8"))
				{
					pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(((pVideoTranscoder_HLS) i_transcoder).getOutputFilePlaylist(), null);

					return (handle(p_request, i_handler.handle(p_request)));
				}
				else
				{
					String i_redirect = p_request.getPath() + "/index.m3u8";

					return (new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request));
				}
			}
			else if (i_transcoder instanceof pDefaultMediaTranscoder)
			{
				return (handle(p_request, p_id, p_session, i_other, i_transcoder));
			}
			else
			{
				return (null);
			}
		}

		public pHTTPMessage_Response play_local(pHTTPMessage_Request p_request, pSession p_session) throws Throwable
		{
			if (p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT).indexOf("VLC") >= 0)
			{
				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.m_data_files[0].getAbsolutePath(), " as local HTML playlist page - User Agent is VLC...");
				}

				return (play_playlist(p_request, p_session));
			}
			else
			{
				pHTTPUserSession i_session =  pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);

				pTheaterView i_hview = getTheaterHTMLView();

				String i_page = i_hview.createXmlView(p_request, i_session, getMediaLibrary(), "vlc-local.xml", getVariables(p_request)).toString();

				pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();

				StringBuilder i_files = new StringBuilder("[ ");

				int i = 0;
				for (File i_file : p_session.m_data_files)
				{
					if (i > 0)
					{
						i_files.append(", ");
					}

					i_files.append('"');
					i_files.append(toMRL(i_file));
					i_files.append('"');

					i++;
				}

				i_page = i_page.replaceAll("m_mrl = \".*\"\\;", "m_mrl = " + i_files + " ]\\;");

				Object i_dim = pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_doc);
				if (i_dim instanceof Dimension)
				{
					i_page = i_page.replaceAll("m_width = -1\\;", "m_width = " + ((Dimension) i_dim).width + "\\;");
					i_page = i_page.replaceAll("m_height = -1\\;", "m_height = " + ((Dimension) i_dim).height + "\\;");
				}

				String i_pac = pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(i_doc);
				if (pString.isValid(i_pac))
				{
					i_page = i_page.replaceAll("m_pac = null\\;", "m_pac = \"" + i_pac + "\"\\;");
				}

				String i_options = "[ \":audio-language=fr\"";

				if (i_doc != null)
				{
					Object i_fragment = i_doc.getFragment();
					if (i_fragment instanceof pFragmentPosition)
					{
						pFragmentPosition i_position = (pFragmentPosition) i_fragment;

						i_options += ", \"start-time=" + (i_position.getStartPosition() / 1000L) + "\"";
						i_options += ", \"stop-time=" + (i_position.getEndPosition() / 1000L) + "\"";
					}
				}

				i_page = i_page.replaceAll("m_mrl_options = .*\\;", "m_mrl_options = " + i_options + " ]\\;");

				pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("text/html", i_page);

				if (pStaticTraceImpl.isInfoEnabled())
				{
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.m_data_files[0].getAbsolutePath(), " as local HTML playlist page");
				}

				return (handle(p_request, i_handler.handle(p_request)));
			}
		}

		private static boolean isInsideFolder(File p_folder, File p_file) throws IOException
		{
			String i_base = (p_folder != null ? p_folder : new File(".")).getCanonicalPath();
			String i_target = p_file.getCanonicalPath();
			String i_prefix = i_base.endsWith(File.separator) ? i_base : i_base + File.separator;

			return (i_target.startsWith(i_prefix));
		}

		public pHTTPMessage_Response play_playlist(pHTTPMessage_Request p_request, pSession p_session) throws Throwable
		{
			pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("audio/x-mpegurl", p_session.m_data_files[0].getAbsolutePath() + "\n");

			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.m_data_files[0].getAbsolutePath(), " as local playlist: \n", i_handler.getText());
			}

			return (handle(p_request, i_handler.handle(p_request)));
		}

		public pHTTPMessage_Response play_file(pHTTPMessage_Request p_request, File i_file) throws Throwable
		{
			if (pStaticTraceImpl.isInfoEnabled())
			{
				pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as local file");
			}

			return (new pHTTPRequestHandler_TemporaryRedirect("file:///" + i_file.getAbsolutePath()).handle(p_request));
		}

		@Override
		public String toString()
		{
			StringBuilder i_buffer = new StringBuilder();

			i_buffer.append("Request Handler: Media Library: ");
			i_buffer.append(getMediaLibrary().getName());
			i_buffer.append(" (play)");

			return (i_buffer.toString());
		}

		public Pattern getPath()
		{
			return (m_pattern_path);
		}
	}
}
