/*
 * Serves a media library over HTTP. A nested view handler answers requests for one list, named by
 * its list id, and for single documents in that list, as HTML pages or JSON. Both request paths
 * first let accept produce an early response, then dispatch named actions from two static action
 * tables shared by all view handlers, and only then render. Rendered output is stored in the
 * request's object cache as a text response, keyed by request and last-modified time, so a later
 * request with the same key reuses the stored text instead of rendering again. List replies are
 * paged by the min and max query parameters and carry count and total members.
 */
package tv.selridor.fwrk.media.library;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Holds the default page size that is written into HTML list requests arriving without paging
 * parameters.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/** The Constant DEFAULT_PAGE_SIZE_STRING. */
	public static final String DEFAULT_PAGE_SIZE_STRING = pString.toString(5000);



	/**
	 * Serves the list m_id under the URI prefix m_prefix, and hands m_handler_play to the general
	 * actions it dispatches.
	 */
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

		/** The list id. */
		protected final String m_id;

		/** The URI prefix. */
		protected final String m_prefix;

		/** The m_handler_play. */
		protected pHTTPRequest_Handler_Play  m_handler_play;

		
		/**
		 * An action that works on one document rather than a group; its handle receives the view's
		 * URI prefix as the canonical root, and the action table holding these is consulted only
		 * after m_actions.
		 */
		private abstract static class pHTTPRequest_Handler_Action_Document {

			public pHTTPRequest_Handler_Action_Document () {}

			public abstract pHTTPMessage_Response handle (pHTTPMessage_Request p_request, String p_canonical_uri_root, pMediaLibrary.pMediaDocument p_doc)
				throws Throwable;

		}

		/** The Constant m_actions. */
		protected static HashMap <String, pHTTPRequest_Handler_Action> m_actions = new HashMap <String, pHTTPRequest_Handler_Action> ();
		
		/** The Constant m_actions_docs. */
		protected static HashMap <String, pHTTPRequest_Handler_Action_Document> m_actions_docs = new HashMap <String, pHTTPRequest_Handler_Action_Document> ();

		/** Body parameter names holding the request URLs of a "multiple" action. */
		protected static final String [] AS;

		/** Body parameter names holding the ids of a "multiple" action. */
		protected static final String [] IDS;



		/**
		 * Handle list.
		 * 
		 * @param p_request the p_request
		 * @param i_session the i_session
		 * @return the p http message_ response
		 * @throws Throwable the throwable
		 */
		private pHTTPMessage_Response handleList (pHTTPMessage_Request p_request, pHTTPUserSession i_session)
			throws Throwable {
			
			// accept runs before anything else, with no group or document because the target is
			// the list itself; a non-null answer ends handling.
			pHTTPMessage_Response i_response = accept(p_request, i_session, null, null);
			
			if (i_response != null)
				return i_response;
			
			// names=true hands the request to handleNames before the action or the format is
			// looked at.
			if (pHTTPMessage_RequestUtil.getBoolean(p_request, "names", false))
				return handleNames(p_request, i_session);
			
			String i_paction = p_request.getQueryParameter("action");
			
			// "multiple" batches several list requests. AS and IDS are parallel, so index i pairs
			// a URL body parameter with its id. The loop stops at the first index whose URL is
			// missing or invalid: with three URLs where the second is absent, only the first is
			// run.
			if (pString.fastEquals(i_paction, "multiple")) {
				
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("results");
				
				for (int i = 0, i_max = AS.length; i < i_max; i ++) {
					
					String i_a = p_request.getBody_QueryParameter(AS[i]);
					
					if (! pString.isValid(i_a))
						break;
					
					String i_id = p_request.getBody_QueryParameter(IDS[i]);
					
					// Each URL becomes a fresh GET on the same connection, and copyValues moves
					// the outer request's values onto it before handleImpl dispatches it like an
					// ordinary request.
					pDefaultHTTPMessage_Request i_rq = new pDefaultHTTPMessage_Request(p_request.getHTTPServerConnection(), "GET", i_a);
					
					p_request.copyValues(i_rq);
					
					pHTTPMessage_Response i_rp = handleImpl(i_rq);
					
					i_result.addArrayObject();
						i_result.addMember("id", i_id);
						// A null response or null content yields "", so each processed id still
						// gets one entry; content bytes are decoded as UTF-8.
						i_result.addMember("result", ((i_rp != null)&&(i_rp.getContent() != null)) ?
							new String(i_rp.getContent(), pUseEncoding.CHARSET_UTF_8) : "");
					i_result.closeObject();
				}
				
				i_result.closeArray();
				
				// The batch result goes out through returnUnprotectedJSON, without the "while(1);"
				// prefix that the list JSON builders below start with.
				return returnUnprotectedJSON(p_request, i_result.toCharSequence());
			}
			
			
			// i_json selects JSON rendering; every other case renders HTML.
			boolean i_json = p_request.queryParameterEquals("format", "html", "json");
			
			if (! i_json) {
				
				pQueryParameters i_query = p_request.getQueryParameters();
				
				// An HTML request without page_min gets the first page of 5000: page_min 1,
				// page_max 5001 and page_size DEFAULT_PAGE_SIZE_STRING. These values are written
				// into the request's own query parameters before the cache key is built from the
				// request.
				if (! pString.isValid(i_query.getQueryParameter("page_min"))) {
					i_query.putValue("page_min", "1");
					i_query.putValue("page_max", pString.toString(5001));
					i_query.putValue("page_size", DEFAULT_PAGE_SIZE_STRING);
				}
			}
			
			Object i_cached;
		
			i_cached = null;
			
			// The key combines library, request, session and this list's object list. The
			// following steps raise its last-modified time to the newest of the related lists, so
			// a change in any of them moves the key's time.
			pHTTPCachedObject i_key = new pHTTPCachedObject_Key(getMediaLibrary(), p_request, i_session, getMediaLibrary().getObjectList(m_id));

			if (m_id.equals("playlists.groups")) {
			
				i_key.setLasModified (pDefaultHasLastModified.maxLastModified(i_key, getMediaLibrary().getObjectList("playlists.medias")));
				i_key.setLasModified (pDefaultHasLastModified.maxLastModified(i_key, getMediaLibrary().getObjectList("playlists.default")));
			}

			if (m_id.endsWith(".tags"))
				for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS)
					i_key.setLasModified (pDefaultHasLastModified.maxLastModified(i_key, getMediaLibrary().getObjectList(i_lid)));
			
			// Genre views other than music.genres track every genre list except music.genres,
			// which matches the set of lists that renderListJSON merges for them.
			if (m_id.endsWith(".genres") && ! m_id.equals("music.genres"))
				for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_GENRES)
					if (! i_lid.equals("music.genres"))
						i_key.setLasModified (pDefaultHasLastModified.maxLastModified(i_key, getMediaLibrary().getObjectList(i_lid)));

			pObjectCache i_cache = getCache(p_request);
			
			i_cached = i_cache.get(i_key);
			
			// pObject.NULL counts as a miss, just like null.
			if ((i_cached == null) || (i_cached == pObject.NULL)) {
				
				if (! i_json) {
					String i_text = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(),
						getMediaLibrary().getList(m_id),
						m_id,
						getVariables(p_request));
					
					// The entry's weight in the cache is the text length in chars.
					i_cache.put (i_key,
						i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text, System.currentTimeMillis()), i_text.length());
					
					// A freshly rendered HTML page passes through
					// HANDLER_INTERNAL_RESPONSE_NO_CACHE and then handleHTML, whereas a cache hit
					// and fresh JSON both leave through handle at the end.
					return handleHTML(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle
						(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request)));
				}
				
				
				// renderListJSON stores its own cache entry and returns it, so the last line
				// serves a hit and fresh JSON the same way.
				i_cached = renderListJSON (p_request, i_session, i_key, i_cache);
			}

			return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
		}


		/**
		 * Renders the list as JSON and stores the result in the cache.
		 *
		 * @param p_request the p_request
		 * @param i_session the i_session
		 * @param i_key the cache key
		 * @param i_cache the cache
		 * @return the cached response handler
		 */
		private Object renderListJSON (pHTTPMessage_Request p_request, pHTTPUserSession i_session, pHTTPCachedObject i_key, pObjectCache i_cache) {
			// The builder starts with the "while(1);" prefix. reply holds the items, count the
			// number written, and total the size they were taken from.
			pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
			
				i_result.addMember("library_id", getMediaLibrary().getID());
				i_result.addArray("reply");
				
				String i_contents = p_request.getQueryParameter("contents");
				
				// contents=names lists names only; tag views and genre views merge several lists
				// instead of reading m_id.
				if (pString.fastEquals(i_contents, "names")) {

					if (m_id.endsWith(".tags")) {
						// i_total sums the counts that handleListObjectNames returns for each tag
						// list and is written as both count and total.
						long i_total = 0;
						
						for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
							Object [] i_objects = getMediaLibrary().getList(i_lid).getObjectList();
							
							int n = handleListObjectNames(i_result, i_objects);
							
							i_total += n;
						}
						i_result.closeArray();
						
						// The same tag lists are read again, in the same order, to fill the genre
						// array and then the description array.
						i_result.addArray("genre");
						for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
							Object [] i_objects = getMediaLibrary().getList(i_lid).getObjectList();
							
							handleListObjectGenres (i_result, i_objects);
						}
						i_result.closeArray();
						
						
						i_result.addArray("description");
						for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
							Object [] i_objects = getMediaLibrary().getList(i_lid).getObjectList();
							
							handleListObjectDescriptions (i_result, i_objects);
						}
						i_result.closeArray();

						
						i_result.addMember("count", i_total);
						i_result.addMember("total", i_total);
						
					} else if (m_id.endsWith(".genres") && ! m_id.equals("music.genres")) {
						long i_total = 0;
						
						for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_GENRES)
							if (! i_lid.equals("music.genres")) {
								Object [] i_objects = getMediaLibrary().getList(i_lid).getObjectList();
								
								int n = handleListObjectNames(i_result, i_objects);
								
								i_total += n;
							}
						
						i_result.closeArray();

						i_result.addMember("count", i_total);
						i_result.addMember("total", i_total);
						
					} else {
						// A plain list also gets a thumbnails array, and its count and total are
						// both the number of names written.
						Object [] i_objects = getMediaLibrary().getList(m_id).getObjectList();
					
						int n = handleListObjectNames(i_result, i_objects);
						
						i_result.closeArray();
						
						i_result.addArray("thumbnails");
						handleListObjectThumbnails(i_result, i_objects);
						i_result.closeArray();
						
						i_result.addMember("count", n);
						i_result.addMember("total", n);
					}
				} else {
					// The theater view filters the list by the query parameters; total later
					// reports the size of this filtered list, not the number of entries written.
					List <Object> i_objects = getTheaterHTMLView().getList(i_session, getMediaLibrary(), m_id, p_request.getQueryParameters());

					// min is a 1-based start that defaults to 1. max is a 1-based inclusive end
					// position, not a count, and any value of zero or below means no limit.
					int i_min = pIntegerUtil.convert(p_request.getQueryParameter("min", "1"), 1);
					int i_max = pIntegerUtil.convert(p_request.getQueryParameter("max", "-1"), -1);

					List <? extends Map <CharSequence, Object> > i_variables = getVariables(p_request);

					getTheaterHTMLView();
					// Each item is rendered through the template "json/object-<list id>.json"; for
					// list id "music.genres" that is "json/object-music.genres.json".
					String i_template = pTheaterView.getTextFileTemplate(pStringUtil.concat("json/object-", m_id, ".json"));
					
					int n = 0;
					
					// When min is beyond the list size, reply stays empty while total still
					// reports the size.
					if (i_min <= i_objects.size()) {

						for (int i = Math.max(i_min - 1, 0); i < i_objects.size(); i ++) {
						
							Object i_object = i_objects.get(i);
							
							// Only pMediaLibrary_Object entries are rendered and counted, but
							// other entries still use up positions toward max.
							if (i_object instanceof pMediaLibrary.pMediaLibrary_Object) {
								
								i_result.addArrayJSONValue(getTheaterHTMLView().createTextView2(p_request, i_session, getMediaLibrary(), (pMediaLibrary.pMediaLibrary_Object)i_object, i_template, i_variables));
								
								n ++;
								
							}
							
							// With min=3 and max=5 over 10 objects, indices 2 to 4 are visited and
							// at most 3 items are written. With min=5 and max=2 this test never
							// matches, so the loop runs to the end.
							if ((i_max > 0) && ((i + 1) == i_max))
								break;
						}
					}
					
					i_result.closeArray();
					
					i_result.addMember("count", n);
					i_result.addMember("total", i_objects.size());
				}
				
			String i_payload = i_result.toString();
			
			Object i_cached;
			
			// The JSON text is cached under the same key, weighted by its length, before it is
			// returned.
			i_cache.put (i_key,
				i_cached = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"", i_payload, System.currentTimeMillis()), i_payload.length());
			
			return i_cached;
		}
		
		/**
		 * Gives the same paging and output as the list branch of renderListJSON, but the caller
		 * supplies the objects, the cache key string and the template. A hit skips rendering
		 * entirely, so the key has to change whenever the objects or the template would.
		 */
		protected pHTTPMessage_Response handleJSONList (pHTTPMessage_Request p_request, pHTTPUserSession i_session, List<Object> i_objects, String i_key, String i_template)
			throws Throwable {
			Object i_cached;
			
			i_cached = null;
			
			
			pObjectCache i_cache = getCache(p_request);
			
			i_cached = i_cache.get(i_key);
			
			if ((i_cached == null) || (i_cached == pObject.NULL)) {

					pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
					
						i_result.addMember("library_id", getMediaLibrary().getID());
						i_result.addArray("reply");
						
							int i_min = pIntegerUtil.convert(p_request.getQueryParameter("min", "1"), 1);
							int i_max = pIntegerUtil.convert(p_request.getQueryParameter("max", "-1"), -1);

							List <? extends Map <CharSequence, Object> > i_variables = getVariables(p_request);
							
							int n = 0;
							
							if (i_min <= i_objects.size()) {

								for (int i = Math.max(i_min - 1, 0); i < i_objects.size(); i ++) {
								
									Object i_object = i_objects.get(i);
									
									if (i_object instanceof pMediaLibrary.pMediaLibrary_Object) {
										
										i_result.addArrayJSONValue(getTheaterHTMLView().createTextView2(p_request, i_session, getMediaLibrary(), (pMediaLibrary.pMediaLibrary_Object)i_object, i_template, i_variables));
										
										n ++;
									}
									
									if ((i_max > 0) && ((i + 1) == i_max))
										break;
								}
							}
				
						i_result.closeArray();
						
						i_result.addMember("count", n);
						i_result.addMember("total", i_objects.size());
											
					String i_payload = i_result.toString();
					
					i_cache.put (i_key,
						i_cached = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"", i_payload, System.currentTimeMillis()), i_payload.length());
				}
			
			return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
		}

		/**
		 * Array form of the handleJSONList above; min and max act on array positions in the same
		 * way.
		 */
		protected pHTTPMessage_Response handleJSONList (pHTTPMessage_Request p_request, pHTTPUserSession i_session, Object [] i_objects, String i_key, String i_template)
			throws Throwable {
			Object i_cached;
			
			i_cached = null;
			
			
			pObjectCache i_cache = getCache(p_request);
			
			i_cached = i_cache.get(i_key);
			
			if ((i_cached == null) || (i_cached == pObject.NULL)) {

					pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
					
						i_result.addMember("library_id", getMediaLibrary().getID());
						i_result.addArray("reply");
						
							int i_min = pIntegerUtil.convert(p_request.getQueryParameter("min", "1"), 1);
							int i_max = pIntegerUtil.convert(p_request.getQueryParameter("max", "-1"), -1);

							List <? extends Map <CharSequence, Object> > i_variables = getVariables(p_request);
							
							int n = 0;
							
							if (i_min <= i_objects.length) {

								for (int i = Math.max(i_min - 1, 0); i < i_objects.length; i ++) {
								
									Object i_object = i_objects[i];
									
									if (i_object instanceof pMediaLibrary.pMediaLibrary_Object) {
										
										i_result.addArrayJSONValue(getTheaterHTMLView().createTextView2(p_request, i_session, getMediaLibrary(), (pMediaLibrary.pMediaLibrary_Object)i_object, i_template, i_variables));
										
										n ++;
									}
									
									if ((i_max > 0) && ((i + 1) == i_max))
										break;
								}
							}
				
						i_result.closeArray();
						
						i_result.addMember("count", n);
						i_result.addMember("total", i_objects.length);
											
					String i_payload = i_result.toString();
					
					i_cache.put (i_key,
						i_cached = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"", i_payload, System.currentTimeMillis()), i_payload.length());
				}
			
			return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
		}

		/**
		 * Handle.
		 * 
		 * @param p_request the p_request
		 * @param i_session the i_session
		 * @param i_doc the i_doc
		 * @return the p http message_ response
		 * @throws Throwable the throwable
		 */
		private pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocument i_doc)
			throws Throwable {

			// The group query parameter picks a group of this list by id; when it is absent or
			// invalid the group stays null. accept and the actions then receive both the group and
			// the document.
			pMediaLibrary.pMediaDocumentGroup i_group = null;
			
			{
				String i_group_id = p_request.getQueryParameter("group");
				
				if (pString.isValid(i_group_id))
					i_group = getMediaLibrary().getMediaDocumentGroupByID(m_id, i_group_id);
			}
			
			pHTTPMessage_Response i_response = accept(p_request, i_session, i_group, i_doc);
			
			if (i_response != null)
				return i_response;
			
			// HEAD is answered with a bare 200 once accept has passed, without rendering or
			// caching.
			if (p_request.getMethod().equals("HEAD"))
				return pHTTPMessage_Response.RESPONSE_200;

			
			String i_paction = p_request.getQueryParameter("action");
			
			if (pString.isValid(i_paction)) {
				
				// The action value is looked up in m_actions first and in m_actions_docs second,
				// so a name present in both maps always goes to the general action.
				pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
			
				if (i_action != null)
					return i_action.handle(p_request, i_group, i_doc, m_handler_play);
				
				pHTTPRequest_Handler_Action_Document i_action_doc = m_actions_docs.get(i_paction);
				
				if (i_action_doc != null)
					return i_action_doc.handle(p_request, m_prefix, i_doc);
			}
			
			// play=true runs the "play" action if one is registered; otherwise the request falls
			// through to rendering.
			if (pHTTPMessage_RequestUtil.getBoolean(p_request, "play", false)) {
				
				pHTTPRequest_Handler_Action i_action = m_actions.get("play");
			
				if (i_action != null)
					return i_action.handle(p_request, i_group, i_doc, m_handler_play);
			}
			
			Object i_cached;
			
			pObjectCache i_cache = getCache(p_request);
			
			// Query parameters are filtered before the canonical URI is read as the cache key, so
			// only the parameters that survive filtering distinguish entries.
			filterQueryParameters(p_request);
			
			String i_key = p_request.getCanonicalURI();
			
			
			// Besides the URI key, the lookup takes a last-modified key built from library,
			// request, session and document.
			i_cached = i_cache.get(i_key, pMediaLibraryHTTPViewer.lastModifiedKey(getMediaLibrary(), p_request, i_session, i_doc), null);
			
			// A cached value whose toString is null is also treated as a miss.
			if ((i_cached == null) || (i_cached == pObject.NULL) || (i_cached.toString() == null)) {

				List <? extends Map <CharSequence, Object> > i_variables = getVariables(p_request);

				
				if (p_request.queryParameterEquals("view-item", null, "")) {
					
					String i_play_url = p_request.getQueryParameter("play_url");
					
					// When play_url is given, the last variable map receives play_url and the
					// template "view-item.<list id>.xml"; list "video" gives
					// "view-item.video.xml". This needs at least one map in i_variables.
					if (pString.isValid(i_play_url)){
						
						i_variables.get(i_variables.size() - 1).put("play_url", i_play_url);
						i_variables.get(i_variables.size() - 1).put("template", pStringUtil.concat("view-item.", i_doc.getListID(), ".xml"));
					}
				}
				
				Object i_text = getTheaterHTMLView().createXmlView(p_request, i_session, i_doc, i_variables);
				
				// A null view returns null and caches nothing, so the next identical request
				// renders again.
				if (i_text == null)
					return null;
				i_cache.put (i_key,
					i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text.toString(), System.currentTimeMillis()), i_text.toString().length());
			}
			
			return handleHTML(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
		}

		
		/**
		 * Gets the doc url.
		 * 
		 * @param p_doc the p_doc
		 * @return the doc url
		 */
		public static String getDocURL (pMediaLibrary.pMediaDocument p_doc) {
			// Library "lib", list "video" and document "42" give "/rose/lib/video/42".
			return pStringUtil.concat("/rose/", p_doc.getMediaLibrary().getID(), "/", p_doc.getListID(), "/", p_doc.getID());
		}
		

		/**
		 * The Interface pHTTPRequest_Handler_ExtendedAction.
		 */
		protected static interface pHTTPRequest_Handler_ExtendedAction {

			/**
			 * Extended actions receive the list handler itself together with either a document
			 * group or a group of groups, depending on the overload.
			 */
			pHTTPMessage_Response handle (pHTTPRequest_Handler p_list_handler, pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pHTTPRequest_Handler_Play p_handler_play)
				throws Throwable;

			pHTTPMessage_Response handle (pHTTPRequest_Handler p_list_handler, pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_group, pHTTPRequest_Handler_Play p_handler_play)
				throws Throwable;
		}
	}

}
