/*
 * Builds JSON replies that describe media library items (a single document, a document group, or a
 * group of groups) for HTTP clients. The GetMetadata action's handleImpl fills one
 * pJSONObjectBuilder, prefixed with "while(1);", with several parts in turn: raw or per-user
 * metadata, suggestions derived from the resolved file, the parsed content ratings, file and
 * artwork details, and the cached JSON lists. It then returns the builder through
 * returnUnprotectedJSON. The group-of-groups handle either forwards to the per-document overload
 * or builds a smaller reply of its own after an admin check. Both paths use the static session
 * handler in values mode, so it must be set before such a request arrives.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pHasName;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/**
	 * Read once when the class loads and lowercased, falling back to "us" when the property is
	 * absent, so a JVM reporting "US" yields "us". Later changes to the property are not seen.
	 */
	private static final String VALUE_USER_COUNTRY = System.getProperty("user.country",
			"us").toLowerCase();

	/**
	 * Package-private and shared by all handlers here. It is dereferenced without a null check
	 * whenever contents=values asks for per-user values.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	/**
	 * Prebuilt JSON fragment inserted verbatim as "content_ratings" by addJSONMember, so it is
	 * never rebuilt per request.
	 */
	private static final pStringBuilder JSON_CONTENT_RATINGS;

	private static final pStringBuilder JSON_MEDIA_TYPES;

	/**
	 * JSON_LANGS backs the "langs" member. JSON_MEDIA_TYPES is used for document replies, while
	 * JSON_MEDIA_TYPES2 is used only when an explicit file parameter was resolved.
	 */
	private static final pStringBuilder JSON_LANGS;
	private static final pStringBuilder JSON_MEDIA_TYPES2;

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

		// Classes
		private static class pHTTPRequest_Handler_Action_GetMetadata
				extends
					pHTTPRequest_Handler_Action {

			@Override
			protected pHTTPMessage_Response handleImpl(
					final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_play) throws Throwable {

				// i_values switches from dumping raw metadata to the per-user values form built by
				// getJSONValues.
				final boolean i_values = p_request.queryParameterEquals("contents",
						"object", "values");
				final String i_file = p_request.getQueryParameter("file");
				File i_sfile = null;
				// A file parameter is resolved against the document's resolved file, or against
				// getFile when that is null, and only when a document is present. With no
				// document, i_sfile stays null and the document or group branches below are used.
				if (pString.isValid(i_file) && p_document != null) {
					File i_dfile = p_document.getResolvedFile();
					if (i_dfile == null)
						i_dfile = p_document.getFile();
					i_sfile = pMediaLibrary.pMediaDocument.createFile(i_dfile, i_file,
							false);
				}
				// The "while(1);" prefix keeps the response from being usable as an executable
				// script, so clients must strip it before parsing.
				final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
				if (!i_values) {
					// Displays the metadata as obtained.
					if (p_document instanceof pHasName)
						i_result.addMember("name", ((pHasName) p_document).getName());
					else if (p_group instanceof pHasName)
						i_result.addMember("name", ((pHasName) p_group).getName());

					// Each metadata type is written twice: top-level under its ID value, and
					// inside "async" under its async ID. Missing values become "" and are trimmed.
					// Without a document the loops add nothing, but an empty "async" object is
					// still emitted.
					for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
						if (p_document != null)
							i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(
									p_document.getValue(i_type.getID()), "").trim());
					i_result.addObject("async");
					for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
						if (p_document != null)
							i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(
									p_document.getValue(i_type.getAsyncID()), "").trim());
					i_result.closeObject();
				} else {
					// An explicit sub-file takes precedence over the group and document when
					// collecting the user's values.
					final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
					if (i_sfile != null)
						// Displays the metadata.
						getJSONValues(i_session.getUsername(), i_result, i_sfile, false);
					else
						// Displays the metadata.
						getJSONValues(i_session.getUsername(), i_result, p_group,
								p_document, false);
				}
				// Suggestions default to on, but are only produced for a document whose file has
				// been resolved, since every default is derived from that file.
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "suggestions", true)
						&& p_document != null) {
					final File i_dfile = p_document.getResolvedFile();
					if (i_dfile != null) {
						i_result.addObject("suggestions");

						i_result.addObject("book");
						i_result.addMember("author", pBooks_Media.getDefaultAuthor(i_dfile));
						i_result.addMember("title", pBooks_Media.getDefaultTitle(i_dfile));
						i_result.closeObject();

						i_result.addObject("music");
						i_result.addMember("album", pMusic_Song.getDefaultAlbum(i_dfile));
						String i_value = pMusic_Song.getDefaultAlbumArtist(i_dfile);
						if (pString.isValid(i_value)) {
							// The value is split on the library's featured-artist separators and
							// rewound before counting. The array is written only when there are
							// two or more tokens, and blank tokens are skipped, so a single name
							// yields no "albumArtist" member at all.
							pStringTokenizer i_st = new pStringTokenizer(i_value,
									pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
							i_st.rewind();
							if (i_st.countTokens() > 1) {
								i_result.addArray("albumArtist");
								while (i_st.hasMoreTokens()) {
									final String i_artist = i_st.nextToken();
									if (pString.isValid(i_artist))
										i_result.addArrayValue(i_artist);
								}
								i_result.closeArray();
							}
						}
						i_value = pMusic_Song.getDefaultArtist(i_dfile);
						if (pString.isValid(i_value)) {
							// Same splitting rule as for the album artist. For example, a value
							// that splits into three names gives a three-element "artist" array.
							pStringTokenizer i_st = new pStringTokenizer(i_value,
									pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
							i_st.rewind();
							if (i_st.countTokens() > 1) {
								i_result.addArray("artist");
								while (i_st.hasMoreTokens()) {
									final String i_artist = i_st.nextToken();
									if (pString.isValid(i_artist))
										i_result.addArrayValue(i_artist);
								}
								i_result.closeArray();
							}
						}
						i_result.addMember("title", pMusic_Song.getDefaultTitle(i_dfile));
						i_result.closeObject();

						i_result.addObject("movie");
						i_result.addMember("genre", pMovies_Media.getDefaultGenre(i_dfile));
						i_result.addMember("title", pMovies_Media.getDefaultTitle(i_dfile));
						i_result.addMember("year", pMovies_Media.getDefaultYear(i_dfile));
						i_result.closeObject();

						i_result.closeObject();
					}
				}

				// The rating is read from the document when one exists, otherwise from the group.
				// Unrecognized values make getInstance return null and are left out.
				String i_content_rating = Objects.toString(p_document != null ? p_document.getValue("metadata.tv.content.rating") : p_group.getValue("metadata.tv.content.rating"),
						"").trim();
				if (pString.isValid(i_content_rating)) {
					final pContentRating i_rating = pContentRating.getInstance(
							i_content_rating);
					if (i_rating != null)
						i_result.addObjectMember("content_rating", i_rating);
				}
				i_content_rating = Objects.toString(p_document != null ? p_document.getValue("async.metadata.tv.content.rating") : p_group.getValue("async.metadata.tv.content.rating"),
						"").trim();
				if (pString.isValid(i_content_rating)) {
					i_result.addArray("async_content_ratings");
					ArrayList<pContentRating> i_ratings = null;
					// The async value is ';'-separated. nextSubstring fills i_data so that indices
					// 1 and 2 bound each trimmed piece. Duplicates are filtered through the list's
					// contains, so "A;B;A" emits two ratings. If nothing parses, an empty array is
					// still written.
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while (pStringTrimTokenizer.nextSubstring(i_content_rating, ';',
							i_data)) {
						final pContentRating i_rating = pContentRating.getInstance(
								i_content_rating, i_data[1], i_data[2]);
						if (i_rating != null
								&& (i_ratings == null || !i_ratings.contains(i_rating))) {
							i_result.addArrayObject(i_rating);
							if (i_ratings == null)
								i_ratings = new ArrayList<>();
							i_ratings.add(i_rating);
						}
					}
					i_result.closeArray();
				}
				// These optional members default to included. Clients pass false to omit them.
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "content_ratings", true))
					i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "user_country", true))
					i_result.addMember("user_country", VALUE_USER_COUNTRY);
				// Three mutually exclusive cases follow: an explicit file, then a document, then a
				// group. For a virtual folder file the third getFolderJSON argument is false, and
				// a "parent" object describing its virtual folder is added.
				if (i_sfile != null) {
					i_result.addObject("file");
					getHandler_Files().getFolderJSON(i_sfile, i_result, !(i_sfile instanceof pFolderUtil.pVirtualFolderFile), false, 0, false);
					if (i_sfile instanceof pFolderUtil.pVirtualFolderFile) {
						i_result.addObject("parent");
						getHandler_Files().getFolderJSON(((pFolderUtil.pVirtualFolderFile) i_sfile).getVirtualFolder(), i_result, true, false, 0, false);
						i_result.closeObject();
					}					
					i_result.closeObject();
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "artwork", true))
						addArtwork(i_result, i_sfile);
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "langs", true))
						i_result.addJSONMember("langs", JSON_LANGS);
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "types", true))
						i_result.addJSONMember("types", JSON_MEDIA_TYPES2);
				} else if (p_document != null) {
					// Artwork is added only when the document's file is resolved, but "file" falls
					// back to getFile so it is always present for a document.
					final File i_dfile = p_document.getResolvedFile();
					if (i_dfile != null && pHTTPMessage_RequestUtil.getBoolean(p_request, "artwork", true))
						addArtwork(i_result, i_dfile);
					i_result.addObject("file");
					getHandler_Files().getFolderJSON(i_dfile != null ? i_dfile : p_document.getFile(), i_result, true, false, 0, false);
					i_result.closeObject();
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "langs", true))
						i_result.addJSONMember("langs", JSON_LANGS);
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "types", true))
						i_result.addJSONMember("types", JSON_MEDIA_TYPES);
					i_result.addDateMember("added", p_document.getAdded());
					i_result.addDateMember("lastModified",
							p_document.lastModified());
				} else if (p_group != null) {
					// For a group, "file" appears only if the group resolves to a file. The
					// artwork list holds just the group's default thumbnail string.
					final File i_gfile = p_group.getResolvedFile();
					if (i_gfile != null) {
						i_result.addObject("file");
						getHandler_Files().getFolderJSON(i_gfile, i_result, true, false, 0, false);
						i_result.closeObject();
					}
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "artwork", true)) {
						i_result.addArray("artworks");
						i_result.addArrayValue(p_group.getDefaultThumbnailString());
						i_result.closeArray();
					}
					// Off by default. It lists each member document in the group's comparator
					// order, skipping non-document entries and documents with no resolved file.
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "files", false)) {
						i_result.addArray("files");
						for (final Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
							if (i_doc instanceof pMediaLibrary.pMediaDocument) {
								final File i_dfile = ((pMediaLibrary.pMediaDocument) i_doc).getResolvedFile();
								if (i_dfile != null) {
									i_result.addArrayObject();
									getHandler_Files().getFolderJSON(i_dfile, i_result, true, false, 0, false);
									i_result.closeObject();
								}
							}
						}
						i_result.closeArray();
					}
					i_result.addDateMember("added", p_group.getAdded());
					i_result.addDateMember("lastModified",
							p_group.lastModified());
				}
				return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request,
						i_result);
			}

			/**
			 * Playlist requests are not served by this action and always get the JSON 404 reply.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
					pPlaylist p_list) throws Throwable {
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
					pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable {
				// With children=true, the child groups and their documents are walked in
				// comparator order. The first document found is answered by the per-document
				// overload with a null play argument, or 404 when none exists. This branch returns
				// before the admin check below.
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "children", false)) {
					// Shows the first document found in the child groups.
					for (final Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
						if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)
							for (final Object i_doc : ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup) i_group).getListComparator()))
								if (i_doc instanceof pMediaLibrary.pMediaDocument)
									return handle(p_request, (pMediaLibrary.pMediaDocumentGroup) i_group, (pMediaLibrary.pMediaDocument) i_doc, (pHTTPRequest_Handler_Play) null);
					return pHTTPRequest_Handler.RESPONSE_JSON_404;
				}
					
				// A non-null reply from checkAdminRole is returned as is, in place of the
				// metadata.
				final pHTTPMessage_Response i_reply = checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				final boolean i_values = p_request.queryParameterEquals("contents",
						"object", "values");
				final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
				// In values mode the group of groups' per-user values are written. Otherwise only
				// its name is written, with no raw metadata dump as in handleImpl.
				if (i_values) {
					final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
					// Displays the metadata.
					getJSONValues(i_session.getUsername(), i_result, p_groupgroup, false);
				} else if (p_groupgroup instanceof pHasName)
					i_result.addMember("name", ((pHasName) p_groupgroup).getName());
				
				String i_content_rating = Objects.toString(p_groupgroup.getValue("metadata.tv.content.rating"),
						"").trim();
				if (pString.isValid(i_content_rating)) {
					final pContentRating i_rating = pContentRating.getInstance(
							i_content_rating);
					if (i_rating != null)
						i_result.addObjectMember("content_rating", i_rating);
				}
				// Same ';'-separated parsing and duplicate filtering as for documents.
				i_content_rating = Objects.toString(p_groupgroup.getValue("async.metadata.tv.content.rating"),
						"").trim();
				if (pString.isValid(i_content_rating)) {
					i_result.addArray("async_content_ratings");
					ArrayList<pContentRating> i_ratings = null;
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while (pStringTrimTokenizer.nextSubstring(i_content_rating, ';',
							i_data)) {
						final pContentRating i_rating = pContentRating.getInstance(
								i_content_rating, i_data[1], i_data[2]);
						if (i_rating != null
								&& (i_ratings == null || !i_ratings.contains(i_rating))) {
							i_result.addArrayObject(i_rating);
							if (i_ratings == null)
								i_ratings = new ArrayList<>();
							i_ratings.add(i_rating);
						}
					}
					i_result.closeArray();
				}
				// Unlike handleImpl, these members are always added here and cannot be switched
				// off by request parameters.
				i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
				i_result.addMember("user_country", VALUE_USER_COUNTRY);
				i_result.addDateMember("added", p_groupgroup.getAdded());
				i_result.addDateMember("lastModified",
						p_groupgroup.lastModified());
				return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request,
						i_result);
			}

		}

		
	}
}
