/*
 * Caches HTTP GET and POST replies on disk, one cache node folder per request, holding a body file
 * and request and response header text files. The public download loop follows redirects by
 * calling the private download. That method decides from the RELOAD mode, the file age and the
 * saved headers whether to serve the cached body, send a conditional request, or fetch again
 * through downloadImpl. Bodies stream into a ".tmp" file through downloadBodyImpl, which can
 * resume with Range requests and check Content-MD5, and the file is moved over the body only after
 * the checks pass. A static per-URL lock and a static host-to-Authorization map are shared by
 * every instance.
 */
package tv.selridor.fwrk.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.io.pSingleThreadBufferedReader;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.net.http.pHttpCookieStore;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.util.pURLConnectionUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pCalendarUtil;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pResourceLocker;

/**
 * Each instance keeps its own default request headers, cache folder override, header exclusion set
 * and cookie store.
 */
public class pHttpClient extends pFrameworkObject {
	public static final String TRACE_PREFIX = "HTTPClient";

	// @formatter:off
	private static final pConfigIntegerProperty PROP_BUFFER_SIZE              = new pConfigIntegerProperty(  "client.http.(${ID}).buffer.size",           8388608, 1024, Integer.MAX_VALUE, true, true, true, true);

	/**
	 * Sent as User-Agent only when no "user-agent" default header was added through
	 * addRequestHeader.
	 */
	private static final pConfigProperty        PROP_USER_AGENT               = new pConfigProperty(         "client.http.(${ID}).header.user.agent",     "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36 Edg/87.0.664.60", true, true, true, true);

	/**
	 * Used only when setCacheFolder gave no folder; a null value here is passed as a null folder
	 * to pURLFileCache.getDefaultInstance.
	 */
	private static final pConfigProperty        PROP_CACHE_FOLDER             = new pConfigProperty(         "client.http.(${ID}).cache.folder",          null, true, true, true, true);
	/**
	 * Limit on the running byte total of one body, including bytes already on disk when resuming;
	 * the default is 10737418240 bytes (10 GiB).
	 */
	public static final pConfigLongProperty     PROP_DOWNLOAD_MAXSIZE         = new pConfigLongProperty(     "client.http.(${ID}).download.max.size",     10L*1024L*1024L*1024L, 1, Long.MAX_VALUE, true, true, true, true);
	/**
	 * Bound on resume passes: downloadBodyImpl starts at attempt 0 and resumes only while the
	 * attempt is below this value.
	 */
	public static final pConfigIntegerProperty  PROP_DOWNLOAD_MAXATTEMPTS    = new pConfigIntegerProperty(  "client.http.(${ID}).download.max.attempts", 10, 1, Integer.MAX_VALUE, true, true, true, true);
	/**
	 * Consulted only until setFollowsRedirections is called; after that the instance flag wins.
	 */
	public static final pConfigBooleanProperty  PROP_FOLLOWS_REDIRECTIONS     = new pConfigBooleanProperty(  "client.http.(${ID}).follows.redirections",   true, true, true, true, true);
	/**
	 * Number of requests the public download loop may make; the loop also clamps it to 1..1000.
	 */
	public static final pConfigIntegerProperty  PROP_MAX_REDIRECTIONS         = new pConfigIntegerProperty(  "client.http.(${ID}).max.redirections",          4, 1, 1000, true, true, true, true);

	/**
	 * Comma-separated header names kept out of the saved header files; applyAnyProperties loads
	 * them into a case-insensitive map.
	 */
	public static final pConfigProperty         PROP_SAVE_HEADER_EXCLUDES     = new pConfigProperty(         "client.http.(${ID}).save.header.excludes",  "", true, false, false, false);
	// @formatter:on

	// @formatter:off
	private static final String DUMMY_PASSWORD            = "*****";
    // @formatter:on

	// @formatter:off
	private static pResourceLocker<URL> m_data_locker     = new pResourceLocker();
    // @formatter:on

	private HashMap<String, String>     m_request_headers;
	/**
	 * When non-null, this takes precedence over PROP_CACHE_FOLDER in getCacheNode.
	 */
	private File                        m_data_cache_folder;
	/**
	 * Cookies are sent with and taken from requests in downloadImpl and postImpl, keyed by the
	 * request URI; resume requests in downloadBodyImpl don't touch it.
	 */
	private pHttpCookieStore            m_cookies = new pHttpCookieStore();

	/**
	 * AUTO revalidates when the body's file time is not today; NEVER skips that age check but
	 * still obeys saved expiry and Last-Modified; ALWAYS skips the cache check entirely.
	 */
	public static enum RELOAD {
		AUTO, NEVER, ALWAYS
	}

	/**
	 * The redirect flag set here is not marked as user-set, so followsRedirections still reads the
	 * config. Gzip is requested by default, and downloadBodyImpl unzips when the reply says
	 * Content-Encoding gzip.
	 */
	public pHttpClient(String p_id) {
		super(p_id);
		setInternalFlag(FLAG_INDEX_FOLLOW_REDIRECT, true);
		addRequestHeader("Accept-Encoding", "gzip"); // Allow GZIP by default
	}

	@Override
	protected void applyAnyProperties() {
		// The exclusion map is emptied and refilled each time properties are applied, so names
		// removed from the config stop being excluded.
		super.applyAnyProperties();
		if (m_save_header_excludes != null) {
			m_save_header_excludes.clear();
		}
		// Names are split on commas and stored as keys; lookups in saveHeader ignore case.
		List<String> i_excludes = pStringList.split(getConfigHandler().getString(PROP_SAVE_HEADER_EXCLUDES), ",");
		for (int i = 0, i_len = i_excludes.size(); i < i_len; i++) {
			if (m_save_header_excludes == null) {
				m_save_header_excludes = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence();
			}
			m_save_header_excludes.put(i_excludes.get(i), Boolean.TRUE);
		}
	}

	/**
	 * Hook that maps a request to the URL used as cache key and written as the first line of both
	 * header files; the base version keeps the URL unchanged.
	 */
	protected URL getCachedURL(URL p_url, URL p_referer, String[] p_headers) {
		return p_url;
	}

	private pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<Boolean> m_save_header_excludes = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence();

	/**
	 * Returns false only for names in the exclusion map, matched without regard to case; both
	 * header-file writers call it.
	 */
	private boolean saveHeader(String p_header_name) {
		if (m_save_header_excludes != null) {
			return !m_save_header_excludes.containsKey(p_header_name);
		}
		return true;
	}

	// @formatter:off
	// Redirects
	private static final int FLAG_INDEX_FOLLOW_REDIRECT           = reserveInternalFlagIndex();
	/**
	 * Records that setFollowsRedirections was called, so followsRedirections picks the instance
	 * flag over the config property.
	 */
	private static final int FLAG_INDEX_FOLLOW_REDIRECT_USER_SET  = reserveInternalFlagIndex();
    // @formatter:on

	public boolean followsRedirections() {
		return getInternalFlag(FLAG_INDEX_FOLLOW_REDIRECT_USER_SET) ? getInternalFlag(FLAG_INDEX_FOLLOW_REDIRECT) : getConfigHandler().getBoolean(PROP_FOLLOWS_REDIRECTIONS);
	}

	public void setFollowsRedirections(boolean p_set) {
		setInternalFlag(FLAG_INDEX_FOLLOW_REDIRECT, p_set);
		setInternalFlag(FLAG_INDEX_FOLLOW_REDIRECT_USER_SET, true);
	}

	/**
	 * Only affects pRequestAndReply objects built afterwards, because each one resolves its cache
	 * node in its constructor.
	 */
	public void setCacheFolder(File p_folder) {
		m_data_cache_folder = p_folder;
	}

	/**
	 * Builds a request object with the same cache key that download would use, then removes its
	 * body and both header files under the URL lock.
	 */
	public void deleteCached(URL p_url, URL p_referer, String[] p_headers) {
		Object i_lock = null;
		try {
			// unlock runs in finally only when lock returned, so every successful lock is paired
			// with exactly one unlock.
			synchronized (i_lock = lock(p_url)) {
				new pRequestAndReply(this, getCachedURL(p_url, p_referer, p_headers), m_request_headers, p_headers).delete();
			}
		} finally {
			if (i_lock != null) {
				unlock(p_url);
			}
		}
	}

	/**
	 * Locks on the request object's URL, which is the cache-key URL produced by getCachedURL.
	 */
	public void deleteCached(pRequestAndReply p_file) {
		Object i_lock = null;
		try {
			synchronized (i_lock = lock(p_file.getURL())) {
				p_file.delete();
			}
		} finally {
			if (i_lock != null) {
				unlock(p_file.getURL());
			}
		}
	}

	/**
	 * Looks up the node with the raw URL instead of going through getCachedURL. It returns the
	 * body only if that file exists; null covers both "no body yet" and a failed node lookup.
	 */
	public File getCached(URL p_url, URL p_referer, String[] p_headers) {
		Object i_lock = null;
		try {
			synchronized (i_lock = lock(p_url)) {
				pURLFileCache.pURLFileCacheNode i_cache_node = pRequestAndReply.getCacheNode(this, p_url, m_request_headers, p_headers);
				if (i_cache_node != null) {
					File i_body = pRequestAndReply.getBodyFile(i_cache_node);
					if ((i_body != null) && i_body.exists()) {
						return i_body;
					}
				}
			}
		} finally {
			if (i_lock != null) {
				unlock(p_url);
			}
		}
		return null;
	}

	// @formatter:off
	public pRequestAndReply download(URL p_url, URL p_referer, String[] p_headers, File p_ufile, RELOAD p_reload) throws Exception {
		// Each hop builds a fresh request object for the new URL, and the URL that redirected
		// becomes the Referer.
		if (followsRedirections()) {
			URL i_url_first = p_url;
			// Example: the default of 4 allows four requests, so up to three redirects followed by
			// a final reply; a fourth redirect ends in the exception below.
			for (int i = 0, i_max = Math.min(1000, Math.max(1, getConfigHandler().getInteger(PROP_MAX_REDIRECTIONS))); i < i_max; i++) {
				pRequestAndReply i_rep = download(p_url, p_referer, p_headers, new pRequestAndReply(this, getCachedURL(p_url, p_referer, p_headers), m_request_headers, p_headers), p_ufile, p_reload);
				if (i_rep == null) {
					return i_rep;
				} 
				switch (i_rep.getResponseCode()) {					
					case 301:
					case 302:
					case 303:
					case 307:
						final String i_location = i_rep.getHTTPMessageHeader().getHeaderValue("location");
						if (!pString.isValid(i_location)) {
							throw new Exception("Invalid relocation URL responded by ".concat(p_url.toString()));
						}
						p_referer = p_url;
						p_url = new URL(p_url, i_location);
						continue;					
					// A 304 with no body on disk has nothing to serve, so the entry is dropped and
					// the same URL is fetched again.
					case 304:
						if (!i_rep.getBody().exists()) {
							deleteCached(i_rep);
							// Undoes the loop increment, so this retry doesn't use up a redirect
							// hop.
							i--;
							continue;						
						}
						break;								
				}
				// Any other status ends the loop and goes back to the caller as is.
				return i_rep;				
			}
			throw new Exception("Too many redirection from: ".concat(i_url_first.toString()));
		}
		// With redirects off, a 3xx reply is returned as is, because downloadImpl turns off
		// HttpURLConnection's own redirect handling.
		return download(p_url, p_referer, p_headers, new pRequestAndReply(this, getCachedURL(p_url, p_referer, p_headers), m_request_headers, p_headers), p_ufile, p_reload);		
	}
    // @formatter:on

	// @formatter:off
	private pRequestAndReply download(URL p_url, URL p_referer, String[] p_headers, pRequestAndReply p_file, File p_ufile, RELOAD p_reload) throws Exception {
		Object i_lock = null;
		try {
			synchronized (i_lock = lock(p_url)) {
				boolean i_debug = pStaticTraceImpl.isDebugEnabled();
				// Comes from the cache node; null when the node lookup failed.
				File i_body = p_file.getBody();

				// Last-Modified
				String i_last_modified = null;

				boolean i_reload = false;
				switch (p_reload) {
					case AUTO:
						if (i_body == null) {
							i_reload = true;
						} else {
							// AUTO treats a body file not modified today as stale. Example: a body
							// written yesterday takes the reload path, which sends If-None-Match
							// only if an ETag was saved, because no Last-Modified is read on that
							// path.
							if (i_body.exists() && !pCalendarUtil.isToday(pDateUtil.getThreadLocal(i_body.lastModified()))) {
								i_reload = true;
							}
						}
						break;
					case ALWAYS:
						i_reload = true;
						break;
					default:
						break;
				}

				// Without a forced reload, a saved 200 or 304 is served or revalidated, and any
				// other saved code, including 0 for no status, drops the entry and fetches again.
				if (!i_reload) {
					if ((i_body != null) && i_body.exists()) {
						switch (p_file.getResponseCode()) {
							case 200:
							case 304:
								i_last_modified = p_file.getHTTPMessageHeader().getHeaderValue(pHTTPMessageHeader.LHEADER_NAME_LAST_MODIFIED);
								// Expiry is judged from the saved headers against the response
								// header file's modification time, that is, when the reply was
								// stored.
								if (pHTTPMessageHeaderUtil.hasExpired(p_file.getHTTPMessageHeader(), p_file.getResponseHeaderFile().lastModified())) {
									if (i_debug) {
										pStaticTraceImpl.debug(TRACE_PREFIX, "Cached URL has expired: ", p_url.toString());
									}
									// clear deletes the body and both header files, so the full
									// fetch starts empty and sends no conditional headers.
									p_file.clear(); // Force delete
									return downloadImpl(p_url, p_referer, p_headers, p_file, p_ufile, null, null);
								} else if (i_last_modified == null) {
									if (p_ufile != null) {
										if (i_debug) {
											pStaticTraceImpl.debug(TRACE_PREFIX, "Use cached: ", p_url.toString());
										}
										// p_ufile gets a copy of the body; the cached file stays
										// in place.
										pUnix.createFileFolder(p_ufile);
										pUnix.copyFile(i_body, p_ufile);
										return p_file;
									}
									if (i_debug) {
										pStaticTraceImpl.debug(TRACE_PREFIX, "Use cached: ", p_url.toString());
									}
									return p_file; // Cached
								}
								// Breaking out leads to a conditional request that carries the
								// saved Last-Modified and ETag.
								break;
							default:
								if (i_debug) {
									pStaticTraceImpl.debug(TRACE_PREFIX, "Reload cached URL with response code: ", pString.toString(p_file.getResponseCode()));
								}
								p_file.clear(); // Force delete
								return downloadImpl(p_url, p_referer, p_headers, p_file, p_ufile, null, null);
						}
					}
				} else if (i_debug) {
					pStaticTraceImpl.debug(TRACE_PREFIX, "Force reload: ", p_url.toString());
				}
				// With no body on disk a plain fetch is made, since a 304 answer would leave
				// nothing to serve.
				if (!i_body.exists()) {
					return downloadImpl(p_url, p_referer, p_headers, p_file, p_ufile, null, null);
				}
				// Download if Last-Modified has changed
				return downloadImpl(p_url, p_referer, p_headers, p_file, p_ufile, i_last_modified, p_file.getHTTPMessageHeader().getHeaderValue("etag"));
			}
		} finally {
			if (i_lock != null) {
				unlock(p_url);
			}
		}
	}
    // @formatter:on

	// @formatter:off
	private pRequestAndReply downloadImpl(URL p_url, URL p_referer, String[] p_headers, pRequestAndReply p_file, File p_ufile, String p_if_modified, CharSequence p_etag) throws Exception {
		// Set by the generic failure handlers; the finally block then deletes the tmp file and the
		// cached body, but the header files stay as saved.
		boolean i_delete = false;
		File i_final = p_file.getBody();
		File i_tmp = null;
		URLConnection i_c = null;
		String i_final_path = i_final.getAbsolutePath();
		String i_surl = p_url.toString();
		URI i_uri = null;
		try {
			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug(TRACE_PREFIX, "Downloading ", i_final_path, " ...");
			}
			pUnix.createFileFolder(i_final);
			// The body goes to "body.tmp" beside the final file and is moved over it only after
			// the length check, so the final file never holds a partial body.
			i_tmp = new File(i_final_path.concat(".tmp"));
			fireStatusChange(pStringUtil.concat("Connecting to ", i_surl, "..."));
			i_c = p_url.openConnection();
			((HttpURLConnection) i_c).setInstanceFollowRedirects(false);
			// Redirects were turned off just above, so the public download loop sees each 3xx and
			// can record and follow it itself.
			prepareRequestHeaders(p_url, i_c, p_referer, p_headers);
			// Replays the saved Last-Modified value verbatim; If-None-Match below replays the
			// saved ETag.
			if (p_if_modified != null) {
				i_c.setRequestProperty("If-Modified-Since", p_if_modified);
			}
			if (p_etag != null) {
				i_c.setRequestProperty("If-None-Match", p_etag.toString());
			}
			if (m_cookies != null) {
				// The URI is built once and reused when the reply's cookies are stored.
				m_cookies.get(i_uri != null ? i_uri : (i_uri = new URI(i_surl)), i_c);
			}
			// Must come before connect, since URLConnection.getRequestProperties throws
			// IllegalStateException once connected.
			p_file.saveRequestHeaders(this, i_c);
			i_c.connect();
			fireStatusChange(pStringUtil.concat("Receiving data for ", i_surl, "..."));
			// The body is read before the response headers are saved. A resume inside
			// downloadBodyImpl opens its own connection, so saveResponseHeaders still reads this
			// first one.
			downloadBody(i_c, getConfigHandler().getInteger(PROP_BUFFER_SIZE), i_tmp, p_url, p_referer, p_headers);
			p_file.saveResponseHeaders(this, i_c);
			if (m_cookies != null) {
				m_cookies.add(i_uri != null ? i_uri : (i_uri = new URI(i_surl)), i_c);
			}
			// Non-HTTP connections give 0.
			int i_rcode = (i_c instanceof HttpURLConnection) ? ((HttpURLConnection) i_c).getResponseCode() : 0;
			// A 304 to a conditional request keeps the cached body; the empty tmp file is dropped,
			// and the 304 headers just saved now describe that body.
			if (((p_if_modified != null) || (p_etag != null)) && (i_rcode == 304)) {
				i_tmp.delete();
			} else {
				// Skipped for gzip, since Content-Length counts compressed bytes while the tmp
				// file holds unzipped ones.
				boolean i_gzip = pString.equals("gzip", i_c.getHeaderField("Content-Encoding"));
				if (!i_gzip) {
					// Read from the saved headers, so an excluded Content-Length header skips the
					// check; a negative value means no length is known.
					long i_content_length = pHTTPMessageHeaderUtil.getHeader_ContentLength(p_file.getHTTPMessageHeader());
					// Example: Content-Length 1000 with 900 bytes on disk throws pException. That
					// exception is rethrown below without setting i_delete, so the tmp and body
					// files are kept.
					if ((i_content_length >= 0) && (i_tmp.length() != i_content_length)) {
						String i_exception = pStringUtil.concat("Missing content: received ", pString.toString(i_tmp.length()), " byte(s) instead of ", pString.toString(i_content_length), " byte(s)");
						if (pStaticTraceImpl.isWarningEnabled()) {
							pStaticTraceImpl.warn(TRACE_PREFIX, i_exception);
						}
						throw new pException(p_url, i_rcode, i_exception, null);
					}
				}
				try {
					// A failed move is logged and fails the download, and completed() is then not
					// called for the node.
					pFileUtil.move(i_tmp, i_final, false, false);
					p_file.completed();
				} catch (Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to rename file: ", i_tmp.getAbsolutePath(), ex);
					}
					throw new IOException("Failed to rename file: ".concat(i_tmp.getAbsolutePath()), ex);
				}
			}
			fireStatusChange(pStringUtil.concat("Receiving data for ", i_surl, "... Done."));
			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug(TRACE_PREFIX, "Downloading ", i_final_path, "... Done.");
			}
			// p_ufile receives a copy; the cached body stays where it is.
			if (p_ufile != null) {
				pUnix.createFileFolder(p_ufile);
				pUnix.copyFile(i_final, p_ufile);
				return p_file;
			}
			return p_file;
		} catch (pException ex) {
			throw ex;
		} catch (ConnectException ex) {
			i_delete = true;
			if (i_c instanceof HttpURLConnection) {
				throw new pException(p_url, 0, ex.getMessage(), ex);
			}
			throw ex;
		} catch (Exception ex) {
			i_delete = true;
			if (i_c instanceof HttpURLConnection) {
				int i_code = ((HttpURLConnection) i_c).getResponseCode();
				if (i_code == 404) {
					throw new pException_NotFound(p_url, i_code, ((HttpURLConnection) i_c).getResponseMessage(), ex);
				} else if (i_code == 401) {
					throw new pException_Unauthorized(p_url, i_code, ((HttpURLConnection) i_c).getResponseMessage(), ex);
				} else if (i_code == 403) {
					throw new pException_Forbidden(p_url, i_code, ((HttpURLConnection) i_c).getResponseMessage(), ex);
				} else if (i_code == 429) {
					throw new pException_TooManyRequests(p_url, i_code, ((HttpURLConnection) i_c).getResponseMessage(), ex);
				} else if (i_code > 0) {
					throw new pException(p_url, i_code, ((HttpURLConnection) i_c).getResponseMessage(), ex);
				}
			}
			throw ex;
		} finally {
			if (i_delete) {
				if ((i_tmp != null) && i_tmp.exists()) {
					try {
						pFileUtil.delete(i_tmp, false, false);
					} catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to delete temporary file: ", i_tmp.getAbsolutePath(), ex);
						}
					}
				}
				try {
					pFileUtil.delete(i_final, false, false);
				} catch (Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to delete temporary file: ", i_final_path, ex);
					}
				}
			}
		}
	}
    // @formatter:on

	// @formatter:off
	public pRequestAndReply post(URL p_url, URL p_referer, String[] p_headers, File p_ufile, String p_body) throws Exception {
		// Builds the request object through the same cache-key lookup that download uses; posts
		// are never served from cache and never follow redirects.
		return post(p_url, p_referer, p_headers, new pRequestAndReply(this, getCachedURL(p_url, p_referer, p_headers), m_request_headers, p_headers), p_ufile, p_body);
	}
	
	private pRequestAndReply post(URL p_url, URL p_referer, String[] p_headers, pRequestAndReply p_file, File p_ufile, String p_body) throws Exception {
		Object i_lock = null;
		try {
			synchronized (i_lock = lock(p_url)) {
				return postImpl(p_url, p_referer, p_headers, p_file, p_ufile, p_body);				
			}
		} finally {
			if (i_lock != null) {
				unlock(p_url);
			}
		}		
	}
    // @formatter:on

	// @formatter:off
	private pRequestAndReply postImpl(URL p_url, URL p_referer, String[] p_headers, pRequestAndReply p_file, File p_ufile, String p_body) throws Exception {
		boolean i_delete = false;
		File i_final = p_file.getBody();
		File i_tmp = null;
		URLConnection i_c = null;
		String i_surl = p_url.toString();
		URI i_uri = null;
		try {
			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug(TRACE_PREFIX, "Posting to ", i_final.getAbsolutePath(), " ...");
			}
			pUnix.createFileFolder(i_final);
			i_tmp = new File(i_final.getAbsolutePath().concat(".tmp"));
			fireStatusChange(pStringUtil.concat("Connecting to ", i_surl, "..."));
			i_c = p_url.openConnection();			
			// Must be set before getOutputStream below, or the connection refuses to open an
			// output stream.
			i_c.setDoOutput(true);
			((HttpURLConnection) i_c).setInstanceFollowRedirects(false);
			((HttpURLConnection) i_c).setRequestMethod("POST");
			((HttpURLConnection) i_c).setUseCaches(false);
			prepareRequestHeaders(p_url, i_c, p_referer, p_headers);
			// getBytes() uses the platform default charset, and Content-Length is the byte count,
			// not the character count, e.g. "é" is 2 bytes in UTF-8.
			byte[] i_bytes = p_body.getBytes();
			i_c.setRequestProperty("Content-Length", pString.toString(i_bytes.length));	
			if (m_cookies != null) {
				m_cookies.get(i_uri != null ? i_uri : (i_uri = new URI(i_surl)), i_c);
			}
			p_file.saveRequestHeaders(this, i_c);
			OutputStream wr = i_c.getOutputStream();
	        wr.write(i_bytes);
	        wr.flush();
	        wr.close();
			((HttpURLConnection) i_c).getResponseCode();	// To receive headers	       
			// Unlike downloadImpl, the headers are saved before the body is read; the
			// getResponseCode call just above has already sent the request and read the status and
			// headers.
			p_file.saveResponseHeaders(this, i_c);
			if (m_cookies != null) {
				m_cookies.add(i_uri != null ? i_uri : (i_uri = new URI(i_surl)), i_c);
			}
			fireStatusChange(pStringUtil.concat("Receiving data for ", i_surl, "..."));
			downloadBody(i_c, getConfigHandler().getInteger(PROP_BUFFER_SIZE), i_tmp, p_url, p_referer, p_headers);	        
			int i_rcode = (i_c instanceof HttpURLConnection) ? ((HttpURLConnection) i_c).getResponseCode() : 0;
			{
				// Compared against the saved headers' Content-Length; a negative value skips the
				// check.
				long i_content_length = pHTTPMessageHeaderUtil.getHeader_ContentLength(p_file.getHTTPMessageHeader());
				if ((i_content_length >= 0) && (i_tmp.length() != i_content_length)) {
					String i_exception = pStringUtil.concat("Missing content: received ", pString.toString(i_tmp.length()), " byte(s) instead of ", pString.toString(i_content_length), " byte(s)");
					if (pStaticTraceImpl.isWarningEnabled()) {
						pStaticTraceImpl.warn(TRACE_PREFIX, i_exception);
					}
					throw new pException(p_url, i_rcode, i_exception, null);
				}
			}
			try {
				pFileUtil.move(i_tmp, i_final, false, false);
				p_file.completed();
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to rename file: ", i_tmp.getAbsolutePath(), ex);
				}
				throw new IOException("Failed to rename file: ".concat(i_tmp.getAbsolutePath()), ex);
			}
			fireStatusChange(pStringUtil.concat("Receiving data for ", i_surl, "... Done."));
			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug(TRACE_PREFIX, "Posting to ", i_final.getAbsolutePath(), "... Done.");
			}
			if (p_ufile != null) {
				pUnix.createFileFolder(p_ufile);
				pUnix.copyFile(i_final, p_ufile);
				return p_file;
			}	
			return p_file;			
		} catch (pException ex) {
			throw ex;
		} catch (ConnectException ex) {
			i_delete = true;		
			if (i_c instanceof HttpURLConnection) {
				throw new pException(p_url, 0, ex.getMessage(), ex);
			}
			throw ex;
		} catch (Exception ex) {			
			i_delete = true;
			if (i_c instanceof HttpURLConnection) {
				int i_code = ((HttpURLConnection) i_c).getResponseCode();
				if (i_code == 404) {
					throw new pException_NotFound(p_url, i_code, ((HttpURLConnection) i_c).getResponseMessage(), ex);
				} else if (i_code > 0) {
					throw new pException(p_url, i_code, ((HttpURLConnection) i_c).getResponseMessage(), ex);
				}
			}
			throw ex;
		} finally {
			if (i_delete) {
				if ((i_tmp != null) && i_tmp.exists()) {
					try {
						pFileUtil.delete(i_tmp, false, false);
					} catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to delete temporary file: ", i_tmp.getAbsolutePath(), ex);
						}
					}
				}
				// The body file is deleted only if it exists, and the header files are left in
				// place.
				if ((i_final != null) && i_final.exists()) {
					try {
						pFileUtil.delete(i_final, false, false);
					} catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to delete temporary file: ", i_final.getAbsolutePath(), ex);
						}
					}
				}				
			}
		}		
	}
    // @formatter:on

	private void fireStatusChange(String p_status) {
		firePropertyChange("notify.status", null, p_status);
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(TRACE_PREFIX, p_status);
		}
	}

	/**
	 * Names are lower-cased, so adding "ACCEPT" after "Accept" replaces the first value. Blank
	 * names and null values are ignored, so a header can't be removed this way.
	 */
	public void addRequestHeader(String p_name, String p_value) {
		if (!pString.isValid(p_name)) {
			return;
		}
		if (p_value == null) {
			return;
		}
		if (m_request_headers == null) {
			m_request_headers = new HashMap();
		}
		m_request_headers.put(p_name.toLowerCase(), p_value);
	}

	/**
	 * lock and unlock both synchronize on the class, so the locker's table is changed by one
	 * thread at a time; callers then synchronize on the returned object outside this method.
	 */
	private synchronized static Object lock(URL p_url) {
		return m_data_locker.lock(p_url);
	}

	private synchronized static void unlock(URL p_url) {
		m_data_locker.unlock(p_url);
	}

	/**
	 * Feeds the file from p_offset to its end into the digest, reusing the download buffer; an
	 * offset of 0 hashes the whole file.
	 */
	private static void updateDigest(MessageDigest p_md, File p_file, long p_offset, byte[] p_buffer) throws IOException {
		RandomAccessFile i_raf = new RandomAccessFile(p_file, "r");
		try {
			i_raf.seek(p_offset);
			int n;
			while ((n = i_raf.read(p_buffer)) != -1) {
				p_md.update(p_buffer, 0, n);
			}
		} finally {
			i_raf.close();
		}
	}

	private void downloadBody(URLConnection i_c, int p_buffer_size, File i_tmp, URL p_url, URL p_referer, String[] p_headers) throws IOException {
		// One buffer of PROP_BUFFER_SIZE bytes, 8388608 (8 MiB) by default, is allocated per
		// download and reused by every resume pass.
		byte[] buffer = new byte[p_buffer_size];
		downloadBodyImpl(0, getConfigHandler().getInteger(PROP_DOWNLOAD_MAXATTEMPTS), i_c, buffer, i_tmp, false, p_url, p_referer, p_headers);
	}

	// @formatter:off
	private void downloadBodyImpl(int p_attempt, int p_attempt_max, URLConnection i_c, byte[] buffer, File i_tmp, boolean p_append, URL p_url, URL p_referer, String[] p_headers) throws IOException {
		FileOutputStream i_os = null;
		InputStream i_stream = null;
		GZIPInputStream i_gzip_stream = null;
		try {
			// Only a 206 Partial Content reply to a resume appends to the tmp file; any other code
			// rewrites it from the start, even on a resume pass.
			int i_rcode = (i_c instanceof HttpURLConnection) ? ((HttpURLConnection) i_c).getResponseCode() : 0;			
			long i_tmp_length = i_tmp.length();
			// When resuming, total starts at the bytes already on disk, so the size limit covers
			// the whole body and not just this pass.
			long total        = p_append ? i_tmp_length : 0L;
			long i_max_size   = getConfigHandler().getLong(PROP_DOWNLOAD_MAXSIZE);
			pDefaultHTTPMessageHeader i_header = new pDefaultHTTPMessageHeader(i_c);
			long i_content_length = pHTTPMessageHeaderUtil.getHeader_ContentLength(i_header);
			// The digest is computed only when Content-MD5 is present; it is compared as the
			// Base64 text of the 16-byte MD5.
			String i_md5 = pURLConnectionUtil.getResponseHeader(i_c, "Content-MD5");
			MessageDigest i_md_md5 = null;
			try {
				i_md_md5 = pString.isValid(i_md5) ? MessageDigest.getInstance("md5") : null;
			} catch (NoSuchAlgorithmException ex) {
				if (pStaticTraceImpl.isWarningEnabled()) {
					pStaticTraceImpl.warn(TRACE_PREFIX, "Cannot generate MD5 hash: ", ex.getMessage());
				}
			}
			boolean i_gzip = pString.equals("gzip", i_c.getHeaderField("Content-Encoding"));
			p_append = ((i_rcode == 206) && (p_append));
			i_os = new FileOutputStream(i_tmp, p_append);
			i_stream = i_c.getInputStream();
			// The gzip wrapper reads from the raw stream; the finally block closes both.
			i_gzip_stream = i_gzip ? new GZIPInputStream(i_stream) : null;;
			int n;
			while (-1 < (n = (i_gzip ? i_gzip_stream.read(buffer, 0, buffer.length) : i_stream.read(buffer)))) {
				if (pStaticTraceImpl.isDebugEnabled()) {
					// The debug trace reports the total before this chunk is added.
					if (i_content_length > 0) {
						pStaticTraceImpl.debug(TRACE_PREFIX, "Downloaded ", p_url.toString(), "... :", pString.toString(total), " byte(s) out of ", pString.toString(i_content_length), " byte(s)");
					} else {
						pStaticTraceImpl.debug(TRACE_PREFIX, "Downloaded ", p_url.toString(), "... :", pString.toString(total), " byte(s)");
					}
				}
				i_os.write(buffer, 0, n);
				total += n;
				// With a limit of 1000, reaching exactly 1000 bytes already fails.
				if (total >= i_max_size) {
					throw new IOException(pStringUtil.concat("Downloading content is too big: ", pString.toString(total), " (", pFilenameUtil.toString(total), ") >= ", pString.toString(i_max_size), " (", pFilenameUtil.toString(i_max_size), ")"));
				}
				if (i_md_md5 != null) {
					i_md_md5.update(buffer, 0, n);
				}
			}
			i_os.flush();
			// Resume needs no gzip, a known length, a short file and attempts left. On an
			// appending pass the expected size is this reply's length plus the earlier bytes, e.g.
			// 400 on disk plus a 206 of length 600 expects 1000.
			if (!i_gzip && ((i_content_length > 0) && (i_tmp.length() < (p_append ? (i_content_length + i_tmp_length) : i_content_length)) && (p_attempt < p_attempt_max))) {
				// Resume download
				i_c = p_url.openConnection();
				// The resume request gets the default and per-call headers, but no cookies and no
				// conditional headers.
				prepareRequestHeaders(p_url, i_c, p_referer, p_headers);
				// Asks for everything from the current file size onward, e.g. "bytes=900-" for a
				// 900-byte file.
				i_c.setRequestProperty("Range", pStringUtil.concat("bytes=", i_tmp.length(), "-"));
				i_c.connect();
				if (pStaticTraceImpl.isWarningEnabled()) {
					pStaticTraceImpl.warn(TRACE_PREFIX, "Downloading range: bytes=", pString.toString(i_tmp.length()), "-");
				}
				// Each nested pass runs its own length and MD5 checks and may resume again until
				// p_attempt reaches p_attempt_max.
				downloadBodyImpl(p_attempt + 1, p_attempt_max, i_c, buffer, i_tmp, true, p_url, p_referer, p_headers);
				if (i_md_md5 != null) {
					// After a resume, the digest covers this response's whole part as now on disk.
					i_md_md5.reset();
					updateDigest(i_md_md5, i_tmp, p_append ? i_tmp_length : 0L, buffer);
				}
			}
			// A mismatch throws IOException; downloadImpl's generic handler then deletes the tmp
			// and body files.
			if (i_md_md5 != null) {
				String i_result = Base64.encodeBytes(i_md_md5.digest());
				if (!i_result.equals(i_md5)) {
					throw new IOException(pStringUtil.concat("Downloaded content MD5 hash does not match: ", i_result, " (server: ", i_md5, ")"));
				}							
			}
		} finally {
			pCloseableUtil.close(i_os, TRACE_PREFIX, "HTTP Response file: ", i_tmp.getAbsolutePath());
			pCloseableUtil.close(i_stream, TRACE_PREFIX, "HTTP Response stream: ", p_url.toString());
			pCloseableUtil.close(i_gzip_stream, TRACE_PREFIX, "HTTP GZIP Response stream: ", p_url.toString());
		}
	}
    // @formatter:on

	// @formatter:off
	private void prepareRequestHeaders(URL p_url, URLConnection i_c, URL p_referer, String[] p_headers) {
		// Order sets precedence, since setRequestProperty replaces earlier values: defaults, then
		// per-call pairs, then Referer, Authorization and Accept.
		if (m_request_headers != null) {
			for (String i_name : m_request_headers.keySet()) {
				i_c.setRequestProperty(i_name, m_request_headers.get(i_name));
			}
		}
		// Default names are stored lower-case, so this finds a user agent added with any casing; a
		// per-call User-Agent pair still overrides the config value set here.
		String i_user_agent = (m_request_headers != null) ? m_request_headers.get("user-agent") : null;
		if (i_user_agent == null) {
			i_c.setRequestProperty("User-Agent", getConfigHandler().getString(PROP_USER_AGENT));
		}
		if (p_headers != null) {
			// p_headers holds names in even slots and values in odd slots, so its length must be
			// even; e.g. {"X-A","1","X-B",null} sets only X-A.
			for (int i = 0; i < p_headers.length; i += 2) {
				if (p_headers[i + 1] != null) {
					i_c.setRequestProperty(p_headers[i], p_headers[i + 1]);
				}
			}
		}
		if (p_referer != null) {
			i_c.setRequestProperty("Referer", p_referer.toString());
		}
		// Looked up by the URL's host string alone, which excludes the port.
		String i_auth = m_authorization.get(p_url.getHost());
		if (i_auth != null) {
			i_c.setRequestProperty("Authorization", i_auth);
		}
		i_c.setRequestProperty("Accept", "*/*");
	}
	/**
	 * Shared by all clients. Values are sent as given but written as the "*****" placeholder in
	 * both saved header files.
	 */
	private static final ConcurrentHashMap<String, String> m_authorization = new ConcurrentHashMap();

	public static void addAuthorization(String p_host, String p_authorization) {
		m_authorization.put(p_host, p_authorization);
	}

	public static boolean isSafe(URI p_uri) {
		// Asks the "safe" string provider; no answer means true, otherwise the result is
		// pString.equals of "true" against the answers.
		List<String> i_results = pStringProviders.getDefaultInstance("safe", false).toStrings(p_uri);
		if ((i_results == null) || (i_results.size() <= 0)) {
			return true; // Default
		}
		return (pString.equals("true", i_results)) ? true : false;
	}

	public static boolean isSafe(URL p_url) {
		// Same rule as the URI overload, applied to a URL.
		List<String> i_results = pStringProviders.getDefaultInstance("safe", false).toStrings(p_url);
		if ((i_results == null) || (i_results.size() <= 0)) {
			return true; // Default
		}
		return (pString.equals("true", i_results)) ? true : false;
	}

	/**
	 * Returns true when a connection to a fixed public web address opens without IOException; no
	 * status code is read.
	 */
	public static boolean isInternetAvailable() {
	    try {
	        URL url = new URL("http://www.google.com");
	        URLConnection connection = url.openConnection();
	        connection.connect();
	    } catch (IOException e) {
	       return false;
	    }
	    return true;
	}

	public static class pException extends Exception {
		private static final long serialVersionUID = 8807469649622041923L;

		private final URL         m_url;

		private final int         m_data_code;
		private final String      m_data_status;

		public pException(URL p_url, int p_code, String p_status, Throwable p_cause) {
			super(pStringUtil.concat("HTTP Reply: ", pString.toString(p_code), " ", p_status, " for URL: ", p_url.toString()), p_cause);
			m_url = p_url;
			m_data_code = p_code;
			m_data_status = p_status;
		}

		public URL getURL() {
			return m_url;
		}

		public int getHTTPStatusCode() {
			return m_data_code;
		}

		public String getHTTPStatusMessage() {
			return m_data_status;
		}
	}

	/**
	 * The String constructor builds the URL with pURLUtil.create and fixes the code at 404 with no
	 * status text.
	 */
	public static class pException_NotFound extends pException {
		private static final long serialVersionUID = -7896726070121866911L;

		public pException_NotFound(String p_url) throws MalformedURLException {
			super(pURLUtil.create(p_url), 404, null, null);
		}

		public pException_NotFound(URL p_url, int p_code, String p_status, Throwable p_cause) {
			super(p_url, p_code, p_status, p_cause);
		}
	}


	/**
	 * The String constructor fixes the code at 403 with no status text.
	 */
	public static class pException_Forbidden extends pException {
		private static final long serialVersionUID = -4073035311517336338L;

		public pException_Forbidden(URL p_url, int p_code, String p_status, Throwable p_cause) {
			super(p_url, p_code, p_status, p_cause);
		}

		public pException_Forbidden(String p_url) throws MalformedURLException {
			super(pURLUtil.create(p_url), 403, null, null);
		}
	}


	/**
	 * The String constructor fixes the code at 401 with no status text.
	 */
	public static class pException_Unauthorized extends pException {
		private static final long serialVersionUID = -4073035311517336338L;

		public pException_Unauthorized(URL p_url, int p_code, String p_status, Throwable p_cause) {
			super(p_url, p_code, p_status, p_cause);
		}

		public pException_Unauthorized(String p_url) throws MalformedURLException {
			super(pURLUtil.create(p_url), 401, null, null);
		}

	}

	/**
	 * The String constructor fixes the code at 429 with no status text.
	 */
	public static class pException_TooManyRequests extends pException {
		private static final long serialVersionUID = 4569186411790110234L;

		public pException_TooManyRequests(URL p_url, int p_code, String p_status, Throwable p_cause) {
			super(p_url, p_code, p_status, p_cause);
		}

		public pException_TooManyRequests(String p_url) throws MalformedURLException {
			super(pURLUtil.create(p_url), 429, null, null);
		}

	}

	/**
	 * One cached exchange, stored in its cache node folder as "body", "httpreq.txt" and
	 * "httprep.txt". The response code and headers are loaded lazily from httprep.txt.
	 */
	public static class pRequestAndReply {
		private final URL                       m_url;

		private File                            m_file_body;
		private pDefaultHTTPMessageHeader       m_data_header_response;
		/**
		 * Null when the cache lookup failed; getBody then returns null, and the header-file
		 * getters need a node.
		 */
		private final pURLFileCache.pURLFileCacheNode m_cache_node;
		private String                          m_response_url;
		/**
		 * Stays 0 until a status line is read or a reply is saved.
		 */
		private int                             m_response_code;


		private pRequestAndReply(pHttpClient p_client, URL p_url, Map<String, String> p_headers, String p_headers2[]) {
			m_url = p_url;
			m_cache_node = getCacheNode(p_client, p_url, p_headers, p_headers2);
		}

		public URL getURL() {
			return m_url;
		}

		/**
		 * The body path is resolved once and then kept.
		 */
		public File getBody() {
			if ((m_file_body == null) && (m_cache_node != null)) {
				m_file_body = getBodyFile(m_cache_node);
			}
			return m_file_body;
		}

		public File getRequestHeaderFile() {
			return new File(m_cache_node.getOutputFolder(), "httpreq.txt");
		}

		public File getResponseHeaderFile() {
			return new File(m_cache_node.getOutputFolder(), "httprep.txt");
		}

		/**
		 * The node size is read before anything is removed and passed to deleted afterwards.
		 */
		private void delete() {
			// Body
			long i_previous_size = m_cache_node.size();
			if ((getBody() != null) && m_file_body.exists()) {
				m_file_body.delete();
			}
			// Request headers
			File i_f = getRequestHeaderFile();
			if ((i_f != null) && i_f.exists()) {
				i_f.delete();
			}
			// Response headers
			i_f = getResponseHeaderFile();
			if ((i_f != null) && i_f.exists()) {
				i_f.delete();
			}
			m_cache_node.deleted(i_previous_size);
		}

		public pHTTPMessageHeader getHTTPMessageHeader() {
			// The file is reread only while the in-memory header is empty, so headers filled by
			// saveResponseHeaders are not reloaded. Layout: URL line, status line, then "Name:
			// value" lines.
			if ((m_data_header_response == null) || (m_data_header_response.getHeaderCount() < 1)) {
				if (m_data_header_response == null) {
					m_data_header_response = new pDefaultHTTPMessageHeader();
				}
				File i_rfile = getResponseHeaderFile();
				if (i_rfile.exists()) {
					try {
						pSingleThreadBufferedReader i_reader = null;
						try {
							i_reader = new pSingleThreadBufferedReader(new FileReader(i_rfile));
							String i_line;
							int n = 0;
							while ((i_line = i_reader.readLine()) != null) {
								if ((n == 0) && (i_line.startsWith("http://") || i_line.startsWith("https://"))) {
									m_response_url = i_line;
								} else {
									int i = i_line.indexOf(':', 0);
									if (i > 0) {
										if (pString.isValid(i_line, 0, i)) {
											final int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(i_line, i + 1, i_line.length());
											m_data_header_response.setHeaderValue(pStringUtil_NoCheck.trim(i_line, 0, i), i_line, i_start, pCharSequenceUtil_NoRangeCheck.trimEnd(i_line, i_start, i_line.length()));
										}
									} else if (n < 2) { 
										int j = 0;
										int[] i_data = pStringTrimTokenizer.nextSubstringData();
										while (pStringTrimTokenizer.nextSubstring(i_line, ' ', i_data)) {
											if (j == 1) {
												// An invalid code is logged but still stored, with
												// -1 when the token is not a number.
												if (!pHTTPMessage_Response.isValidHTTPCode(m_response_code = pIntegerUtil.parseInt(i_line, i_data[1], i_data[2], 10, -1))) {
													if (pStaticTraceImpl.isWarningEnabled()) {
														pStaticTraceImpl.warn(TRACE_PREFIX, "Invalid HTTP Code: ", i_line, ": url: ", getURL().toString());
													}
												}
											}
											j++;
										}
									}
								}
								n++;
							}
						} finally {
							pCloseableUtil.close(i_reader, TRACE_PREFIX, i_rfile);
						}
					} catch (IOException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read HTTP Response file reader: ", i_rfile.getAbsolutePath(), ex);
						}
					}
				}
			}
			return m_data_header_response;
		}

		// @formatter:off
		private void saveRequestHeaders(pHttpClient p_client, URLConnection i_c) throws Exception {
			// Writes to "httpreq.txt.tmp" and then moves it into place; a failed move is only
			// logged here, while saveResponseHeaders throws.
			File i_reqf = getRequestHeaderFile();
			File i_req = new File(i_reqf.getAbsolutePath().concat(".tmp"));
			pOutputStreamWriter i_writer = null;
			FileOutputStream i_fos = null;
			try {
				i_fos = new FileOutputStream(i_req);
				i_writer = new pOutputStreamWriter(i_fos);
				// The first line is this object's cache-key URL.
				i_writer.write(getURL().toString());
				i_writer.write("\n");
				Map<String, List<String>> i_headers = i_c.getRequestProperties();
				for (String i_header : i_headers.keySet()) {
					if (!p_client.saveHeader(i_header)) {
						continue;
					}
					for (String i_value : i_headers.get(i_header)) {
						// A header with a null name is written as its bare value.
						if (i_header != null) {
							i_writer.write(i_header);
							i_writer.write(": ");
						}
						// Authorization values are never written; the placeholder takes their
						// place.
						if ((i_header != null) && i_header.equalsIgnoreCase("Authorization")) {
							i_writer.write(DUMMY_PASSWORD);
						} else {
							i_writer.write(i_value);
						}
						i_writer.write('\n');
					}
				}
				i_writer.flush();
				i_fos.flush();
			} finally {
				pCloseableUtil.close(i_writer, i_req);
				pCloseableUtil.close(i_fos, i_req);
			}
			try {
				pFileUtil.move(i_req, i_reqf, false, false);
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to rename file: ", i_req.getAbsolutePath(), ex);
				}
			}
		}

		private void saveResponseHeaders(pHttpClient p_client, URLConnection i_c) throws Exception {
			// Cleared so the in-memory headers hold only this reply and not the previous one.
			if (m_data_header_response != null) {
				m_data_header_response.clear();
			}
			if (i_c instanceof HttpURLConnection) {
				m_response_code = ((HttpURLConnection) i_c).getResponseCode();
			}
			File i_repf = getResponseHeaderFile();
			File i_rep = new File(i_repf.getAbsolutePath().concat(".tmp"));
			pOutputStreamWriter i_writer = null;
			FileOutputStream i_fos = null;
			try {
				i_fos = new FileOutputStream(i_rep);
				i_writer = new pOutputStreamWriter(i_fos);
				// The first line is the cache-key URL for the connection's URL;
				// getHTTPMessageHeader reads it back as the response URL.
				i_writer.write(p_client.getCachedURL(i_c.getURL(), null, null).toString());
				i_writer.write('\n');
				Map<String, List<String>> i_headers = i_c.getHeaderFields();
				Set<String> i_headerss = i_headers.keySet();
				for (String i_header : i_headerss) {
					// HttpURLConnection puts the status line under a null key; writing it first
					// puts it on the second line, where the reader looks for it.
					if (i_header == null) {
						for (String i_value : i_headers.get(i_header)) {
							i_writer.write(i_value);
							i_writer.write('\n');
						}
					}
				}
				// Excluded headers are neither written nor kept in memory; excluding
				// Last-Modified, for example, means cached replies are served without
				// revalidation.
				for (String i_header : i_headerss) {
					if ((i_header == null) || !p_client.saveHeader(i_header)) {
						continue;
					}
					for (String i_value : i_headers.get(i_header)) {
						i_writer.write(i_header);
						i_writer.write(": ");
						if (i_header.equalsIgnoreCase("Authorization")) {
							i_value = DUMMY_PASSWORD;
						}
						i_writer.write(i_value);
						if (m_data_header_response != null) {
							m_data_header_response.setHeaderValue(i_header, i_value);
						}
						i_writer.write('\n');
					}
				}
				i_writer.flush();
				i_fos.flush();
			} finally {
				pCloseableUtil.close(i_writer, i_rep);
				pCloseableUtil.close(i_fos, i_rep);
			}
			try {
				// Unlike the request file, a failed move here fails the whole download or post.
				pFileUtil.move(i_rep, i_repf, false, false);
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to rename file: ", i_rep.getAbsolutePath(), ex);
				}
				throw new IOException("Failed to rename file: ".concat(i_rep.getAbsolutePath()), ex);
			}
		}

		private void completed() {
			if (m_cache_node != null) {
				m_cache_node.completed();
			}
		}

		private void clear() {
			delete();
		}

		/**
		 * Falls back to the request URL when no response file exists or its first line is not a
		 * URL.
		 */
		public String getResponseURL() {
			getHTTPMessageHeader(); // Loads the Response Headers
			return (m_response_url == null) ? m_url.toString() : m_response_url;
		}


		/**
		 * Gives 0 when nothing is saved; the private download then treats the entry as needing a
		 * fresh fetch.
		 */
		public int getResponseCode() {
			getHTTPMessageHeader(); // Loads the Response Headers
			return m_response_code;
		}


		/**
		 * An explicit folder from setCacheFolder wins over the config property. A failed lookup is
		 * logged and gives null rather than throwing.
		 */
		private static pURLFileCache.pURLFileCacheNode getCacheNode(pHttpClient p_client, URL i_url, Map<String, String> p_headers, String p_headers2[]) {
			try {
				if (p_client.m_data_cache_folder != null) {
					return pURLFileCache.getDefaultInstance(p_client.m_data_cache_folder).get(i_url, p_headers, p_headers2);
				}
				String i_cache_folder = p_client.getConfigHandler().getString(PROP_CACHE_FOLDER);
				return pURLFileCache.getDefaultInstance(i_cache_folder != null ? new File(i_cache_folder) : null).get(i_url, p_headers, p_headers2);
			} catch (Exception ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get HTTP cache node for url: ", i_url.toString(), ex);
				}
			}
			return null;
		}

		/**
		 * The body always sits in the node's output folder under the fixed name "body".
		 */
		private static File getBodyFile(pURLFileCache.pURLFileCacheNode p_cache_node) {
			return new File(p_cache_node.getOutputFolder(), "body");
		}
	}
}
