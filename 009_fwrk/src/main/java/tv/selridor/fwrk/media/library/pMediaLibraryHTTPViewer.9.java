package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Serves a media library over HTTP: artwork images with optional scaled variants, and play
 * requests tied to per-user playback sessions.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    /**
     * Shared helpers for library handlers: reading request parameters, taking IDs out of URL paths
     * and building no-cache JSON responses.
     */
    abstract static class pHTTPRequest_Handler extends pAbstractHTTPRequestHandler implements pObject.pCanDispose
    {
        public static String getString(final pHTTPMessage_Request p_request,
                                       final String p_name,
                                       final String p_default)
        {
            // A null request yields the default instead of failing.
            return((p_request!=null)
                      ? p_request.getQueryParameter(p_name,p_default)
                      : p_default);
        }

        public static boolean getBodyBoolean(final pHTTPMessage_Request p_request,
                                             final String p_name,
                                             final boolean p_default)
        {
          // Reads the flag from the body's form parameters, not from the URL query. A null request
          // gives the default.
          return(pBooleanUtil.convertXMLvalue(((p_request!=null)
                                                  ? p_request.getBody_QueryParameter(p_name)
                                                  : null),
                                              p_default));
        }

        public static String getListIDFromURL(final String p_url_prefix,
                                              final String p_url)
        {
          // p_url must be non-null and non-empty, since its last character is read. A URL ending
          // in '/' never yields an ID.
          if ((p_url.startsWith(p_url_prefix)) && (p_url.charAt(p_url.length()-1)!='/'))
          {
            // i_data carries the tokenizer's position from one call to the next, so the calls must
            // stay in this order.
            final int[] i_data={0};
            String i_result;

              //SKIP FIRST SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //SKIP SECOND SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //GET LIST_ID
              i_result=pStringTokenizer.nextToken(p_url,'/',i_data);
              if (i_result==null) return(null);

              //REQUIRE A FURTHER SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

            // Only reached when a segment follows the list ID, so a URL that names a list and
            // nothing after it yields null.
            return(i_result);
          }

          return(null);
        }

        public static String getObjectIDFromURL(final String p_url_prefix,
                                                final String p_url)
        {
          // Same prefix and trailing-slash rules as getListIDFromURL. Unlike that method, nothing
          // is required after the object ID.
          if ((p_url.startsWith(p_url_prefix)) && (p_url.charAt(p_url.length()-1)!='/'))
          {
            final int[] i_data={0};
            String i_result;

              //SKIP FIRST SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //SKIP SECOND SEGMENT
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //SKIP LIST_ID
              if (pStringTokenizer.nextToken(p_url,'/',i_data)==null) return(null);

              //GET OBJECT_ID
              i_result=pStringTokenizer.nextToken(p_url,'/',i_data);
              if (i_result==null) return(null);

            return(i_result);
          }

          return(null);
        }

        public static String getLibraryIDFromURL(final pURIAndQueryParameters p_uri)
        {
          final String i_path=p_uri.getPath();

          // Only paths under "/rose/" carry a library ID. The query part is not looked at.
          if (i_path.startsWith("/rose/"))
          {
            final int[] i_data={0};
            String i_result;

              //SKIP /rose/
              if (pStringTokenizer.nextToken(i_path,'/',i_data)==null) return(null);

              //GET LIBRARY_ID
              i_result=pStringTokenizer.nextToken(i_path,'/',i_data);
              if (i_result==null) return(null);

              //REQUIRE A FURTHER SEGMENT
              if (pStringTokenizer.nextToken(i_path,'/',i_data)==null) return(null);

            // A path with no segment after the library ID yields null.
            return(i_result);
          }

          return(null);
        }

        public static String getListIDFromArtworkURL(final String p_url)
        {
          int i_pos;

            if (p_url.startsWith("//artwork/"))
            {
              // The search for the closing '/' starts after the prefix, so any match lies past it,
              // and -1 means no segment follows the list ID. Example: "/artwork/L1/obj.jpg" gives
              // "L1".
              i_pos=p_url.indexOf('/',"//artwork/".length());

              if (i_pos>0) return(p_url.substring("//artwork/".length(),i_pos));
            }

            if (p_url.startsWith("/artwork/"))
            {
              i_pos=p_url.indexOf('/',"/artwork/".length());

              if (i_pos>0) return(p_url.substring("/artwork/".length(),i_pos));
            }

          return(null);
        }

        public static String getListIDFromArtworkURL(final String p_url,
                                                     final int p_start,
                                                     final int p_end)
        {
          int i_pos,i_len;

            i_len="//artwork/".length();
            // Offsets are taken from p_start, so the path can still carry a handler prefix before
            // the artwork part.
            if (p_url.regionMatches(p_start,"//artwork/",0,i_len))
            {
              i_pos=p_url.indexOf('/',p_start+i_len);

              if (i_pos>0) return(p_url.substring(p_start+i_len,i_pos));
            }

            i_len="/artwork/".length();
            if (p_url.regionMatches(p_start,"/artwork/",0,i_len))
            {
              i_pos=p_url.indexOf('/',p_start+i_len);

              if (i_pos>0) return(p_url.substring(p_start+i_len,i_pos));
            }

          return(null);
        }

        public static String getObjectIDFromArtworkURL(final String p_url)
        {
          if ((p_url.startsWith("//artwork/")) || (p_url.startsWith("/artwork/")))
          {
          // The object ID is the text between the last '/' and the last '.', so
          // "/artwork/L1/obj.jpg" gives "obj". A URL with no '.' in it yields null.
          final int i_pos=p_url.lastIndexOf('/');

            if (i_pos>0)
            {
            final int i_ext=p_url.lastIndexOf('.');

              if (i_ext>0) return(p_url.substring(i_pos+1,i_ext));
            }
          }

          return(null);
        }

        public static String getObjectIDFromArtworkURL(final String p_url,
                                                       final int p_start)
        {
          if ((p_url.regionMatches(p_start,"//artwork/",0,"//artwork/".length()))
                 || (p_url.regionMatches(p_start,"/artwork/",0,"/artwork/".length())))
          {
          // Only the prefix check uses p_start. The last '/' and '.' are searched across the whole
          // string, so the object name is taken from its end.
          final int i_pos=p_url.lastIndexOf('/');

            if (i_pos>0)
            {
            final int i_ext=p_url.lastIndexOf('.');

              if (i_ext>0) return(p_url.substring(i_pos+1,i_ext));
            }
          }

          return(null);
        }

        protected static pHTTPMessage_Response return500(final pHTTPMessage_Request p_request,
                                                         final String p_message)
          throws Throwable
        {
        final pHTTPMessage_Response i_response=new pHTTPMessage_Response(500,p_message);

          // Error responses are marked no-cache so that clients and proxies do not keep a failure.
          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
          return(i_response);
        }

        public static pHTTPMessage_Response returnJSON(final int p_code,
                                                       final String p_status)
        {
        // The "while(1);" prefix makes the body loop forever if it is loaded as a script, so
        // clients must strip it before parsing the JSON.
        final pHTTPMessage_Response i_response=new pHTTPMessage_Response(p_code,p_status,"while(1);{}");

          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(),"application/json; charset=\"UTF-8\"");
          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
          return(i_response);
        }

        public static pHTTPMessage_Response returnJSON(final int p_code,
                                                       final pException ex)
        {
          String i_text=ex.getSafeText();
          // An exception without displayable text falls back to the standard 500 status text,
          // whatever p_code is.
          if (!pString.isValid(i_text)) i_text=pHTTPMessage_Response.RESPONSE_500.getStatus();
        final pHTTPMessage_Response i_response=new pHTTPMessage_Response(p_code,i_text,"while(1);{}");

          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(),"application/json; charset=\"UTF-8\"");
          i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
          return(i_response);
        }

        public static pHTTPMessage_Response returnJSON(final pHTTPMessage_Request p_request,
                                                       final CharSequence p_json)
           throws Throwable
        {
          return(returnJSON(p_request,p_json,null));
        }

        public static pHTTPMessage_Response returnJSON(final pHTTPMessage_Request p_request,
                                                       final CharSequence p_json,
                                                       final String p_statusID)
          throws Throwable
        {
        pHTTPRequestHandler_TextResponse i_response=null;

          // Null or empty JSON is answered with an empty object, which still carries the prefix.
          if ((p_json==null) || (p_json.length()<1))
          {
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            "while(1);{}",
                                                            System.currentTimeMillis());
          }
          else if (p_json instanceof StringBuilder)
          {
            // A StringBuilder is prefixed in place, so the caller's builder is changed. The check
            // keeps a second call from adding the prefix twice.
            if (((StringBuilder)p_json).indexOf("while(1);")!=0) ((StringBuilder)p_json).insert(0,"while(1);");
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            p_json.toString(),
                                                            System.currentTimeMillis());
          }
          else
          {
          String i_json=p_json.toString();

            // Other sequences are copied to a String, which leaves the caller's object unchanged.
            if (!i_json.startsWith("while(1);")) i_json="while(1);"+i_json;
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            i_json,
                                                            System.currentTimeMillis());
          }

          //SET STATUS 200 CACHE CONTROL HEADER
          i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");

          //SET STATUS ID (OPTIONAL)
          if (pString.isValid(p_statusID)) i_response.setHeaderValue(200,"x-status-id",p_statusID);

          return(i_response.handle(p_request));
        }

        /**
         * Builds the same prefixed body as returnJSON, but never sets the x-status-id header.
         */
        public static pHTTPMessage_Response returnUnprotectedJSON(final pHTTPMessage_Request p_request,
                                                                  final CharSequence p_json)
          throws Throwable
        {
        pHTTPRequestHandler_TextResponse i_response=null;

          if ((p_json==null) || (p_json.length()<1))
          {
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            "while(1);{}",
                                                            System.currentTimeMillis());
          }
          else if (p_json instanceof StringBuilder)
          {
            if (((StringBuilder)p_json).indexOf("while(1);")!=0) ((StringBuilder)p_json).insert(0,"while(1);");
            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            p_json.toString(),
                                                            System.currentTimeMillis());
          }
          else
          {
          final String i_json=p_json.toString();

            i_response=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",
                                                            (i_json.startsWith("while(1);") ? i_json : "while(1);"+i_json),
                                                            System.currentTimeMillis());
          }

          //SET STATUS 200 CACHE CONTROL HEADER
          i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");

          return(i_response.handle(p_request));
        }

        public static pHTTPMessage_Response returnUnprotectedJSON(final pHTTPMessage_Request p_request,
                                                                  final pHasBytes p_json)
          throws Throwable
        {
        // The byte variant sends the bytes as given, with no "while(1);" prefix added.
        final pHTTPRequestHandler_ByteResponse i_response=new pHTTPRequestHandler_ByteResponse("application/json; charset=\"UTF-8\"",
                                                                                               p_json.getBytes(pUseEncoding.CHARSET_UTF_8),
                                                                                               System.currentTimeMillis());
          //SET STATUS 200 CACHE CONTROL HEADER
          i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");

          return(i_response.handle(p_request));
        }
    }

    /**
     * Serves files from the library folder. Where one exists, a scaled or "c.jpg" variant is
     * served in place of the requested image.
     */
    private static class pHTTPRequest_Handler_Images extends pHTTPRequestHandler_FileResponse
    {
      private pMediaLibrary m_data_library;

        public pHTTPRequest_Handler_Images(final pMediaLibrary p_library,
                                           final String p_prefix)
        {
          // The library's folder is the file root for this handler's prefix.
          super(p_library.getFolder(),p_prefix);
          m_data_library=p_library;
        }

        @Override
        public void dispose()
        {
          // Drops the library reference so that a disposed handler no longer keeps the library
          // reachable.
          m_data_library=null;
          super.dispose();
        }

        public pMediaLibrary getMediaLibrary()
        {
          return(m_data_library);
        }

        @Override
        protected pHTTPMessage_Response handleImpl_File(final pHTTPMessage_Request p_request,
                                                        final File i_file,
                                                        final String i_type)
        {
        File i_scaled=null;

          //LOOK FOR SCALED IMAGE
          String i_sw=p_request.getQueryParameter("sw");

          if (pString.isValid(i_sw))
          {
          // Both sw and sh must parse to positive integers. Anything else gives -1 and skips the
          // thumbnail search.
          final int i_w=pIntegerUtil.parseInt(i_sw,0,i_sw.length(),10,-1);

            if (i_w>0)
            {
              i_sw=p_request.getQueryParameter("sh");

            int i_h=(pString.isValid(i_sw) ? pIntegerUtil.parseInt(i_sw,0,i_sw.length(),10,-1) : -1);

              if (i_h>0)
              {
              final boolean i_srt=pHTTPRequest_Handler.getBoolean(p_request,"srt",false);

                //IF srt IS SET USE THE LARGER SIDE AS HEIGHT
                if (i_srt) i_h=Math.max(i_w,i_h);

                //LOOK FOR THUMBNAIL SIZE
              final String i_name=i_file.getName();
              final StringBuilder i_basename=new StringBuilder();
              int i_len=0;

                // The loop does not stop at the first fit. Every size whose height is at least i_h
                // is tried, and a later size with an existing file replaces an earlier one.
                for(final pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES)
                {
                  if (i_h<=i_size.getHeight())
                  {
                    i_basename.setLength(0);
                    // The thumbnail name is the size's folder name followed by the image's base
                    // name. Example: for "photo.png" that folder name plus "photoc.jpg" is tried
                    // first, then plus "photo.jpg".
                    i_basename.append(i_size.getThumbFolderName());
                    pFilenameUtil.removeExtension(i_basename,i_name);

                    //REMOVE TRAILING c
                    i_len=i_basename.length();
                    // Stripping a trailing 'c' lets "photoc.png" and "photo.png" map to the same
                    // thumbnail names.
                    if (i_basename.charAt(i_len-1)=='c') i_basename.setLength(--i_len);

                    //TRY SUFFIX "c.jpg" FIRST, THEN ".jpg"
                    i_basename.append("c.jpg");

                  File i_img=new File(i_file.getParentFile(),i_basename.toString());

                    if (i_img.exists()) i_scaled=i_img;
                    else
                    {
                      // i_len holds the length before the suffix, so truncating to it swaps
                      // "c.jpg" for ".jpg".
                      i_basename.setLength(i_len);
                      i_basename.append(".jpg");
                      i_img=new File(i_file.getParentFile(),i_basename.toString());

                      if (i_img.exists()) i_scaled=i_img;
                    }
                  }
                }
              }
            }
          }

          //NO THUMBNAIL PASSED OR NOT AVAILABLE
          if (i_scaled==null)
          {
          // Without a usable thumbnail, a sibling "<base>c.jpg" is preferred over the file itself.
          // Here no trailing 'c' is stripped.
          final String i_name=i_file.getName();
          final StringBuilder i_basename=new StringBuilder(i_name.length());

            pFilenameUtil.removeExtension(i_basename,i_name);

            //TRY SUFFIX "c.jpg"
            i_basename.append("c.jpg");

          final File i_cfile=new File(i_file.getParentFile(),i_basename.toString());

            //USE IT IF IT EXISTS, OTHERWISE FALL BACK TO FILE
            if (i_cfile.exists()) i_scaled=i_cfile;
          }

          // i_type is passed through unchanged even when a JPEG variant is served.
          return(super.handleImpl_File(p_request,((i_scaled!=null) ? i_scaled : i_file),i_type));
        }

        /**
         * Tried in this order: a sibling "c.jpg" file, then the library's thumbnail for the
         * document, then the one for the group with the same IDs. The given file is returned when
         * none of these resolve.
         */
        protected File resolveMissingFile(final pHTTPMessage_Request p_request,
                                          final File i_file)
        {
        final String i_name=i_file.getName();
        final StringBuilder i_basename=new StringBuilder(i_name.length());

          //TRY FILE WITH SUFFIX "c.jpg"
          pFilenameUtil.removeExtension(i_basename,i_name);
          i_basename.append("c.jpg");

        final File i_cfile=new File(i_file.getParentFile(),i_basename.toString());

          if (i_cfile.exists()) return(i_cfile);

          //RESOLVE LIST ID FROM ARTWORK URL
        final int p_start=getURIPrefix().length();
        final String i_path=p_request.getPath();
        final String i_listid=pHTTPRequest_Handler.getListIDFromArtworkURL(i_path,p_start,i_path.length());

          if (pString.isValid(i_listid))
          {
            //RESOLVE OBJECT ID FROM ARTWORK URL
          final String i_objid=pHTTPRequest_Handler.getObjectIDFromArtworkURL(i_path,p_start);

            if (pString.isValid(i_objid))
            {
              //ASK LIBRARY FOR DOCUMENT THUMBNAIL
            pMediaLibrary.pMediaDocument i_doc=this.getMediaLibrary().getMediaDocumentByID(i_listid,i_objid);

              if (i_doc!=null)
              {
              final File i_resolved=this.getMediaLibrary().resolveMissingThumbnail(i_doc);

                if (i_resolved!=null) return(i_resolved);
              }

              //ASK LIBRARY FOR GROUP THUMBNAIL
            pMediaLibrary.pMediaDocumentGroup i_group=this.getMediaLibrary().getMediaDocumentGroupByID(i_listid,i_objid);

              if (i_group!=null)
              {
              final File i_resolved=this.getMediaLibrary().resolveMissingThumbnail(i_group);

                if (i_resolved!=null) return(i_resolved);
              }
            }
          }

        //FALL BACK TO ORIGINAL FILE
        return(i_file);
        }
    }

    /**
     * Answers play requests by finding the caller's playback session, either from an ID in the
     * path or from the x-playback-session-id header.
     */
    public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler
    {
      public static final int MODE_DEFAULT=0;
      public static final int MODE_LOCAL=1;
      public static final int MODE_FILE=2;
      public static final int MODE_IOS=3;
      public static final int MODE_WEB=4;

      public static final String X_PLAYBACK_SESSION_ID="x-playback-session-id";

      public static final String[] PLAY_QUERY_PARAMETERS={"vlcurl","mode","transcode","autoscale"};

      private static final pMediaUtil.METADATA_TYPE[] m_technical_types;

      private Pattern m_pattern_path;

        /**
         * p_url_prefix is compiled into the regex as given, so any metacharacters in it act as
         * regex syntax. The pattern takes "<prefix>play/<id>" with an optional rest that begins
         * with '/'.
         */
        public pHTTPRequest_Handler_Play(final pMediaLibraryHTTPViewer p_view,
                                         final String p_url_prefix,
                                         final pMediaLibrary p_library)
        {
          super(p_view,p_library);

          //COMPILE REGEX
          m_pattern_path=Pattern.compile(p_url_prefix+"play/([^/]*)(/.*){0,1}");

          //INSERT INTERNAL HANDLER
          this.addHandler(new pAbstractHTTPRequestHandler()
                          {
                            @Override
                            public pHTTPMessage_Response handleImpl(final pHTTPMessage_Request p_request)
                              throws Throwable
                            {
                              return(null);
                            }
                          }
                         );
        }

        public static pSessionList getSessionList(final pHTTPUserSession p_session_user)
        {
        // Play sessions are stored under "sessions.play" in the user session. A missing value, or
        // one of another type, yields null.
        final Object i_play_sessions=p_session_user.getValue("sessions.play");

          return(i_play_sessions instanceof pSessionList ? (pSessionList)i_play_sessions : null);
        }

        public static pSession getSession(final pHTTPUserSession p_session_user,
                                          final pMediaLibrary.pMediaDocument p_doc)
        {
        final pSessionList i_play_sessions=getSessionList(p_session_user);

          return(i_play_sessions!=null ? i_play_sessions.get(p_doc) : null);
        }

        public static pSession getSession(final pHTTPUserSession p_session_user,
                                          final File p_file)
        {
        final pSessionList i_play_sessions=getSessionList(p_session_user);

          return(i_play_sessions!=null ? i_play_sessions.get(p_file) : null);
        }

        public static pSession getSession(final pHTTPMessage_Request p_request,
                                          final String p_id)
        {
        // Depends on the static session handler being assigned before any request reaches this
        // point.
        final pHTTPUserSession i_session_user=pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
        final pSessionList i_play_sessions=getSessionList(i_session_user);

          return(i_play_sessions!=null ? i_play_sessions.get(p_id,null) : null);
        }

        public static pSession getSession(final pHTTPUserSession p_session_user,
                                          final String p_id)
        {
        final pSessionList i_play_sessions=getSessionList(p_session_user);

          return(i_play_sessions!=null ? i_play_sessions.get(p_id,null) : null);
        }

        public pMediaLibrary.pMediaDocument getMediaDocument(final pHTTPMessage_Request p_request,
                                                             final String p_playback_session_id)
        {
        // This key must match the one built in handleImpl. For the ID "abc" it is
        // "x-playback-session-id:abc".
        final String i_id=new StringBuilder(X_PLAYBACK_SESSION_ID).append(':').append(p_playback_session_id).toString();
        final pSession i_session=pHTTPRequest_Handler_Play.getSession(p_request,i_id);

          if (i_session==null) return(null);

        return(i_session.getFirstMediaDocument());
        }

        @Override
        public pHTTPMessage_Response handleImpl(final pHTTPMessage_Request p_request)
          throws Throwable
        {
        String i_id=null;
        String i_other="";

        final String i_path=p_request.getPath();
        final Matcher i_matcher=m_pattern_path.matcher(i_path);

          if (i_matcher.matches())
          {
            i_id=i_matcher.group(1);
            // group(2) is null when nothing follows the ID. IDs taken from the path are used as
            // keys without the header prefix.
            i_other=i_matcher.group(2);
          }
          else
          {
            i_id=p_request.getHeaderValue("x-playback-session-id");

            // A request with neither a matching path nor the header yields null.
            if (pString.isValid(i_id)==false) return(null);

            //MAKE COMBINED KEY
            i_id=new StringBuilder(X_PLAYBACK_SESSION_ID).append(':').append(i_id).toString();
          }

        //RESOLVE PLAY SESSION
        final pSession i_session=getSession(p_request,i_id);

          // An unknown session also yields null.
          if (i_session==null) return(null);

          //PLAYBACK ENDED
          if (pString.equals(i_other,"/ended"))
          {
          final pMediaTranscoder i_transcoder=i_session.getMediaTranscoder();

            // The manager is told that playback ended before the session drops the transcoder. A
            // session without a transcoder still gets a 200 reply.
            if (i_transcoder!=null)
            {
              //NOTIFY MANAGER
              i_transcoder.getManager().playEnded(i_transcoder);

              //FREE SESSION
              i_session.setMediaTranscoder(null);
            }

            return(handle(p_request,pHTTPMessage_Response.RESPONSE_200));
          }

        return(handle(p_request,i_id,i_session,i_other));
        }

        public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,
                                            final String p_id,
                                            final pSession p_session,
                                            final File p_file)
          throws Throwable
        {
          //TRANSCODE IF THE MIME TYPE IS NEITHER A PLAIN IMAGE TYPE NOR ACCEPTED BY THE CLIENT
        final String i_mime=pHTTPRequestHandler_FileResponse.getMimeType(p_file);

          // The file is converted to JPEG only when its type is not one of the listed image types
          // and the client's Accept weight for that type is zero.
          if ((pString.equals(i_mime,NO_TRANSCODING_MIME_IMAGE_TYPES)==false)
                 && (p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT).weight(i_mime)==0f))
          {
            //TRANSCODE TO JPEG IMAGE
          final pMediaTranscoder i_transcoder=pTranscoderManager.getDefaultInstance().getVideoTranscoder(p_file,QUERY_PARAMS_TRANSCODE_IMAGE);

            // The output is checked right after start. If the transcoder offers no output file, or
            // that file is missing, the original is served.
            i_transcoder.start();

            if (i_transcoder instanceof pHasOutputFile)
            {
            final File i_result=((pHasOutputFile)i_transcoder).getOutputFile();

              if ((i_result!=null) && (i_result.exists()) && (i_result.isFile()))
              {
                //SERVE TRANSCODED FILE
                return(new pHTTPRequestHandler_FileResponse(p_file,null).handleImpl(p_request,i_result,null));
              }
            }
          }

        //SERVE ORIGINAL FILE
        return(new pHTTPRequestHandler_FileResponse(p_file,null).handleImpl(p_request,p_file,null));
        }

        static
        {
        final ArrayList<pMediaUtil.METADATA_TYPE> i_types=new ArrayList<pMediaUtil.METADATA_TYPE>();

          //BUILD LIST OF TECHNICAL TYPES PLUS SOME SELECTED NON TECHNICAL TYPES
          for(final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
          {
            // The listed cases are always kept. The case marked as excluded is dropped even if it
            // is technical, and any other type is kept only when it is technical.
            switch($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()])
            {
              case 19:
              case 20:
                i_types.add(i_type);
              break;
              case 21:
                i_types.add(i_type);
              break;

              //EXCLUDED TYPE
              case 32:
              break;

              case 36:
                i_types.add(i_type);
              break;
              case 51:
              case 52:
                i_types.add(i_type);
              break;

              default:
              {
                //STORE ALL TECHNICAL TYPES
                if (i_type.isTechnical()) i_types.add(i_type);
              }
              break;
            }
          }

          //MAKE STATIC CONSTANT
          m_technical_types=i_types.toArray(pMediaUtil.METADATA_TYPE.OBJECT_EMPTY_ARRAY);
        }
    }

    public static final String[] NO_TRANSCODING_MIME_IMAGE_TYPES={"image/bmp",
                                                                  "image/gif",
                                                                  "image/jpeg",
                                                                  "image/png"};

    /**
     * Parameters for converting a file to a JPEG image, used when a client cannot take the file's
     * own type.
     */
    public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE=new pQueryParameters("type=img&format=jpg");


    /**
     * Must be set before getSession(request, id) runs, because that method reads it without a null
     * check.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
}
