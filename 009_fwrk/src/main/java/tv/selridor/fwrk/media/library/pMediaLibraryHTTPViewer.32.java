package tv.selridor.fwrk.media.library;

import java.awt.Dimension;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
    {
        private static abstract class pHTTPRequest_Handler_Action_Document
        {
            public pHTTPRequest_Handler_Action_Document() { }

            public abstract pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                String p_name,
                pMediaLibrary.pMediaDocument p_document) throws Throwable;
        }

        private static class pHTTPRequest_Handler_Action_CopyItem extends pHTTPRequest_Handler_Action_ManageItem
        {
            public pHTTPRequest_Handler_Action_CopyItem() { }
            protected boolean process(File p_source, File p_target) throws Throwable
            {
                pUnix.copyFile(p_source,p_target);
                return true;
            }
        }

        private static class pHTTPRequest_Handler_Action_GetArtworkImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetArtworkImages() { super("metadata.images"); }
        }

        private static class pHTTPRequest_Handler_Action_GetBackdropImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetBackdropImages() { super("metadata.backdrops"); }
        }

        private static class pHTTPRequest_Handler_Action_GetPosterImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetPosterImages() { super(new String []{"metadata.posters","metadata.season.posters"}); }
        }

        private static class pHTTPRequest_Handler_Action_GetSeasonBannerImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetSeasonBannerImages() { super("metadata.season.banners"); }
        }

        private static class pHTTPRequest_Handler_Action_GetContents extends pHTTPRequest_Handler_Action
        {
            private static class pFormat
            {
                private boolean m_flag_width;
                private boolean m_flag_height;
                private boolean m_flag_orientation_from_file;
                private StringBuilder m_data_builder;
                {
                    m_flag_width = true;
                    m_flag_height = true;
                    m_flag_orientation_from_file = false;
                    m_data_builder = new StringBuilder();
                }

                String i_file_metadata_width_propname = null;
                String i_file_metadata_height_propname = null;

                private void appendScaled(
                    pJSONObjectBuilder p_json,
                    String p_prefix,
                    Properties i_props,
                    Properties i_props_thumbs,
                    File i_file,
                    String i_name)
                {
                    String i_value = null;
                    p_json.addMember("uri",p_prefix,pURLEncoder.encode(i_name,pUseEncoding.CHARSET_UTF_8));
                    p_json.addMember("name",i_name);
                    p_json.addMember("size",i_file.length());
                    i_value = getMimeType(i_name);
                    if(!i_value.equals("image/jpeg")) p_json.addMember("mime",i_value);
                    p_json.addMember("lastModified",i_file.lastModified());
                    Dimension i_dim = null;
                    if(m_flag_width)
                    {
                        i_value = null;
                        if(i_props != null)
                        {
                            if(i_file_metadata_width_propname == null)
                            {
                                m_data_builder.setLength(0);
                                m_data_builder.append('(');
                                m_data_builder.append(i_name);
                                m_data_builder.append(").metadata.width");
                                i_file_metadata_width_propname = m_data_builder.toString();
                            }
                            i_value = i_props.getProperty(i_file_metadata_width_propname);
                        }
                        if(!pString.isValid(i_value))
                        {
                            m_data_builder.setLength(0);
                            m_data_builder.append('(');
                            m_data_builder.append(i_name);
                            m_data_builder.append(").metadata.owidth");
                            i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(m_data_builder.toString()) : null;
                        }
                        if(!pString.isValid(i_value) && (i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
                        {
                            i_value = pString.toString((int)i_dim.getWidth());
                        }
                        if(!pString.isValid(i_value)) i_value = "-1";
                        p_json.addJSONMember("width",i_value);
                    }
                    if(m_flag_height)
                    {
                        i_value = null;
                        if(i_props != null)
                        {
                            if(i_file_metadata_height_propname == null)
                            {
                                m_data_builder.setLength(0);
                                m_data_builder.append('(');
                                m_data_builder.append(i_name);
                                m_data_builder.append(").metadata.height");
                                i_file_metadata_height_propname = m_data_builder.toString();
                            }
                            i_value = i_props.getProperty(i_file_metadata_height_propname);
                        }
                        if(!pString.isValid(i_value))
                        {
                            m_data_builder.setLength(0);
                            m_data_builder.append('(');
                            m_data_builder.append(i_name);
                            m_data_builder.append(").metadata.oheight");
                            i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(m_data_builder.toString()) : null;
                        }
                        if(!pString.isValid(i_value))
                        {
                            if(i_dim != null) i_value = pString.toString((int)i_dim.getHeight());
                            else if((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
                                i_value = pString.toString((int)i_dim.getHeight());
                        }
                        if(!pString.isValid(i_value)) i_value = "-1";
                        p_json.addJSONMember("height",i_value);
                    }
                }

                public String getOrientation(File i_file,String i_name,Properties i_props,Properties i_props_thumbs)
                {
                    m_data_builder.setLength(0);
                    m_data_builder.append('(');
                    m_data_builder.append(i_name != null ? i_name : i_file.getName());
                    m_data_builder.append(").metadata.orientation.exif");
                    String i_metadata_propname = m_data_builder.toString();
                    String i_value = i_props != null ? i_props.getProperty(i_metadata_propname) : null;
                    if(!pString.isValid(i_value)) i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(i_metadata_propname) : null;
                    if(!pString.isValid(i_value) && m_flag_orientation_from_file && getOrientationFromFile())
                        i_value = pStringProviders.getDefaultInstance("metadata.orientation.exif",false).toString(i_file);
                    if(!pString.isValid(i_value)) return "1";
                    else return i_value;
                }

                public String getDateTaken(File i_file,String i_name,Properties i_props,Properties i_props_thumbs)
                {
                    m_data_builder.setLength(0);
                    m_data_builder.append('(');
                    m_data_builder.append(i_name != null ? i_name : i_file.getName());
                    m_data_builder.append(").metadata.release.date");
                    String i_metadata_propname = m_data_builder.toString();
                    String i_value = i_props != null ? i_props.getProperty(i_metadata_propname) : null;
                    if(!pString.isValid(i_value)) i_value = i_props_thumbs != null ? i_props_thumbs.getProperty(i_metadata_propname) : null;
                    if(pString.isValid(i_value))
                    {
                        Date i_date = getDateFormat_ImageMagik().parse(i_value);
                        if(i_date != null)
                            i_value = getDateFormat_JSON().format(i_date);
                    }
                    if(!pString.isValid(i_value)) i_value = pStringProviders.getDefaultInstance("metadata.release.date",false).toString(i_file);
                    if(!pString.isValid(i_value)) i_value = "-1";
                    return i_value;
                }
            }

            public pHTTPRequest_Handler_Action_GetContents() { }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                pJSONObjectBuilder i_result = new pJSONObjectBuilder(65536,"while(1);");
                if(!(p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media))
                {
                    if(p_group != null)
                    {
                        i_result.addArray("images");
                        pFormat i_format = null;
                        for(Object i_doc : p_group.getObjectList(p_group.getListComparator()))
                        {
                            if(!(i_doc instanceof pPictures_PictureFolder || i_doc instanceof pBooks_Media)) continue;
                            File[] i_sfiles = pMediaLibraryHTTPViewer.getPictureFolderContent(p_request,(pMediaLibrary.pMediaDocument)i_doc);
                            if(i_sfiles != null)
                            {
                                String i_play_url = pMediaLibraryHTTPViewer.createPlaySession(null,(pMediaLibrary.pMediaDocument)i_doc,i_session);
                                if(i_format == null)
                                {
                                    i_format = new pFormat(p_request);
                                    i_format.setOrientationFromFile(pHTTPRequest_Handler_View.getBoolean(p_request,"get_orientation",true));
                                }
                                i_format.appendFileList(i_result,p_group.getMediaLibrary(),new StringBuilder(String.valueOf(i_play_url)).append("/").toString(),i_sfiles);
                            }
                        }
                        i_result.closeArray();
                    }
                }
                else
                {
                    i_result.addArray("images");
                    File[] i_sfiles = pMediaLibraryHTTPViewer.getPictureFolderContent(p_request,p_document);
                    if(i_sfiles != null)
                    {
                        String i_play_url = pMediaLibraryHTTPViewer.createPlaySession(null,p_document,i_session);
                        boolean i_dates;
                        pFormat i_format = new pFormat(p_request);
                        i_format.setOrientationFromFile(pHTTPRequest_Handler_View.getBoolean(p_request,"get_orientation",true));
                        i_dates = i_format.appendFileList(i_result,p_document.getMediaLibrary(),new StringBuilder(String.valueOf(i_play_url)).append("/").toString(),i_sfiles);
                        i_result.closeArray();
                        if(i_dates) i_result.addMember("dates",true);
                    }
                    else
                    {
                        i_result.closeArray();
                        i_result.addMember("exists",false);
                    }
                }
                return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request,i_result);
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list) throws Throwable
            {
                return RESPONSE_JSON_200;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_200;
            }

            private static pHTTPRequest_Handler_Action_GetContents DEFAULT = null;

            public synchronized static pHTTPRequest_Handler_Action_GetContents getDefaultInstance()
            {
                if(DEFAULT == null) DEFAULT = new pHTTPRequest_Handler_Action_GetContents();
                return DEFAULT;
            }
        }


        private static class pHTTPRequest_Handler_Action_SetFile extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SetFile() { }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                {
                    pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request); // check auth
                    if(i_reply != null) return i_reply;
                }
                {
                    pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request); // check admin role
                    if(i_reply != null) return i_reply;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                String i_file = p_request.getQueryParameter("file");
                if(pString.isValid(i_file))
                {
                    pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().changeMetadata(
                        i_session.getUsername(),
                        new Object [] {p_document},
                        null,
                        new File(i_file),
                        pHTTPRequest_Handler_View.getBoolean(p_request,"rename-replace",false),
                        false
                        );
                    return pHTTPRequest_Handler.handle(p_request,i_task);
                }
                return RESPONSE_JSON_200;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }
        }


        private static class pHTTPRequest_Handler_Action_SetPosition extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SetPosition() { }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                {
                    pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request); // check auth
                    if(i_reply != null) return i_reply;
                }
                {
                    pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request); // check admin role
                    if(i_reply != null) return i_reply;
                }
                int i_old = pIntegerUtil.convert(p_request.getQueryParameter("old"),-1);
                int i_new = pIntegerUtil.convert(p_request.getQueryParameter("new"),-1);

                if(p_group instanceof pPlaylists_Playlist && ((pPlaylists_Playlist)p_group).setPosition(i_old,i_new))
                    return RESPONSE_JSON_200;
                else return RESPONSE_JSON_404;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroup p_group,
                pMediaLibrary.pMediaDocument p_document,
                pPlaylistFileListDocument i_list) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            public pHTTPMessage_Response handle(
                pHTTPMessage_Request p_request,
                pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }
        }

        private static HashMap<String,pHTTPRequest_Handler_Action> m_actions;

        private static HashMap<String,pHTTPRequest_Handler_Action_Document> m_actions_docs;

        private static final String [] AS;
        private static final String [] IDS;

        static
        {
            m_actions = new HashMap<String,pHTTPRequest_Handler_Action>();
            m_actions_docs = new HashMap<String,pHTTPRequest_Handler_Action_Document>();
            m_actions.put("contents",pHTTPRequest_Handler_Action_GetContents.getDefaultInstance());
            m_actions.put("create-folder",new pHTTPRequest_Handler_Action_CreateFolder());
            m_actions.put("copy",new pHTTPRequest_Handler_Action_Copy());
            m_actions.put("copy-item",new pHTTPRequest_Handler_Action_CopyItem());
            m_actions_docs.put("move-item",new pHTTPRequest_Handler_Action_MoveItem());
            m_actions.put("delete-item",new pHTTPRequest_Handler_Action_DeleteItem());
            m_actions.put("rename-item",new pHTTPRequest_Handler_Action_RenameItem());
            m_actions.put("reimport",new pHTTPRequest_Handler_Action_ReImport());
            m_actions.put("reimport-parent-folder",new pHTTPRequest_Handler_Action_ReImportParentFolder());
            m_actions.put("get-access",new pHTTPRequest_Handler_Action_GetAccess());
            m_actions.put("set-access",new pHTTPRequest_Handler_Action_SetAccess());
            m_actions.put("play",new pHTTPRequest_Handler_Action_Play());
            m_actions.put("reset-play",new pHTTPRequest_Handler_Action_ResetPlay());
            m_actions.put("incr-play",new pHTTPRequest_Handler_Action_IncrPlay());
            m_actions.put("play-update",new pHTTPRequest_Handler_Action_PlayUpdate());
            m_actions.put("add-to-playlist",new pHTTPRequest_Handler_Action_AddToPlaylist());
            m_actions.put("remove-from-playlist",new pHTTPRequest_Handler_Action_RemoveFromPlaylist());
            m_actions.put("delete",new pHTTPRequest_Handler_Action_Remove());
            m_actions.put("remove",new pHTTPRequest_Handler_Action_RemoveFromPlaylist());
            m_actions.put("rename",new pHTTPRequest_Handler_Action_Rename());
            m_actions.put("rename-parent-folder",new pHTTPRequest_Handler_Action_RenameParentFolder());
            m_actions.put("optimize",new pHTTPRequest_Handler_Action_Optimize());
            m_actions.put("optimize-file",new pHTTPRequest_Handler_Action_OptimizeFile());
            m_actions.put("add-picture",new pHTTPRequest_Handler_Action_AddPictures());
            m_actions.put("artworks",new pHTTPRequest_Handler_Action_GetArtworkImages());
            m_actions.put("set-artwork",new pHTTPRequest_Handler_Action_SetArtworkImage());
            m_actions.put("allartworks",new pHTTPRequest_Handler_Action_GetAllArtworksImages());
            m_actions.put("backdrops",new pHTTPRequest_Handler_Action_GetBackdropImages());
            m_actions.put("set-backdrop",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.BACKDROP));
            m_actions.put("posters",new pHTTPRequest_Handler_Action_GetPosterImages());
            m_actions.put("set-poster",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.POSTER));
            m_actions.put("season-banners",new pHTTPRequest_Handler_Action_GetSeasonBannerImages());
            m_actions.put("set-season-banner",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.BANNER));
            m_actions.put("set-image",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.IMAGE));
            m_actions.put("set-screenshot",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.SCREENSHOT));
            m_actions.put("set-position",new pHTTPRequest_Handler_Action_SetPosition());
            m_actions.put("find-metadata",new pHTTPRequest_Handler_Action_FindMetadata());
            m_actions.put("get-metadata",new pHTTPRequest_Handler_Action_GetMetadata());
            m_actions.put("set-metadata",new pHTTPRequest_Handler_Action_SetMetadata());
            m_actions.put("get-file",new pHTTPRequest_Handler_Action_GetFile());
            m_actions.put("set-file",new pHTTPRequest_Handler_Action_SetFile());
            m_actions.put("get-url",new pHTTPRequest_Handler_Action_GetURL());
            m_actions.put("get-trailers",new pHTTPRequest_Handler_Action_GetTrailers());
            m_actions.put("suggest-filename",new pHTTPRequest_Handler_Action_SuggestFilename());
            m_actions.put("save-as-playlist-file",new pHTTPRequest_Handler_Action_SaveAsPlaylistFile());
            m_actions.put("download",new pHTTPRequest_Handler_Action_Download());
            m_actions.put("download-url",new pHTTPRequest_Handler_Action_DownloadURL());
            m_actions.put("convert-to-mp4",new pHTTPRequest_Handler_Action_Convert());
            // precomputed parameter names "a0".."a999" and "id0".."id999"
            AS = new String[1000];
            IDS = new String[1000];
            for(int i=0;i<AS.length;i++)
            {
                AS[i] = new StringBuilder("a").append(i).toString();
                IDS[i] = new StringBuilder("id").append(i).toString();
            }
        }

        private String m_prefix;
        private String m_prefix_withid;
        private String m_id;
        private pHTTPRequest_Handler_Play m_handler_play;
        private Class<?> m_data_class;

        public pHTTPRequest_Handler_View(
            pMediaLibraryHTTPViewer p_view,
            String p_url_prefix,
            pMediaLibrary p_library,
            String p_id,
            pHTTPRequest_Handler_Play p_play,
            Class<?> p_class)
        {
            super(p_view,p_library);
            m_id = p_id;
            m_data_class = p_class;
            m_prefix = p_url_prefix;
            m_prefix_withid = new StringBuilder(String.valueOf(m_prefix)).append(p_id).append("/").toString();
            m_handler_play = p_play;

            addHandler(new pHTTPRequestHandler() {

                public boolean handle(Object p_object,pHTTPMessage_Request p_request) throws Throwable
                {
                    return false;
                }
           });
        }
    }
}
