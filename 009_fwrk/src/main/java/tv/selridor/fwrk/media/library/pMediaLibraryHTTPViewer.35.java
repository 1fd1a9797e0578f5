package tv.selridor.fwrk.media.library;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandlerUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pProperty;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	// ------------------------------------------------------------------------

	static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler {

		// ------------------------------------------------------------------------

		private abstract static class pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action() {
				super();
			}

			/**
			 * Each action performs its own authentication, role, method and parameter checks, and
			 * returns the complete response to send.
			 */
			public abstract pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}

		// ------------------------------------------------------------------------

		private static HashMap<String, pHTTPRequest_Handler_Action> m_actions = new HashMap<String, pHTTPRequest_Handler_Action>();

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetProperties extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetProperties() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				// A non-null reply is the rejection to send back as is, and null means the check
				// passed. Authentication runs before the admin-role check, so a caller without
				// credentials gets the authentication reply rather than a role refusal.
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				// Only "contents=values" selects the flat values list. A missing parameter
				// defaults to "object", and any other value also takes the object branch.
				boolean i_values = pString.equals(p_request.getQueryParameter("contents", "object"), "values");

				final StringBuilder i_result = new StringBuilder("{");

				if (i_values) {
					// In values mode the array is flat: each name string is followed directly by
					// its value, as in ["library_name","My Library","private",false].
					i_result.append("\"values\":[");
					int n = 0;

					// getFields returns public fields only, including inherited ones. They are
					// read with a null target, so only static constants can be listed here.
					Field[] i_fields = pMediaLibraryConstants.class.getFields();

					if (i_fields != null) {
						for (final Field i_field : i_fields) {

							if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) {

								final Object i_value = i_field.get(null);

								// A name containing "${1}" is a template. It is written once per
								// id in LISTIDS, with getName(i_id) filling in the placeholder.
								if (((pProperty) i_value).getName().indexOf("${1}") >= 0) {
									for (final String i_id : pMediaLibraryConstants.LISTIDS) {
										if (n > 0)
											i_result.append(",\n");

										i_result.append('\"');
										// Dots become underscores in the emitted name, for example
										// "library.name" becomes "library_name".
										pJSON.appendJSON(i_result, ((pProperty) i_value).getName(i_id).replace('.', '_'));
										i_result.append("\",");

										if (i_value instanceof pConfigBooleanProperty)
											i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty) i_value, i_id)));
										else if (i_value instanceof pConfigIntegerProperty)
											i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty) i_value, i_id)));
										else if (i_value instanceof pConfigProperty) {
											final String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty) i_value, i_id);
											// A missing string value is written as the JSON
											// literal null rather than as a quoted string.
											if (i_pvalue == null)
												i_result.append("null");
											else {
												i_result.append('\"');
												pJSON.appendJSON(i_result, i_pvalue);
												i_result.append('\"');
											}
										}

										n++;
									}
								} else {
									if (n > 0)
										i_result.append(",\n");

									i_result.append('\"');
									pJSON.appendJSON(i_result, ((pProperty) i_value).getName().replace('.', '_'));
									i_result.append("\",");

									if (i_value instanceof pConfigBooleanProperty)
										i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty) i_value)));
									else if (i_value instanceof pConfigIntegerProperty)
										i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty) i_value)));
									else if (i_value instanceof pConfigLongProperty)
										i_result.append(pString.toString(p_library.getConfigHandler().getLong((pConfigLongProperty) i_value)));
									else if (i_value instanceof pConfigProperty) {
										final String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty) i_value);
										if (i_pvalue == null)
											i_result.append("null");
										else {
											i_result.append('\"');
											pJSON.appendJSON(i_result, i_pvalue);
											i_result.append('\"');
										}
									}

									n++;
								}
							}
						}
					}
					
					// The separator is written only when some property came before. library_folder
					// and library_id are always appended in values mode, so the list is never
					// empty.
					if (n > 0)
						i_result.append(',');

					i_result.append("\"library_folder\",\"");
					pJSON.appendJSON(i_result, p_library.getFolderAbsolutePath());
					i_result.append('\"');
					
					i_result.append(",\"library_id\",\"");
					pJSON.appendJSON(i_result, p_library.getID());
					i_result.append('\"');
					
					n++;
					i_result.append(']');
				} else {
					// Object mode emits only the PROP_LIBRARY_THUMBNAIL_FILENAME constant, as
					// "name":value members. If that constant is renamed, this branch yields an
					// empty object.
					int n = 0;
					Field[] i_fields = pMediaLibraryConstants.class.getFields();

					if (i_fields != null) {
						for (final Field i_field : i_fields) {

							if (pString.equals(i_field.getName(), "PROP_LIBRARY_THUMBNAIL_FILENAME")) {

								if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) {

									final Object i_value = i_field.get(null);

									if (((pProperty) i_value).getName().indexOf("${1}") >= 0) {
										for (final String i_id : pMediaLibraryConstants.LISTIDS) {
											if (n > 0)
												i_result.append(",\n");

											i_result.append('\"');
											pJSON.appendJSON(i_result, ((pProperty) i_value).getName(i_id).replace('.', '_'));
											// Here the name is followed by a colon, making it an
											// object member, unlike the comma used in the values
											// list.
											i_result.append("\":");

											if (i_value instanceof pConfigBooleanProperty)
												i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty) i_value, i_id)));
											else if (i_value instanceof pConfigIntegerProperty)
												i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty) i_value, i_id)));
											else if (i_value instanceof pConfigProperty) {
												final String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty) i_value, i_id);
												if (i_pvalue == null)
													i_result.append("null");
												else {
													i_result.append('\"');
													pJSON.appendJSON(i_result, i_pvalue);
													i_result.append('\"');
												}
											}

											n++;
										}
									} else {
										if (n > 0)
											i_result.append(",\n");

										i_result.append('\"');
										pJSON.appendJSON(i_result, ((pProperty) i_value).getName().replace('.', '_'));
										i_result.append("\":");

										if (i_value instanceof pConfigBooleanProperty)
											i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty) i_value)));
										else if (i_value instanceof pConfigIntegerProperty)
											i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty) i_value)));
										else if (i_value instanceof pConfigProperty) {
											final String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty) i_value);
											if (i_pvalue == null)
												i_result.append("null");
											else {
												i_result.append('\"');
												pJSON.appendJSON(i_result, i_pvalue);
												i_result.append('\"');
											}
										}

										n++;
									}
								}
							}
						}
					}
				}

				// Closes the brace opened above. Values mode therefore yields {"values":[...]} and
				// object mode yields {"name":value,...}.
				i_result.append('}');

				return returnJSON(p_request, i_result.toString());
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetErrors extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetErrors() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final pErrorEventHandler i_handler = p_library.getErrorEventHandler();

				if (i_handler instanceof pHasLastModified) {
					// This only applies when the error handler exposes a last-modified time. A
					// non-null reply answers the request from that timestamp, and null means the
					// full list must be built.
					i_reply = pHTTPRequestHandlerUtil.handleLastModified(p_request, (pHasLastModified) i_handler, "application/json; charset=\"UTF-8\"");
					if (i_reply != null)
						return i_reply;
				}

				final pJSONObjectBuilder i_result = new pJSONObjectBuilder();

				i_result.addArray("errors");

				// Only errors that can render themselves as JSON are included. Any other entry in
				// the list is skipped without notice.
				for (final Object i_error : i_handler.getObjectList())
					if (i_error instanceof pString.pHasJSONString)
						i_result.addArrayObject((pString.pHasJSONString) i_error);

				i_result.closeArray();

				return returnJSON(p_request, i_result.toString());
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetOwners extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetOwners() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final StringBuilder i_result = new StringBuilder("{");

				i_result.append("\"private\":");
				// Written as a bare JSON boolean, taken from the PROP_PRIVATE setting.
				i_result.append(p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_PRIVATE));
				i_result.append(',');

				i_result.append("\"owners\":\"");
				i_result.append(p_library.getOwners());
				i_result.append('\"');

				i_result.append(',');
				i_result.append("\"users\":");
				i_result.append(getJSONUserArray().toString());

				i_result.append('}');

				return returnJSON(p_request, i_result.toString());
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_SetOwners extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_SetOwners() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Method and content type are checked before authentication, so a wrong method or
				// body type is rejected even for a caller without credentials.
				if (!p_request.getMethod().equals("POST"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

				// Check for content type
				if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
					return RESPONSE_JSON_404;
				// The body must be form-urlencoded so that getBody_QueryParameter can read
				// "owners". A missing or different content type gets the JSON 404 reply.
				if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
					return RESPONSE_JSON_404;

				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				// Get parameter
				final String i_uri = p_request.getBody_QueryParameter("owners");

				// Runs the action registered under "set-properties" on the same request before the
				// owners are stored. Its reply is discarded, so only its side effects count, and
				// if it throws, setOwners is never reached.
				m_actions.get("set-properties").handle(p_request, p_library, p_viewer);

				p_library.setOwners(i_uri);

				return returnJSON(p_request, null);
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetStatus extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetStatus() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final pJSONObjectBuilder i_result = new pJSONObjectBuilder();

				i_result.addMember("id", p_library.getID());

				i_result.addMember("folder", p_library.getFolderAbsolutePath());

				// These dates are read from the library's user properties, not from its config
				// handler.
				i_result.addDateMember("opened", pMediaLibraryConstants.PROP_LIBRARY_OPENED_DATE.getTime(p_library.getUserProperties()));

				i_result.addDateMember("load_started", pMediaLibraryConstants.PROP_LIBRARY_LOAD_STARTED_DATE.getTime(p_library.getUserProperties()));

				i_result.addDateMember("load_completed", pMediaLibraryConstants.PROP_LIBRARY_LOAD_COMPLETED_DATE.getTime(p_library.getUserProperties()));

				i_result.addDateMember("saved", pMediaLibraryConstants.PROP_LIBRARY_SAVED_DATE.getTime(p_library.getUserProperties()));

				final pJSONObjectBuilder i_count = new pJSONObjectBuilder();

				// Each count is the text of a named string provider rendered against the library
				// and parsed as base 10. Text that is not a number throws NumberFormatException
				// out of handle.
				i_count.addMember("books", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.book.count", false).toString(p_library), 10));
				i_count.addMember("episodes", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.episode.count", false).toString(p_library), 10));
				i_count.addMember("images", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.image.count", false).toString(p_library), 10));
				i_count.addMember("movies", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.movie.count", false).toString(p_library), 10));
				i_count.addMember("movie_videos", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.movieVideo.count", false).toString(p_library), 10));
				i_count.addMember("music_videos", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.musicVideo.count", false).toString(p_library), 10));
				i_count.addMember("pictureFolders", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.pictureFolder.count", false).toString(p_library), 10));
				i_count.addMember("playlists", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.playlist.count", false).toString(p_library), 10));
				i_count.addMember("songs", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.songs.count", false).toString(p_library), 10));
				i_count.addMember("tracks", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.track.count", false).toString(p_library), 10));
				i_count.addMember("videos", Integer.parseInt(pStringProviders.getDefaultInstance(
				"metadata.video.count", false).toString(p_library), 10));

				i_result.addMember("count", i_count);

				// The summary is passed through as provider text, not parsed.
				i_result.addMember("summary", pStringProviders.getDefaultInstance(
				"properties.content.summary", false).toString(p_library));

				return returnJSON(p_request, i_result.toString());
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_DeleteError extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_DeleteError() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final String i_name = p_request.getQueryParameter("id");

				// A missing or invalid id gets status 200 with a plain-text error. Clients must
				// check the body, not the status, to detect the failure.
				if (!pString.isValid(i_name))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");

				final pErrorEventHandler i_handler = p_library.getErrorEventHandler();

				// remove returns null when no error has this id, and that case is answered with
				// the JSON 404 reply.
				if (i_handler.remove(i_name) == null)
					return RESPONSE_JSON_404;

				return returnJSON(p_request, null);
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_Rename extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_Rename() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final String i_name = p_request.getQueryParameter("name");

				// The name is stored only after it passes pString.isValid. Otherwise the config is
				// left untouched and status 200 is sent with a plain-text error.
				if (!pString.isValid(i_name))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");

				p_library.getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_NAME, i_name);

				return returnJSON(p_request, null);
			}
		}

		// ------------------------------------------------------------------------

		private static class pHTTPRequest_Handler_Action_GetArtworkImages extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetArtworkImages() {
				super();
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Check for authentication
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				// Check for administration
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;

				final StringBuilder i_result = new StringBuilder("{\"images\":[");

				int n = 0;

				// The whole file is read into memory and embedded as a base64 data URI. Its size
				// therefore directly sets the size of the reply.
				File i_file = p_library.getDefaultThumbnailFile();

				if (i_file.exists()) {
					i_result.append("{\"uri\":\"" + "data:image/jpeg;base64,");
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}");
					n++;
				}

				// The fallback image is resolved relative to the theater view's template folder.
				i_file = new File(p_viewer.getTheaterHTMLView().getTemplateFolder(), "images/music.png");

				if (i_file.exists()) {
					// A comma is written only if the thumbnail entry came first. Either file may
					// be absent, so the array can also end up empty.
					if (n > 0)
						i_result.append(',');

					// Unlike the first entry, this one has the uri "default" and nests its image
					// data under "thumbs".
					i_result.append("{\"uri\":\"default\", \"thumbs\":[{\"uri\":\"" + "data:image/jpeg;base64,");
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}]}");
				}

				i_result.append("]}");

				return returnJSON(p_request, i_result.toString());
			}
		}

		// ------------------------------------------------------------------------

	}
	// ------------------------------------------------------------------------

}
