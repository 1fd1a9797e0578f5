/*
 * Serves HTTP actions on a media library's documents, groups and groups of groups. The actions can
 * return trailer URIs as JSON, return the URL stored in an internet-shortcut file, return a
 * resolved file path, fetch season banner images, and set images or artwork from a posted URI or
 * from a screenshot of a document's media. Most actions implement three handle overloads: document
 * or group with a play handler, document or group with a playlist, and group of groups. Overloads
 * an action does not support answer RESPONSE_JSON_404. The set actions check auth, then POST, then
 * read a form-encoded "image-uri" through getURI and checkURI, which return either the URI string
 * or a ready error response. Image files downloaded or captured on the way are deleted
 * asynchronously in finally blocks once the library has used them.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFileUtil;

/**
 * Enables the view of the given {@link pMediaLibrary}
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    /**
     * Holds the per-action handlers below. Each is a static nested class with no state, except
     * SetImage, which keeps the image type it writes.
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
    {
		/**
		 * Answers with a group's trailer URIs as JSON. Only the group-with-play overload does real
		 * work.
		 */
		private static class pHTTPRequest_Handler_Action_GetTrailers extends pHTTPRequest_Handler_Action
    	{
    		public pHTTPRequest_Handler_Action_GetTrailers()
    		{
    		}

    		
	        @Override
            public pHTTPMessage_Response handle(
	            pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
	            pHTTPRequest_Handler_Play p_play)
			        throws Throwable
            {
				// The 404 stays unless a group is given, because a document alone is not used
				// here.
				pHTTPMessage_Response i_reply = RESPONSE_JSON_404;
				
				if (p_group != null)
				{					
					// The optional "force" query parameter defaults to false and is passed
					// straight to canFindMetadata.
					boolean i_force = pHTTPMessage_RequestUtil.getBoolean(p_request, "force", false);
					
					String i_uris;
					
					// When the library reports that metadata cannot be looked up for this group,
					// the reply is still 200 JSON, with an empty "uris" value rather than a 404.
					if (p_group.getMediaLibrary().canFindMetadata(p_group, i_force) == false)
					{
						i_uris = null;
					}
					else
					{
						// The key is built by compile-time concatenation, giving
						// "async.current.metadata.trailer.uris". The provider renders the group's
						// trailer URIs as one string.
						i_uris = pStringProviders
							.getDefaultInstance("async.current." + "metadata.trailer.uris")
							.toString(p_group);
					}
					
					// The JSON is built by hand. Only the value is escaped by appendJSON, so a
					// null or invalid uris string yields exactly {"uris":""}.
					pBaseStringBuilder i_text = new pBaseStringBuilder("{\"uris\":\"");
					
					if (pString.isValid(i_uris))
					{
						pJSON.appendJSON(i_text, i_uris);
					}
					
					i_text.append("\"}");
					
					i_reply = returnJSON(p_request, i_text.toString());
				}
				
				return i_reply;
            }
			
			
	        /**
	         * Playlist requests are not supported by this action.
	         */
	        @Override
			public pHTTPMessage_Response handle(
				pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
				pPlaylist p_list
			) throws Throwable
			{
				return RESPONSE_JSON_404;
			}

			
	        /**
	         * Group-of-groups requests are not supported by this action.
	         */
	        @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
			        throws Throwable
			{
				return RESPONSE_JSON_404;
            }
        }

		
		/**
		 * Returns, as plain text, the URL stored inside a document's internet-shortcut file.
		 */
		private static class pHTTPRequest_Handler_Action_GetURL extends pHTTPRequest_Handler_Action
    	{
    		public pHTTPRequest_Handler_Action_GetURL()
    		{
    		}

    		
	        @Override
            public pHTTPMessage_Response handle(
	            pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
	            pHTTPRequest_Handler_Play p_play)
			        throws Throwable
            {
				pHTTPMessage_Response i_reply = RESPONSE_JSON_404;
				
				// A document is required; a group-only request keeps the 404.
				if (p_document != null)
				{
					File i_file = p_document.getResolvedFile();
					
					// Only files accepted by the URL-file document type are read. Any other file,
					// or a document whose file does not resolve, gets the 404.
					if (i_file != null &&
						pURLFileDocumentType.getDefaultInstance().accept(i_file))
					{
						String i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString();
						
				        // The body is exactly the URL text, with no JSON wrapping, unlike the
				        // other actions here.
				        pHTTPRequestHandler_TextResponse i_response = new pHTTPRequestHandler_TextResponse(
					        "text/plain; charset=\"UTF-8\"",
							i_url, System.currentTimeMillis()
				        );
						// Marks the 200 response as no-cache, so each request reads the shortcut
						// file again instead of reusing a stored reply.
						i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
						i_reply = i_response.handle(p_request);
					}
				}
				
				return i_reply;
            }
			
			
	        @Override
			public pHTTPMessage_Response handle(
				pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
				pPlaylist p_list
			) throws Throwable
			{
				return RESPONSE_JSON_404;
			}

			
	        @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
			        throws Throwable
			{
				return RESPONSE_JSON_404;
            }
        }

		
		/**
		 * Reports the absolute path of the resolved file as {"file":"..."}. It uses the document's
		 * file when a document is given, otherwise the group's file.
		 */
		private static class pHTTPRequest_Handler_Action_GetFile extends pHTTPRequest_Handler_Action
    	{
    		public pHTTPRequest_Handler_Action_GetFile()
    		{
    		}

    		
	        @Override
            public pHTTPMessage_Response handle(
	            pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
	            pHTTPRequest_Handler_Play p_play)
			        throws Throwable
            {
				pHTTPMessage_Response i_reply = RESPONSE_JSON_404;
				
				// The document takes precedence. If a document is given but its file does not
				// resolve, the group is not tried and the reply stays 404.
				if (p_document != null)
				{
					File i_file = p_document.getResolvedFile();
					
					if (i_file != null)
					{
						pBaseStringBuilder i_result = new pBaseStringBuilder("{\"file\":\"");
						// The path is escaped for a JSON string by appendJSON; the surrounding
						// quotes and braces are literal text.
						pJSON.appendJSON(i_result, i_file.getAbsolutePath());
						i_result.append("\"}");
						
						i_reply = returnJSON(p_request, i_result.toString());
					}
				}
				else if (p_group != null)
				{
					File i_file = p_group.getResolvedFile();
					
					if (i_file != null)
					{
						pBaseStringBuilder i_result = new pBaseStringBuilder("{\"file\":\"");
						pJSON.appendJSON(i_result, i_file.getAbsolutePath());
						i_result.append("\"}");
						
						i_reply = returnJSON(p_request, i_result.toString());
					}
				}
				
				return i_reply;
            }
			
			
	        @Override
			public pHTTPMessage_Response handle(
				pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
				pPlaylist p_list
			) throws Throwable
			{
				return RESPONSE_JSON_404;
			}

			
	        @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
			        throws Throwable
			{
				return RESPONSE_JSON_404;
            }
        }

		
		/**
		 * All behaviour comes from GetImages; this subclass only chooses the metadata key
		 * "metadata.season.banners".
		 */
		private static class pHTTPRequest_Handler_Action_GetSeasonBannerImages extends pHTTPRequest_Handler_Action_GetImages
    	{
    		public pHTTPRequest_Handler_Action_GetSeasonBannerImages()
    		{
				super("metadata.season.banners");
			}
        }

    	
		/**
		 * Sets an image of the constructor's type on a document, group or group of groups. The
		 * source is a posted image URI, the literal "null" to clear the image, or a screenshot
		 * captured from a document's media.
		 */
		private static class pHTTPRequest_Handler_Action_SetImage extends pHTTPRequest_Handler_Action
    	{
			/**
			 * Fixed per instance. It selects the image slot that setImage writes and supplies the
			 * maximum height passed to getArtworkAsFile.
			 */
			private final pImageUtil.IMAGE_TYPE m_data_type;

    		
    		public pHTTPRequest_Handler_Action_SetImage(pImageUtil.IMAGE_TYPE p_type)
    		{
    			m_data_type = p_type;
    		}
    		
    		
	        public pImageUtil.IMAGE_TYPE getImageType()
            {
	        	return m_data_type;
            }

			
			/**
			 * @return the uri as a {@link String} or, if some error occurs,
			 *         a pHTTPMessage_Response to return
			 */
			protected Object getURI(pHTTPMessage_Request p_request)
			{
				// The checks run in a fixed order: POST method, then a form-urlencoded content
				// type, then the body parameter. The URI is read from the body, so any other
				// encoding is refused with 404 before any parsing.
				pHTTPMessage_Response i_reply;
				i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
				
				if (i_reply != null)
				{
					return i_reply;
				}
				
				// The header is fetched twice. This null check is what keeps the getMIMEType call
				// below from failing on a request without Content-Type.
				if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
				{
					return RESPONSE_JSON_404;
				}
				
				if (! pString.equals
					(
						pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(),
						"application/x-www-form-urlencoded"
					))
				{
					return RESPONSE_JSON_404;
				}
				
				// Passing false makes image-uri mandatory, so this never returns null; the result
				// is either a String or an error response.
				return checkURI(p_request, "image-uri", false);
			}
			
			
	        /**
	         * Returns null only when the parameter is missing and p_ignore_missing is true, a
	         * String when the value passes, and otherwise a response. Error responses use status
	         * 200 with an "Error: ..." text body, so clients must read the body to detect failure.
	         */
	        public static Object checkURI(pHTTPMessage_Request p_request, String p_param_name, boolean p_ignore_missing)
            {
				String i_uri = p_request.getBody_QueryParameter(p_param_name);
				
				if (i_uri == null && p_ignore_missing)
				{
					return null;
				}

				if (i_uri == null)
				{
					return new pHTTPMessage_Response(200, "Error: Missing parameter: " + p_param_name);
				}
				
				// A value that is present but refused by pString.isValid is reported as invalid,
				// kept apart from the missing case above.
				if (! pString.isValid(i_uri))
				{
					return new pHTTPMessage_Response(200, "Error: Invalid parameter: " + p_param_name);
				}
				
				switch (i_uri)
				{
					// The literal "null" skips URI validation. Callers treat it as a request to
					// clear the image.
					case "null":
						break;
					
					default:
						// Any other value must be accepted by pImageURIDocument as an image URI.
						if (! pImageURIDocument.accept(i_uri))
						{
							return new pHTTPMessage_Response(200, "Error: Invalid parameter: " + p_param_name);
						}
				}

				return i_uri;
            }


	        /**
	         * Auth is checked first, then POST. A non-null reply from either check is returned
	         * unchanged and nothing else runs.
	         */
	        @Override
            public pHTTPMessage_Response handle(
	            pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
	            pHTTPRequest_Handler_Play p_play)
			        throws Throwable
            {
				pHTTPMessage_Response i_reply;
				i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				
				if (i_reply == null)
				{
					i_reply = pMediaLibraryHTTPViewer.checkPost(p_request);
					
					if (i_reply == null)
					{
						String i_v = null;
						
						// The body flag "capture" switches from URI mode to taking a screenshot of
						// the document's media at the position given by "ms".
						if (pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "capture", false))
						{
							// A missing or non-numeric ms converts to -1 and is rejected with the
							// ms error. Zero passes, so "ms=0" captures at the start.
							long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
							
							if (i_ms < 0)
							{
								return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
							}
							
							if (p_document != null)
							{
								// This uses getFile followed by resolveFile. If that yields null,
								// nothing is captured and the reply falls to 404.
								File i_file = p_document.getFile();
								
								i_file = pFileUtil.resolveFile(i_file);

								if (i_file != null)
								{
									// A temporary .jpg is created before the screenshot. If the
									// transcoder writes nothing to it, no image is set.
									pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");

									pTranscoderManager.screenshot(i_file, i_ms, i_thumb, null, null);
									
									if (i_thumb.exists())
									{
										try
										{
											// A non-null setImage result is wrapped as the
											// response. A null result falls through to 404.
											if ((i_v = p_document.getMediaLibrary()
												.setImage(m_data_type, (String) null, p_document, new pImageURIDocument(i_thumb.toURI()), "capture"))
											!= null)
											{
												return new pHTTPMessage_Response(i_v);
											}
										}
										finally
										{
											// The screenshot file is deleted asynchronously
											// whether setImage returns a value, returns null or
											// throws.
											if (i_thumb instanceof pTempFile)
											{
												pFileUtil.asyncDelete((pTempFile) i_thumb);
											}
										}
									}
								}
							}
							
							// Every capture failure ends in 404 here: no document, no resolved
							// file, no screenshot, or a null setImage result. Failures in URI mode
							// below give 500.
							i_reply = RESPONSE_JSON_404;
						}
						else
						{
							// getURI returns either the URI String or an error response. Anything
							// that is not a String is cast and returned as it is.
							Object i_uri = getURI(p_request);
							
							if (! (i_uri instanceof String))
							{
								i_reply = (pHTTPMessage_Response) i_uri;
								return i_reply;
							}
							
							// saveToChildren is read from the URL query, not the body. Only the
							// group branch uses it.
							String i_copy_to_children_file = p_request.getQueryParameter("saveToChildren");
							
							if (p_document != null)
							{
								// "null" clears the image by passing a null file and a null
								// source. A non-null result is returned; otherwise the reply is
								// 500.
								if (i_uri.equals("null"))
								{
									if ((i_v = p_document.getMediaLibrary().setImage(m_data_type, (String) null, (pMediaLibrary.pMediaLibrary_Object) p_document, (File) null, (String) null))
									!= null)
									{
										return new pHTTPMessage_Response(i_v);
									}
									
									i_reply = RESPONSE_JSON_500;
								}
								else
								{
									// The URI is fetched into a local file, capped at this image
									// type's maximum height.
									File i_artf
										= pMediaLibraryHTTPViewer.getArtworkAsFile(p_request,
											p_document.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
									
									if (i_artf != null)
									{
										try
										{
											if ((i_v = p_document.getMediaLibrary().setImage(m_data_type, (String) null, p_document, i_artf, (String) i_uri))
											!= null)
											{
												return new pHTTPMessage_Response(i_v);
											}
										}
										finally
										{
											// Only a pTempFile is deleted, so any other File
											// returned by getArtworkAsFile is left in place.
											if (i_artf instanceof pTempFile)
											{
												pFileUtil.asyncDelete((pTempFile) i_artf);
											}
										}
									}
									
									i_reply = RESPONSE_JSON_500;
								}
							}
							else if (p_group != null)
							{
								if (i_uri.equals("null"))
								{
									if ((i_v = p_group.getMediaLibrary().setImage(m_data_type, (String) null, (pMediaLibrary.pMediaLibrary_Object) p_group, (File) null, (String) null))
									!= null)
									{
										return new pHTTPMessage_Response(i_v);
									}
								
									i_reply = RESPONSE_JSON_500;
								}
								else
								{
									File i_artf
										= pMediaLibraryHTTPViewer.getArtworkAsFile(p_request,
											p_group.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
									
									if (i_artf != null)
									{
										try
										{
											// An invalid or missing saveToChildren uses the plain
											// setImage. Otherwise the longer overload gets the
											// parameter parsed by convertXMLvalue (false if it
											// does not parse) plus true.
											if (! pString.isValid(i_copy_to_children_file))
											{
												i_v = p_group.getMediaLibrary().setImage(m_data_type, (String) null, p_group, i_artf, (String) i_uri);
											}
											else
											{
												i_v = p_group.getMediaLibrary().
													setImage(m_data_type, (String) null,
														p_group, i_artf, (String) i_uri,
														pBooleanUtil.convertXMLvalue(i_copy_to_children_file, false), true);
											}
											
											if (i_v != null)
											{
												return new pHTTPMessage_Response(i_v);
											}
										}
										finally
										{
											if (i_artf instanceof pTempFile)
											{
												pFileUtil.asyncDelete((pTempFile) i_artf);
											}
										}
									}
									
									i_reply = RESPONSE_JSON_500;
								}
							}
							else
							{
								// With neither a document nor a group there is nothing to update,
								// so the reply is 404.
								i_reply = RESPONSE_JSON_404;
							}
						}
					}
				}
				
				return i_reply;
            }
			
			
	        /**
	         * Playlist requests are not supported by this action.
	         */
	        @Override
			public pHTTPMessage_Response handle(
				pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
				pPlaylist p_list
			) throws Throwable
			{
				return RESPONSE_JSON_404;
			}


	        /**
	         * Follows the same auth, POST and URI flow as the document/group overload, but has no
	         * capture mode and no saveToChildren option.
	         */
	        @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
			        throws Throwable
			{
				pHTTPMessage_Response i_reply;
				i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				
				if (i_reply == null)
				{
					i_reply = pMediaLibraryHTTPViewer.checkPost(p_request);
					
					if (i_reply == null)
					{
						Object i_uri = getURI(p_request);
						
						if (! (i_uri instanceof String))
						{
							i_reply = (pHTTPMessage_Response) i_uri;
							return i_reply;
						}
						
						String i_v = null;
						
						if (p_groupgroup != null)
						{
							if (i_uri.equals("null"))
							{
								if ((i_v = p_groupgroup.getMediaLibrary().setImage(m_data_type, (String) null, (pMediaLibrary.pMediaLibrary_Object) p_groupgroup, (File) null, (String) null))
								!= null)
								{
									return new pHTTPMessage_Response(i_v);
								}
							
								i_reply = RESPONSE_JSON_500;
							}
							else
							{
								File i_artf
									= pMediaLibraryHTTPViewer.getArtworkAsFile(p_request,
										p_groupgroup.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
								
								if (i_artf != null)
								{
									try
									{
										if ((i_v = p_groupgroup.getMediaLibrary().setImage(m_data_type, (String) null, p_groupgroup, i_artf, (String) i_uri))
										!= null)
										{
											// Unlike the document/group overload, success here is
											// answered through a pHTTPRequestHandler_TextResponse
											// built from the setImage result.
											return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
										}
									}
									finally
									{
										if (i_artf instanceof pTempFile)
										{
											pFileUtil.asyncDelete((pTempFile) i_artf);
										}
									}
								}
							
								i_reply = RESPONSE_JSON_500;
							}
						}
						else
						{
							// A missing group of groups answers 500 here, whereas the
							// document/group overload answers 404 when neither target is given.
							i_reply = RESPONSE_JSON_500;
						}
					}
				}
				
				return i_reply;
			}
        }
		

		/**
		 * Fixes the type to ARTWORK. It replaces only the document/group overload, so artwork
		 * there goes through changeMetadata instead of setImage; the playlist and group-of-groups
		 * overloads are inherited from SetImage.
		 */
		private static class pHTTPRequest_Handler_Action_SetArtworkImage extends pHTTPRequest_Handler_Action_SetImage
    	{
    		public pHTTPRequest_Handler_Action_SetArtworkImage()
    		{
				super(pImageUtil.IMAGE_TYPE.ARTWORK);
			}


	        @Override
            public pHTTPMessage_Response handle(
	            pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
	            pHTTPRequest_Handler_Play p_play)
			        throws Throwable
            {
				pHTTPMessage_Response i_reply;
				i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				
				if (i_reply == null)
				{
					i_reply = pMediaLibraryHTTPViewer.checkPost(p_request);
					
					if (i_reply == null)
					{
						if (pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "capture", false))
						{
							long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
							
							if (i_ms < 0)
							{
								return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
							}
							
							if (p_document != null)
							{
								File i_artf = p_document.getFile();
								
								i_artf = pFileUtil.resolveFile(i_artf);

								if (i_artf != null)
								{
									pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");

									pTranscoderManager.screenshot(i_artf, i_ms, i_thumb, null, null);
									
									// Requires a non-empty screenshot, a stricter test than the
									// parent's exists-only check.
									if (i_thumb.exists()  &&  i_thumb.length() > 0)
									{
										// The library's configured artwork height is read and
										// passed to saveToJPEG, with the temp file given in all
										// three file arguments, before the file is stored.
										int i_height = p_document.getMediaLibrary().getConfigHandler()
											.getInteger(pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT);
										
										pMediaPlugin.saveToJPEG(i_thumb, i_thumb, i_thumb, i_height);
										
										// setArtworkImage takes over the temp file and deletes it
										// in its finally block.
										return setArtworkImage(p_request, p_document, i_thumb);
									}
									
									// The screenshot is missing or empty, so the temp file is
									// deleted here and the reply is 500.
									pFileUtil.asyncDelete(i_thumb);
									return RESPONSE_JSON_500;
								}
							}
							
							// No document, or a document file that does not resolve, ends in 404.
							i_reply = RESPONSE_JSON_404;
						}
						else
						{
							Object i_uri = getURI(p_request);
							
							if (! (i_uri instanceof String))
							{
								i_reply = (pHTTPMessage_Response) i_uri;
								return i_reply;
							}
							
							if (p_document != null)
							{
								// The fetched file is typed as pTempFile and handed to
								// setArtworkImage, which deletes it whatever the outcome.
								pTempFile i_artf
									= pMediaLibraryHTTPViewer.getArtworkAsFile(p_request,
										p_document.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
								
								if (i_artf != null)
								{
									return setArtworkImage(p_request, p_document, i_artf);
								}

								i_reply = RESPONSE_JSON_500;
							}
							else if (p_group != null)
							{
								pTempFile i_artf
									= pMediaLibraryHTTPViewer.getArtworkAsFile(p_request,
										p_group.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
								
								if (i_artf != null)
								{
									return setArtworkImage(p_request, p_group, i_artf);
								}
								
								i_reply = RESPONSE_JSON_500;
							}
							else
							{
								i_reply = RESPONSE_JSON_404;
							}
						}
					}
				}
				
				return i_reply;
            }


			/**
			 * Sets a group's artwork by submitting a one-entry metadata change under
			 * "metadata.artwork" and waiting for it to finish. On success it answers
			 * "version|thumbnail URL"; for example, version 3 with thumbnail URL u gives "3|u". A
			 * failed task gives 500. The image is deleted asynchronously in every case.
			 */
			private pHTTPMessage_Response setArtworkImage
				    (pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pTempFile p_img)
					    throws Throwable
            {
	            try
	            {
					Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", (Object) p_img);
					
					pMediaLibrary.pMediaLibrary_FutureTask i_task
						= p_group.getMediaLibrary().changeMetadata
							(null, p_group, i_values, null, false, false);
					
					// Waits for the task to end before succeeded() is read, so the version and
					// thumbnail URL below are read after the change has run.
					pHTTPRequest_Handler.wait(p_request, i_task);
					
					if (! i_task.succeeded())
			        {
				        return RESPONSE_JSON_500;
			        }
					
					pHTTPRequest_Handler_View.toJSON(p_request, p_group, null);
					
					// Both the version and the thumbnail URL are read only after the successful
					// change, joined by a single '|' character.
					return new pHTTPRequestHandler_TextResponse
						(String.valueOf(p_group
							.getMediaLibrary()
							.getArworkVersion(p_group))
							+ '|' +
						 pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_group.getMediaLibrary(), p_group))
					.handle(p_request);
	            }
	            finally
	            {
	    			if (p_img instanceof pTempFile)
	    			{
	    				pFileUtil.asyncDelete((pTempFile) p_img);
	    			}
	            }
            }


			/**
			 * The document counterpart of the group overload above: the same metadata key, wait,
			 * failure reply, "version|thumbnail URL" answer and temp-file deletion, applied to a
			 * document.
			 */
			private pHTTPMessage_Response setArtworkImage
			    (pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_document, pTempFile p_img)
				    throws Throwable
            {
	            try
	            {
					Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", (Object) p_img);
					
					pMediaLibrary.pMediaLibrary_FutureTask i_task
						= p_document.getMediaLibrary().changeMetadata
							(null, p_document, i_values, null, false, false);
					
					pHTTPRequest_Handler.wait(p_request, i_task);
					
					if (! i_task.succeeded())
			        {
				        return RESPONSE_JSON_500;
			        }
					
					pHTTPRequest_Handler_View.toJSON(p_request, p_document, null);
					
					return new pHTTPRequestHandler_TextResponse
						(String.valueOf(p_document
							.getMediaLibrary()
							.getArworkVersion(p_document))
							+ '|' +
						 pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_document.getMediaLibrary(), p_document))
					.handle(p_request);
	            }
	            finally
	            {
	    			if (p_img instanceof pTempFile)
	    			{
	    				pFileUtil.asyncDelete((pTempFile) p_img);
	    			}
	            }
            }
        }
    }
}
