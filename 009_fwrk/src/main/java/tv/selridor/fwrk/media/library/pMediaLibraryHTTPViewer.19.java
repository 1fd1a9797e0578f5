package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;

/**
 * HTTP front end of the media library: the nested handlers turn view requests into library actions
 * and cached views. Every action that looks up a user session reads the static session handler
 * below.
 */
public class pMediaLibraryHTTPViewer
    extends
    pFrameworkObject
    {

    /**
     * Shared by all actions to map a request to its user session. It must be set before
     * handleAdminOrOwner, ResetPlay or IncrPlay run, since they call getUserSession on it
     * directly.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    static class pHTTPRequest_Handler_View
        extends
        pHTTPRequest_Handler
        {

        /**
         * Cache key whose last-modified time folds together the library, the object (when it has a
         * time), the registered user, and that user's deny and allow filters. A change to any of
         * these moves the key's time. Because the filters are looked up by username, each user's
         * key follows their own filters.
         */
        private static class pHTTPCachedObject_Key
            extends
            pHTTPCachedObject
            {

            public pHTTPCachedObject_Key(
                pMediaLibrary p_library,
                pHTTPMessage_Request p_request,
                pHTTPUserSession p_session,
                Object p_object)
                {
                // The request and object go to the superclass first; every later line then folds
                // one more source into the time already set.
                super(p_request, p_object);
                setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library));
                // Only objects that expose a modification time take part; any other object adds
                // nothing here.
                if (p_object instanceof pHasLastModified)
                    {
                    setLasModified(pDefaultHasLastModified.maxLastModified(this, (pHasLastModified)p_object));
                    }
                // p_session must not be null; its registered user and username are both read
                // below.
                setLasModified(pDefaultHasLastModified.maxLastModified(this, p_session.getRegisteredUser()));
                setLasModified(pDefaultHasLastModified
                    .maxLastModified(this, p_library.getFilterDeny(p_session.getUsername())));
                setLasModified(pDefaultHasLastModified.maxLastModified(this,
                    p_library.getFilterAllow(p_session.getUsername())));
                }

            /**
             * Gives the library behind the wrapped object, whether that is the library itself or
             * an object belonging to one. Any other object gives null.
             */
            public pMediaLibrary getMediaLibrary()
                {
                Object i_obj = getObject();
                if (i_obj instanceof pMediaLibrary)
                    return (pMediaLibrary)i_obj;
                if (i_obj instanceof pMediaLibrary.pMediaLibrary_Object)
                    return ((pMediaLibrary.pMediaLibrary_Object)i_obj).getMediaLibrary();
                return null;
                }
            }

        /**
         * Caches by library ID string rather than by the library object itself.
         */
        private static class pHTTPCachedObject_Library
            extends
            pHTTPCachedObject
            {

            public pHTTPCachedObject_Library(pHTTPMessage_Request p_request, pMediaLibrary p_library)
                {
                super(p_request, p_library.getID());
                }

            /**
             * The key is the library ID (a string).
             */
            @Override
            public Object getObject()
                {
                // The stored object is the ID, so the library is looked up again on every call. A
                // cached entry therefore follows whatever library is registered under that ID at
                // the time.
                return pMediaLibrary.getLibraryByID(super.getObject().toString());
                }
            }

        /**
         * Base of the view actions, with one handle overload per request form: a group of groups;
         * a group or document with a play handler; and a group or document with a playlist file
         * list. Subclasses answer the forms they don't serve with RESPONSE_JSON_404 or null.
         */
        private static abstract class pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action()
                {
                }

            public abstract pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable;

            public abstract pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable;

            public abstract pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable;

            /**
             * Order: authentication first, then ownership, then the admin role. When a document is
             * given, only the document is checked, never its group. An object under access control
             * is decided by ownership alone: the owner proceeds and anyone else gets 403, without
             * the admin role being consulted. The admin role is checked only for objects without
             * access control, or when both the document and the group are null.
             */
            protected pHTTPMessage_Response handleAdminOrOwner(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                // Reached only after checkAuth has returned null for this request.
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (p_document != null)
                    {
                    if (p_document instanceof pHasSimpleAccessControl)
                        {
                        if (!pRegisteredUser.isOwner(p_document, i_session.getRegisteredUser()))
                            {
                            return pHTTPMessage_Response.RESPONSE_403;
                            }
                        return handleImpl(p_request, p_group, p_document, p_play);
                        }
                    }
                else if (p_group != null)
                    {
                    if (p_group instanceof pHasSimpleAccessControl)
                        {
                        if (!pRegisteredUser.isOwner(p_group, i_session.getRegisteredUser()))
                            {
                            return pHTTPMessage_Response.RESPONSE_403;
                            }
                        return handleImpl(p_request, p_group, p_document, p_play);
                        }
                    }

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                return handleImpl(p_request, p_group, p_document, p_play);
                }

            /**
             * Default does nothing and returns null. Actions routed through handleAdminOrOwner
             * override this to do their work once access is granted.
             */
            protected pHTTPMessage_Response handleImpl(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return null;
                }
            }

        /**
         * Action form keyed by a name and a single document, for handlers that need no group or
         * play context.
         */
        private static abstract class pHTTPRequest_Handler_Action_Document
            {

            public pHTTPRequest_Handler_Action_Document()
                {
                }

            public abstract pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                String p_name,
                pMediaLibrary.pMediaDocument p_document)
                throws
                Throwable;
            }

        static class pHTTPRequest_Handler_Action_ReImport
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_ReImport()
                {
                }

            /**
             * Same as the four-argument form, with the metadata taken from the request.
             */
            public static pHTTPMessage_Response reimport(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocument p_document,
                File i_file)
                throws
                Throwable
                {
                return reimport(p_request, p_document, i_file, pMediaLibraryHTTPViewer.getMetadata(p_request));
                }

            public static pHTTPMessage_Response reimport(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocument p_document,
                File i_file,
                pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
                throws
                Throwable
                {
                // The import flags come from the request, but re-import is always forced on. The
                // file is then imported again whatever the request asked for.
                pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                i_flags.setReImportFiles(true);
                pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().add(i_file, p_metadata, i_flags);
                // Ties the task to this document and its file.
                i_task.setFiles(p_document, i_file, null);
                // Unlike the group paths in handle, this reply also carries the task ID.
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON(), i_task.getID());
                }

            /**
             * List form: the task is not tied to a document, so no setFiles call is made.
             */
            public static pHTTPMessage_Response reimport(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocument p_document,
                List<File> i_file,
                pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
                throws
                Throwable
                {
                pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                i_flags.setReImportFiles(true);
                pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().add(i_file, p_metadata, i_flags);
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON(), i_task.getID());
                }

            /**
             * Re-imports the resolved file of the document, or the group's file or the files of its
             * documents. With <I>status=true</I> returns the task status of the library instead.
             */
            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Re-import needs the admin role; unlike handleAdminOrOwner, ownership gives no
                // way in.
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                // status=true short-circuits before anything is imported. The cast needs either
                // the document or the group to be non-null.
                if (getBoolean(p_request, "status", false))
                    {
                    return handleTaskStatus(
                        p_request,
                        ((pMediaLibrary.pMediaLibrary_Object)(p_document != null ? p_document : p_group)).getMediaLibrary());
                    }
                // A document without a resolved file falls through to the group handling below.
                if (p_document != null)
                    {
                    File i_file = p_document.getResolvedFile();
                    if (i_file != null)
                        {
                        return reimport(p_request, p_document, i_file);
                        }
                    }
                if (p_group != null)
                    {
                    File i_file = p_group.getResolvedFile();
                    if (i_file != null)
                        {
                        // The group's own file is re-imported as one task with no document
                        // attached.
                        pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                        i_flags.setReImportFiles(true);
                        pMediaLibrary.pMediaLibrary_FutureTask i_task =
                            p_group.getMediaLibrary().add(i_file, pMediaLibraryHTTPViewer.getMetadata(p_request), i_flags);
                        i_task.setFiles(null, i_file, null);
                        return returnJSON(p_request, i_task.getStatusJSON());
                        }
                    // With no file of its own, the group's documents' resolved files are collected
                    // into one list and submitted as a single task.
                    pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                    i_flags.setReImportFiles(true);
                    ArrayList<File> i_files = new ArrayList<File>(p_group.size());
                    for (Object i_obj : p_group.values())
                        {
                        if (i_obj instanceof pMediaLibrary.pMediaDocument)
                            {
                            i_file = ((pMediaLibrary.pMediaDocument)i_obj).getResolvedFile();
                            if (i_file != null)
                                {
                                i_files.add(i_file);
                                }
                            p_group.getMediaLibrary().add(i_file, null, i_flags);
                            }
                        }
                    pMediaLibrary.pMediaLibrary_FutureTask i_task =
                        p_group.getMediaLibrary().add(i_files, pMediaLibraryHTTPViewer.getMetadata(p_request), i_flags);
                    return returnJSON(p_request, i_task.getStatusJSON());
                    }
                // Neither a document file nor a group yields work, so the reply is a JSON 404.
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }
            }

        private static class pHTTPRequest_Handler_Action_Rename
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_Rename()
                {
                }

            /**
             * Renames a playlist; requires ownership of the document or group, or the admin role.
             */
            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // All checks and work go through handleAdminOrOwner, which calls handleImpl below
                // once access is granted.
                return handleAdminOrOwner(p_request, p_group, p_document, p_play);
                }

            @Override
            protected pHTTPMessage_Response handleImpl(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // The name is required. A missing or invalid name is reported as text with status
                // 200, not as an HTTP error code.
                String i_name = p_request.getQueryParameter("name");
                if (!pString.isValid(i_name))
                    {
                    return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");
                    }
                // Only playlists can be renamed. Other groups, and requests carrying only a
                // document, get a JSON 404.
                if (p_group instanceof pPlaylists_Playlist)
                    {
                    // A playlist can refuse renaming even after the owner or admin check has
                    // passed.
                    if (!p_group.userCanRename())
                        {
                        return pHTTPMessage_Response.RESPONSE_403;
                        }
                    try
                        {
                        p_group.getMediaLibrary().renameGroup(p_group, i_name);
                        }
                    catch (pDuplicateNameException ex)
                        {
                        if (pStaticTraceImpl.isErrorEnabled())
                            {
                            pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to rename group: ", ex);
                            }
                        return pHTTPMessage_Response.RESPONSE_CONFLICT;
                        }
                    catch (pUnauthorizedException ex)
                        {
                        if (pStaticTraceImpl.isErrorEnabled())
                            {
                            pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to rename group: ", ex);
                            }
                        return pHTTPMessage_Response.RESPONSE_403;
                        }
                    // The reply carries the name read back from the group after renaming, so the
                    // client sees the name as stored.
                    pHTTPMessage_Response i_response = new pHTTPMessage_Response(p_group.getName());
                    // The name may hold any characters, so the charset is given explicitly.
                    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "text/plain; charset=\"UTF-8\"");
                    return i_response;
                    }
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }
            }

        private static class pHTTPRequest_Handler_Action_ReImportParentFolder
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_ReImportParentFolder()
                {
                }

            /**
             * Re-imports the parent folder of the document's resolved file, or the parent folders of
             * the group's documents. With <I>status=true</I> returns the task status of the library instead.
             */
            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Same checks as re-import: authentication, then the admin role.
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                if (getBoolean(p_request, "status", false))
                    {
                    return handleTaskStatus(
                        p_request,
                        ((pMediaLibrary.pMediaLibrary_Object)(p_document != null ? p_document : p_group)).getMediaLibrary());
                    }
                if (p_document != null)
                    {
                    File i_file = p_document.getResolvedFile();
                    if (i_file != null)
                        {
                        // A file with no parent folder falls through to the group handling.
                        File i_parent = i_file.getParentFile();
                        if (i_parent != null)
                            {
                            // The single-argument add applies neither the request's flags nor its
                            // metadata, unlike the group path below.
                            pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().add(i_parent);
                            return returnJSON(p_request, i_task.getStatusJSON());
                            }
                        }
                    }
                if (p_group != null)
                    {
                    // Re-import is forced on whatever the request flags say, as in the re-import
                    // action.
                    pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
                    i_flags.setReImportFiles(true);
                    ArrayList<File> i_files = new ArrayList<File>(p_group.size());
                    for (Object i_obj : p_group.values())
                        {
                        if (i_obj instanceof pMediaLibrary.pMediaDocument)
                            {
                            File i_file = ((pMediaLibrary.pMediaDocument)i_obj).getResolvedFile();
                            if (i_file != null)
                                {
                                File i_parent = i_file.getParentFile();
                                // Documents sharing a folder add that folder only once. For
                                // example, three documents in one folder and one in another give
                                // two entries.
                                if (i_parent != null && !i_files.contains(i_parent))
                                    {
                                    i_files.add(i_parent);
                                    }
                                }
                            }
                        }
                    // No document gave a parent folder, so no task is started and the reply is a
                    // JSON 404.
                    if (i_files.size() > 0)
                        {
                        // The folders are submitted without metadata.
                        pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().add(i_files, null, i_flags);
                        return returnJSON(p_request, i_task.getStatusJSON());
                        }
                    }
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return RESPONSE_JSON_404;
                }
            }

        private static class pHTTPRequest_Handler_Action_Play
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_Play()
                {
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Playback is delegated as is; this action performs no authentication of its own.
                return pHTTPRequest_Handler_Play.play(p_request, p_group, p_document, p_play);
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                // Playlist file lists are played through the same delegate.
                return pHTTPRequest_Handler_Play.play(p_request, p_group, p_document, i_list);
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Groups of groups can't be played; null is returned.
                return null;
                }
            }

        private static class pHTTPRequest_Handler_Action_ResetPlay
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_ResetPlay()
                {
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Only POST may change play counts. The method is checked before authentication,
                // so a non-POST request gets 405 even without a session.
                if (!p_request.getMethod().equals("POST"))
                    {
                    return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
                    }
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                // Resets the plays of the requesting user only. p_document must not be null here.
                p_document.resetPlays(i_session.getUsername());
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return null;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return null;
                }
            }

        private static class pHTTPRequest_Handler_Action_IncrPlay
            extends
            pHTTPRequest_Handler_Action
            {

            public pHTTPRequest_Handler_Action_IncrPlay()
                {
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                // Same order as the reset: POST first, then authentication.
                if (!p_request.getMethod().equals("POST"))
                    {
                    return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED);
                    }
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    {
                    return i_reply;
                    }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                // Records a play for the requesting user only. p_document must not be null here.
                p_document.playing(i_session.getUsername(), false);
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list)
                throws
                Throwable
                {
                return null;
                }

            @Override
            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play)
                throws
                Throwable
                {
                return null;
                }
            }
        }
    }
