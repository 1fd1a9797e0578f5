/*
 * Serves a media library over HTTP. A shared abstract handler base gives the concrete handlers
 * static helpers, and session hooks create and dispose per-user state. When a user session opens,
 * a byte-bounded page cache and a play-session list are stored in it under fixed keys; when it
 * closes they are removed, the cache under the session write lock. URL helpers split request paths
 * on '/' to get library, list and object IDs, which the image handler uses to find prescaled or
 * missing artwork. JSON replies get a 'while(1);' body prefix and no-cache and nosniff headers on
 * 200 answers, plus an optional x-status-id header that the play handler fills with the client's
 * playback session ID.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer
	extends pFrameworkObject
{
	/**
	 * Server whose manager view lists each session's page cache; both cache hooks dereference it,
	 * so it must be set before any user session is created or deleted.
	 */
	private static pHTTPServerObject	m_server;
	/**
	 * Registered viewers; only the first one's configuration sets the page-cache size limit, and
	 * with none registered the property default applies.
	 */
	private static ArrayList<pMediaLibraryHTTPViewer>	m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);

	/**
	 * Page-cache limit in bytes per user session: default 20971520 (20 MiB), allowed range 1048576
	 * (1 MiB) up to 2147483647.
	 */
	private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE =
		new pConfigLongProperty("object.(${ID}).value.session.cache.maxsize",
			20971520L,
			1048576L, 2147483647L,
			true, true, true, false, false);

	/**
	 * Base for the library's request handlers; its static helpers parse request paths and build
	 * JSON or error responses, and its session hooks manage the page cache kept in each user
	 * session.
	 */
	static abstract class pHTTPRequest_Handler
		extends pAbstractHTTPRequestHandler
		implements pObject.pCanDispose
	{
		/**
		 * Session value key under which the page cache is stored and looked up.
		 */
		private static final String SESSION_NAME_CACHE;

		/**
		 * Builds a cache named after the session ID, stores it in the session and lists it in the
		 * server's manager view under "user.session.page.cache." plus the cache ID.
		 */
		public static void onCreateUserSession(pHTTPMessage_Request p_request,
			pHTTPUserSession p_session_user)
		{
			pObjectCache i_cache = new pObjectCache(p_session_user.getID(), "Page Cache for Session ".concat(p_session_user.getID()));
			i_cache.setMaxSizeBytes((m_data_main_viewers.size() > 0)
				? m_data_main_viewers.get(0).getConfigHandler().getLong(PROP_USER_SESSION_CACHE_MAXSIZE)
				: PROP_USER_SESSION_CACHE_MAXSIZE.getDefaultLong().longValue());
			p_session_user.putValue(SESSION_NAME_CACHE, i_cache);
			pDefaultManagerView.addRuntimeList(
				m_server.getManagerView(), "user.session.page.cache.".concat(i_cache.getID()), i_cache);
		}

		/**
		 * Undoes onCreateUserSession while holding the session's write lock, so the clear, the key
		 * reset and the unregistering happen as one step for other holders of that lock; a session
		 * without a cache is left untouched. The manager-view name is rebuilt from the cache ID
		 * and must match the one used at creation.
		 */
		public static void deleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session)
		{
			ReentrantReadWriteLock i_lock = p_session.getUserLock();
			try
			{
				i_lock.writeLock().lock();
				pObjectCache i_cache = (pObjectCache) p_session.getValue(SESSION_NAME_CACHE);
				if (i_cache != null)
				{
					i_cache.clear();
					p_session.putValue(SESSION_NAME_CACHE, null);
					pDefaultManagerView.removeRuntimeList(
						m_server.getManagerView(), "user.session.page.cache.".concat(i_cache.getID()), i_cache);
				}
			}
			finally
			{
				i_lock.writeLock().unlock();
			}
		}

		/**
		 * Returns the third '/'-separated token of the whole URL, not of the part after the
		 * prefix, and only when a fourth token follows; i_data carries the tokenizer position
		 * between calls. For tokens a, b, 7, x the result is 7, while a, b, 7 gives null. A URL
		 * ending in '/' is rejected up front.
		 */
		public static String getListIDFromURL(String p_url_prefix, String p_url)
		{
			if ((p_url.startsWith(p_url_prefix))
				&& (p_url.charAt(p_url.length() - 1) != '/'))
			{
				int[] i_data = new int[1];
				String i_result;

				// #1: first segment
				i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
				if (i_result == null)
				{
					return null;
				}

				// #2: second segment
				i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
				if (i_result == null)
				{
					return null;
				}

				// #3: <listid>
				i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
				if (i_result == null)
				{
					return null;
				}

				// #4: a further segment has to follow
				if (pStringTokenizer.nextToken(p_url, '/', i_data) == null)
				{
					return null;
				}

				// result
				return i_result;
			}
			return null;
		}

		/**
		 * Same walk as getListIDFromURL but returns the fourth token, so tokens a, b, 7, 42 give
		 * 42; any tokens after the fourth are ignored.
		 */
		public static String getObjectIDFromURL(String p_url_prefix, String p_url)
		{
			if ((p_url.startsWith(p_url_prefix))
				&& (p_url.charAt(p_url.length() - 1) != '/'))
			{
				int[] i_data = new int[1];
				String i_result;

				// #1: first segment
				i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
				if (i_result == null)
				{
					return null;
				}

				// #2: second segment
				i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
				if (i_result == null)
				{
					return null;
				}

				// #3: <listid>
				i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
				if (i_result == null)
				{
					return null;
				}

				// #4: <docid>
				i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
				if (i_result == null)
				{
					return null;
				}

				// result
				return i_result;
			}
			return null;
		}

		/**
		 * Works on the URI path only: it must begin with "/rose/", and the second token is
		 * returned when a third follows, so tokens rose, lib1, x give lib1 while rose, lib1 gives
		 * null.
		 */
		public static String getLibraryIDFromURL(pURIAndQueryParameters p_uri)
		{
			String i_path = p_uri.getPath();
			if (i_path.startsWith("/rose/"))
			{
				int[] i_data = new int[1];
				String i_result;

				// #1: rose
				i_result = pStringTokenizer.nextToken(i_path, '/', i_data);
				if (i_result == null)
				{
					return null;
				}

				// #2: <libraryid>
				i_result = pStringTokenizer.nextToken(i_path, '/', i_data);
				if (i_result == null)
				{
					return null;
				}

				// #3: a further segment has to follow
				if (pStringTokenizer.nextToken(i_path, '/', i_data) == null)
				{
					return null;
				}

				// result
				return i_result;
			}
			return null;
		}

		/**
		 * Returns the text between the artwork prefix and the next '/', so "/artwork/12/34.jpg"
		 * gives "12"; with no further '/', or a path matching neither prefix form, the result is
		 * null.
		 */
		public static String getListIDFromArtworkURL(String p_url)
		{
			int i_pos;
			if (p_url.startsWith("//artwork/"))
			{
				i_pos = p_url.indexOf('/', "//artwork/".length());
				if (i_pos > 0)
				{
					return p_url.substring("//artwork/".length(), i_pos);
				}
			}
			if (p_url.startsWith("/artwork/"))
			{
				i_pos = p_url.indexOf('/', "/artwork/".length());
				if (i_pos > 0)
				{
					return p_url.substring("/artwork/".length(), i_pos);
				}
			}
			return null;
		}

		/**
		 * Like the one-argument form, but the prefix is matched at p_start and the next '/' is
		 * searched from just after it.
		 */
		public static String getListIDFromArtworkURL(String p_url, int p_start, int p_end)
		{
			int i_pos;
			int i_len = "//artwork/".length();
			if (p_url.regionMatches(p_start, "//artwork/", 0, i_len))
			{
				i_pos = p_url.indexOf('/', p_start + i_len);
				if (i_pos > 0)
				{
					return p_url.substring(p_start + i_len, i_pos);
				}
			}
			i_len = "/artwork/".length();
			if (p_url.regionMatches(p_start, "/artwork/", 0, i_len))
			{
				i_pos = p_url.indexOf('/', p_start + i_len);
				if (i_pos > 0)
				{
					return p_url.substring(p_start + i_len, i_pos);
				}
			}
			return null;
		}

		/**
		 * Takes the name between the last '/' and the last '.', so "/artwork/12/34.jpg" gives
		 * "34"; a path with no '.' yields null.
		 */
		public static String getObjectIDFromArtworkURL(String p_url)
		{
			int i_pos;
			if ((p_url.startsWith("//artwork/"))
				|| (p_url.startsWith("/artwork/")))
			{
				i_pos = p_url.lastIndexOf('/');
				if (i_pos > 0)
				{
					int i_ext = p_url.lastIndexOf('.');
					if (i_ext > 0)
					{
						return p_url.substring(i_pos + 1, i_ext);
					}
				}
			}
			return null;
		}

		/**
		 * The prefix is matched at p_start, but the last '/' and '.' are searched over the whole
		 * string, so text after the artwork part decides the result.
		 */
		public static String getObjectIDFromArtworkURL(String p_url, int p_start)
		{
			int i_pos;
			if ((p_url.regionMatches(p_start, "//artwork/", 0, "//artwork/".length()))
				|| (p_url.regionMatches(p_start, "/artwork/", 0, "/artwork/".length())))
			{
				i_pos = p_url.lastIndexOf('/');
				if (i_pos > 0)
				{
					int i_ext = p_url.lastIndexOf('.');
					if (i_ext > 0)
					{
						return p_url.substring(i_pos + 1, i_ext);
					}
				}
			}
			return null;
		}

		/**
		 * Plain 500 reply whose status text is p_message, marked no-cache; p_request is not
		 * consulted.
		 */
		protected static pHTTPMessage_Response return500(pHTTPMessage_Request p_request, String p_message)
			throws Throwable
		{
			pHTTPMessage_Response i_response = new pHTTPMessage_Response(500, p_message);
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
			return i_response;
		}

		/**
		 * Fixed body "while(1);{}" with the given code and status text; the JSON content type and
		 * the no-cache and nosniff headers are set whatever the code.
		 */
		public static pHTTPMessage_Response returnJSON(int p_code, String p_status)
		{
			pHTTPMessage_Response i_response = new pHTTPMessage_Response(p_code, p_status, "while(1);{}");
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "application/json; charset=\"UTF-8\"");
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_X_CONTENT_TYPE_OPTIONS, "nosniff");
			return i_response;
		}

		/**
		 * Uses the exception's safe text as status, falling back to the standard 500 status text
		 * when that text is not valid for pString.
		 */
		public static pHTTPMessage_Response returnJSON(int p_code, pException ex)
		{
			return pHTTPRequest_Handler.returnJSON(p_code,
				pString.selectValid(ex.getSafeText(),
					pHTTPMessage_Response.RESPONSE_500.getStatus()));
		}

		/**
		 * Sends the bytes as given, with no "while(1);" prefix added; last-modified comes from
		 * p_target when present, else the current time.
		 */
		public static pHTTPMessage_Response returnJSON(pHTTPMessage_Request p_request,
				byte[] p_json, String p_statusID, pHasLastModified p_target)
			throws Throwable
		{
			pHTTPMessage_Response i_response =
				pHTTPRequestHandler_TextResponse.handle(
					p_request,
					"application/json; charset=\"UTF-8\"",
					p_json,
					(p_target != null)
						? pHTTPMessageHeaderUtil.lastModified(p_request, p_target)
						: System.currentTimeMillis());
			// Cache headers go only on a 200 answer; any other code from the text handler is
			// returned unchanged.
			if (i_response.getCode() == 200)
			{
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_X_CONTENT_TYPE_OPTIONS, "nosniff");
			}
			return i_response;
		}

		/**
		 * Delegates with no status ID and no target, so last-modified is the current time.
		 */
		public static pHTTPMessage_Response returnJSON(pHTTPMessage_Request p_request, CharSequence p_json)
			throws Throwable
		{
			return pHTTPRequest_Handler.returnJSON(p_request, p_json, null, null);
		}

		/**
		 * Ensures the body starts with "while(1);": null or empty input becomes "while(1);{}",
		 * otherwise the prefix is added unless already at position 0, e.g. {"a":1} is sent as
		 * while(1);{"a":1}.
		 */
		public static pHTTPMessage_Response returnJSON(pHTTPMessage_Request p_request,
				CharSequence p_json, String p_statusID, pHasLastModified p_target)
			throws Throwable
		{
			pHTTPMessage_Response i_response = null;
			if ((p_json == null)
				|| (p_json.length() < 1))
			{
				i_response =
					pHTTPRequestHandler_TextResponse.handle(
						p_request,
						"application/json; charset=\"UTF-8\"",
						"while(1);{}",
						(p_target != null)
							? pHTTPMessageHeaderUtil.lastModified(p_request, p_target)
							: System.currentTimeMillis());
			}
			else
			{
				// A StringBuilder is edited in place, so the caller's builder keeps the prefix
				// afterwards; indexOf != 0 covers both an absent prefix and one found later in the
				// text.
				if (p_json instanceof StringBuilder)
				{
					if (((StringBuilder) p_json).indexOf("while(1);") != 0)
					{
						((StringBuilder) p_json).insert(0, "while(1);");
					}
					i_response =
						pHTTPRequestHandler_TextResponse.handle(
							p_request,
							"application/json; charset=\"UTF-8\"",
							p_json.toString(),
							(p_target != null)
								? pHTTPMessageHeaderUtil.lastModified(p_request, p_target)
								: System.currentTimeMillis());
				}
				else
				{
					String i_json = p_json.toString();
					if (!i_json.startsWith("while(1);"))
					{
						i_json = "while(1);".concat(i_json);
					}
					i_response =
						pHTTPRequestHandler_TextResponse.handle(
							p_request,
							"application/json; charset=\"UTF-8\"",
							i_json,
							(p_target != null)
								? pHTTPMessageHeaderUtil.lastModified(p_request, p_target)
								: System.currentTimeMillis());
				}
			}
			if (i_response.getCode() == 200)
			{
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_X_CONTENT_TYPE_OPTIONS, "nosniff");
			}
			// The x-status-id header is set only when an ID is given and the answer is 200.
			if ((pString.isValid(p_statusID))
				&& (i_response.getCode() == 200))
			{
				i_response.setHeaderValue("x-status-id", p_statusID);
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_X_CONTENT_TYPE_OPTIONS, "nosniff");
			}
			return i_response;
		}

		/**
		 * Same prefixing as the full returnJSON, but with no status ID or target, so last-modified
		 * is always the current time.
		 */
		public static pHTTPMessage_Response returnUnprotectedJSON(
				pHTTPMessage_Request p_request, CharSequence p_json)
			throws Throwable
		{
			pHTTPMessage_Response i_response = null;
			if ((p_json == null)
				|| (p_json.length() < 1))
			{
				i_response =
					pHTTPRequestHandler_TextResponse.handle(
						p_request,
						"application/json; charset=\"UTF-8\"",
						"while(1);{}",
						System.currentTimeMillis());
			}
			else
			{
				if (p_json instanceof StringBuilder)
				{
					if (((StringBuilder) p_json).indexOf("while(1);") != 0)
					{
						((StringBuilder) p_json).insert(0, "while(1);");
					}
					i_response =
						pHTTPRequestHandler_TextResponse.handle(
							p_request,
							"application/json; charset=\"UTF-8\"",
							p_json.toString(),
							System.currentTimeMillis());
				}
				else
				{
					String i_json = p_json.toString();
					i_response =
						pHTTPRequestHandler_TextResponse.handle(
							p_request,
							"application/json; charset=\"UTF-8\"",
							(i_json.startsWith("while(1);"))
								? i_json :
							"while(1);".concat(i_json),
							System.currentTimeMillis());
				}
			}
			if (i_response.getCode() == 200)
			{
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_X_CONTENT_TYPE_OPTIONS, "nosniff");
			}
			return i_response;
		}

		/**
		 * Encodes the content as UTF-8 bytes and sends them with no prefix added.
		 */
		public static pHTTPMessage_Response returnUnprotectedJSON(
				pHTTPMessage_Request p_request, pHasBytes p_json)
			throws Throwable
		{
			pHTTPMessage_Response i_response =
				pHTTPRequestHandler_ByteResponse.handle(
					p_request,
					"application/json; charset=\"UTF-8\"",
					p_json.getBytes(pUseEncoding.CHARSET_UTF_8),
					System.currentTimeMillis());
			if (i_response.getCode() == 200)
			{
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_X_CONTENT_TYPE_OPTIONS, "nosniff");
			}
			return i_response;
		}
	}

	/**
	 * Serves files under the library folder for the given URI prefix, swapping in prescaled
	 * thumbnails on request and asking the library for artwork that is missing.
	 */
	private static class pHTTPRequest_Handler_Images
		extends pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases
	{
		private pMediaLibrary m_data_library;

		public pHTTPRequest_Handler_Images(pMediaLibrary p_library, String p_prefix)
		{
			super(p_library.getFolder(), p_prefix);
			m_data_library = p_library;
		}

		@Override
		public void dispose()
		{
			m_data_library = null;
			super.dispose();
		}

		public pMediaLibrary getMediaLibrary()
		{
			return m_data_library;
		}

		/**
		 * A thumbnail is looked for only when both sw and sh parse to positive integers (-1 is the
		 * parse fallback, so bad input means no scaling); otherwise, or when no thumbnail file
		 * exists, the requested file is served.
		 */
		@Override
		protected pHTTPMessage_Response handleImpl_File(pHTTPMessage_Request p_request, File i_file, String i_type)
		{
			File i_scaled = null;
			String i_sw = p_request.getQueryParameter("sw");
			if (pString.isValid(i_sw))
			{
				int i_w = pIntegerUtil.parseInt(i_sw, 0, i_sw.length(), 10, -1);
				if (i_w > 0)
				{
					i_sw = p_request.getQueryParameter("sh");
					int i_h = pString.isValid(i_sw) ? pIntegerUtil.parseInt(i_sw, 0, i_sw.length(), 10, -1) : -1;
					if (i_h > 0)
					{
						// With srt set, the larger of width and height becomes the target height,
						// e.g. sw=300 and sh=200 give 300.
						boolean i_srt = pHTTPMessage_RequestUtil.getBoolean(p_request, "srt", false);
						if (i_srt)
						{
							i_h = Math.max(i_w, i_h);
						}
						String i_name = i_file.getName();
						pBaseStringBuilder i_basename = new pBaseStringBuilder();
						int i_len = 0;
						// look for a prescaled thumbnail fitting the requested height
						for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES)
						{
							// Every size at least as tall as the target is tried and the loop does
							// not stop at a hit, so the last such size in SCALING_SIZES order with
							// an existing file wins.
							if (i_h <= i_size.getHeight())
							{
								i_basename.setLength(0);
								i_basename.append(i_size.getThumbFolderName());
								pFilenameUtil.removeExtension(i_basename, i_name);
								i_len = i_basename.length();
								// A stem ending in 'c' loses that letter first, so stems "cover"
								// and "coverc" both try the thumb folder text plus "coverc.jpg",
								// then plus "cover.jpg", in the image's own folder.
								if (i_basename.charAt(i_len - 1) == 'c')
								{
									i_basename.setLength(--i_len);
								}
								i_basename.append("c.jpg");
								File i_img = new File(i_file.getParent(), i_basename.toString());
								if (i_img.exists())
								{
									i_scaled = i_img;
								}
								else
								{
									i_basename.setLength(i_len);
									i_basename.append(".jpg");
									i_img = new File(i_file.getParent(), i_basename.toString());
									if (i_img.exists())
									{
										i_scaled = i_img;
									}
								}
							}
						}
					}
				}
			}
			return super.handleImpl_File(p_request, (i_scaled != null) ? i_scaled : i_file, i_type);
		}

		/**
		 * Reads list and object IDs from the request path after this handler's URI prefix, then
		 * asks the library for a thumbnail of the matching document, then of the matching group;
		 * if neither yields a file, the original file is returned.
		 */
		protected File resolveMissingFile(pHTTPMessage_Request p_request, File i_file)
		{
			pMediaLibrary.pMediaDocument i_doc;
			pMediaLibrary.pMediaDocumentGroup i_group;
			File i_resolved;

			int p_start = getURIPrefix().length();
			String i_path = p_request.getPath();
			String i_listid = pHTTPRequest_Handler.getListIDFromArtworkURL(i_path, p_start, i_path.length());
			if (pString.isValid(i_listid))
			{
				String i_objid = pHTTPRequest_Handler.getObjectIDFromArtworkURL(i_path, p_start);
				if (pString.isValid(i_objid))
				{
					i_doc = getMediaLibrary().getMediaDocumentByID(i_listid, i_objid);
					if (i_doc != null)
					{
						i_resolved = getMediaLibrary().resolveMissingThumbnail(i_doc);
						if (i_resolved != null)
						{
							return i_resolved;
						}
					}
					i_group = getMediaLibrary().getMediaDocumentGroupByID(i_listid, i_objid);
					if (i_group != null)
					{
						i_resolved = getMediaLibrary().resolveMissingThumbnail(i_group);
						if (i_resolved != null)
						{
							return i_resolved;
						}
					}
				}
			}
			return i_file;
		}
	}

	/**
	 * Answers play requests below the viewer's prefix with the client's playback session ID, and
	 * keeps each user session's list of play sessions.
	 */
	public static class pHTTPRequest_Handler_Play
		extends pHTTPRequest_Handler
	{
		public static final int MODE_DEFAULT	= 0;
		public static final int MODE_LOCAL		= 1;
		public static final int MODE_FILE		= 2;
		public static final int MODE_IOS		= 3;
		public static final int MODE_WEB		= 4;

		/**
		 * Header read before the playid query parameter when getting the playback session ID.
		 */
		public static final String X_PLAYBACK_SESSION_ID = "x-playback-session-id";
		public static final String X_PLAYBACK_SESSION_ID_COLON = X_PLAYBACK_SESSION_ID + ":";

		public static final String[] PLAY_QUERY_PARAMETERS =
		{
			"vlcurl",
			"mode",
			"transcode",
			"autoscale"
		};

		private final Pattern m_pattern_path;
		/**
		 * Metadata types treated as technical: the bitrate, Blu-ray, DVD and language types are
		 * always in, DIMENSIONS is always out, and any other type is in when isTechnical() is
		 * true.
		 */
		private static final pMediaUtil.METADATA_TYPE[] m_technical_types;
		// collects the technical metadata types
		static
		{
			ArrayList<pMediaUtil.METADATA_TYPE> i_types = new ArrayList<pMediaUtil.METADATA_TYPE>();
			for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
			{
				switch (i_type)
				{
					case BITRATE:
					case BITRATE_VIDEO:
					{
						i_types.add(i_type);
						break;
					}
					case BLURAY:
					{
						i_types.add(i_type);
						break;
					}
					case DIMENSIONS:
					{
						break;
					}
					case DVD:
					{
						i_types.add(i_type);
						break;
					}
					case LANG:
					case LANG_SUBTITLES:
					{
						i_types.add(i_type);
						break;
					}
					default:
					{
						if (i_type.isTechnical())
						{
							i_types.add(i_type);
						}
					}
				}
			}
			m_technical_types = i_types.toArray(pMediaUtil.METADATA_TYPE.OBJECT_EMPTY_ARRAY);
		}

		public pHTTPRequest_Handler_Play(pMediaLibraryHTTPViewer p_view,
			String p_url_prefix, pMediaLibrary p_library)
		{
			super(p_view, p_library);
			// Matches the prefix plus "play/", one segment without '/', then optionally any rest;
			// with prefix "/lib/", "/lib/play/abc", "/lib/play/abc/x/y" and "/lib/play/" (empty
			// segment) all match.
			m_pattern_path = Pattern.compile(p_url_prefix.concat("play/([^/]*)(/.*){0,1}"));
			addHandler(new pAbstractHTTPRequestHandler()
			{
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
				{
					// the path has to name the played document
					String i_path = p_request.getPath();
					if (!m_pattern_path.matcher(i_path).matches())
					{
						return pHTTPRequest_Handler.return500(p_request, "path");
					}

					// the playback session id is returned as status id
					String i_playid = getPlayID(p_request);
					if (!pString.isValid(i_playid))
					{
						return pHTTPRequest_Handler.return500(p_request, "playid");
					}
					// Sends the empty JSON body "while(1);{}"; on a 200 answer the play ID goes
					// back in the x-status-id header.
					return pHTTPRequest_Handler.returnJSON(p_request, (CharSequence) null, i_playid, null);
				}
			});
		}

		/**
		 * Session value key for the play-session list.
		 */
		private final static String PNAME_USER_SESSION_SESSIONS = "sessions.play";

		/**
		 * Returns null when the session holds no list or holds a value of another type.
		 */
		public static pPlaySessionList getSessionList(pHTTPUserSession p_user_session)
		{
			Object i_play_sessions = p_user_session.getValue(PNAME_USER_SESSION_SESSIONS);
			return
				(i_play_sessions instanceof pPlaySessionList)
					? (pPlaySessionList) i_play_sessions :
				null;
		}

		public static void onCreateUserSession(pHTTPUserSession p_user_session)
		{
			p_user_session.putValue(PNAME_USER_SESSION_SESSIONS, new pPlaySessionList());
		}

		/**
		 * Clears the key and disposes of the value putValue returns as the previous one, when it
		 * supports disposal.
		 */
		public static void onDeleteUserSession(pHTTPUserSession p_user_session)
		{
			Object i_play_sessions = p_user_session.putValue(PNAME_USER_SESSION_SESSIONS, null);
			if (i_play_sessions instanceof pObject.pCanDispose)
			{
				((pObject.pCanDispose) i_play_sessions).dispose();
			}
		}

		public static pPlaySession getSession(pHTTPUserSession p_session_user, pMediaLibrary.pMediaDocument p_doc)
		{
			pPlaySessionList i_play_sessions = getSessionList(p_session_user);
			return (i_play_sessions != null) ? i_play_sessions.get(p_doc) : null;
		}

		/**
		 * Prefers the x-playback-session-id header and falls back to the playid query parameter.
		 */
		private static String getPlayID(pHTTPMessage_Request p_request)
		{
			return
				pString.selectValid(
					p_request.getHeaderValue(X_PLAYBACK_SESSION_ID),
					p_request.getQueryParameter("playid"));
		}
	}
}
