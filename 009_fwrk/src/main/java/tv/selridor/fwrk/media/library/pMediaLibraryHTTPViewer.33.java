package tv.selridor.fwrk.media.library;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSimpleList;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    
///////////////////////////////////////////////////////////////////////////////  Data server
    
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
        private String m_id;
        private String m_prefix;
        private String m_prefix_withid;
		private pHTTPRequest_Handler_Play m_handler_play;
        
		static private class pHTTPCachedObject_Library extends pHTTPCachedObject
		{
            public pHTTPCachedObject_Library(pHTTPMessage_Request p_request, pMediaLibrary p_library)
			{
				super(p_request, p_library.getID());
			}
            @Override
			public Object getObject()
			{
				return pMediaLibrary.getLibraryByID(super.getObject().toString());
			}
		}
		private Class<?> m_data_class;
		@Override
		public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
		{
			String i_path=p_request.getPath();
			pHTTPUserSession i_session=m_data_server_handler_session.getUserSession(p_request);
			if(i_path.equals(m_prefix))
			{
				pHTTPMessage_Response i_response=accept(p_request, i_session, null, null);
				if(i_response!=null)
					return i_response;
				Object i_cached=null;
				pHTTPCachedObject i_key=new pHTTPCachedObject_Library(p_request, getMediaLibrary());
				pObjectCache i_cache=getCache(p_request);
				i_cached=i_cache.get(i_key);
				if(i_cached==null||i_cached==pObject.NULL)
				{
                    Object i_text=getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), (pSimpleList)null, (String)null, getVariables(p_request));
					i_cache.put(i_key, i_cached=new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text.toString(), System.currentTimeMillis()), i_text.toString().length());
				}
				return ((pHTTPRequestHandler)i_cached).handle(p_request);
			}
			if(i_path.equals(m_prefix_withid))
				return handleList(p_request, i_session);
			else if(i_path.startsWith(m_prefix_withid))
			{
				int i_start=m_prefix_withid.length();
                int i_pos=i_path.indexOf('/', i_start);
                String i_id=(i_pos>0?i_path.substring(i_start, i_pos):i_path.substring(i_start));
                String i_other=(i_pos>0?pString.selectValid(i_path, i_pos+1, i_path.length()):null);
                if(i_other==null||i_other.startsWith("file.m3u"))
				{
					if(i_id.equals("search"))
					{
                        String i_text=p_request.getQueryParameter("text");
						if(pString.isValid(i_text))
						{
							pString.pTextMatch i_m=new pString.pTextMatch(i_text, true);
							i_m.setSameCount(true);
							i_m.setSameWords(true);
							i_m.setPartial(true);
                            pSimpleList i_results=getMediaLibrary().search(i_m);
                            StringBuilder i_result=new StringBuilder("{\"library_id\":\"").append(getMediaLibrary().getID()).append("\",\"reply\":[");
                            int i=0;
                            Object[] i_objects=i_results.getObjectList();
                            int i_max=-1;
                            try { i_max=Integer.parseInt(p_request.getQueryParameter("max", "-1"), 10); } catch(NumberFormatException e) { }
							List<? extends Map<CharSequence,Object>> i_variables=getVariables(p_request);
                            for(Object i_object:i_objects)
							{
								if(!(i_object instanceof pMediaLibrary.pMediaLibrary_Object))
                                    continue;
                                if(!pTheaterView.getFilter(i_session, getMediaLibrary()).accept(i_object))
									continue;
                                if(i>0)
                                    i_result.append(',');
                                i_result.append(toJSON(p_request, (pMediaLibrary.pMediaLibrary_Object)i_object, i_variables));
                                i++;
                                if(i_max>0&&i==i_max)
                                    break;
                            }
                            i_result.append("]}");
                            return returnJSON(p_request, i_result.toString());
						}
					}
					if(m_data_class.equals(pMediaLibrary.pMediaDocumentGroupGroup.class))
					{
						pHTTPMessage_Response i_reply=handleMediaDocumentGroupGroup(p_request, i_session, i_id);
						if(i_reply!=null)
							return i_reply;
                    }
                    if(m_data_class.equals(pMediaLibrary.pMediaDocumentGroup.class))
                    {
                        pHTTPMessage_Response i_reply=handleMediaDocumentGroup(p_request, i_session, i_id);
                        if(i_reply!=null)
                            return i_reply;
                    }
                    String i_playback_session_id=p_request.getHeaderValue("x-playback-session-id");
                    if(pString.isValid(i_playback_session_id))
                    {
                        pMediaLibrary.pMediaDocument i_doc=m_handler_play.getMediaDocument(p_request, i_playback_session_id);
                        if(i_doc!=null)
                            return m_handler_play.handleImpl(p_request);
                    }
                    pMediaLibrary.pMediaDocument i_doc=getMediaLibrary().getMediaDocumentByID(m_id, i_id);
					if(i_doc!=null)
						return handle(p_request, i_session, i_doc);
                    if(getBoolean(p_request, "status", false))
                        return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary());
                }
                if(pString.equals(i_other, "play.mp3"))
                {
                    pMediaLibrary.pMediaDocument i_doc=getMediaLibrary().getMediaDocumentByID(m_id, i_id);
                    if(i_doc!=null)
					{
						pHTTPRequest_Handler_Play.pSession i_psession=pHTTPRequest_Handler_Play.createPlaySession(p_request, null, i_doc, i_session);
						if(i_id!=null)
							return new pHTTPRequestHandler_TemporaryRedirect(m_prefix+"play/"+i_psession.getID()+"/play.mp3").handle(p_request);
						return null;
					}
                }
			}
			if(p_request.getQueryParameter("action")!=null)
				return pHTTPMessage_Response.RESPONSE_404;
			return null;
		}
		private pHTTPMessage_Response handleMediaDocumentGroupGroup(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id) throws Throwable
		{
			if(i_id.equals("name:"))
				return null;
			if(getBoolean(p_request, "status", false))
				return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary());
			pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup=null;
			if(i_id.startsWith("name:"))
			{
                String i_name=null;
                if(i_id.equals("name:x"))
                    i_name=p_request.getQueryParameter("name");
                else
                    i_name=i_id.substring("name:".length());
                i_groupgroup=getMediaLibrary().getMediaDocumentGroupGroup(m_id, i_name);
                if(i_groupgroup==null)
                {
                    String i_username=p_request.getQueryParameter("user");
                    if(pString.isValid(i_username))
                    {
                        pFilter_Allow i_filter=getMediaLibrary().getFilterAllow(i_username);
                        if(i_name.equals(i_filter.getGroupKey().getName()))
                        {
                            i_filter.createGroupList();
                            i_groupgroup=i_filter.getGroupList();
                        }
                    }
                }
                if(i_groupgroup==null)
                {
                    String i_username=p_request.getQueryParameter("user");
                    if(pString.isValid(i_username))
                    {
                        pFilter_Deny i_filter=getMediaLibrary().getFilterDeny(i_username);
                        if(i_name.equals(i_filter.getGroupKey().getName()))
                        {
                            i_filter.createGroupList();
                            i_groupgroup=i_filter.getGroupList();
                        }
                    }
                }
                if(i_groupgroup!=null)
					return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_groupgroup.getID()+"/").handle(p_request);
			}
			else
                i_groupgroup=getMediaLibrary().getMediaDocumentGroupGroupByID(m_id, i_id);
			if(i_groupgroup!=null)
				return handle(p_request, i_session, i_groupgroup);
			return null;
		}
		private pHTTPMessage_Response handleMediaDocumentGroup(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id) throws Throwable
		{
			if(i_id.equals("name:"))
				return null;
			if(getBoolean(p_request, "status", false)&&getString(p_request, "convert-to-mp4", null)==null)
				return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary());
			pMediaLibrary.pMediaDocumentGroup i_group=null;
			if(i_id.startsWith("name:"))
			{
                String i_name=null;
				if(i_id.equals("name:x"))
					i_name=p_request.getQueryParameter("name");
				else
					i_name=i_id.substring("name:".length());
                pMediaLibrary.pGroupKey i_key=new pMediaLibrary.pGroupKey(getMediaLibrary(), i_name, "");
				i_group=getMediaLibrary().getMediaDocumentGroup(m_id, i_key);
				if(i_group==null)
				{
					String i_username=p_request.getQueryParameter("user");
					if(pString.isValid(i_username))
					{
						pFilter_Allow i_filter=getMediaLibrary().getFilterAllow(i_username);
						if(i_key.equals(i_filter.getGroupKey()))
						{
							i_filter.createDocumentList();
							i_group=i_filter.getDocumentList();
						}
						if(i_group==null)
						{
							pFilter_Deny i_dfilter=getMediaLibrary().getFilterDeny(i_username);
							if(i_key.equals(i_dfilter.getGroupKey()))
							{
								i_dfilter.createDocumentList();
								i_group=i_dfilter.getDocumentList();
							}
						}
						if(i_group==null&&i_name.equals(i_username+"\\Recently Played"))
						{
							pMediaLibrary.pMediaLibrary_ObjectList i_olist=getMediaLibrary().getObjectList("playlists.default");
							if(i_olist instanceof pPlaylists_Default)
								i_group=((pPlaylists_Default)i_olist).getRecentlyPlayed(i_username);
						}
                        if(i_group==null&&i_name.equals(i_username+"\\Continue Watching"))
                        {
                            pMediaLibrary.pMediaLibrary_ObjectList i_olist=getMediaLibrary().getObjectList("playlists.default");
                            if(i_olist instanceof pPlaylists_Default)
                                i_group=((pPlaylists_Default)i_olist).getContinueWatching(i_username);
                        }
                        if(i_group==null&&i_name.equals(i_username+"\\Recommended"))
                        {
                            pMediaLibrary.pMediaLibrary_ObjectList i_olist=getMediaLibrary().getObjectList("playlists.default");
                            if(i_olist instanceof pPlaylists_Default)
                                i_group=((pPlaylists_Default)i_olist).getRecommended(i_username);
                        }
                    }
				}
				if(i_group!=null)
                {
                    String i_start=p_request.getQueryParameter("start");
                    if(pString.isValid(i_start))
                        return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_group.getID()+"/?start="+i_start).handle(p_request);
                    return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_group.getID()+"/").handle(p_request);
                }
            }
			else if(i_id.equals("search"))
			{
				String i_artist=p_request.getQueryParameter("artist", "");
                String i_name=p_request.getQueryParameter("name");
                if(pString.isValid(i_name))
                {
                    i_group=getMediaLibrary().getMediaDocumentGroup(m_id, new pMediaLibrary.pGroupKey(getMediaLibrary(), i_name, i_artist.equals("Season ")?"":i_artist));
                    if(i_group!=null)
                    {
                        String i_start=p_request.getQueryParameter("start");
                        if(pString.isValid(i_start))
                            return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_group.getID()+"/?start="+i_start).handle(p_request);
                        return new pHTTPRequestHandler_TemporaryRedirect(m_prefix_withid+i_group.getID()+"/").handle(p_request);
                    }
                }
			}
			else
                i_group=getMediaLibrary().getMediaDocumentGroupByID(m_id, i_id);
			if(i_group!=null)
				return handle(p_request, i_session, i_group);
			return null;
		}
		private pHTTPMessage_Response handleNames(pHTTPMessage_Request p_request, pHTTPUserSession i_session) throws Throwable
		{
			Object i_cached=null;
			pHTTPCachedObject i_key=new pHTTPCachedObject_Key(getMediaLibrary(), p_request, i_session, getMediaLibrary().getObjectList(m_id));
			pObjectCache i_cache=getCache(p_request);
			i_cached=i_cache.get(i_key);
			if(i_cached==null||i_cached==pObject.NULL)
			{
				StringBuilder i_result=new StringBuilder("while(1);");
				i_result.append("{\"library_id\":\"").append(getMediaLibrary().getID()).append("\",\"reply\":[");
				int i=0;
				Object[] i_objs=getMediaLibrary().getList(m_id).getObjectList();
                String f=p_request.getQueryParameter("f");
                for(Object i_object:i_objs)
				{
					String i_name=null;
                    if(pString.isValid(f))
                        i_name=pStringProviders.getDefaultInstance(f, false).toString(i_object);
                    else if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
						i_name=((pMediaLibrary.pMediaDocumentGroup)i_object).getName();
					else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
						i_name=((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getName();
					if(i_name!=null)
					{
						if(i>0)
							i_result.append(',');
						i_result.append('\"');
						pJSON.appendJSON(i_result, i_name);
						i_result.append('\"');
						i++;
					}
				}
				i_result.append(']');
				if(m_id.endsWith(".tags"))
				{
					i_result.append(",\"genre\":[");
					i=0;
					for(Object i_object:i_objs)
					{
						String i_name=null;
						if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
							i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.genre"), null);
						else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
							i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.genre"), null);
						if(i>0)
							i_result.append(',');
						if(i_name!=null)
						{
							i_result.append('\"');
							pJSON.appendJSON(i_result, i_name);
							i_result.append('\"');
						}
						else
							i_result.append("null");
						i++;
					}
					i_result.append(']');
					i_result.append(",\"description\":[");
					i=0;
					for(Object i_object:i_objs)
					{
						String i_name=null;
						if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
							i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.description"), null);
						else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
							i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.description"), null);
						if(i>0)
							i_result.append(',');
						if(i_name!=null)
						{
							i_result.append('\"');
							pJSON.appendJSON(i_result, i_name);
							i_result.append('\"');
						}
						else
							i_result.append("null");
						i++;
					}
					i_result.append(']');
				}
				i_result.append('}');
				i_cache.put(i_key, i_cached=new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"", i_result.toString(), System.currentTimeMillis()), i_result.length());
			}
			return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
		}
		private void handleListObjectGenres(StringBuilder i_result, Object[] i_objects)
		{
            int i=0;
			for(Object i_object:i_objects)
			{
				String i_name=null;
				if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
					i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.genre"), null);
                else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
					i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.genre"), null);
				if(i>0)
					i_result.append(',');
				if(i_name!=null)
                {
                    i_result.append('\"');
                    pJSON.appendJSON(i_result, i_name);
                    i_result.append('\"');
                }
                else
                    i_result.append("null");
                i++;
            }
        }
        private void handleListObjectDescriptions(StringBuilder i_result, Object[] i_objects)
        {
            int i=0;
            for(Object i_object:i_objects)
            {
                String i_name=null;
                if(i_object instanceof pMediaLibrary.pMediaDocumentGroup)
                    i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.description"), null);
                else if(i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)
                    i_name=pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.description"), null);
                if(i>0)
                    i_result.append(',');
                if(i_name!=null)
                {
                    i_result.append('\"');
                    pJSON.appendJSON(i_result, i_name);
                    i_result.append('\"');
                }
                else
                    i_result.append("null");
                i++;
            }
        }
        private void handleListObjectNames(StringBuilder i_result, Object[] i_objects)
        {
            int i=0;
            for(Object i_object:i_objects)
            {
                if(!(i_object instanceof pMediaLibrary.pMediaLibrary_Object))
                    continue;
                if(i>0)
                    i_result.append(',');
                i_result.append('\"');
                pJSON.appendJSON(i_result, ((pMediaLibrary.pMediaLibrary_Object)i_object).getName());
                i_result.append('\"');
                i++;
            }
        }
    }
}
