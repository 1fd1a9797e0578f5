/*
 * Handles per-item actions of an HTTP media library viewer: re-importing a document, a group or
 * the parent folders of their files, renaming a playlist group, starting playback, and resetting,
 * counting or updating a user's play state. Each action class overrides three handle variants: one
 * for a group or document with a play handler, one with a playlist, and one for a group of groups.
 * Variants an action does not serve return a 404 JSON response or null. The re-import actions run
 * checkAuth and then checkAdminRole, and pass file work to the media library's add, whose future
 * task supplies the JSON status reply. The play-state actions find the user through the static
 * m_data_server_handler_session, which must be assigned before they run.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pMapUtil;

/** An HTTP request handler that implements a media library viewer.
 * 
 *
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    //##########################################################################
    // NESTED CLASSES
    //##########################################################################

    /** An HTTP library view request handler.
     * 
     *
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

        //######################################################################
        // INNER CLASSES
        //######################################################################

        private static class pHTTPRequest_Handler_Action_ReImport extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_ReImport() {
            }

            /**
             * Convenience overload that reads the import metadata from the request with
             * getMetadata and passes it to the four-argument form, so callers need not build the
             * metadata themselves.
             */
            public static pHTTPMessage_Response reimport( final pHTTPMessage_Request p_request,
                                                          final pMediaLibrary.pMediaDocument p_document, final File i_file ) throws Throwable {
                return reimport( p_request, p_document, i_file, pMediaLibraryHTTPViewer.getMetadata( p_request ) );
            }

            /**
             * Builds import flags from the request, forces re-import, queues the single file with
             * the media library, and replies with the task's status JSON and task ID so the client
             * can poll that task.
             */
            public static pHTTPMessage_Response reimport( final pHTTPMessage_Request p_request,
                                                          final pMediaLibrary.pMediaDocument p_document, final File i_file,
                                                          final pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata ) throws Throwable {
                final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags( p_request );
                // Set after reading the request flags, so re-import is always forced whatever the
                // request asked for; without it, files already in the library could be skipped.
                i_flags.setReImportFiles( true );
                final pMediaLibrary.pMediaLibrary_FutureTask i_task =
                        p_document.getMediaLibrary().add( i_file, p_metadata, i_flags );
                // Attaches the document and file to the task only after add has created it; the
                // third argument is left null.
                i_task.setFiles( p_document, i_file, null );
                return returnJSON( p_request, i_task.getStatusJSON(), i_task.getID(), null );
            }

            /**
             * List form of the re-import. Unlike the single-file form it never calls setFiles, so
             * the task is not tied to a document.
             */
            public static pHTTPMessage_Response reimport( final pHTTPMessage_Request p_request,
                                                          final pMediaLibrary.pMediaDocument p_document, final List<File> i_file,
                                                          final pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata ) throws Throwable {
                final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags( p_request );
                i_flags.setReImportFiles( true );
                final pMediaLibrary.pMediaLibrary_FutureTask i_task =
                        p_document.getMediaLibrary().add( i_file, p_metadata, i_flags );
                return returnJSON( p_request, i_task.getStatusJSON(), i_task.getID(), null );
            }

            /**
             * Order of steps: authentication, admin role, an optional status query, then the
             * document's own file, then the group's own file, then the files of the group's member
             * documents. The first step that produces a response ends the method.
             */
            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                // check authorization
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth( p_request );
                // A non-null reply from checkAuth is the error response for a request that failed
                // authentication, and it is returned as is.
                if ( i_reply!=null )
                    return i_reply;

                // check auth role
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                // Re-import changes library content, so an authenticated request is still refused
                // here unless checkAdminRole returns null.
                if ( i_reply!=null )
                    return i_reply;

                // generate response
                if ( pHTTPMessage_RequestUtil.getBoolean( p_request, "status", false ) )
                    return pHTTPRequest_Handler.handleTaskStatus( p_request, (p_document!=null ? (pMediaLibrary.pMediaLibrary_Object)p_document : (pMediaLibrary.pMediaLibrary_Object)p_group).getMediaLibrary() );

                // trigger import
                if ( p_document!=null ) {
                    // A document without a resolved file does not end the request; control falls
                    // through to the group branch below.
                    final File i_file = p_document.getResolvedFile();
                    if ( i_file!=null )
                        return reimport( p_request, p_document, i_file );
                }

                // trigger re-import
                if ( p_group!=null ) {
                    final File i_file = p_group.getResolvedFile();
                    // A group that resolves to its own file or folder is re-imported as one unit.
                    // setFiles gets a null document because no single document stands for the
                    // group.
                    if ( i_file!=null ) { // group
                        final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags( p_request );
                        i_flags.setReImportFiles( true );
                        final pMediaLibrary.pMediaLibrary_FutureTask i_task =
                                p_group.getMediaLibrary().add( i_file, pMediaLibraryHTTPViewer.getMetadata( p_request ), i_flags );
                        i_task.setFiles( null, i_file, null );
                        // This reply uses the two-argument returnJSON, so no task ID is passed,
                        // unlike the reimport helpers above.
                        return returnJSON( p_request, i_task.getStatusJSON() );
                    } else { // container group with body/segment docs
                        final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags( p_request );
                        i_flags.setReImportFiles( true );
                        // The capacity is the group's value count, which is the largest number of
                        // files the loop below can add.
                        final ArrayList<File> i_files = new ArrayList<File>( p_group.size() );
                        for ( final Object i_obj : p_group.values() ) {
                            if ( i_obj instanceof pMediaLibrary.pMediaDocument ) {
                                final File i_bodyfile = ((pMediaLibrary.pMediaDocument)i_obj).getResolvedFile();
                                if ( i_bodyfile!=null )
                                    i_files.add( i_bodyfile );
                            }
                        }
                        // All collected member files go into one add call, with request metadata
                        // and re-import flags, so they run under a single task.
                        final pMediaLibrary.pMediaLibrary_FutureTask i_task =
                                p_group.getMediaLibrary().add( i_files, pMediaLibraryHTTPViewer.getMetadata( p_request ), i_flags );
                        return returnJSON( p_request, i_task.getStatusJSON() );
                    }
                }

                // return error
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Playlists are not re-imported; this variant always answers 404.
             */
            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pPlaylist p_list ) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Groups of groups are not re-imported; this variant always answers 404.
             */
            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        /**
         * Renames a playlist group to the name given in the request.
         */
        private static class pHTTPRequest_Handler_Action_Rename extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_Rename() {
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                // Hands all four arguments to the inherited handleAdminOrOwner instead of running
                // the auth and role checks inline as the re-import actions do.
                return handleAdminOrOwner( p_request, p_group, p_document, p_play );
            }

            @Override
            protected pHTTPMessage_Response handleImpl( final pHTTPMessage_Request p_request,
                                                        final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                        final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                // get parameter
                final String i_name = p_request.getQueryParameter( "name" );
                // A missing or invalid name gets status 200 with a plain error text, not an error
                // status code, so clients must read the body to spot the failure.
                if ( !pString.isValid( i_name ) )
                    return new pHTTPMessage_Response( 200, "Error: Missing or invalid name parameter" );

                // Only groups that are pPlaylists_Playlist instances can be renamed; any other
                // group, or a lone document, falls through to the 404 reply.
                if ( p_group instanceof pPlaylists_Playlist ) {
                    // The group's own userCanRename is checked before the library is asked, so a
                    // refused rename gives 403 without calling renameGroup.
                    if ( !p_group.userCanRename() )
                        return pHTTPMessage_Response.RESPONSE_403;
                    // rename group
                    try {
                        // The library performs the rename. A duplicate name gives 409 Conflict and
                        // an unauthorized call gives 403; both are logged when error tracing is
                        // on, and the group keeps its old name.
                        p_group.getMediaLibrary().renameGroup( p_group,
                                                               i_name );
                    } catch ( final pDuplicateNameException ex ) {
                        if ( pStaticTraceImpl.isErrorEnabled() )
                            pStaticTraceImpl.error( "MediaLibraryHTTPViewer", "Failed to rename group: ", ex );
                        return pHTTPMessage_Response.RESPONSE_CONFLICT;
                    } catch ( final pUnauthorizedException ex ) {
                        if ( pStaticTraceImpl.isErrorEnabled() )
                            pStaticTraceImpl.error( "MediaLibraryHTTPViewer", "Failed to rename group: ", ex );
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    // return response that group was renamed
                    final pHTTPMessage_Response i_response =
                            new pHTTPMessage_Response( p_group.getName() );
                    // An explicit plain-text UTF-8 content type is set because the body is a bare
                    // name, not JSON like the other replies.
                    i_response.setHeaderValue( pHTTPMessage.LHEADER_NAME_CONTENT_TYPE,
                                               "text/plain; charset=\"UTF-8\"" );
                    return i_response;
                }

                // return error
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pPlaylist p_list ) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        /**
         * Re-imports the folders that hold a document's or a group's files instead of the files
         * themselves, so other files in those folders are picked up as well.
         */
        private static class pHTTPRequest_Handler_Action_ReImportParentFolder extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_ReImportParentFolder() {
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                // check authorization
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth( p_request );
                // Same authentication gate as the re-import action; its error reply is returned
                // unchanged.
                if ( i_reply!=null )
                    return i_reply;

                // check auth role
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                // Importing whole folders is an admin-only action, like re-import.
                if ( i_reply!=null )
                    return i_reply;

                // generate response
                if ( pHTTPMessage_RequestUtil.getBoolean( p_request, "status", false ) )
                    return pHTTPRequest_Handler.handleTaskStatus( p_request, (p_document!=null ? (pMediaLibrary.pMediaLibrary_Object)p_document : (pMediaLibrary.pMediaLibrary_Object)p_group).getMediaLibrary() );

                // trigger parent folder import
                if ( p_document!=null ) {
                    // Document branch: the folder of the document's resolved file is queued with
                    // the one-argument add, which passes no request flags, no metadata and no
                    // re-import flag.
                    final File i_bodyfile = p_document.getResolvedFile();
                    if ( i_bodyfile!=null ) {
                        final File i_parent = i_bodyfile.getParentFile();
                        // getParentFile is null for a path with no parent part, such as a bare
                        // relative name; in that case, as with a missing file, control falls to
                        // the group branch.
                        if ( i_parent!=null ) {
                            final pMediaLibrary.pMediaLibrary_FutureTask i_task =
                                    p_document.getMediaLibrary().add( i_parent );
                            return returnJSON( p_request, i_task.getStatusJSON() );
                        }
                    }
                }

                // trigger re-import
                if ( p_group!=null ) {
                    // The group branch does use request flags with re-import forced, unlike the
                    // document branch above.
                    final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags( p_request );
                    i_flags.setReImportFiles( true );
                    final ArrayList<File> i_files = new ArrayList<File>( p_group.size() );
                    for ( final Object i_obj : p_group.values() ) {
                        if ( i_obj instanceof pMediaLibrary.pMediaDocument ) {
                            final File i_bodyfile = ((pMediaLibrary.pMediaDocument)i_obj).getResolvedFile();
                            if ( i_bodyfile!=null ) {
                                final File i_parent = i_bodyfile.getParentFile();
                                // The contains check keeps each folder once. Example: three member
                                // files in /tv/show and one in /tv/other give a list of two
                                // folders, not four.
                                if ( i_parent!=null && !i_files.contains( i_parent ) )
                                    i_files.add( i_parent );
                            }
                        }
                    }
                    // If no member yields a parent folder, nothing is queued and the request ends
                    // with the 404 reply.
                    if ( i_files.size()>0 ) {
                        final pMediaLibrary.pMediaLibrary_FutureTask i_task =
                                p_group.getMediaLibrary().add( i_files, null, i_flags );
                        return returnJSON( p_request, i_task.getStatusJSON() );
                    }
                }

                // return error
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pPlaylist p_list ) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        /**
         * Starts playback by forwarding to the matching static play overload of
         * pHTTPRequest_Handler_Play; it performs no checks of its own.
         */
        private static class pHTTPRequest_Handler_Action_Play extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_Play() {
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                return pHTTPRequest_Handler_Play.play( p_request, p_group, p_document, p_play );
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pPlaylist p_list ) throws Throwable {
                return pHTTPRequest_Handler_Play.play( p_request, p_group, p_document, p_list );
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                // Groups of groups have no play path here; null is returned instead of a response.
                return null;
            }
        }

        private static class pHTTPRequest_Handler_Action_ResetPlay extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_ResetPlay() {
            }

            /**
             * Clears the current user's play records for one document. The request must be a POST
             * and pass authentication first.
             */
            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                // check request method
                pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod( p_request );
                // checkPostMethod returns a non-null response when the method is not POST, so
                // state is only changed by POST requests.
                if ( i_reply!=null )
                    return i_reply;

                // check authorization
                i_reply = pMediaLibraryHTTPViewer.checkAuth( p_request );
                if ( i_reply!=null )
                    return i_reply;

                // reset play
                if ( p_document==null )
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                // The username comes from the session held by the static
                // m_data_server_handler_session, so that field must be set before this action is
                // used.
                final pHTTPUserSession i_session =
                        pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession( p_request );
                // Plays are reset only for the requesting user's name, so other users' play
                // records on the same document are untouched.
                p_document.resetPlays( i_session.getUsername() );

                // return status code to indicate success
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            /**
             * Reset is not offered for playlists; null is returned.
             */
            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pPlaylist p_list ) throws Throwable {
                return null;
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                return null;
            }
        }

        /**
         * Records a play of the document for the current user after the POST and auth checks.
         */
        private static class pHTTPRequest_Handler_Action_IncrPlay extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_IncrPlay() {
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                // check request method
                pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod( p_request );
                if ( i_reply!=null )
                    return i_reply;

                // check authorization
                i_reply = pMediaLibraryHTTPViewer.checkAuth( p_request );
                if ( i_reply!=null )
                    return i_reply;

                // incr play
                final pHTTPUserSession i_session =
                        pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession( p_request );
                // The session's username and false are passed to the document's playing method;
                // the document records the play.
                p_document.playing( i_session.getUsername(), false );

                // return status code to indicate success
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            /**
             * Play counting is not offered for playlists; null is returned.
             */
            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pPlaylist p_list ) throws Throwable {
                return null;
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                return null;
            }
        }

        /**
         * Stores the user's current playback position on a document, read from the time query
         * parameter.
         */
        private static class pHTTPRequest_Handler_Action_PlayUpdate extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_PlayUpdate() {
            }

            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                // check parameters
                if ( p_document==null )
                    return null;

                // check request method
                pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod( p_request );
                // Only POST requests may update the stored position.
                if ( i_reply!=null )
                    return i_reply;

                // check authorization
                i_reply = pMediaLibraryHTTPViewer.checkAuth( p_request );
                if ( i_reply!=null )
                    return i_reply;

                // update play
                final pHTTPUserSession i_session =
                        pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession( p_request );
                // When time is absent the default "0" is parsed, so a bare POST stores position
                // zero.
                final String i_time = p_request.getQueryParameter( "time", "0" );
                try {
                    // Only the whole-number part is parsed: for "125.75" the dot is at index 5, so
                    // characters 0 to 4 give 125. A dot at index 0 does not count as a cut, so the
                    // whole string is parsed.
                    final int i_dot = i_time.indexOf( '.' );
                    // parsePositiveLong reads the chosen range of the string in base 10; text it
                    // cannot parse ends in the NumberFormatException branch below.
                    final long i_ltime = pLongUtil.parsePositiveLong( i_time,
                                                                      0,
                                                                      i_dot>0 ? i_dot : i_time.length(),
                                                                      10 );
                    if ( pStaticTraceImpl.isDebugEnabled() )
                        pStaticTraceImpl.debug( "MediaLibraryHTTPViewer",
                                                "Playing update: ", pString.toString( i_ltime ) );
                    // The parsed position and true are passed with the session's username to
                    // playingUpdated, which stores the update.
                    p_document.playingUpdated( i_session.getUsername(),
                                               i_ltime, true );
                } catch ( final NumberFormatException ex ) {
                    // An unparsable time is only logged; nothing is stored, and the request still
                    // gets the 200 success reply.
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error( "MediaLibraryHTTPViewer",
                                                "Invalid time parameter: ", i_time );
                }

                // return status code to indicate success
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            /**
             * Position updates are not offered for playlists; null is returned.
             */
            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                                                 final pPlaylist p_list ) throws Throwable {
                return null;
            }

            /**
             * Position updates are not offered for groups of groups; null is returned.
             */
            @Override
            public pHTTPMessage_Response handle( final pHTTPMessage_Request p_request,
                                                 final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                 final pHTTPRequest_Handler_Play p_play ) throws Throwable {
                return null;
            }
        }

    }

    //##########################################################################
    // CLASS VARIABLES
    //##########################################################################

    /** The message handler for session data to be returned by the server.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

}
