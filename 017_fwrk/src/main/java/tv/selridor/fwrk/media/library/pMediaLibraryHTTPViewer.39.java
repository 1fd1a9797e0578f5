/*
 * Serves the administrative HTTP actions of a media library: it reports status, errors, owners and
 * artwork, and it changes the name, owners, thumbnail and backdrop. Each action subclasses a small
 * abstract action type whose handle method takes the request, the library and the viewer and
 * returns the HTTP response. The view-library handler keeps these actions by name in a static map.
 * Each action that does real work calls checkAuth and then checkAdminRole, directly or through
 * getURI, and returns the first non-null reply. Read actions build JSON with pJSONObjectBuilder
 * and send it through returnJSON, while the two image setters share one request validator.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.HashMap;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
    /**
     * Static, so one map is shared by every viewer instance; it maps each library to its play
     * handler, and the backdrop setter searches all of its values to turn a URI into a local file.
     */
    private static HashMap<pMediaLibrary,pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<>();

    /**
     * HTTP handler for library administration that groups the named actions below; the actions
     * reach its static returnJSON helper to build their replies.
     */
    static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler {
/**
 * One named operation on a library: handle gets the request, the target library and the viewer,
 * and returns the complete response, including any error reply.
 */
private abstract static class pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action() {
    }

    /**
     * Never returns null in the shown subclasses; failures are either returned as a response or
     * thrown and left for the caller to handle.
     */
    public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable;
}

/**
 * Static registry of actions keyed by name, shared across handler instances; the owner setter
 * looks up "set-properties" here, so that key must be registered before owners are set.
 */
private static HashMap<String,pHTTPRequest_Handler_Action> m_actions = new HashMap<String,pHTTPRequest_Handler_Action>();
/**
 * Returns the library's recorded error events as a JSON array named errors.
 */
private static class pHTTPRequest_Handler_Action_GetErrors extends pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action_GetErrors() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        pHTTPMessage_Response i_reply;
        // A non-null reply means the check failed and is sent unchanged; the admin-role check runs
        // only after authentication succeeds.
        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
            return i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
            return i_reply;
        pErrorEventHandler i_handler = p_library.getErrorEventHandler();
        // Only handlers that expose a last-modified time can take part in conditional requests;
        // for any other handler the full body is always built.
        if (i_handler instanceof pHasLastModified) {
            // When the helper yields a response, that reply is sent instead of the body, so an
            // unchanged error list is not rebuilt.
            pHTTPMessage_Response i_response = tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil.handleLastModified(p_request,(pHasLastModified)i_handler,"application/json; charset=\"UTF-8\"");
            if (i_response != null)
                return i_response;
        }

        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        i_result.addArray("errors");
        // Errors that can't render themselves as JSON are skipped without notice, so the array can
        // hold fewer entries than the handler does.
        for (Object i_error : i_handler.getObjectList()) {
            if (i_error instanceof pString.pHasJSONString)
                i_result.addArrayObject((pString.pHasJSONString)i_error);
        }
        // The array must be closed before toString, or the builder's output is left unterminated.
        i_result.closeArray();

        return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request,i_result.toString());
    }
}

/**
 * Reports the library's private flag, its owners and the list of known users so a client can edit
 * ownership.
 */
private static class pHTTPRequest_Handler_Action_GetOwners extends pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action_GetOwners() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        pHTTPMessage_Response i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
            return i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
            return i_reply;
        // The "while(1);" prefix guards the JSON against being loaded as a script
        pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
        // The flag is read from the config handler at request time, so it reflects any change made
        // by set-properties.
        i_result.addMember("private",p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_PRIVATE));
        i_result.addMember("owners",p_library.getOwners());
        i_result.addArray("users");
        // Fills the open users array; that array must be open before this call and closed after
        // it, which is why the calls around it come in that order.
        pMediaLibraryHTTPViewer.appendJSONUserArray(i_result);
        i_result.closeArray();
        return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request,i_result.toString());
    }
}

/**
 * Changes the library owners from a form-encoded POST body.
 */
private static class pHTTPRequest_Handler_Action_SetOwners extends pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action_SetOwners() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        // The method and content-type checks run before authentication, so a wrong request shape
        // gets 405 or a JSON 404 even from an unauthenticated client.
        if (!p_request.getMethod().equals("POST"))
            return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

        if (tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
            return pHTTPRequest_Handler.RESPONSE_JSON_404;

        // Only form-encoded bodies are accepted, because the owners value is read with
        // getBody_QueryParameter.
        if (!tv.selridor.ptools.string.pString.equals(tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(),"application/x-www-form-urlencoded"))
            return pHTTPRequest_Handler.RESPONSE_JSON_404;

        pHTTPMessage_Response i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
            return i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
            return i_reply;
        // The owners value is read before set-properties runs, and it may be null when the form
        // leaves it out.
        String i_uri = p_request.getBody_QueryParameter("owners");
        ((pHTTPRequest_Handler_Action)m_actions.get("set-properties")).handle(p_request,p_library,p_viewer);
        // Ownership is changed only after the properties step returns normally; an exception
        // thrown there leaves the owners unchanged.
        p_library.setOwners(i_uri);
        // Passes null instead of a JSON string to mark success with no payload.
        return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request,null);
    }
}

/**
 * Builds a snapshot of the library: its identity, folder, lifecycle timestamps, per-type item
 * counts and a content summary.
 */
private static class pHTTPRequest_Handler_Action_GetStatus extends pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action_GetStatus() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        pHTTPMessage_Response i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
            return i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
            return i_reply;
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        i_result.addMember("id",p_library.getID());
        i_result.addMember("folder",p_library.getFolderAbsolutePath());
        // Each timestamp is read from the library's user properties through its property constant
        // and added as a date member.
        i_result.addDateMember("opened",pMediaLibraryConstants.PROP_LIBRARY_OPENED_DATE.getTime(p_library.getUserProperties()));
        i_result.addDateMember("load_started",pMediaLibraryConstants.PROP_LIBRARY_LOAD_STARTED_DATE.getTime(p_library.getUserProperties()));
        i_result.addDateMember("load_completed",pMediaLibraryConstants.PROP_LIBRARY_LOAD_COMPLETED_DATE.getTime(p_library.getUserProperties()));
        i_result.addDateMember("saved",pMediaLibraryConstants.PROP_LIBRARY_SAVED_DATE.getTime(p_library.getUserProperties()));
        pJSONObjectBuilder i_count = new pJSONObjectBuilder();
        // Every count comes back from a string provider as text and is parsed in base 10; a value
        // that isn't a plain integer throws NumberFormatException out of handle, which aborts the
        // whole status reply.
        i_count.addMember("books",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.book.count",false).toString(p_library),10));
        i_count.addMember("episodes",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.episode.count",false).toString(p_library),10));
        i_count.addMember("images",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.image.count",false).toString(p_library),10));
        i_count.addMember("movies",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.movie.count",false).toString(p_library),10));
        i_count.addMember("movie_videos",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.movieVideo.count",false).toString(p_library),10));
        i_count.addMember("music_videos",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.musicVideo.count",false).toString(p_library),10));
        i_count.addMember("pictureFolders",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.pictureFolder.count",false).toString(p_library),10));
        i_count.addMember("playlists",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.playlist.count",false).toString(p_library),10));
        i_count.addMember("songs",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.songs.count",false).toString(p_library),10));
        i_count.addMember("tracks",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.track.count",false).toString(p_library),10));
        i_count.addMember("videos",Integer.parseInt(pStringProviders.getDefaultInstance("metadata.video.count",false).toString(p_library),10));
        i_result.addMember("count",i_count);
        // The summary is added as the provider's text without any parsing.
        i_result.addMember("summary",pStringProviders.getDefaultInstance("properties.content.summary",false).toString(p_library));

        return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request,i_result.toString());
    }
}

/**
 * Deletes one recorded error, picked by the id taken from the request's query string.
 */
private static class pHTTPRequest_Handler_Action_DeleteError extends pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action_DeleteError() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        pHTTPMessage_Response i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
            return i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
            return i_reply;
        // The id comes from the URL query, not the body, so this action works without a form body.
        String i_name = p_request.getQueryParameter("id");
        // A missing or invalid id still gets status 200, with a plain-text error message instead
        // of JSON.
        if (!pString.isValid(i_name))
            return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");

        pErrorEventHandler i_handler = p_library.getErrorEventHandler();
        // remove returns null when no error has that id, which is reported as a JSON 404;
        // repeating a delete therefore gives 404 the second time.
        if (i_handler.remove(i_name) == null)
            return pHTTPRequest_Handler.RESPONSE_JSON_404;

        return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request,null);
    }
}

/**
 * Renames the library from the name query parameter by writing it into the config handler.
 */
private static class pHTTPRequest_Handler_Action_Rename extends pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action_Rename() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        pHTTPMessage_Response i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
            return i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
            return i_reply;
        String i_name = p_request.getQueryParameter("name");
        if (!pString.isValid(i_name))
            return new pHTTPMessage_Response(200,"Error: Missing or invalid name parameter");

        // Writes through the config handler, so later reads of PROP_LIBRARY_NAME there see the new
        // name.
        p_library.getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_NAME,i_name);

        return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request,null);
    }
}

/**
 * Lists the artwork choices as a JSON images array whose entries hold embedded image data.
 */
private static class pHTTPRequest_Handler_Action_GetArtworkImages extends pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action_GetArtworkImages() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        pHTTPMessage_Response i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
            return i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
            return i_reply;

        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        i_result.addArray("images");
        // The library's own thumbnail comes first when its file exists, as an entry with just a
        // data uri.
        File i_file = p_library.getDefaultThumbnailFile();
        if (i_file.exists()) {
            i_result.addArrayObject();
            // The file is read whole and Base64-encoded into the member together with the data-URI
            // prefix, so the reply grows with the image size.
            i_result.addMember("uri","data:image/jpeg;base64,",Base64.encodeBytes(pUnix.readFile(i_file)));
            i_result.closeObject();
        }

        // The template's fallback image follows as an entry named default with one nested
        // thumbnail; this is the default value that the artwork setter accepts.
        i_file = new File(p_viewer.getTheaterHTMLView().getTemplateFolder(),"images/music.png");
        if (i_file.exists()) {
            i_result.addArrayObject();
            i_result.addMember("uri","default");
            i_result.addArray("thumbs");
            i_result.addArrayObject();
            i_result.addMember("uri","data:image/jpeg;base64,",Base64.encodeBytes(pUnix.readFile(i_file)));
            i_result.closeObject();
            i_result.closeArray();
            i_result.closeObject();
        }

        // If neither file exists, the reply is an empty images array rather than an error.
        i_result.closeArray();
        return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request,i_result.toString());
    }
}

/**
 * Same layout as the artwork list, but built from the library's backdrop file and the template's
 * wallpaper image.
 */
private static class pHTTPRequest_Handler_Action_GetBackdropImages extends pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action_GetBackdropImages() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        pHTTPMessage_Response i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
            return i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
            return i_reply;

        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        i_result.addArray("images");
        // The library's own backdrop, when present, comes before the default entry.
        File i_file = p_library.getDefaultBackdropFile();
        if (i_file.exists()) {
            i_result.addArrayObject();
            i_result.addMember("uri","data:image/jpeg;base64,",Base64.encodeBytes(pUnix.readFile(i_file)));
            i_result.closeObject();
        }

        // The entry labelled default here matches the default value that the backdrop setter
        // accepts.
        i_file = new File(p_viewer.getTheaterHTMLView().getTemplateFolder(),"images/wallpaper.jpg");
        if (i_file.exists()) {
            i_result.addArrayObject();
            i_result.addMember("uri","default");
            i_result.addArray("thumbs");
            i_result.addArrayObject();
            i_result.addMember("uri","data:image/jpeg;base64,",Base64.encodeBytes(pUnix.readFile(i_file)));
            i_result.closeObject();
            i_result.closeArray();
            i_result.closeObject();
        }

        i_result.closeArray();
        return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request,i_result.toString());
    }
}

/**
 * Shared base for the image setters: getURI checks the request and extracts the image URI, and
 * subclasses decide what to do with it.
 */
private static class pHTTPRequest_Handler_Action_SetImage extends pHTTPRequest_Handler_Action {
    public pHTTPRequest_Handler_Action_SetImage() {
    }

    // Returns the validated image URI as a String, or the response to send back on failure
    protected Object getURI(pHTTPMessage_Request p_request) {
        // Returns either a String, meaning a valid URI, or a response to send back, so callers
        // must test the type before casting.
        if (!p_request.getMethod().equals("POST"))
            return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

        if (tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
            return pHTTPRequest_Handler.RESPONSE_JSON_404;

        if (!tv.selridor.ptools.string.pString.equals(tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(),"application/x-www-form-urlencoded"))
            return pHTTPRequest_Handler.RESPONSE_JSON_404;

        pHTTPMessage_Response i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null)
            return i_reply;
        if ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null)
            return i_reply;
        String i_uri = p_request.getBody_QueryParameter("image-uri");
        // The URI is read from the form body, so the form-encoded content-type check above is what
        // makes it readable.
        if (!pString.isValid(i_uri))
            return new pHTTPMessage_Response(200,"Error: Missing image-uri parameter");

        try {
            // The literal default skips URI parsing; for example, image-uri=default returns
            // "default", while a value with a space fails URI parsing and gets the
            // invalid-parameter message.
            if (i_uri.equals("default"))
                return i_uri;
            if (pImageURIDocument.accept(new java.net.URI(i_uri)))
                return i_uri;
        }
        catch (java.net.URISyntaxException e) {
            return new pHTTPMessage_Response(200,"Error: Invalid image-uri parameter");
        }

        // A URI that parses but is not accepted by pImageURIDocument gets the same 200 error text
        // as a syntax failure.
        return new pHTTPMessage_Response(200,"Error: Invalid image-uri parameter");
    }

    /**
     * The base class has no target image of its own, so a direct call always gets a JSON 404.
     */
    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
            return pHTTPRequest_Handler.RESPONSE_JSON_404;
    }
}

/**
 * Sets the library thumbnail either back to its default or to an image fetched and scaled to the
 * artwork height limit.
 */
private static class pHTTPRequest_Handler_Action_SetArtworkImage extends pHTTPRequest_Handler_Action_SetImage {
    public pHTTPRequest_Handler_Action_SetArtworkImage() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        // Any non-String result is a response from validation and is returned unchanged.
        Object i_uri = this.getURI(p_request);
        if (!(i_uri instanceof String))
            return (pHTTPMessage_Response)i_uri;

        String i_v = null;
        // Passing null to setThumbnail selects the default; a non-null String result becomes the
        // response body and null becomes a JSON 500.
        if (((String)i_uri).equals("default")) {
            if ((i_v = p_library.setThumbnail(null)) != null)
                return new pHTTPMessage_Response(i_v);
            return pHTTPRequest_Handler.RESPONSE_JSON_500;
        }

        // The fetched file is limited to the artwork type's maximum height; a null file skips
        // straight to the 500 reply.
        File i_file = pMediaLibraryHTTPViewer.getArtworkAsFile(p_request,p_library,(String)i_uri,pImageUtil.IMAGE_TYPE.ARTWORK.getMaxHeight());
        if (i_file != null) {
                try {
                    if ((i_v = p_library.setThumbnail(new pImageURIDocument(i_file.toURI()))) != null)
                        return new pHTTPMessage_Response(i_v);
                }
                finally {
                    // The finally block deletes a temporary file asynchronously whether
                    // setThumbnail succeeds or throws, while a file that isn't a pTempFile is
                    // kept.
                    if (i_file instanceof pTempFile)
                        pFileUtil.asyncDelete(i_file);
                }
        }
        // Reached when no file could be obtained or when setThumbnail returned null.
        return pHTTPRequest_Handler.RESPONSE_JSON_500;
    }
}

/**
 * Sets the library backdrop either back to its default or to the given image URI, without any
 * scaling step.
 */
private static class pHTTPRequest_Handler_Action_SetBackdropImage extends pHTTPRequest_Handler_Action_SetImage {
    public pHTTPRequest_Handler_Action_SetBackdropImage() {
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws java.lang.Throwable {
        Object i_uri = this.getURI(p_request);
        if (!(i_uri instanceof String))
            return (pHTTPMessage_Response)i_uri;

        String i_v = null;
        if (((String)i_uri).equals("default")) {
            if ((i_v = p_library.setBackdrop(null)) != null)
                return new pHTTPMessage_Response(i_v);
            return pHTTPRequest_Handler.RESPONSE_JSON_500;
        }

        File i_file = null;
        // The first play handler that resolves the URI to a local file wins; HashMap order is not
        // defined, so with several matches it is not fixed which one is used.
        for (pHTTPRequest_Handler_Play i_handler_play : pMediaLibraryHTTPViewer.m_data_server_handlers_play.values()) {
            if ((i_file = i_handler_play.getFile(p_request,(String)i_uri)) != null)
                break;
        }

        // With a resolved file, its URI is used; otherwise the request's string is parsed as-is,
        // which getURI has already checked, and the same String result rule as the thumbnail
        // applies.
        if ((i_v = p_library.setBackdrop(new pImageURIDocument((i_file != null)?tv.selridor.ptools.util.pURIUtil.toURI(i_file):new java.net.URI((String)i_uri)))) != null)
            return new pHTTPMessage_Response(i_v);
        return pHTTPRequest_Handler.RESPONSE_JSON_500;
    }
}
    }
}
