package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Map;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.IMAGE_TYPE;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_FutureTask;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_Object;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pString.pHasJSONString;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    /**
     * Holds the view actions that list, set or locate images and files for documents, groups and
     * groups of groups.
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
    {
        /**
         * Lists poster provider images and then each child's thumbnail, screenshot and default
         * image as one "images" JSON array.
         */
        private static class pHTTPRequest_Handler_Action_GetAllArtworksImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetAllArtworksImages()
            {
                super(new String[]{"metadata.posters", "metadata.season.posters"});
            }

            private void addFile(pJSONObjectBuilder i_result, pMediaDocument i_doc, File i_file) throws MalformedURLException
            {
                // Only files present on disk are listed. getResourceHTTPURL is not called for
                // missing ones.
                if (i_file.exists())
                {
                    addFile(i_result, i_doc, pTheaterView.getResourceHTTPURL(i_doc, i_file));
                }
            }

            private void addFile(pJSONObjectBuilder i_result, pMediaDocument i_doc, CharSequence i_url) throws MalformedURLException
            {
                if (pString.isValid(i_url))
                {
                    i_result.addArrayObject();
                    // Builds "/rose/<library id>/resources/<url>". For example, library id L and
                    // url a.jpg give "/rose/L/resources/a.jpg".
                    i_result.addMember("uri", "/rose/", i_doc.getMediaLibrary().getID(), "/resources/", i_url);
                    i_result.closeObject();
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                //create JSON result
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("images");
                for (String i_id : getImageIDs())
                {
                    // Metadata providers are applied to the document when one is given, otherwise
                    // to the group. Only pSimpleList results add entries, and only their
                    // pHasJSONString items.
                    Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject(p_document == null ? p_group : p_document);
                    if (i_list instanceof pSimpleList)
                    {
                        for (Object i_obj : ((pSimpleList) i_list).getObjectList())
                        {
                            if (i_obj instanceof pHasJSONString)
                            {
                                i_result.addArrayObject((pHasJSONString) i_obj);
                            }
                        }
                    }
                }
                if (p_group != null)
                {
                    // Every member of the group is cast to pMediaDocument, so the group must hold
                    // only media documents. Members are visited in the group's own list order.
                    for (Object i_doc : p_group.getObjectList(p_group.getListComparator()))
                    {
                        // For each child, the thumbnail, default screenshot and default image are
                        // added in that order. Missing files and invalid URLs are skipped, not
                        // reported.
                        addFile(i_result, (pMediaDocument) i_doc, pTheaterView.getThumbnailHTTPURL(getHandler_Files(), ((pMediaDocument) i_doc).getMediaLibrary(), (pMediaDocument) i_doc));
                        addFile(i_result, (pMediaDocument) i_doc, ((pMediaDocument) i_doc).getDefaultScreenshotFile());
                        addFile(i_result, (pMediaDocument) i_doc, ((pMediaDocument) i_doc).getDefaultImageFile());
                    }
                }
                i_result.closeArray();

                return returnJSON(p_request, i_result.toString());
            }
        }

        /**
         * Uses the same provider IDs as the all-artworks action, but without the per-child files.
         */
        private static class pHTTPRequest_Handler_Action_GetPosterImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetPosterImages()
            {
                super(new String[]{"metadata.posters", "metadata.season.posters"});
            }
        }

        private static class pHTTPRequest_Handler_Action_GetSeasonBannerImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetSeasonBannerImages()
            {
                super("metadata.season.banners");
            }
        }

        /**
         * Sets an image of one IMAGE_TYPE, either from a posted image-uri or, with capture=true,
         * from a video frame at ms milliseconds.
         */
        private static class pHTTPRequest_Handler_Action_SetImage extends pHTTPRequest_Handler_Action
        {
            private IMAGE_TYPE m_data_type;

            public pHTTPRequest_Handler_Action_SetImage(IMAGE_TYPE p_type)
            {
                m_data_type = p_type;
            }

            public IMAGE_TYPE getImageType()
            {
                return m_data_type;
            }

            protected Object getURI(pHTTPMessage_Request p_request)
            {
                if (!p_request.getMethod().equals("POST"))
                {
                    // Non-POST requests get 405. A missing Content-Type or one other than
                    // form-urlencoded gets JSON 404, because the URI is read from the form body.
                    return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
                }
                if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
                {
                    return RESPONSE_JSON_404;
                }
                if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
                {
                    return RESPONSE_JSON_404;
                }

                return checkURI(p_request, "image-uri", false);
            }

            /**
             * Returns null only when the parameter is absent and p_ignore_missing is true;
             * otherwise a String or an error response. Errors go out with status 200 and a text
             * body, so callers must check the body, not the status. The literal "null" passes
             * without pImageURIDocument.accept because it means "remove the image".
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
                    return new pHTTPMessage_Response(200, "Error: Missing " + p_param_name + " parameter");
                }
                if (!pString.isValid(i_uri))
                {
                    return new pHTTPMessage_Response(200, "Error: Invalid " + p_param_name + " parameter");
                }
                if (i_uri.equals("null"))
                {
                    return i_uri;
                }
                if (pImageURIDocument.accept(i_uri))
                {
                    return i_uri;
                }
                return new pHTTPMessage_Response(200, "Error: Invalid " + p_param_name + " parameter");
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                // Authentication is checked before the method and body, so unauthenticated callers
                // never reach the form parsing.
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                i_reply = checkPost(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                String i_v = null;
                boolean i_capture = pBooleanUtil.convertXMLvalue(p_request.getBody_QueryParameter("capture"), false);
                if (i_capture)
                {
                    // A missing or unparsable ms becomes -1, so capture requires an explicit
                    // offset of 0 or more.
                    long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
                    if (i_ms < 0)
                    {
                        return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
                    }

                    if (p_document != null)
                    {
                        File i_file = p_document.getFile();
                        i_file = pFileUtil.resolveFile(i_file);
                        if (i_file != null)
                        {
                            pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
                            pTranscoderManager.screenshot(i_file, i_ms, i_thumb, null, null);//ms
                            if (i_thumb.exists())
                            {
                                try
                                {
                                    if ((i_v = p_document.getMediaLibrary().setImage(m_data_type, null, p_document, new pImageURIDocument(i_thumb.toURI()), "capture")) != null)
                                    {
                                        return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                                    }
                                }
                                finally
                                {
                                    if (i_thumb instanceof pTempFile)
                                    {
                                        pFileUtil.asyncDelete(i_thumb);
                                    }
                                }
                            }
                        }
                    }

                    // Reached when there is no document, no resolvable file, no screenshot output,
                    // or setImage returned null. All of these give 404 here, while the URI path
                    // below gives 500.
                    return RESPONSE_JSON_404;
                }

                Object i_uri = getURI(p_request);
                // getURI returns either the URI String or a ready error response, so anything that
                // is not a String is sent back as is. The literal "null" asks for the image to be
                // cleared.
                if (!(i_uri instanceof String))
                {
                    return (pHTTPMessage_Response) i_uri;
                }
                // saveToChildren comes from the URL query, not the form body, and only the group
                // branch uses it. When it is absent, the shorter setImage overload is used; when
                // present, it is read as a boolean that defaults to false.
                String i_copy_to_children_file = p_request.getQueryParameter("saveToChildren");
                if (p_document != null)
                {
                    if (i_uri.equals("null"))
                    {
                        // The typed nulls pick the File overload of setImage and clear the image.
                        // A null result means the clear failed and gives 500.
                        if ((i_v = p_document.getMediaLibrary().setImage(m_data_type, (String) null, (pMediaLibrary_Object) p_document, (File) null, (String) null)) != null)
                        {
                            return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                        }
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    File i_artf = getArtworkAsFile(p_request, p_document.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
                    if (i_artf != null)
                    {
                        try
                        {
                            if ((i_v = p_document.getMediaLibrary().setImage(m_data_type, null, p_document, i_artf, (String) i_uri)) != null)
                            {
                                return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                            }
                        }
                        finally
                        {
                            // Only pTempFile results are deleted, and the deletion runs whether
                            // setImage succeeds, returns null or throws. A plain File returned by
                            // getArtworkAsFile is left on disk.
                            if (i_artf instanceof pTempFile)
                            {
                                pFileUtil.asyncDelete(i_artf);
                            }
                        }
                    }
                }
                else if (p_group != null)
                {
                    if (i_uri.equals("null"))
                    {
                        if ((i_v = p_group.getMediaLibrary().setImage(m_data_type, (String) null, (pMediaLibrary_Object) p_group, (File) null, (String) null)) != null)
                        {
                            return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                        }
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    File i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
                    if (i_artf != null)
                    {
                        try
                        {
                            if (!pString.isValid(i_copy_to_children_file))
                            {
                                i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri);
                            }
                            else
                            {
                                i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri, pBooleanUtil.convertXMLvalue(i_copy_to_children_file, false), true);
                            }
                            if (i_v != null)
                            {
                                return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                            }
                        }
                        finally
                        {
                            if (i_artf instanceof pTempFile)
                            {
                                pFileUtil.asyncDelete(i_artf);
                            }
                        }
                    }
                }
                else
                {
                    return RESPONSE_JSON_404;
                }
                // Reached when the artwork could not be fetched or setImage returned null.
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable
            {
                // Image setting is not supported for playlist lists, so the answer is always 404.
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                i_reply = checkPost(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                Object i_uri = getURI(p_request);
                if (!(i_uri instanceof String))
                {
                    return (pHTTPMessage_Response) i_uri;
                }
                String i_v = null;
                // With no group-of-groups, this returns 500, not the 404 used for a missing target
                // in the other handle.
                if (p_groupgroup != null)
                {
                    if (i_uri.equals("null"))
                    {
                        if ((i_v = p_groupgroup.getMediaLibrary().setImage(m_data_type, (String) null, (pMediaLibrary_Object) p_groupgroup, (File) null, (String) null)) != null)
                        {
                            return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                        }
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    File i_artf = getArtworkAsFile(p_request, p_groupgroup.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
                    if (i_artf != null)
                    {
                        try
                        {
                            if ((i_v = p_groupgroup.getMediaLibrary().setImage(m_data_type, null, p_groupgroup, i_artf, (String) i_uri)) != null)
                            {
                                return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                            }
                        }
                        finally
                        {
                            if (i_artf instanceof pTempFile)
                            {
                                pFileUtil.asyncDelete(i_artf);
                            }
                        }
                    }
                }
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
        }

        /**
         * Artwork variant. Stores the image through a metadata change and replies with the artwork
         * version and thumbnail URL instead of the setImage text.
         */
        private static class pHTTPRequest_Handler_Action_SetArtworkImage extends pHTTPRequest_Handler_Action_SetImage
        {
            public pHTTPRequest_Handler_Action_SetArtworkImage()
            {
                super(IMAGE_TYPE.ARTWORK);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                i_reply = checkPost(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                boolean i_capture = pBooleanUtil.convertXMLvalue(p_request.getBody_QueryParameter("capture"), false);
                if (i_capture)
                {
                    long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
                    if (i_ms < 0)
                    {
                        return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
                    }

                    if (p_document != null)
                    {
                        File i_file = p_document.getFile();
                        i_file = pFileUtil.resolveFile(i_file);
                        if (i_file != null)
                        {
                            pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
                            pTranscoderManager.screenshot(i_file, i_ms, i_thumb, null, null);//ms
                            // A screenshot that leaves a zero-length file counts as a failure
                            // here, unlike the generic capture path in
                            // pHTTPRequest_Handler_Action_SetImage, which only checks existence.
                            if (i_thumb.exists() && i_thumb.length() > 0)
                            {
                                // The same temp file is passed for every file argument of
                                // saveToJPEG, using the library's configured artwork height. From
                                // here on, handleTask owns the file and deletes it.
                                int i_height = p_document.getMediaLibrary().getConfigHandler().getInteger(pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT);
                                pMediaPlugin.saveToJPEG(i_thumb, i_thumb, i_thumb, i_height);
                                return handleTask(p_request, i_thumb, p_document);
                            }
                            return pHTTPRequest_Handler.RESPONSE_JSON_500;
                        }
                    }
                    return RESPONSE_JSON_404;
                }
                Object i_uri = getURI(p_request);
                if (!(i_uri instanceof String))
                {
                    return (pHTTPMessage_Response) i_uri;
                }
                if (p_document != null)
                {
                    // The document takes priority over the group when both are given, and with
                    // neither the request gets 404.
                    pTempFile i_artf = getArtworkAsFile(p_request, p_document.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
                    if (i_artf != null)
                    {
                        return handleTask(p_request, i_artf, p_document);
                    }
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }
                if (p_group != null)
                {
                    pTempFile i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
                    if (i_artf != null)
                    {
                        return handleTask(p_request, p_group, i_artf);
                    }
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }
                return RESPONSE_JSON_404;
            }

            /**
             * Group variant. It is told apart from the document overload by parameter order
             * (group, file) against (file, document).
             */
            private pHTTPMessage_Response handleTask(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pTempFile i_artf) throws Throwable
            {
                try
                {
                    // Artwork goes through changeMetadata with the single key "metadata.artwork"
                    // rather than setImage. The call blocks on the task until it ends, and a
                    // failed task gives 500.
                    Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", (Object) i_artf);
                    pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().changeMetadata(null, p_group, i_values, null, false, false);
                    pHTTPRequest_Handler.wait(p_request, i_task);
                    if (!i_task.succeeded())
                    {
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }

                    toJSON(p_request, p_group, null);
                    // The reply body is "<artwork version>|<thumbnail URL>". For example, version
                    // 3 and URL u give "3|u". The client can use the version to tell a new
                    // thumbnail from a cached one.
                    return new pHTTPRequestHandler_TextResponse(String.valueOf(p_group.getMediaLibrary().getArworkVersion(p_group)) + '|' + pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_group.getMediaLibrary(), p_group)).handle(p_request);
                }
                finally
                {
                    // Runs even when the wait or the metadata change throws, so the temp artwork
                    // never outlives the request through this path.
                    if (i_artf instanceof pTempFile)
                    {
                        pFileUtil.asyncDelete(i_artf);
                    }
                }
            }

            private pHTTPMessage_Response handleTask(pHTTPMessage_Request p_request, pTempFile i_thumb, pMediaDocument p_document) throws Throwable
            {
                try
                {
                    Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", (Object) i_thumb);
                    pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().changeMetadata(null, p_document, i_values, null, false, false);
                    pHTTPRequest_Handler.wait(p_request, i_task);
                    if (!i_task.succeeded())
                    {
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    toJSON(p_request, p_document, null);
                    return new pHTTPRequestHandler_TextResponse(String.valueOf(p_document.getMediaLibrary().getArworkVersion(p_document)) + '|' + pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_document.getMediaLibrary(), p_document)).handle(p_request);
                }
                finally
                {
                    if (i_thumb instanceof pTempFile)
                    {
                        pFileUtil.asyncDelete(i_thumb);
                    }
                }
            }
        }

        /**
         * Returns the absolute path of the resolved file of a document or group as {"file":"..."}.
         */
        private static class pHTTPRequest_Handler_Action_GetFile extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetFile()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                if (p_document != null)
                {
                    // A null resolved file falls through to 404, the same as a missing document or
                    // group.
                    File i_file = p_document.getResolvedFile();
                    if (i_file != null)
                    {
                        // The path is escaped by pJSON.appendJSON inside the quotes, so
                        // backslashes and quotes in paths stay valid JSON.
                        StringBuilder i_result = new StringBuilder("{\"file\":\"");
                        pJSON.appendJSON(i_result, i_file.getAbsolutePath());
                        i_result.append("\"}");
                        return returnJSON(p_request, i_result.toString());
                    }
                }
                else if (p_group != null)
                {
                    File i_file = p_group.getResolvedFile();
                    if (i_file != null)
                    {
                        StringBuilder i_result = new StringBuilder("{\"file\":\"");
                        pJSON.appendJSON(i_result, i_file.getAbsolutePath());
                        i_result.append("\"}");
                        return returnJSON(p_request, i_result.toString());
                    }
                }
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroup p_group, pMediaDocument p_document, pPlaylistFileListDocument i_list) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }
        }
    }
}
