/*
 * Serves the HTTP pages, JSON lists and actions of one media library list under a URL prefix. The
 * nested view handler checks each path in a fixed order: the exact prefix yields a cached HTML
 * page, the prefix plus list ID yields the list, and longer paths are split into an object ID and
 * a remainder that lead to search, a single document, task status or a play.mp3 redirect. Action
 * handlers are registered by name in static maps that are filled once when the class loads. Built
 * pages and name lists are stored in the request's object cache under pHTTPCachedObject keys, so
 * repeat requests reuse the stored text. The session handler is one static field shared by every
 * view, and handleImpl dereferences it, so it must be set before any request arrives.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSimpleList;

/**
 * HTTP viewer of media libraries
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Handles the requests of one library view
	 */
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		/**
		 * List ID inside the library, passed to getMediaDocumentByID, getObjectList and getList to
		 * pick this view's objects.
		 */
		final protected String m_id;

		/**
		 * Path that selects the library page itself, and the base of the play redirect URL.
		 */
		final protected String m_prefix;

		/**
		 * Prefix, list ID and a slash, for example "/lib/" and "movies" give "/lib/movies/"; paths
		 * equal to it list the objects, and longer ones address an object.
		 */
		final protected String m_prefix_withid;

		/**
		 * Play handler that takes over requests carrying a known playback session header.
		 */
		protected pHTTPRequest_Handler_Play m_handler_play;

		/**
		 * Cache key bound to a library, resolved again by its ID
		 */
		private static class pHTTPCachedObject_Library extends pHTTPCachedObject
		{
			/**
			 * @param p_request	      Request
			 * @param p_library	      Library
			 */
			public pHTTPCachedObject_Library( pHTTPMessage_Request p_request, pMediaLibrary p_library )
			{
				// Only the library ID is passed to the base key, so the key holds a string rather
				// than the library object.
				super( p_request, p_library.getID() );
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Object getObject()
			{
				// Resolves the stored ID through pMediaLibrary.CACHE on each call, so the caller
				// gets whatever that cache currently holds for the ID.
				return pMediaLibrary.CACHE.getLibraryByID( super.getObject().toString() );
			}
		}

		/**
		 * Item action that copies the source file to the target instead of moving or deleting it.
		 */
		private static class pHTTPRequest_Handler_Action_CopyItem extends pHTTPRequest_Handler_Action_ManageItem
		{
			public pHTTPRequest_Handler_Action_CopyItem()
			{
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected boolean process( File p_source, File p_target ) throws Throwable
			{
				// Any failure of the copy propagates as a Throwable, so false is never returned
				// and the true below is reached only after a completed copy.
				pUnix.copyFile( p_source, p_target );
				return true;
			}
		}

		/**
		 * Each image-listing subclass only fixes the metadata key or keys whose images it returns.
		 */
		private static class pHTTPRequest_Handler_Action_GetArtworkImages extends pHTTPRequest_Handler_Action_GetImages
		{
			public pHTTPRequest_Handler_Action_GetArtworkImages()
			{
				super( "metadata.images" );
			}
		}

		private static class pHTTPRequest_Handler_Action_GetBackdropImages extends pHTTPRequest_Handler_Action_GetImages
		{
			public pHTTPRequest_Handler_Action_GetBackdropImages()
			{
				super( "metadata.backdrops" );
			}
		}

		private static class pHTTPRequest_Handler_Action_GetPosterImages extends pHTTPRequest_Handler_Action_GetImages
		{
			public pHTTPRequest_Handler_Action_GetPosterImages()
			{
				// The poster listing passes two keys, so it gathers images from both the poster
				// and the season poster metadata.
				super( new String[] { "metadata.posters", "metadata.season.posters" } );
			}
		}

		private static class pHTTPRequest_Handler_Action_GetSeasonBannerImages extends pHTTPRequest_Handler_Action_GetImages
		{
			public pHTTPRequest_Handler_Action_GetSeasonBannerImages()
			{
				super( "metadata.season.banners" );
			}
		}

		/**
		 * Action name to handler, shared by all views; a put with an existing name replaces the
		 * earlier handler.
		 */
		protected static HashMap<String, pHTTPRequest_Handler_Action> m_actions = new HashMap<>();

		/**
		 * Separate map of actions on documents; the static block registers only "move-item" here.
		 */
		protected static HashMap<String, pHTTPRequest_Handler_Action_Document> m_actions_docs = new HashMap<>();

		/**
		 * Runs once at class load; "remove" and "remove-from-playlist" get separate instances of
		 * the same handler class.
		 */
		static
		{
			m_actions.put( "contents", new pHTTPRequest_Handler_Action_GetContents() );
			m_actions.put( "create-folder", new pHTTPRequest_Handler_Action_CreateFolder() );
			m_actions.put( "copy", new pHTTPRequest_Handler_Action_Copy() );
			m_actions.put( "copy-item", new pHTTPRequest_Handler_Action_CopyItem() );
			m_actions_docs.put( "move-item", new pHTTPRequest_Handler_Action_MoveItem() );
			m_actions.put( "delete-item", new pHTTPRequest_Handler_Action_DeleteItem() );
			m_actions.put( "rename-item", new pHTTPRequest_Handler_Action_RenameItem() );
			m_actions.put( "reimport", new pHTTPRequest_Handler_Action_ReImport() );
			m_actions.put( "reimport-parent-folder", new pHTTPRequest_Handler_Action_ReImportParentFolder() );
			m_actions.put( "get-access", new pHTTPRequest_Handler_Action_GetAccess() );
			m_actions.put( "set-access", new pHTTPRequest_Handler_Action_SetAccess() );
			m_actions.put( "play", new pHTTPRequest_Handler_Action_Play() );
			m_actions.put( "reset-play", new pHTTPRequest_Handler_Action_ResetPlay() );
			m_actions.put( "incr-play", new pHTTPRequest_Handler_Action_IncrPlay() );
			m_actions.put( "play-update", new pHTTPRequest_Handler_Action_PlayUpdate() );
			m_actions.put( "add-to-playlist", new pHTTPRequest_Handler_Action_AddToPlaylist() );
			m_actions.put( "remove-from-playlist", new pHTTPRequest_Handler_Action_RemoveFromPlaylist() );
			m_actions.put( "delete", new pHTTPRequest_Handler_Action_Remove() );
			m_actions.put( "remove", new pHTTPRequest_Handler_Action_RemoveFromPlaylist() );
			m_actions.put( "rename", new pHTTPRequest_Handler_Action_Rename() );
			m_actions.put( "rename-parent-folder", new pHTTPRequest_Handler_Action_RenameParentFolder() );
			m_actions.put( "optimize", new pHTTPRequest_Handler_Action_Optimize() );
			m_actions.put( "optimize-file", new pHTTPRequest_Handler_Action_OptimizeFile() );
			m_actions.put( "add-picture", new pHTTPRequest_Handler_Action_AddPictures() );
			m_actions.put( "artworks", new pHTTPRequest_Handler_Action_GetArtworkImages() );
			m_actions.put( "set-artwork", new pHTTPRequest_Handler_Action_SetArtworkImage() );
			m_actions.put( "allartworks", new pHTTPRequest_Handler_Action_GetAllArtworksImages() );
			m_actions.put( "backdrops", new pHTTPRequest_Handler_Action_GetBackdropImages() );
			// One SetImage class serves five action names, each instance fixed to the image type
			// it stores.
			m_actions.put( "set-backdrop", new pHTTPRequest_Handler_Action_SetImage( pImageUtil.IMAGE_TYPE.BACKDROP ) );
			m_actions.put( "posters", new pHTTPRequest_Handler_Action_GetPosterImages() );
			m_actions.put( "set-poster", new pHTTPRequest_Handler_Action_SetImage( pImageUtil.IMAGE_TYPE.POSTER ) );
			m_actions.put( "season-banners", new pHTTPRequest_Handler_Action_GetSeasonBannerImages() );
			m_actions.put( "set-season-banner", new pHTTPRequest_Handler_Action_SetImage( pImageUtil.IMAGE_TYPE.BANNER ) );
			m_actions.put( "set-image", new pHTTPRequest_Handler_Action_SetImage( pImageUtil.IMAGE_TYPE.IMAGE ) );
			m_actions.put( "set-screenshot", new pHTTPRequest_Handler_Action_SetImage( pImageUtil.IMAGE_TYPE.SCREENSHOT ) );
			m_actions.put( "set-position", new pHTTPRequest_Handler_Action_SetPosition() );
			m_actions.put( "find-metadata", new pHTTPRequest_Handler_Action_FindMetadata() );
			m_actions.put( "get-metadata", new pHTTPRequest_Handler_Action_GetMetadata() );
			m_actions.put( "set-metadata", new pHTTPRequest_Handler_Action_SetMetadata() );
			m_actions.put( "get-file", new pHTTPRequest_Handler_Action_GetFile() );
			m_actions.put( "set-file", new pHTTPRequest_Handler_Action_SetFile() );
			m_actions.put( "get-url", new pHTTPRequest_Handler_Action_GetURL() );
			m_actions.put( "get-trailers", new pHTTPRequest_Handler_Action_GetTrailers() );
			m_actions.put( "suggest-filename", new pHTTPRequest_Handler_Action_SuggestFilename() );
			m_actions.put( "save-as-playlist-file", new pHTTPRequest_Handler_Action_SaveAsPlaylistFile() );
			m_actions.put( "download", new pHTTPRequest_Handler_Action_Download() );
			m_actions.put( "download-url", new pHTTPRequest_Handler_Action_DownloadURL() );
			m_actions.put( "convert-to-mp4", new pHTTPRequest_Handler_Action_Convert() );
			m_actions.put( "get-thumbnail", new pHTTPRequest_Handler_Action_GetThumbnail() );
		}

		/**
		 * Precomputed names "a0".."a999"
		 */
		protected final static String AS[] = new String[1000];

		/**
		 * Precomputed names "id0".."id999"
		 */
		protected final static String IDS[] = new String[1000];

		/**
		 * Fills both tables once so callers can index a ready name instead of building one per
		 * request, for example AS[7] is "a7" and IDS[7] is "id7"; an index outside 0 to 999 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		static
		{
			pBaseStringBuilder i_sb = new pBaseStringBuilder();
			for( int i = 0 ; i < AS.length ; i++ )
			{
				AS[i] = pBaseStringBuilder.append( i_sb, "a", i );
				IDS[i] = pBaseStringBuilder.append( i_sb, "id", i );
			}
		}

		/**
		 * @param p_url_prefix	    URL prefix
		 * @param p_library		    Library
		 */
		public pHTTPRequest_Handler_View( pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library, String p_id, pHTTPRequest_Handler_Play p_play )
		{
			// The view object and library go to the base handler, which getMediaLibrary reads
			// later.
			super( p_view, p_library );
			m_id = p_id;
			m_prefix = p_url_prefix;
			// Built once here, because handleImpl compares every request path against it.
			m_prefix_withid = pStringUtil.concat( m_prefix, p_id, "/" );
			m_handler_play = p_play;
			// Registers a sub-handler for the " fr" language value that reuses the two-argument
			// handle with a 200 response.
			addHandler( new pHTTPRequest_Handler_AcceptLanguage( " fr" ) // French
			{
				@Override
				public pHTTPMessage_Response handleImpl( pHTTPMessage_Request p_request ) throws Throwable
				{
					pHTTPMessage_Response i_response = handle( p_request, pHTTPMessage_Response.RESPONSE_200 );
					// A null result from the shared handle becomes a 404, so this sub-handler
					// never returns null.
					if( i_response == null )
					{
						i_response = pHTTPMessage_Response.RESPONSE_404;
					}
					return i_response;
				}
			} );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public pHTTPMessage_Response handleImpl( pHTTPMessage_Request p_request ) throws Throwable
		{
			final String i_path = p_request.getPath();
			// The static session handler is read here for every path, before any branch is chosen.
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession( p_request );
			// Library page
			if( i_path.equals( m_prefix ) )
			{
				// A non-null reply from accept ends handling before the page is built or cached.
				pHTTPMessage_Response i_response = accept( p_request, i_session, null, null );
				if( i_response != null )
				{
					return i_response;
				}
				// The key carries only the library ID, so one cached page per library and cache
				// serves later requests on the same prefix.
				pHTTPCachedObject i_key = new pHTTPCachedObject_Library( p_request, getMediaLibrary() );
				Object i_cached = null;
				pObjectCache i_cache = getCache( p_request );
				i_cached = i_cache.get( i_key );
				// pObject.NULL is treated like a miss, so the page is rebuilt and stored again.
				if( ( i_cached == null ) || ( i_cached == pObject.NULL ) )
				{
					Object i_text = getTheaterHTMLView().createXmlView( p_request, i_session, getMediaLibrary(), (pSimpleList)null, (String)null, getVariables( p_request ) );
					// The cache weight is the page length in characters, and the stored handler is
					// stamped with the current time.
					i_cache.put( i_key, i_cached = new pHTTPRequestHandler_TextResponse( "text/html; charset=\"UTF-8\"", i_text.toString(), System.currentTimeMillis() ), i_text.toString().length() );
				}
				return( (pHTTPRequestHandler)i_cached ).handle( p_request );
			}
			if( i_path.equals( m_prefix_withid ) )
			{
				return handleList( p_request, i_session );
			}
			if( i_path.startsWith( m_prefix_withid ) )
			{
				// For "/lib/movies/123/play.mp3" with prefix "/lib/movies/", the start is 12 and
				// the next slash is at 15, giving ID "123" and remainder "play.mp3";
				// "/lib/movies/search" has no slash after the start, so the ID is "search" and the
				// remainder is null.
				int i_start = m_prefix_withid.length();
				int i_pos = i_path.indexOf( '/', i_start );
				final String i_id = ( i_pos > 0 ) ? i_path.substring( i_start, i_pos ) : i_path.substring( i_start );
				final String i_other = ( i_pos > 0 ) ? pString.selectValid( i_path, i_pos + 1, i_path.length() ) : null;
				// Search, document and status handling run only without a remainder or with one
				// starting "file.m3u"; every other remainder goes to the switch below.
				if( ( i_other == null ) || i_other.startsWith( "file.m3u" ) )
				{
					if( i_id.equals( "search" ) )
					{
						// Search
						String i_text = p_request.getQueryParameter( "text" );
						// Without valid text the "search" ID falls through and is looked up like a
						// document ID.
						if( pString.isValid( i_text ) )
						{
							final List<Object> i_results = getMediaLibrary().search( i_text );
							// A missing or unparsable max gives -1, and any value of 0 or below
							// means no limit; with max=2 the loop stops after the second accepted
							// result.
							final int i_max = pIntegerUtil.parseInteger( p_request.getQueryParameter( "max", "-1" ), 10, -1 );
							final List<? extends Map<CharSequence, Object>> i_variables = getVariables( p_request );
							final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
							i_result.addMember( "library_id", getMediaLibrary().getID() );
							i_result.addArray( "reply" );
							int n = 0;
							// With no filter every library object is accepted.
							pFilter i_filter = pTheaterView.getFilter( i_session, getMediaLibrary() );
							for( int i = 0, i_len = i_results.size() ; i < i_len ; i++ )
							{
								final Object i_object = i_results.get( i );
								// Results that are not library objects are skipped and do not
								// count toward max.
								if( i_object instanceof pMediaLibrary.pMediaLibrary_Object )
								{
									if( i_filter == null || ( i_filter != null && i_filter.accept( i_object ) ) )
									{
										i_result.addArrayJSONValue( toJSON( p_request, (pMediaLibrary.pMediaLibrary_Object)i_object, i_variables ) );
										n++;
										if( i_max > 0 )
										{
											if( n == i_max )
												break;
										}
									}
								}
							}
							i_result.closeArray();
							return returnJSON( p_request, i_result.toString() );
						}
					}
					// A null reply means the ID matched neither a playback session nor a document.
					pHTTPMessage_Response i_reply = handleDocument( p_request, i_session, i_id );
					if( i_reply != null )
					{
						return i_reply;
					}
					// The status flag is checked only after the document lookup fails.
					if( pHTTPMessage_RequestUtil.getBoolean( p_request, "status", false ) )
					{
						return pHTTPRequest_Handler.handleTaskStatus( p_request, getMediaLibrary() );
					}
				}
				if( i_other != null )
				{
					switch( i_other )
					{
					// Only "play.mp3" is recognised; other remainders fall through to the action
					// check.
					case "play.mp3":
					{
						final pMediaLibrary.pMediaDocument i_doc = getMediaLibrary().getMediaDocumentByID( m_id, i_id );
						if( i_doc != null )
						{
							// A new play session is created for each such request, and the client
							// is redirected to the play handler's URL, for example
							// "/lib/play/s1/play.mp3" for session "s1".
							pHTTPRequest_Handler_Play.pPlaySession i_psession = pHTTPRequest_Handler_Play.createPlaySession( p_request, null, i_doc, i_session );
							if( i_id != null )
							{
								return new pHTTPRequestHandler_TemporaryRedirect( pStringUtil.concat( m_prefix, "play/", i_psession.getID(), "/play.mp3" ) ).handle( p_request );
							}
							return null;
						}
						// An unknown document breaks out and reaches the action check below.
						break;
					}
					}
				}
			}
			// An unmatched request that names an action gets 404; without one, null is returned.
			if( p_request.getQueryParameter( "action" ) != null )
			{
				return pHTTPMessage_Response.RESPONSE_404;
			}
			return null;
		}

		/**
		 * Handles a request on a single document, or on a running playback
		 */
		protected pHTTPMessage_Response handleDocument( pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id ) throws Throwable
		{
			// If playing, check session
			String i_playback_session_id = p_request.getHeaderValue( "x-playback-session-id" );
			// A playback session header is checked first, and only a session that resolves to a
			// document hands the whole request to the play handler; otherwise the normal lookup
			// runs.
			if( pString.isValid( i_playback_session_id ) )
			{
				pMediaLibrary.pMediaDocument i_doc = m_handler_play.getMediaDocument( p_request, i_playback_session_id );
				if( i_doc != null )
				{
					return m_handler_play.handleImpl( p_request );
				}
			}
			// Accept document
			final pMediaLibrary.pMediaDocument i_doc = getMediaLibrary().getMediaDocumentByID( m_id, i_id );
			if( i_doc != null )
			{
				return handle( p_request, i_session, i_doc );
			}
			return null;
		}

		/**
		 * Returns the names of the list's objects as cached JSON
		 */
		private pHTTPMessage_Response handleNames( pHTTPMessage_Request p_request, pHTTPUserSession i_session ) throws Throwable
		{
			Object i_cached = null;
			// The key combines library, request, session and the list's object list, and it is
			// built before the cache lookup.
			pHTTPCachedObject i_key = new pHTTPCachedObject_Key( getMediaLibrary(), p_request, i_session, getMediaLibrary().getObjectList( m_id ) );
			pObjectCache i_cache = getCache( p_request );
			i_cached = i_cache.get( i_key );
			if( ( i_cached == null ) || ( i_cached == pObject.NULL ) )
			{
				// The builder starts with the "while(1);" text, so the payload begins with it
				// before the JSON object.
				final pJSONObjectBuilder i_result = new pJSONObjectBuilder( "while(1);" );
				i_result.addMember( "library_id", getMediaLibrary().getID() );
				i_result.addArray( "reply" );
				final Object[] i_objs = getMediaLibrary().getList( m_id ).getObjectList();
				// A valid "f" format names every object through the matching string provider;
				// without one only document groups and group groups are named.
				String format = p_request.getQueryParameter( "f" );
				for( Object i_object : i_objs )
				{
					String i_name = null;
					if( pString.isValid( format ) )
					{
						i_name = pStringProviders.getDefaultInstance( format, false ).toString( i_object );
					}
					else
					{
						if( i_object instanceof pMediaLibrary.pMediaDocumentGroup )
						{
							i_name = ( (pMediaLibrary.pMediaDocumentGroup)i_object ).getName();
						}
						else if( i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup )
						{
							i_name = ( (pMediaLibrary.pMediaDocumentGroupGroup)i_object ).getName();
						}
					}
					// Null names are left out, so "reply" can be shorter than the object list and
					// need not line up with the arrays added after it.
					if( i_name != null )
					{
						i_result.addArrayValue( i_name );
					}
				}
				i_result.closeArray();
				// Lists whose ID ends with ".tags" also get genre and description arrays with
				// exactly one entry per object, null for other types.
				if( m_id.endsWith( ".tags" ) )
				{
					i_result.addArray( "genre" );
					for( Object i_object : i_objs )
					{
						String i_name = null;
						if( i_object instanceof pMediaLibrary.pMediaDocumentGroup )
						{
							i_name = pString.valueOf( ( (pMediaLibrary.pMediaDocumentGroup)i_object ).getValue( "metadata.genre" ), null );
						}
						else if( i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup )
						{
							i_name = pString.valueOf( ( (pMediaLibrary.pMediaDocumentGroupGroup)i_object ).getValue( "metadata.genre" ), null );
						}
						i_result.addArrayValue( i_name );
					}
					i_result.closeArray();
					i_result.addArray( "description" );
					for( Object i_object : i_objs )
					{
						String i_name = null;
						if( i_object instanceof pMediaLibrary.pMediaDocumentGroup )
						{
							i_name = pString.valueOf( ( (pMediaLibrary.pMediaDocumentGroup)i_object ).getValue( "metadata.description" ), null );
						}
						else if( i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup )
						{
							i_name = pString.valueOf( ( (pMediaLibrary.pMediaDocumentGroupGroup)i_object ).getValue( "metadata.description" ), null );
						}
						i_result.addArrayValue( i_name );
					}
					i_result.closeArray();
				}
				// Thumbnail and subname arrays are added only when their request flags are true,
				// and both skip objects that are not library objects.
				if( pHTTPMessage_RequestUtil.getBoolean( p_request, "thumbnails", false ) )
				{
					i_result.addArray( "thumbnail" );
					handleListObjectThumbnails( i_result, i_objs );
					i_result.closeArray();
				}
				if( pHTTPMessage_RequestUtil.getBoolean( p_request, "subnames", false ) )
				{
					i_result.addArray( "subnames" );
					handleListObjectSubnames( i_result, i_objs );
					i_result.closeArray();
				}
				final String i_payload = i_result.toString();
				// The cache weight is the payload length, as for the library page.
				i_cache.put( i_key, i_cached = new pHTTPRequestHandler_TextResponse( "application/json; charset=\"UTF-8\"", i_payload, System.currentTimeMillis() ), i_payload.length() );
			}
			// The cached handler builds the response, which is then passed through the
			// two-argument handle.
			return handle( p_request, ( (pHTTPRequestHandler)i_cached ).handle( p_request ) );
		}

		/**
		 * Adds the genre of each object to the open array
		 *
		 * @return number of values added
		 */
		private int handleListObjectGenres( pJSONObjectBuilder i_result, Object[] i_objs )
		{
			// Adds one value per object, null for types other than groups, so the count always
			// equals the number of objects.
			int count = 0;
			for( Object i_object : i_objs )
			{
				String i_name = null;
				if( i_object instanceof pMediaLibrary.pMediaDocumentGroup )
				{
					i_name = pString.valueOf( ( (pMediaLibrary.pMediaDocumentGroup)i_object ).getValue( "metadata.genre" ), null );
				}
				else if( i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup )
				{
					i_name = pString.valueOf( ( (pMediaLibrary.pMediaDocumentGroupGroup)i_object ).getValue( "metadata.genre" ), null );
				}
				i_result.addArrayValue( i_name );
				count++;
			}
			return count;
		}

		/**
		 * Adds the description of each object to the open array
		 *
		 * @return number of values added
		 */
		private int handleListObjectDescriptions( pJSONObjectBuilder i_result, Object[] i_objs )
		{
			// Same shape as the genre pass, reading the description metadata instead.
			int count = 0;
			for( Object i_object : i_objs )
			{
				String i_name = null;
				if( i_object instanceof pMediaLibrary.pMediaDocumentGroup )
				{
					i_name = pString.valueOf( ( (pMediaLibrary.pMediaDocumentGroup)i_object ).getValue( "metadata.description" ), null );
				}
				else if( i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup )
				{
					i_name = pString.valueOf( ( (pMediaLibrary.pMediaDocumentGroupGroup)i_object ).getValue( "metadata.description" ), null );
				}
				i_result.addArrayValue( i_name );
				count++;
			}
			return count;
		}

		/**
		 * Adds the thumbnail URL of each library object to the open array
		 *
		 * @return number of values added
		 */
		private int handleListObjectThumbnails( pJSONObjectBuilder i_result, Object[] i_objs )
		{
			// Only library objects add a value, so the count can be lower than the array length.
			int count = 0;
			for( Object i_object : i_objs )
			{
				if( i_object instanceof pMediaLibrary.pMediaLibrary_Object )
				{
					final String i_url = ( (pMediaLibrary.pMediaLibrary_Object)i_object ).getDefaultThumbnailString();
					if( i_url == null )
					{
						// Without a stored thumbnail a URL is built from library, list and object
						// IDs, for example "/rose/L/movies/42/?action=get-thumbnail" for library
						// "L", list "movies" and object "42".
						i_result.addArrayValue( "/rose/", ( (pMediaLibrary.pMediaLibrary_Object)i_object ).getMediaLibrary().getID(), "/", ( (pMediaLibrary.pMediaLibrary_Object)i_object ).getListID(), "/", ( (pMediaLibrary.pMediaLibrary_Object)i_object ).getID(), "/?action=get-thumbnail" );
					}
					else
					{
						i_result.addArrayValue( i_url );
					}
					count++;
				}
			}
			return count;
		}

		/**
		 * Adds the additional name of each library object to the open array
		 *
		 * @return number of values added
		 */
		private int handleListObjectSubnames( pJSONObjectBuilder i_result, Object[] i_objs )
		{
			int count = 0;
			for( Object i_object : i_objs )
			{
				if( i_object instanceof pMediaLibrary.pMediaLibrary_Object )
				{
					// One additional name is added for each library object.
					i_result.addArrayValue( ( (pMediaLibrary.pMediaLibrary_Object)i_object ).getAdditionalName() );
					count++;
				}
			}
			return count;
		}

		/**
		 * Adds the name of each library object to the open array
		 *
		 * @return number of values added
		 */
		private int handleListObjectNames( pJSONObjectBuilder i_result, Object[] i_objs )
		{
			int count = 0;
			for( Object i_object : i_objs )
			{
				if( i_object instanceof pMediaLibrary.pMediaLibrary_Object )
				{
					// Like the subname pass, but reads each object's main name.
					i_result.addArrayValue( ( (pMediaLibrary.pMediaLibrary_Object)i_object ).getName() );
					count++;
				}
			}
			return count;
		}

	}

	/**
	 * Session handler shared by all views; handleImpl needs it to be set before the first request.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

}
