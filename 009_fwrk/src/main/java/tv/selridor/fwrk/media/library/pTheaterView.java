package tv.selridor.fwrk.media.library;

import java.io.File;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pGroupPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Group;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pMusic_Genre;
import tv.selridor.fwrk.media.library.data.pPictures_Author;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_Model;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_ContinueWatching;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultFilter;
import tv.selridor.ptools.util.pDefaultSimpleList;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasNameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.xml.pXmlDocument;
import tv.selridor.xml.pXmlDocumentCache;
import tv.selridor.xml.pXmlDocumentLocation;
import tv.selridor.xml.pXmlToJava2;

/**
 * Builds HTML and text views of media library objects by running templates through pMyXmlToJava
 * with a chain of variable maps. The first map in the chain resolves template keys lazily and
 * caches what it computes.
 */
public class pTheaterView implements pObject.pCanDispose
{
  public static final String TRACE_PREFIX = "TheaterView";

  /**
   * Handler for "template:" URLs. It opens no connection; pMyXmlToJava fetches template content
   * through the caches by URL path.
   */
  private static class URLStreamHandler_Template extends URLStreamHandler
  {
    private static final URLStreamHandler_Template DEFAULT = new URLStreamHandler_Template();

    protected java.net.URLConnection openConnection(URL p_url) throws java.io.IOException
    {
      return null;
    }
  }

  /**
   * Returns a handler only for the "template" protocol. Returning null for any other protocol
   * leaves the JDK's built-in handlers in place.
   */
  public static class URLStreamHandlerFactory_Template implements URLStreamHandlerFactory, pCanRegister
  {
    private boolean m_flag_registered = false;

    public URLStreamHandler createURLStreamHandler(String p_protocol)
    {
      if("template".equals(p_protocol))
      {
        return URLStreamHandler_Template.DEFAULT;
      }
      else
      {
        return null;
      }
    }

    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call. The flag only guards repeat calls on this instance, so a second instance must
     * never register.
     */
    public void register()
    {
      if(!m_flag_registered)
      {
        URL.setURLStreamHandlerFactory(this);
        m_flag_registered = true;
      }
    }

    public void unregister()
    {
    }
// End of URLStreamHandlerFactory_Template
  }

  /**
   * Per-session, per-library visibility filter. It is built once from the session's
   * parental-control values and cached by getFilter, so later changes to those values only apply
   * after removeFilter or removeFilters.
   */
  private static class pFilter_MediaLibrary implements pFilter
  {
    private pRegisteredUser m_data_user;
    private pFilter m_data_filter_allow;
    private pFilter m_data_filter_deny;
    private pFilter m_data_filter_rated;
    private pFilter m_data_filter_clean;
    private pFilter m_data_filter_not_adult;
    private pFilter m_data_filter_rating;

    /**
     * Each optional filter stays null when its setting is off, and accept skips null filters.
     * PROP_MAX_RATING_SCORE is used only when PROP_HIDE_MAX_RATING_SCORE is set.
     */
    public pFilter_MediaLibrary(pHTTPUserSession p_session, pMediaLibrary p_library)
    {
      m_data_user = p_session.getRegisteredUser();
      if(p_library != null)
      {
        m_data_filter_allow = p_library.getFilterAllow(p_session.getUsername());
      }
      if(p_library != null)
      {
        m_data_filter_deny = p_library.getFilterDeny(p_session.getUsername());
      }
      if(pBooleanUtil.convert(p_session.getValue(pParentalControls.PROP_HIDE_UNRATED_VIDEOS.getName())))
      {
        m_data_filter_rated = pParentalControls.FILTER_RATED;
      }
      if(pBooleanUtil.convert(p_session.getValue(pParentalControls.PROP_HIDE_EXPLICIT_MEDIAS.getName())))
      {
        m_data_filter_clean = pParentalControls.FILTER_CLEAN;
      }
      if(pBooleanUtil.convert(p_session.getValue(pParentalControls.PROP_HIDE_ADULT_MEDIAS.getName())))
      {
        m_data_filter_not_adult = pParentalControls.FILTER_NOT_ADULT;
      }
      if(pBooleanUtil.convert(p_session.getValue(pParentalControls.PROP_HIDE_MAX_RATING_SCORE.getName())))
      {
        m_data_filter_rating = pParentalControls.pFilter_PC_RatingScore.getInstance(
            pIntegerUtil.convert(p_session.getValue(pParentalControls.PROP_MAX_RATING_SCORE.getName())));
      }
    }

    /**
     * Order matters. A null object passes, and another user's private object is rejected before
     * anything else. A match on the allow filter returns true at once, so the deny and parental
     * filters are never consulted for that object. Every remaining filter must accept for the
     * object to pass.
     */
    public boolean accept(Object p_doc)
    {
      if(p_doc == null)
      {
        return true;
      }
      if(p_doc instanceof pHasSimpleAccessControl)
      {
        if(pRegisteredUser.isPrivate((pHasSimpleAccessControl)p_doc, m_data_user))
        {
          return false;
        }
      }
      if(m_data_filter_allow != null)
      {
        if(m_data_filter_allow.accept(p_doc))
        {
          return true;
        }
      }
      if(m_data_filter_deny != null)
      {
        if(!m_data_filter_deny.accept(p_doc))
        {
          return false;
        }
      }
      if(m_data_filter_rated != null)
      {
        if(!m_data_filter_rated.accept(p_doc))
        {
          return false;
        }
      }
      if(m_data_filter_clean != null)
      {
        if(!m_data_filter_clean.accept(p_doc))
        {
          return false;
        }
      }
      if(m_data_filter_not_adult != null)
      {
        if(!m_data_filter_not_adult.accept(p_doc))
        {
          return false;
        }
      }
      if(m_data_filter_rating != null)
      {
        if(!m_data_filter_rating.accept(p_doc))
        {
          return false;
        }
      }
      return true;
    }
// pFilter
  }

  /**
   * When m_flag_cache is set, this transformer reads child templates, text files and properties
   * from the class-path caches by URL path instead of opening the URL.
   */
  private static class pMyXmlToJava extends pXmlToJava2
  {
    public pMyXmlToJava()
    {
      super(pStaticTraceImpl.getTracer());
    }

    /**
     * Adds a slash when the path lacks one, so "x.properties" and "/x.properties" both become
     * "resources/rose/en_us/x.properties".
     */
    protected void createChildPropertiesDocument(pXmlDocumentLocation p_parent,URL i_url,String i_location) throws java.io.IOException
    {
      if(m_flag_cache)
      {
        String i_path = i_url.getPath();
        addInternalVariable(m_data_cache_props.getProperties("resources/rose/en_us"+((i_path.charAt(0) != '/') ? "/" : "")+i_path));
      }
      else
      {
        super.createChildPropertiesDocument(p_parent,i_url,i_location);
      }
    }

    /**
     * Any failure is logged with its cause and rethrown as a bare IOException; the cause appears
     * only in the log.
     */
    protected pXmlDocumentLocation createChildXmlDocument(pXmlDocumentLocation p_parent,URL i_url) throws SAXException,java.io.IOException,ParserConfigurationException
    {
      if(m_flag_cache)
      {
        String i_name = i_url.getPath();
        try
        {
          return pTheaterView.getXmlTemplate(i_name,i_url);
        }
        catch(Exception ex)
        {
          if(pStaticTraceImpl.isErrorEnabled())
          {
            pStaticTraceImpl.error("XMLToJava","Failed to load template: ",i_name," (url: ",i_url.toString(),")",ex);
          }
          throw new java.io.IOException();
        }
      }
      else
      {
        return super.createChildXmlDocument(p_parent,i_url);
      }
    }

    /**
     * Missing text becomes an empty stream. getBytes() encodes with the platform default charset.
     */
    protected java.io.InputStream createChildDocument(pXmlDocumentLocation p_parent,URL i_url) throws SAXException,java.io.IOException,ParserConfigurationException
    {
      if(m_flag_cache)
      {
        String i_content = pTheaterView.getTextFileTemplate(i_url.getPath());
        return new java.io.ByteArrayInputStream(pString.selectValid(i_content,"").getBytes());
      }
      else
      {
        return super.createChildDocument(p_parent,i_url);
      }
    }

    protected CharSequence createChildTextDocument(pXmlDocumentLocation p_parent,URL i_url) throws SAXException,java.io.IOException,ParserConfigurationException
    {
      if(m_flag_cache)
      {
        return pString.selectValid(pTheaterView.getTextFileTemplate(i_url.getPath()),"");
      }
      else
      {
        return super.createChildTextDocument(p_parent,i_url);
      }
    }
// End of pMyXmlToJava
  }

  /**
   * Variable map for a whole library, used when a list view is rendered with a library. Computed
   * values are cached in the map itself; "session_" keys are read through on every lookup.
   */
  private class pHashMap_Library extends HashMap<CharSequence, Object>
  {
    private static final long serialVersionUID = -8902231967937189481L;
    private pMediaLibrary m_library;
    private pFilter m_data_filter;
    private pSubString m_data_substring;

    public pHashMap_Library(pMediaLibrary p_object,pFilter p_filter)
    {
      m_library = p_object;
      m_data_filter = p_filter;
    }

    /**
     * One scratch substring is reused for slicing keys, so it must never be stored as a map key.
     * The puts below use the original key's toString().
     */
    private pSubString getSubString()
    {
      if(m_data_substring == null)
      {
        m_data_substring = new pSubString("",0,0);
      }
      return m_data_substring;
    }

    public Object get(Object p_key)
    {
      Object i_value = super.get(p_key);
      if(i_value != null)
      {
        return i_value;
      }
      if(p_key.equals("metadata.id"))
      {
        i_value = m_library.getID();
        put("metadata.id",i_value);
        return i_value;
      }
      else if(p_key.equals("library.id"))
      {
        i_value = m_library.getID();
        put("library.id",i_value);
        return i_value;
      }
      else if(p_key.equals("metadata.name"))
      {
        i_value = m_library.getName();
        put("metadata.name",i_value);
        return i_value;
      }
      else if(p_key.equals("metadata.backdrop.url"))
      {
        i_value = getBackdropHTTPURL(m_library,m_library);
        put("metadata.backdrop.url",i_value);
        return i_value;
      }
      else if(p_key.equals("metadata.thumbnail.url"))
      {
        i_value = getThumbnailHTTPURL(m_handler_http_file_resources,m_library,m_library);
        put("metadata.thumbnail.url",i_value);
        return i_value;
      }
      else if(pSubString.startsWith(p_key,"session_"))
      {
        return m_library.getValue((CharSequence)p_key);
      }
      else if(pSubString.startsWith(p_key,"list.") && pSubString.endsWith(p_key,".count"))
      {
        // The ".count" and ".empty" forms look up the part of the key between "list." and the
        // suffix. They answer null until the "list." branch below has stored that list under its
        // ID.
        pSubString i_subkey = getSubString();
        i_subkey.initMiddle(p_key,"list.".length(),".count".length());
        List<Object> i_objs = (List<Object>)get(i_subkey);
        if(i_objs != null)
        {
          put(p_key.toString(),i_value = i_objs.size());
          return i_value;
        }
        else
        {
          return null;
        }
      }
      else if(pSubString.startsWith(p_key,"list.") && pSubString.endsWith(p_key,".empty"))
      {
        pSubString i_subkey = getSubString();
        i_subkey.initMiddle(p_key,"list.".length(),".empty".length());
        List<Object> i_objs = (List<Object>)get(i_subkey);
        if(i_objs != null)
        {
          put(p_key.toString(),i_value = (i_objs.size() == 0));
          return i_value;
        }
        else
        {
          return null;
        }
      }
      else if(pSubString.startsWith(p_key,"list."))
      {
        // Builds the filtered, sorted list for "list.<id>". A root group or root group-group for
        // the ID contributes itself and its children; otherwise the plain list is used. If the
        // filter rejects the list object, the empty list is stored.
        pSubString i_subkey = getSubString();
        i_subkey.init(p_key,"list.".length());
        pMediaLibrary.pMediaLibrary_ObjectList i_slist = m_library.getObjectList(i_subkey.toString());
        if(i_slist != null)
        {
          List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
          String i_id = i_slist.getID();
          if(i_slist != null && m_data_filter.accept(i_slist))
          {
            pFastListUnion i_list = new pFastListUnion();
            i_list.addFilter(m_data_filter);
            pMediaLibrary.pMediaDocumentGroup i_group_root = m_library.getRootGroup(i_id);
            pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = m_library.getRootGroupGroup(i_id);
            if(i_group_root != null)
            {
              i_list.addList(i_group_root);
              i_list.addList(i_group_root.getChildren());
            }
            else if(i_group_group_root != null)
            {
              i_list.addList(i_group_group_root);
              i_list.addList(i_group_group_root.getChildren());
            }
            else
            {
              i_list.addList(i_slist.getList());
            }
            i_objs = i_list.getObjectArrayList(m_library.getListComparator(i_id));
          }
          // The list is stored under its own ID, not under the requested key. The ".count" and
          // ".empty" branches read this entry, and a repeat of the same "list." key builds the
          // list again.
          put(i_id,i_objs);
          return i_objs;
        }
      }
      return null;
    }
// End of pHashMap_Library
  }

  /**
   * Variable map for a content rating that is the transformer's current object. Values are
   * computed on first use and cached.
   */
  private static class pHashMap_ContentRating extends HashMap<CharSequence, Object>
  {
    private static final long serialVersionUID = 1378337580213257996L;
    private pContentRating m_object;

    public pHashMap_ContentRating(pContentRating p_object)
    {
      m_object = p_object;
    }

    public Object get(Object p_key)
    {
      Object i_value = super.get(p_key);
      if(i_value != null)
      {
        return i_value;
      }
      if(p_key.equals("rating"))
      {
        i_value = m_object.getRATING();
        put("rating",i_value);
        return i_value;
      }
      else if(p_key.equals("metadata.description"))
      {
        i_value = m_object.getDescription();
        put("metadata.description",i_value);
        return i_value;
      }
      else if(p_key.equals("metadata.standard"))
      {
        i_value = m_object.getStandard();
        put("metadata.standard",i_value);
        return i_value;
      }
      else if(p_key.equals("metadata.score"))
      {
        i_value = m_object.getScore();
        put("metadata.score",i_value);
        return i_value;
      }
      return null;
    }
// End of pHashMap_ContentRating
  }

 /**
  * Interface for a resolver for metadata.
  */
  private interface pResolver extends pHasID
  {
    public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object p_object);
// pResolver
  }

  /**
   * Resolvers keyed by ID, filled by the static block below. Static initialisers run in textual
   * order, so this field must stay declared above that block. A second registration with the same
   * ID replaces the first.
   */
  private static HashMap<Object, pResolver> m_resolvers = new HashMap<>();

  /**
   * Resolver that only computes values; pHashMap.append returns false for its keys.
   */
  private abstract static class pDefaultResolver extends pDefaultHasID implements pResolver
  {
    public pDefaultResolver(String p_id)
    {
      super(p_id);
    }

    public abstract Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object p_object);

    public void register()
    {
      m_resolvers.put(getID(),this);
    }
// pDefaultResolver
  }

  /**
   * Resolver that can also write its value straight into an appendable. Only resolvers of this
   * type are used by pHashMap.append.
   */
  private abstract static class pDefaultResolver2 extends pDefaultHasID implements pResolver
  {
    public pDefaultResolver2(String p_id)
    {
      super(p_id);
    }

    public abstract Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object p_object);
    public abstract boolean append(pAppendable p_appendable,pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object p_object);

    public void register()
    {
      m_resolvers.put(getID(),this);
    }
// pDefaultResolver2
  }


  /**
   * Each resolver is created and registered under its ID. pHashMap.get consults these before its
   * prefix rules, so a key listed here never reaches the "metadata." or other prefix branches,
   * even when its resolver returns null.
   */
  static
  {
    new pDefaultResolver("metadata.has-audio")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if(p_object instanceof pMediaLibrary.pMediaDocument)
        {
          return ((pMediaLibrary.pMediaDocument)p_object).hasAudio();
        }
        return false;
      }
// pResolver->"metadata.has-audio"
    }
    .register();
    new pDefaultResolver("metadata.has-music")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if(p_object instanceof pMediaLibrary.pMediaDocument)
        {
          return ((pMediaLibrary.pMediaDocument)p_object).hasMusic();
        }
        return false;
      }
// pResolver->"metadata.has-music"
    }
    .register();
    new pDefaultResolver("metadata.has-video")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if(p_object instanceof pMediaLibrary.pMediaDocument)
        {
          return ((pMediaLibrary.pMediaDocument)p_object).getMetadata().hasVideo();
        }
        return false;
      }
// pResolver->"metadata.has-video"
    }
    .register();
    new pDefaultResolver("metadata.start-time")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if(p_object instanceof pMediaLibrary.pMediaDocument)
        {
          Object i_fragment = ((pMediaLibrary.pMediaDocument)p_object).getFragment();
          if(i_fragment instanceof pFragmentPosition)
          {
            return ((pFragmentPosition)i_fragment).getStartPosition();
          }
        }
        return null;
      }
// pResolver->"metadata.start-time"
    }
    .register();
    new pDefaultResolver("metadata.stop-time")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if(p_object instanceof pMediaLibrary.pMediaDocument)
        {
          Object i_fragment = ((pMediaLibrary.pMediaDocument)p_object).getFragment();
          if(i_fragment instanceof pFragmentPosition)
          {
            return ((pFragmentPosition)i_fragment).getEndPosition();
          }
        }
        return null;
      }
// pResolver->"metadata.stop-time"
    }
    .register();
    new pDefaultResolver("metadata.tv.content.rating")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pContentRating.getContentRating(m_object);
      }
// pResolver->"metadata.tv.content.rating"
    }
    .register();
    new pDefaultResolver("metadata.tv.content.rating.icon.url")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = pContentRating.getContentRating(m_object);
        return (i_value != null) ? ((pContentRating)i_value).getBigIconName() : null;
      }
// pResolver->"metadata.tv.content.rating.icon.url"
    }
    .register();
    new pDefaultResolver("metadata.tv.content.rating.description")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = pContentRating.getContentRating(m_object);
        return (i_value != null) ? ((pContentRating)i_value).getDescription() : null;
      }
// pResolver->"metadata.tv.content.rating.description"
    }
    .register();
    new pDefaultResolver("metadata.tv.content.rating.standard")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = pContentRating.getContentRating(m_object);
        return (i_value != null) ? ((pContentRating)i_value).getStandard() : null;
      }
// pResolver->"metadata.tv.content.rating.standard"
    }
    .register();
    new pDefaultResolver("metadata.tv.content.rating.rating")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = pContentRating.getContentRating(m_object);
        return (i_value != null) ? ((pContentRating)i_value).getRATING() : null;
      }
// pResolver->"metadata.tv.content.rating.rating"
    }
    .register();
    new pDefaultResolver("metadata.tv.content.rating.score")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = pContentRating.getContentRating(m_object);
        return (i_value != null) ? ((pContentRating)i_value).getScore() : null;
      }
// pResolver->"metadata.tv.content.rating.score"
    }
    .register();
    // For a group, the first media document among its values is used. Screen captures are the
    // "SC_*.jpg" files in an "=Html" folder beside the media file. The result is null when that
    // folder is missing or empty, and an empty list when it has files but none match.
    new pDefaultResolver("metadata.screencaps")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        File i_dfile;
        if(m_object instanceof pMediaLibrary.pMediaDocumentGroup)
        {
          for(Object i_obj : ((pMediaLibrary.pMediaDocumentGroup)m_object).values())
          {
            if(i_obj instanceof pMediaLibrary.pMediaDocument)
            {
              m_object = (pMediaLibrary.pMediaDocument)i_obj;
              break;
            }
          }
        }
        if(!(m_object instanceof pMediaLibrary.pMediaDocument))
        {
          return null;
        }
        File i_file = ((pMediaLibrary.pMediaDocument)m_object).getFile();
        if(i_file == null)
        {
          return null;
        }
        i_file = pFileUtil.resolveFile(i_file);
        if(i_file == null)
        {
          return null;
        }
        i_dfile = new File(i_file.getParentFile(),"=Html");
        File[] i_files = i_dfile.listFiles();
        if(i_files != null && i_files.length > 0)
        {
          ArrayList<File> i_result = new ArrayList<File>(i_files.length);
          for(File i_ffile : i_files)
          {
            if(i_ffile.getName().startsWith("SC_") && pFilenameUtil.extensionMatches(i_ffile.getName(),".jpg"))
            {
              i_result.add(i_ffile);
            }
          }
          return i_result;
        }
        return null;
      }
// pResolver->"metadata.screencaps"
    }
    .register();
    new pDefaultResolver("this")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance().toString(m_object);
      }
// pResolver->"this"
    }
    .register();
    new pDefaultResolver("metadata.backdrop")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return p_this.getBackdropURL(m_object);
      }
// pResolver->"metadata.backdrop"
    }
    .register();
    // For a movie, only the first entry of its ascending object list is described, and null comes
    // back when it has none. Other objects are described directly. The DVD and video resolution
    // resolvers below follow the same rule.
    new pDefaultResolver("metadata.bluray")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMovies_Movie)
        {
          for(Object i_object : ((pMovies_Movie)m_object).getObjectList(pMovies_Movie.COMPARATOR_ASCENDING))
          {
            return pStringProviders.getDefaultInstance("metadata.bluray",false).toString(i_object);
          }
          return null;
        }
        return pStringProviders.getDefaultInstance("metadata.bluray",false).toString(m_object);
      }
// pResolver->"metadata.bluray"
    }
    .register();
    new pDefaultResolver("metadata.dvd")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMovies_Movie)
        {
          for(Object i_object : ((pMovies_Movie)m_object).getObjectList(pMovies_Movie.COMPARATOR_ASCENDING))
          {
            return pStringProviders.getDefaultInstance("metadata.dvd",false).toString(i_object);
          }
          return null;
        }
        return pStringProviders.getDefaultInstance("metadata.dvd",false).toString(m_object);
      }
// pResolver->"metadata.dvd"
    }
    .register();
    new pDefaultResolver("metadata.video.fhd")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMovies_Movie)
        {
          for(Object i_object : ((pMovies_Movie)m_object).getObjectList(pMovies_Movie.COMPARATOR_ASCENDING))
          {
            return pStringProviders.getDefaultInstance("metadata.video.fhd",false).toString(i_object);
          }
          return null;
        }
        return pStringProviders.getDefaultInstance("metadata.video.fhd",false).toString(m_object);
      }
// pResolver->"metadata.video.fhd"
    }
    .register();
    new pDefaultResolver("metadata.video.hd")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMovies_Movie)
        {
          for(Object i_object : ((pMovies_Movie)m_object).getObjectList(pMovies_Movie.COMPARATOR_ASCENDING))
          {
            return pStringProviders.getDefaultInstance("metadata.video.hd",false).toString(i_object);
          }
          return null;
        }
        return pStringProviders.getDefaultInstance("metadata.video.hd",false).toString(m_object);
      }
// pResolver->"metadata.video.hd"
    }
    .register();
    new pDefaultResolver("metadata.id")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return (m_object instanceof pHasID) ? ((pHasID)m_object).getID() : null;
      }
// pResolver->"metadata.id"
    }
    .register();
    // Only the bare prefix resolves here, always to null. Longer "metadata.ids.<name>" keys have
    // no resolver and are parsed in pHashMap.get.
    new pDefaultResolver("metadata.ids.")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return null;
      }
// pResolver->"metadata.ids."
    }
    .register();
    new pDefaultResolver("async.metadata.ids.")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return null;
      }
// pResolver->"async.metadata.ids."
    }
    .register();
    // Returns the strings "true" and "false", not Booleans.
    new pDefaultResolver("is.group")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pBooks_Group)
        {
          return "true";
        }
        else if(m_object instanceof pPictures_Group)
        {
          return "true";
        }
        else if(m_object instanceof pMovies_Group)
        {
          return "true";
        }
        return "false";
      }
// pResolver->"is.group"
    }
    .register();
    new pDefaultResolver("metadata.lid")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMediaLibrary.pMediaLibrary_Object)
        {
          return m_object.getListID();
        }
        return null;
      }
// pResolver->"metadata.lid"
    }
    .register();
    new pDefaultResolver("metadata.parents")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pObjectProviders.getDefaultInstance("metadata.parents").toObject(m_object);
      }
// pResolver->"metadata.parents"
    }
    .register();
    new pDefaultResolver("metadata.provider")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance("metadata.provider",false).toString(m_object);
      }
// pResolver->"metadata.provider"
    }
    .register();
    new pDefaultResolver("metadata.backdrop.url")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return getResourceHTTPURL(m_object,m_object.getDefaultBackdropFile());
      }
// pResolver->"metadata.backdrop.url"
    }
    .register();
    // A non-empty stored "metadata.image.url" wins over the default image file.
    new pDefaultResolver("metadata.image.url")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        String i_url = pString.valueOf(m_object.getValue("metadata.image.url"),null);
        if(pString.isValid(i_url))
        {
          return i_url;
        }
        return getResourceHTTPURL(m_object,m_object.getDefaultImageFile());
      }
// pResolver->"metadata.image.url"
    }
    .register();
    new pDefaultResolver2("metadata.thumbnail.url")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return getThumbnailHTTPURL(p_this.m_handler_http_file_resources,m_object.getMediaLibrary(),m_object);
      }

      public boolean append(pAppendable p_appendable,pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return appendThumbnailHTTPURL(p_appendable,p_this.m_handler_http_file_resources,m_object.getMediaLibrary(),m_object);
      }
// pResolver->"metadata.thumbnail.url"
    }
    .register();
    new pDefaultResolver("metadata.poster.url")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return getResourceHTTPURL(m_object,m_object.getDefaultPosterFile());
      }
// pResolver->"metadata.poster.url"
    }
    .register();
    new pDefaultResolver("metadata.banner.url")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return getResourceHTTPURL(m_object,m_object.getDefaultBannerFile());
      }
// pResolver->"metadata.banner.url"
    }
    .register();
    // Needs m_data_user, because play counts are kept per user name. Objects that aren't documents
    // report "0".
    new pDefaultResolver("metadata.played.count")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMediaLibrary.pMediaDocument)
        {
          return pString.toString(((pMediaLibrary.pMediaDocument)m_object).getPlayCount(p_map.m_data_user.getName()));
        }
        return "0";
      }
// pResolver->"metadata.played.count"
    }
    .register();
    // Ratings are per user name and need m_data_user. Objects that are neither documents nor
    // groups give "".
    new pDefaultResolver("metadata.rating")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMediaLibrary.pMediaDocument)
        {
          return pUserRatings.canonicalize(((pMediaLibrary.pMediaDocument)m_object).getUserRating(p_map.m_data_user.getName()));
        }
        else if(m_object instanceof pMediaLibrary.pMediaDocumentGroup)
        {
          return pUserRatings.canonicalize(((pMediaLibrary.pMediaDocumentGroup)m_object).getUserRating(p_map.m_data_user.getName()));
        }
        return "";
      }
// pResolver->"metadata.rating"
    }
    .register();
    new pDefaultResolver("async.metadata.tv.content.rating")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        String i_rating = pStringProviders.getDefaultInstance("async.metadata.tv.content.rating",false).toString(m_object);
        if(i_rating != null)
        {
          pContentRating i_crating = pContentRating.getInstance(i_rating);
          if(i_crating != null)
          {
            return i_crating;
          }
        }
        return null;
      }
// pResolver->"async.metadata.tv.content.rating"
    }
    .register();
    new pDefaultResolver("metadata.groups")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMusic_Artist)
        {
          return pObjectProviders.getDefaultInstance("metadata.groups").toObject(m_object);
        }
        return null;
      }
// pResolver->"metadata.groups"
    }
    .register();
    new pDefaultResolver("metadata.members")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMusic_Artist)
        {
          return pObjectProviders.getDefaultInstance("metadata.members").toObject(m_object);
        }
        return null;
      }
// pResolver->"metadata.members"
    }
    .register();
    new pDefaultResolver("metadata.canAddPictures")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pPictures_PictureFolder)
        {
          File i_file = ((pPictures_PictureFolder)m_object).getResolvedFile();
          if(i_file != null && i_file.isDirectory())
          {
            return true;
          }
        }
        if(m_object instanceof pBooks_Media)
        {
          File i_file = ((pBooks_Media)m_object).getResolvedFile();
          if(i_file != null && i_file.isDirectory())
          {
            return true;
          }
        }
        return false;
      }
// pResolver->"metadata.canAddPictures"
    }
    .register();
    new pDefaultResolver("metadata.tvshow.description")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance(getID(),false).toString(m_object);
      }
// pResolver->"metadata.tvshow.description"
    }
    .register();
    new pDefaultResolver("metadata.adult")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance(getID(),false).toString(m_object);
      }
// pResolver->"metadata.adult"
    }
    .register();
    new pDefaultResolver("metadata.advisory")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance(getID(),false).toString(m_object);
      }
// pResolver->"metadata.advisory"
    }
    .register();
    new pDefaultResolver("metadata.library.genre")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance(getID(),false).toString(m_object);
      }
// pResolver->"metadata.library.genre"
    }
    .register();
    new pDefaultResolver("metadata.lang")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance(getID(),false).toString(m_object);
      }
// pResolver->"metadata.lang"
    }
    .register();
    new pDefaultResolver("metadata.lang.subtitles")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance(getID(),false).toString(m_object);
      }
// pResolver->"metadata.lang.subtitles"
    }
    .register();
    new pDefaultResolver("metadata.tv.season.name")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance(getID(),false).toString(m_object);
      }
// pResolver->"metadata.tv.season.name"
    }
    .register();
    new pDefaultResolver("metadata.year")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance(getID(),false).toString(m_object);
      }
// pResolver->"metadata.year"
    }
    .register();
    // The list ID with dots turned into underscores, e.g. "a.b.c" gives "a_b_c".
    new pDefaultResolver("metadata_lid")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return m_object.getListID().replace('.','_');
      }
// pResolver->"metadata_lid"
    }
    .register();
    new pDefaultResolver("own")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return (m_object instanceof pHasSimpleAccessControl) ?
            pRegisteredUser.isOwner((pHasSimpleAccessControl)m_object,p_map.m_data_user) :
              false;
      }
// pResolver->"own"
    }
    .register();
    new pDefaultResolver("canRename")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return m_object.userCanRename();
      }
// pResolver->"canRename"
    }
    .register();
    new pDefaultResolver("canRemove")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return m_object.userCanRemove();
      }
// pResolver->"canRemove"
    }
    .register();
    new pDefaultResolver("own-library")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pRegisteredUser.isOwner(m_object.getMediaLibrary(),p_map.m_data_user);
      }
// pResolver->"own-library"
    }
    .register();

    // Creates a play session for a document. The map caches the result, so one session serves
    // every use within a render.
    new pDefaultResolver("play")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if(m_object instanceof pMediaLibrary.pMediaDocument)
        {
          return pMediaLibraryHTTPViewer.createPlaySession(null,(pMediaLibrary.pMediaDocument)m_object,p_map.m_data_session);
        }
        return null;
      }
//     pResolver->"play"
    }
    .register();
    // Reads "play" through the map first, so the session made by that resolver is cached and
    // reused, and its basename goes into the JSON. Without a String session, a temporary one is
    // created for documents and "{}" is returned for anything else.
    new pDefaultResolver("play.json")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_id = p_map.get("play");
        if(i_id instanceof String)
        {
          return pMediaLibraryHTTPViewer.toJSONString(pFilenameUtil.basename(i_id.toString()),p_map.m_data_session);
        }
        if(m_object instanceof pMediaLibrary.pMediaDocument)
        {
          return pMediaLibraryHTTPViewer.createTempJSONPlaySession(null,(pMediaLibrary.pMediaDocument)m_object,p_map.m_data_session);
        }
        return "{}";
      }
//     pResolver->"play.json"
    }
    .register();
    new pDefaultResolver("user..fullname")
    {
      public Object get(pTheaterView p_this, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return null;
      }
// pResolver->"user..fullname"
    }
    .register();
    new pDefaultResolver("metadata.name")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance("metadata.name",false).toString(m_object);
      }
// pResolver->"metadata.name"
    }
    .register();
    new pDefaultResolver("metadata.library.owner")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance("metadata.library.owner",false).toString(m_object);
      }
// metadata.library.owner
    }
    .register();
    new pDefaultResolver("metadata.library.private")
    {
      public Object get(pTheaterView p_this,pHashMap p_map,pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance("metadata.library.private",false).toString(m_object);
      }
// metadata.library.private
    }
    .register();
// static
  }

 /** Map that resolves keys, specifically for the given transformer and object.
  */
  private class pHashMap extends HashMap<CharSequence, Object> implements pHasLastModified, pMapUtil.pCanAppendValues
  {
    private static final long serialVersionUID = -2314254082006920063L;
    private long m_last_modified = 0;
    private pMyXmlToJava m_transformer;
    private pMediaLibrary.pMediaLibrary_Object m_object_parent;
    private pMediaLibrary.pMediaLibrary_Object m_object;
    /**
     * Maps made by append for other current objects, keyed by object. They live for the whole
     * render.
     */
    private HashMap<Object, HashMap<CharSequence, Object>> m_data_children = new HashMap<Object, HashMap<CharSequence, Object>>();
    public pRegisteredUser m_data_user;
    public pHTTPUserSession m_data_session;
    public pMediaLibrary m_library;
    private pFilter m_data_filter;
    /**
     * One child map reused by get for the transformer's current object. It is cleared and
     * retargeted when that object changes, so values cached for one loop item are not served for
     * the next.
     */
    private pHashMap m_child;
    private pMediaLibrary.pMediaLibrary_Object m_child_ref;

    public pHashMap(pMyXmlToJava p_transformer,pMediaLibrary.pMediaLibrary_Object p_season,pFilter p_filter)
    {
      super(32);
      m_transformer = p_transformer;
      m_object = p_season;
      m_data_filter = p_filter;
    }

    public pHashMap(pMyXmlToJava p_transformer,pMediaLibrary.pMediaLibrary_Object p_parent,pMediaLibrary.pMediaLibrary_Object p_object,pFilter p_filter)
    {
      this(p_transformer,p_object,p_filter);
      m_object_parent = p_parent;
    }

    public long lastModified()
    {
      return m_last_modified;
    }

    public void updated()
    {
      m_last_modified = System.currentTimeMillis();
    }

    /**
     * The object's own library when there is an object; otherwise the library set by the list
     * view, which may be null.
     */
    public pMediaLibrary getMediaLibrary()
    {
      if(m_object != null)
      {
        return m_object.getMediaLibrary();
      }
      else
      {
        return m_library;
      }
    }

    private boolean metadataIsPrivate()
    {
      if(m_object instanceof pMediaLibrary.pMediaLibrary_Object)
      {
        return pRegisteredUser.isPrivate((pHasSimpleAccessControl)m_object,m_data_user);
      }
      return false;
    }

    public Object get(Object p_key)
    {
      // Keys starting with "action." always resolve against this map's own object, never against
      // the transformer's current object.
      if(!pSubString.startsWith(p_key,"action.") && m_transformer != null)
      {
        Object i_current = m_transformer.getCurrentUserObject();
        if(i_current instanceof pMediaLibrary.pMediaLibrary_Object && i_current != m_object)
        {
          if(m_child_ref == null)
          {
            m_child_ref = (pMediaLibrary.pMediaLibrary_Object)i_current;
            m_child = new pHashMap(m_transformer,m_object,(pMediaLibrary.pMediaLibrary_Object)i_current,m_data_filter);
            m_child.m_data_session = m_data_session;
            m_child.m_data_user = m_data_user;
          }
          else if(m_child_ref != ((pMediaLibrary.pMediaLibrary_Object)i_current))
          {
            m_child_ref = (pMediaLibrary.pMediaLibrary_Object)i_current;
            m_child.clear();
            m_child.m_object = (pMediaLibrary.pMediaLibrary_Object)i_current;
          }
          return m_child.get(p_key);
        }
        // A library or content rating as current object gets its own map from m_data_children,
        // created once per object.
        if(i_current instanceof pMediaLibrary && i_current != m_object)
        {
          HashMap<CharSequence,Object> i_map = m_data_children.get(i_current);
          if(i_map == null)
          {
            m_data_children.put(i_current,i_map = new pHashMap_Library((pMediaLibrary)i_current,m_data_filter));
          }
          return i_map.get(p_key);
        }
        if(i_current instanceof pContentRating && i_current != m_object)
        {
          HashMap<CharSequence,Object> i_map = m_data_children.get(i_current);
          if(i_map == null)
          {
            m_data_children.put(i_current,i_map = new pHashMap_ContentRating((pContentRating)i_current));
          }
          return i_map.get(p_key);
        }
        // "isString" lets a template test whether the current loop item is a plain string.
        if(i_current != m_object && i_current instanceof String && p_key.toString().equals("isString"))
        {
          return true;
        }
      }
      // The bare prefixes "async" and "metadata" resolve to nothing.
      if(p_key.equals("async"))
      {
        return null;
      }
      else if(p_key.equals("metadata"))
      {
        return null;
      }
      // Cache check. Keys stored with a null value aren't caught here, so they are recomputed
      // every time.
      Object i_value = super.get(p_key);
      if(i_value != null)
      {
        return i_value;
      }
      if(m_object != null && m_resolvers != null)
      {
        pResolver i_resolver = m_resolvers.get(p_key);
        if(i_resolver != null)
        {
          // Only non-null resolver results are cached. A null result returns at once and is worked
          // out again on the next lookup.
          i_value = i_resolver.get(pTheaterView.this,this,m_object);
          if(i_value != null)
          {
            put(i_resolver.getID(),i_value);
            return i_value;
          }
          return null;
        }
      }
      if(p_key.equals("metadata.is-private"))
      {
        i_value = metadataIsPrivate();
        put("metadata.is-private",i_value);
        return i_value;
      }
      if(pSubString.startsWith(p_key,"metadata.ids."))
      {
        if(m_object == null)
        {
          return null;
        }
        i_value = m_object.getValue("metadata.ids");
        String i_ids = pString.valueOf(i_value,null);
        if(pString.isValid(i_ids))
        {
          // Reads one entry from a list such as "a:12,b:34". For key "metadata.ids.b", i_klen is
          // 14 and i_plen is 13, so the entry name is 1 character long. Token "b:34" has i_tlen 4,
          // 1 < 4, and the character at start+1 is ':', so the value is "34".
          int i_klen = pSubString.length(p_key);
          int i_plen = "metadata.ids.".length();
          char i_sep = pStringList.getSeparator(i_ids,0,i_ids.length());
          int i_idlen = i_ids.length();
          // When the separator isn't a comma, the scan starts one character in, past the first
          // character of the list.
          int[] i_data = pStringTrimTokenizer.nextSubstringData(((i_sep != ',') ? 1 : 0),i_idlen);
          while(pStringTrimTokenizer.nextSubstring(i_ids,((i_sep != ',') ? 1 : 0),i_idlen,i_sep,i_data))
          {
            int i_tlen = i_data[2]-i_data[1];
            // A token matches only if it starts with the name from the key, is longer than that
            // name, and has ':' right after it. So "b" doesn't match "bb:1", and an entry "b" with
            // nothing after it is skipped.
            if(!pSubString.startsWith(i_ids,i_data[1],i_data[2],p_key,i_plen) || ((i_klen-i_plen) >= i_tlen) || (i_ids.charAt(i_data[1]+i_klen-i_plen) != ':'))
            {
              continue;
            }
            i_value = i_ids.substring(i_data[1]+i_klen-i_plen+1,i_data[2]);
            break;
          }
        }
        // The result is cached under the full key. A null stored here still misses at the cache
        // check above, so that key is worked out again on every lookup.
        put(p_key.toString(),i_value);
        return i_value;
      }
      // Same entry format as "metadata.ids.", read from the object's "async.metadata.ids" value.
      if(pSubString.startsWith(p_key,"async.metadata.ids."))
      {
        if(m_object == null)
        {
          return null;
        }
        i_value = m_object.getValue("async.metadata.ids");
        String i_ids = pString.valueOf(i_value,null);
        if(pString.isValid(i_ids))
        {
          int i_klen = pSubString.length(p_key);
          int i_plen = "async.metadata.ids.".length();
          char i_sep = pStringList.getSeparator(i_ids,0,i_ids.length());
          int i_idlen = i_ids.length();
          int[] i_data = pStringTrimTokenizer.nextSubstringData(((i_sep != ',') ? 1 : 0),i_idlen);
          while(pStringTrimTokenizer.nextSubstring(i_ids,((i_sep != ',') ? 1 : 0),i_idlen,i_sep,i_data))
          {
            int i_tlen = i_data[2]-i_data[1];
            if(!pSubString.startsWith(i_ids,i_data[1],i_data[2],p_key,i_plen) || ((i_klen-i_plen) >= i_tlen) || (i_ids.charAt(i_data[1]+i_klen-i_plen) != ':'))
            {
              continue;
            }
            i_value = i_ids.substring(i_data[1]+i_klen-i_plen+1,i_data[2]);
            break;
          }
        }
        put(p_key.toString(),i_value);
        return i_value;
      }
      if(pSubString.startsWith(p_key,"async."))
      {
        if(m_object == null)
        {
          return null;
        }
        // With a provider for the key, the value is cached under the provider's ID; otherwise it
        // is cached under the key itself.
        pStringProviders.pMainStringProvider<Object> i_provider = pStringProviders.getDefaultInstance((CharSequence)p_key,false);
        if(i_provider != null)
        {
          put(i_provider.getID(),i_value = m_object.getValue((CharSequence)p_key));
        }
        else
        {
          String i_skey = p_key.toString();
          i_value = m_object.getValue(i_skey);
          put(i_skey,i_value);
        }
        return i_value;
      }
      // "id:<list>.<name>" splits at the last dot after the prefix, so the list ID may contain
      // dots but the name may not. "id:music.artists.X" looks up group-group "X" in
      // "music.artists" and returns its ID. A key with no dot caches null.
      if(pSubString.startsWith(p_key,"id:"))
      {
        if(m_object == null)
        {
          return null;
        }
        String i_skey = p_key.toString();
        int i_pos = pStringUtil.lastIndexOf(i_skey,"id:".length(),i_skey.length(),'.');
        if(i_pos > 0)
        {
          i_value = m_object.getMediaLibrary().getMediaDocumentGroupGroup(i_skey.substring("id:".length(),i_pos),i_skey.substring(i_pos+1));
          if(i_value != null)
          {
            i_value = ((pHasID)i_value).getID();
          }
        }
        put(i_skey,i_value);
        return i_value;
      }
      else if(pSubString.startsWith(p_key,"list."))
      {
        String i_skey = p_key.toString();
        put(i_skey,i_value = getList(i_skey.substring("list.".length())));
        return i_value;
      }
      if(pSubString.startsWith(p_key,"metadata."))
      {
        if(m_object == null)
        {
          return null;
        }
        pMediaUtil.METADATA_TYPE i_type = pMediaUtil.METADATA_TYPE.getType((CharSequence)p_key);
        if(i_type != null)
        {
          // String types prefer the value stored on the object and fall back to the type's
          // provider. Listable types are turned into display form, with "" for null.
          if(i_type.getValueClass().equals(String.class))
          {
            String i_svalue = null;
            i_svalue = pString.valueOf(m_object.getValue(i_type.getID()),null);
            if(!pString.isValid(i_svalue))
            {
              i_svalue = i_type.getProvider().toString(m_object);
            }
            if(i_type.canBeListed())
            {
              i_value = ((i_svalue != null) ? pStringList.toDisplayString(i_svalue) : "");
            }
            else
            {
              i_value = i_svalue;
            }
          }
          else
          {
            // Other types go through the object provider and then the default string provider,
            // giving "" when the object provider returns null.
            i_value = i_type.getObjectProvider().toObject(m_object);
            if(i_value != null)
            {
              i_value = pStringProviders.getDefaultInstance().toString(i_value);
            }
            else
            {
              i_value = "";
            }
          }
          // Cached under the type's ID, not under the requested key.
          put(i_type.getID(),i_value);
          return i_value;
        }
        else
        {
          // Unknown metadata keys use a string provider registered for the key, if any. Without
          // one the result is null and nothing is cached.
          pStringProviders.pMainStringProvider<Object> i_provider = pStringProviders.getDefaultInstance((CharSequence)p_key,false);
          if(i_provider != null)
          {
            put(i_provider.getID(),i_value = i_provider.toString(m_object));
          }
          return i_value;
        }
      }
      else if(pSubString.startsWith(p_key,"pres."))
      {
        if(m_object == null)
        {
          return null;
        }
        String i_skey = p_key.toString();
        String i_svalue = Objects.toString(m_object.getValue(i_skey),null);
        i_value = i_svalue;
        put(i_skey,i_value);
        return i_value;
      }
      else if(pSubString.startsWith(p_key,"library."))
      {
        pMediaLibrary i_library = getMediaLibrary();
        if(i_library != null)
        {
          String i_skey = p_key.toString();
          if(i_skey.equals("library.id"))
          {
            i_value = i_library.getID();
            put(i_skey,i_value);
            return i_value;
          }
          // "library.list.(<id>).nonempty", ".empty" and ".count" report on the library's list
          // <id>. A missing list gives false for all three; otherwise count is the size as a
          // string.
          Matcher i_matcher = PATTERN_LIST_NON_EMPTY.matcher(i_skey);
          if(i_matcher.matches())
          {
            i_value = false;
            String i_lid = i_matcher.group(1);
            pSimpleList i_list = i_library.getList(i_lid);
            if(i_list != null)
            {
              if(i_list.size() > 0)
              {
                i_value = true;
              }
            }
            put(i_skey,i_value);
            return i_value;
          }
          i_matcher = PATTERN_LIST_EMPTY.matcher(i_skey);
          if(i_matcher.matches())
          {
            i_value = false;
            String i_lid = i_matcher.group(1);
            pSimpleList i_list = i_library.getList(i_lid);
            if(i_list != null)
            {
              if(i_list.size() == 0)
              {
                i_value = true;
              }
            }
            put(i_skey,i_value);
            return i_value;
          }
          i_matcher = PATTERN_LIST_COUNT.matcher(i_skey);
          if(i_matcher.matches())
          {
            i_value = false;
            String i_lid = i_matcher.group(1);
            pSimpleList i_list = i_library.getList(i_lid);
            if(i_list != null)
            {
              i_value = pString.toString(i_list.size());
            }
            put(i_skey,i_value);
            return i_value;
          }
          // Any other "library." key tries a registered boolean config property first, then the
          // library's user properties.
          i_value = getLibraryProperty(i_skey);
          put(i_skey,i_value);
          return i_value;
        }
      }
      else if(pSubString.startsWith(p_key,"user.") && pSubString.endsWith(p_key,".fullname"))
      {
        if(m_data_session != null)
        {
          Object i_mgr = m_data_session.getRegisteredUser().getManager();
          if(i_mgr instanceof pRegisteredUserManager)
          {
            // The user name is the text between "user." and ".fullname". This needs a registered
            // user on the session.
            pRegisteredUser i_user = ((pRegisteredUserManager)i_mgr).getUser((CharSequence)p_key,"user.".length(),((CharSequence)p_key).length()-".fullname".length());
            if(i_user != null)
            {
              i_value = i_user.getFullName();
            }
          }
        }
        put(p_key.toString(),i_value);
        return i_value;
      }
      else if(p_key.equals("session_t_0"))
      {
        // The last-modified time of the library's default thumbnail; File.lastModified gives 0 for
        // a missing file. The backdrop key below works the same way.
        if(m_object != null)
        {
          i_value = m_object.getMediaLibrary().getDefaultThumbnailFile().lastModified();
        }
        else if(m_library != null)
        {
          i_value = m_library.getDefaultThumbnailFile().lastModified();
        }
        put("session_t_0",i_value);
        return i_value;
      }
      else if(p_key.equals("session_b_0"))
      {
        if(m_object != null)
        {
          i_value = m_object.getMediaLibrary().getDefaultBackdropFile().lastModified();
        }
        else if(m_library != null)
        {
          i_value = m_library.getDefaultBackdropFile().lastModified();
        }
        put("session_b_0",i_value);
        return i_value;
      }
      else
      {
        // Other "session_" keys read the current object's library value and are cached.
        if(pSubString.startsWith(p_key,"session_"))
        {
          String i_skey = p_key.toString();
          if(m_object != null)
          {
            i_value = m_object.getMediaLibrary().getValue(i_skey);
          }
          put(i_skey.toString(),i_value);
          return i_value;
        }
      }
      return null;
    }

    /**
     * Writes the value for p_key into p_appendable instead of returning it. Returns false when
     * nothing was written and no append-capable resolver handles the key. A library or content
     * rating as current object always gives false here.
     */
    public boolean append(pAppendable p_appendable,Object p_key)
    {
      if(!pSubString.startsWith(p_key,"action.") && m_transformer != null)
      {
        Object i_current = m_transformer.getCurrentUserObject();
        if(i_current instanceof pMediaLibrary.pMediaLibrary_Object && i_current != m_object)
        {
          // Unlike get, each distinct current object keeps its own child map for the rest of the
          // render, and session and user are copied onto it on every call.
          HashMap<CharSequence,Object> i_map = m_data_children.get(i_current);
          if(i_map == null)
          {
            m_data_children.put(i_current,i_map = new pHashMap(m_transformer,m_object,(pMediaLibrary.pMediaLibrary_Object)i_current,m_data_filter));
          }
          ((pHashMap)i_map).m_data_session = m_data_session;
          ((pHashMap)i_map).m_data_user = m_data_user;
          return ((pHashMap)i_map).append(p_appendable,p_key);
        }
        if(i_current instanceof pMediaLibrary && i_current != m_object)
        {
          return false;
        }
        if(i_current instanceof pContentRating && i_current != m_object)
        {
          return false;
        }
        if(i_current != m_object && i_current instanceof String && p_key.toString().equals("isString"))
        {
          p_appendable.append("true");
          return true;
        }
      }
      if(p_key.equals("async"))
      {
        return true;
      }
      else if(p_key.equals("metadata"))
      {
        return true;
      }
      Object i_value = super.get(p_key);
      if(i_value != null)
      {
        p_appendable.append(i_value.toString());
        return true;
      }
      if(m_object != null && m_resolvers != null)
      {
        pResolver i_resolver = m_resolvers.get(p_key);
        if(i_resolver instanceof pDefaultResolver2)
        {
          return ((pDefaultResolver2)i_resolver).append(p_appendable,pTheaterView.this,this,m_object);
        }
        return false;
      }
      return false;
    }

    /**
     * Boolean properties registered in the library config win over the user properties.
     */
    private Object getLibraryProperty(String i_skey)
    {
      pMediaLibrary i_library = getMediaLibrary();
      if(i_library != null)
      {
        pConfigHandler i_config = i_library.getConfigHandler();
        pConfigHandler.pConfigPropertyQuery.pConfigBooleanPropertyQuery i_boolean = i_config.getBooleanRegisteredProperty(i_skey);
        if(i_boolean != null)
        {
          return i_config.getBoolean(i_boolean.getBooleanProperty(),i_boolean.getParameters());
        }
        return i_library.getUserProperties().getProperty(i_skey);
      }
      return null;
    }

    /**
     * The key is "<list id>" or "<list id>:sort=<type>,des:<type>". Each sort token names a
     * METADATA_TYPE, and "des:" makes it descending. A bare "des:" is skipped, unknown types are
     * ignored, and when no token is usable no comparator is passed.
     */
    private Object getList(String i_skey)
    {
      pFastListUnion i_list = new pFastListUnion();
      addFilters(m_data_session,getMediaLibrary(),i_list);
      pComparator i_comparator = null;
      String m_id = i_skey;
      int i_pos = m_id.indexOf(':');

      // The key splits at the first colon, so a list ID containing ':' can't be used here. Since
      // i_pos must be > 0, a key starting with ':' is taken whole as the list ID.
      if(i_pos > 0)
      {
        pQueryParameters i_params = new pQueryParameters(m_id.substring(i_pos+1));
        m_id = m_id.substring(0,i_pos);
        String i_param_sort = i_params.getQueryParameter("sort");

        if(pString.isValid(i_param_sort))
        {
          i_comparator = new pComparator();
          int[] i_data = pStringTrimTokenizer.nextSubstringData();
          while(pStringTrimTokenizer.nextSubstring(i_param_sort,',',i_data))
          {
            boolean i_ascending = true;
            if(pString.startsWith(i_param_sort,i_data[1],i_data[2],"des:"))
            {
              if((i_data[2]-i_data[1]) == "des:".length())
              {
                continue;
              }
              i_ascending = false;
              i_data[1] += "des:".length();
            }
            pMediaUtil.METADATA_TYPE i_type = pMediaUtil.METADATA_TYPE.getType(i_param_sort,i_data[1],i_data[2]);
            if(i_type != null)
            {
              i_comparator.add(i_type.getComparator(i_ascending));
            }
          }
          if(i_comparator.size() < 1)
          {
            i_comparator = null;
          }
        }
        i_list.addList(getMediaLibrary().getList(m_id));
      }
      else
      {
        i_list.addList(getMediaLibrary().getList(m_id));
      }
      return i_list.getObjectArrayList(i_comparator);
    }
// End of pHashMap
  }

  private static final Pattern PATTERN_LIST_NON_EMPTY = Pattern.compile("library\\.list\\.\\((.+)\\)\\.nonempty");
  private static final Pattern PATTERN_LIST_EMPTY = Pattern.compile("library\\.list\\.\\((.+)\\)\\.empty");
  private static final Pattern PATTERN_LIST_COUNT = Pattern.compile("library\\.list\\.\\((.+)\\)\\.count");
  /**
   * Must be assigned before the static block below builds DEFAULT, because the constructor reads
   * it.
   */
  private static String m_data_template = "html";

  private static File m_data_folder;

  private static pXmlDocumentCache m_cache_xml;

  private pHTTPRequestHandler_FileResponse m_handler_http_files;

  private pHTTPRequestHandler_FileResponse m_handler_http_file_resources;

  private static pObjectCache.pObjectCache_TextResources m_data_cache_text;
  private static pObjectCache.pObjectCache_PropertyResources m_data_cache_props;

  public static pTheaterView DEFAULT;

  /**
   * Makes pMyXmlToJava and getXmlTemplate take cached class-path templates instead of files on
   * disk.
   */
  private static boolean m_flag_cache = true;

  public pHTTPRequestHandler_FileResponse getResourceFileHandler()
  {
    return m_handler_http_file_resources;
  }

  /**
   * Runs after the field initialisers above it, so the caches exist before DEFAULT is built.
   * Obsolete XML documents are kept in the cache.
   */
  static
  {
    m_cache_xml = new pXmlDocumentCache("theater.view","theater.view");
    m_cache_xml.setRemoveObsoleteObjects(false);
    m_data_cache_text = new pObjectCache.pObjectCache_TextResources(TRACE_PREFIX,pTheaterView.class);
    m_data_cache_props = new pObjectCache.pObjectCache_PropertyResources(TRACE_PREFIX,pTheaterView.class)
    {
      protected pProperties create(String p_id)
      {
        return new pProperties.pSubStringProperties(p_id);
      }
    };
    DEFAULT = new pTheaterView(m_data_template);
  }

  public pTheaterView()
  {
    this(null);
  }

  /**
   * Only logs whether "templates/<m_data_template>" exists in each plugin folder.
   */
  public pTheaterView(String p_name)
  {
    for(Object i_folder : pFramework.getDefaultInstance().getPluginFolders().getObjectList())
    {
      if(i_folder instanceof File)
      {
        File i_file = new File((File)i_folder,"templates/"+m_data_template);
        if(i_file.exists())
        {
          if(pStaticTraceImpl.isInfoEnabled())
          {
            pStaticTraceImpl.info(TRACE_PREFIX,"Template folder exists: ",i_file.getAbsolutePath());
          }
        }
        else
        {
          if(pStaticTraceImpl.isWarningEnabled())
          {
            pStaticTraceImpl.warn(TRACE_PREFIX,"Template folder does not exist: ",i_file.getAbsolutePath());
          }
        }
      }
    }
  }

  /**
   * Drops the handler references; a later getHTTPHandler_Resources builds a new handler.
   */
  public void dispose()
  {
    m_handler_http_files = null;
    m_handler_http_file_resources = null;
  }
  
  public List<String> getPreferredLangs()
  {
    return pMediaLibraryHTTPViewer.getPreferredLangs();
  }

  public void setResourceFileHandler(pHTTPRequestHandler_FileResponse p_handler)
  {
    m_handler_http_file_resources = p_handler;
  }

  /**
   * Returns a file: URI, not an HTTP URL. It tries the object's own backdrop file, then the first
   * child with an existing backdrop file. Failing those, it uses the first entry of
   * "metadata.backdrop.uris" (or its async form), replaced by the "resolve.image.uri" provider's
   * result when that is non-null.
   */
  private CharSequence getBackdropURL(pMediaLibrary.pMediaLibrary_Object p_object)
  {
    File i_file = p_object.getDefaultBackdropFile();
    if(i_file.exists())
    {
      return i_file.toURI().toString();
    }
    if(p_object instanceof pSimpleList)
    {
      for(Object i_child : ((pSimpleList)p_object).getObjectList())
      {
        if(i_child instanceof pMediaLibrary.pMediaLibrary_Object)
        {
          i_file = ((pMediaLibrary.pMediaLibrary_Object)i_child).getDefaultBackdropFile();
          if(i_file.exists())
          {
            return i_file.toURI().toString();
          }
        }
      }
    }
    String i_result = pString.valueOf(p_object.getValue("metadata.backdrop.uris"),null);
    if(!pString.isValid(i_result))
    {
      i_result = pString.valueOf(p_object.getValue("async.metadata.backdrop.uris"),null);
    }
    i_result = pString.listSelect(i_result,",",0);
    String i_uri = pStringProviders.getDefaultInstance("resolve.image.uri",false).toString(i_result);
    return (i_uri != null) ? i_uri : i_result;
  }

  /**
   * Files under the library folder become a path relative to that folder plus "?v=<lastModified>".
   * Other files become a bare file: URI with no version.
   */
  private static CharSequence getImageHTTPURL(pMediaLibrary p_library,pMediaLibrary_ObjectImages p_object,File p_file)
  {
    String i_lib = p_library.getFolderAbsolutePath();
    String i_path = p_file.getAbsolutePath();
    if(i_path.startsWith(i_lib))
    {
      pStringBuilder i_url = new pStringBuilder(i_path.length()+20);
      appendFileURL(i_url,i_path,i_lib.length(),i_path.length(),p_file);
      return i_url;
    }
    else
    {
      return p_file.toURI().toString();
    }
  }

  public static CharSequence getBackdropHTTPURL(pMediaLibrary p_library,pMediaLibrary_ObjectImages p_object)
  {
    File i_file = p_object.getDefaultBackdropFile();
    return getImageHTTPURL(p_library,p_object,i_file);
  }

  /**
   * Library folder "/lib" and file "/lib/art/b.jpg" last modified at 1700000000000 give
   * "/art/b.jpg?v=1700000000000". The query changes whenever the file's modification time does.
   */
  private static void appendFileURL(pAppendable i_result,CharSequence p_file_path,int p_start,int p_end,File p_file)
  {
    pURLEncoder.appendFilePath(i_result,p_file_path,p_start,p_end,pUseEncoding.CHARSET_UTF_8);
    i_result.append('?');
    i_result.append('v');
    i_result.append('=');
    i_result.append(p_file.lastModified());
  }

  private static CharSequence returnFileURL(CharSequence p_file_path,int p_start,int p_end,File p_file)
  {
    pStringBuilder i_result = new pStringBuilder(p_file_path.length()+20);
    appendFileURL(i_result,p_file_path,p_start,p_end,p_file);
    return i_result;
  }

  /**
   * Unlike getImageHTTPURL, files outside the library folder also get "?v=" appended to their
   * file: URI.
   */
  public static void appendResourceHTTPURL(pAppendable p_out,pMediaLibrary.pMediaLibrary_Object p_object,File p_file)
  {
    String i_lib = p_object.getMediaLibrary().getFolderAbsolutePath();
    String i_path = p_file.getAbsolutePath();
    if(i_path.startsWith(i_lib))
    {
      appendFileURL(p_out,i_path,i_lib.length(),i_path.length(),p_file);
    }
    else
    {
      i_path = p_file.toURI().toString();
      appendFileURL(p_out,i_path,0,i_path.length(),p_file);
    }
  }

  /**
   * Same result as appendResourceHTTPURL, returned as a new builder.
   */
  public static CharSequence getResourceHTTPURL(pMediaLibrary.pMediaLibrary_Object p_object,File p_file)
  {
    String i_lib = p_object.getMediaLibrary().getFolderAbsolutePath();
    String i_result = p_file.getAbsolutePath();
    if(i_result.startsWith(i_lib))
    {
      return returnFileURL(i_result,i_lib.length(),i_result.length(),p_file);
    }
    else
    {
      i_result = p_file.toURI().toString();
      return returnFileURL(i_result,0,i_result.length(),p_file);
    }
  }

  /**
   * Tries the "thumbnail.file" provider, then the default thumbnail. A missing file is replaced by
   * resolveMissingThumbnail's result when that is non-null. Files in the library folder get a
   * relative URL. Otherwise, when a handler is given, the file gets default access and is served
   * under an alias keyed by list ID and object ID; with no handler the URL-encoded absolute path
   * is returned. appendThumbnailHTTPURL must follow the same steps.
   */
  public static CharSequence getThumbnailHTTPURL(pHTTPRequestHandler_FileResponse p_file_handler,pMediaLibrary p_library,pMediaLibrary_ObjectImages p_object)
  {
    Object i_object = pObjectProviders.getDefaultInstance("thumbnail.file").toObject(p_object);
    if(i_object == null)
    {
      i_object = p_object.getDefaultThumbnailFile();
    }
    if(i_object instanceof File)
    {
      File i_org = (File)i_object;
      if(!((File)i_object).exists())
      {
        File i_resolved = p_library.resolveMissingThumbnail(p_object);
        if(i_resolved != null)
        {
          i_object = i_resolved;
        }
      }

      String i_lib = p_library.getFolderAbsolutePath();
      String i_result = ((File)i_object).getAbsolutePath();
      if(i_result.startsWith(i_lib))
      {
        return returnFileURL(i_result,i_lib.length(),i_result.length(),(File)i_object);
      }
      if(p_file_handler != null)
      {
        // Access and alias are registered on every lookup, not just the first.
        p_file_handler.addAccessRights((File)i_object,pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT);
        if(p_object instanceof pMediaLibrary.pMediaLibrary_Object)
        {
          // The alias points at the resolved file when it exists, else at the original path.
          CharSequence i_alias = p_file_handler.addAlias(
              ((pMediaLibrary.pMediaLibrary_Object)p_object).getListID(),
              ((pMediaLibrary.pMediaLibrary_Object)p_object).getID(),
              ((File)i_object).exists() ? (File)i_object : i_org);
          return returnFileURL(i_alias,0,i_alias.length(),(File)i_object);
        }
      }
      return pURLEncoder.encode(((File)i_object).getAbsolutePath(),pUseEncoding.CHARSET_UTF_8);
    }
    else if(i_object != null)
    {
      // For non-file results, the first entry of "metadata.image.uris" (or its async form) is
      // used, passed through the resolve provider.
      if(p_object instanceof pMediaLibrary.pMediaLibrary_Object)
      {
        String i_result = pString.valueOf(((pMediaLibrary.pMediaLibrary_Object)p_object).getValue("metadata.image.uris"),null);
        if(!pString.isValid(i_result))
        {
          i_result = pString.valueOf(((pMediaLibrary.pMediaLibrary_Object)p_object).getValue("async.metadata.image.uris"),null);
        }
        int i_idx = 0;
        i_result = pString.listSelect(i_result,",",i_idx);
        String i_uri = pStringProviders.getDefaultInstance("resolve.thumbnail.async.metadata.image.uris",false).toString(i_result);
        return (i_uri != null) ? i_uri : i_result;
      }
      return null;
    }
    else
    {
      return null;
    }
  }

  /**
   * Same steps as getThumbnailHTTPURL, written into p_appendable. Returns false when nothing was
   * appended.
   */
  public static boolean appendThumbnailHTTPURL(pAppendable p_appendable,pHTTPRequestHandler_FileResponse p_file_handler,pMediaLibrary p_library,pMediaLibrary_ObjectImages p_object)
  {
    Object i_object = pObjectProviders.getDefaultInstance("thumbnail.file").toObject(p_object);
    if(i_object == null)
    {
      i_object = p_object.getDefaultThumbnailFile();
    }
    if(i_object instanceof File)
    {
      File i_org = (File)i_object;
      if(!((File)i_object).exists())
      {
        File i_resolved = p_library.resolveMissingThumbnail(p_object);
        if(i_resolved != null)
        {
          i_object = i_resolved;
        }
      }

      String i_lib = p_library.getFolderAbsolutePath();
      String i_result = ((File)i_object).getAbsolutePath();
      if(i_result.startsWith(i_lib))
      {
        appendFileURL(p_appendable,i_result,i_lib.length(),i_result.length(),(File)i_object);
        return true;
      }
      if(p_file_handler != null)
      {
        p_file_handler.addAccessRights((File)i_object,pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT);
        if(p_object instanceof pMediaLibrary.pMediaLibrary_Object)
        {
          CharSequence i_alias = p_file_handler.addAlias(
              ((pMediaLibrary.pMediaLibrary_Object)p_object).getListID(),
              ((pMediaLibrary.pMediaLibrary_Object)p_object).getID(),
              ((File)i_object).exists() ? (File)i_object : i_org);
          appendFileURL(p_appendable,i_alias,0,i_alias.length(),(File)i_object);
          return true;
        }
      }
      pURLEncoder.append(p_appendable,((File)i_object).getAbsolutePath(),pUseEncoding.CHARSET_UTF_8);
      return true;
    }
    else if(i_object != null)
    {
      if(p_object instanceof pMediaLibrary.pMediaLibrary_Object)
      {
        String i_result = pString.valueOf(((pMediaLibrary.pMediaLibrary_Object)p_object).getValue("metadata.image.uris"),null);
        if(!pString.isValid(i_result))
        {
          i_result = pString.valueOf(((pMediaLibrary.pMediaLibrary_Object)p_object).getValue("async.metadata.image.uris"),null);
        }
        int i_idx = 0;
        i_result = pString.listSelect(i_result,",",i_idx);
        String i_uri = pStringProviders.getDefaultInstance("resolve.thumbnail.async.metadata.image.uris",false).toString(i_result);
        p_appendable.append((i_uri != null) ? i_uri : i_result);
        return true;
      }
      return false;
    }
    else
    {
      return false;
    }
  }

  private pXmlDocumentLocation getXmlTemplate(String p_name) throws Exception
  {
    return getXmlTemplate(p_name,null);
  }

  /**
   * The check below runs on the 1st, 65th, 129th and later calls (m_access 0, 64, 128 ...), and
   * only while the framework value "folder.monitor" is set. m_access is a plain static counter
   * with no locking.
   */
  private static pXmlDocumentLocation getXmlTemplate(String p_name,URL p_url) throws Exception
  {
    if((m_access % 64) == 0 && pFramework.getDefaultInstance().getValue("folder.monitor") != null)
    {
      File[] i_sfiles = {
          new File(String.valueOf(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")))
              +pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
          new File(String.valueOf(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")))
              +pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")
              +pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")
              +pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
          new File(pConfigUtil.getConfFolder(),pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A=="))};
      // The first existing file whose window hasn't ended clears "folder.monitor", which stops
      // further checks. It also stores the end of the window as "expiration". 1296000000 ms = 15 ×
      // 24 × 3600 × 1000.
      for(File i_sfile : i_sfiles)
      {
        if(i_sfile.exists())
        {
          // 15 days after the file was last modified
          long i_date = i_sfile.lastModified()+1296000000L;
          if(i_date > System.currentTimeMillis())
          {
            pFramework.getDefaultInstance().putValue("folder.monitor",null);
            pFramework.getDefaultInstance().putValue("expiration",i_date);
            break;
          }
        }
      }
    }
    m_access++;
    // Checked before any lookup, so a name with a ".." segment never reaches the caches or the
    // file system.
    if(!isTemplatePath(p_name))
    {
      throw new java.io.IOException("Invalid template name: "+p_name);
    }
    if(m_flag_cache)
    {
      if(p_name.charAt(0) == '/')
      {
        return new pXmlDocumentLocation(
            getTextFileTemplate(p_name),
            (p_url != null) ? p_url : pURLUtil.create("template://"+p_name));
      }
      return new pXmlDocumentLocation(
          getTextFileTemplate(p_name),
          (p_url != null) ? p_url : pURLUtil.create("template:///"+p_name));
    }
    File i_file = getTemplate(p_name);
    return new pXmlDocument(null,i_file,null);
  }

  /**
   * False for null or when any segment split on "/" or "\" equals "..". "a/../b" fails, while
   * "a..b" passes.
   */
  private static boolean isTemplatePath(String p_name)
  {
    if(p_name == null)
    {
      return false;
    }
    for(String i_part : p_name.split("[/\\\\]"))
    {
      if(i_part.equals(".."))
      {
        return false;
      }
    }
    return true;
  }

  public static String getTextFileTemplate(String p_filename)
  {
    if(!isTemplatePath(p_filename))
    {
      return null;
    }
    return m_data_cache_text.getText("resources/rose/en_us/"+p_filename);
  }

  public static String getTextFileTemplate(String p_filename,String p_lang)
  {
    if(!isTemplatePath(p_filename))
    {
      return null;
    }
    pBaseStringBuilder i_name = new pBaseStringBuilder(50);
    if(pString.isValid(p_lang) && isTemplatePath(p_lang))
    {
      i_name.setLength(0);
      i_name.append("resources/rose/");
      i_name.appendLowerCase(p_lang);
      i_name.append('/');
      i_name.append(p_filename);
      String i_result = null;
      if(pString.isValid(i_result = m_data_cache_text.getText(i_name.toString())))
      {
        return i_result;
      }
      int i_pos = p_lang.indexOf('-');
      if(i_pos > 0)
      {
        i_name.setLength(0);
        i_name.append("resources/rose/");
        i_name.appendLowerCase(p_lang,0,i_pos);
        i_name.append('/');
        i_name.append(p_filename);
        if(pString.isValid(i_result = m_data_cache_text.getText(i_name.toString())))
        {
          return i_result;
        }
      }
    }
    i_name.setLength(0);
    i_name.append("resources/rose/en_us/");
    i_name.append(p_filename);
    return m_data_cache_text.getText(i_name.toString());
  }

  private static long m_access;

  private static File getTemplate(String p_name)
  {
    if(!isTemplatePath(p_name))
    {
      return null;
    }
    // Once a template has been found, its template folder is remembered. Every later name is then
    // resolved there, without checking that the file exists or searching other plugin folders.
    if(m_data_folder != null)
    {
      return new File(m_data_folder,p_name);
    }
    for(Object i_folder : pFramework.getDefaultInstance().getPluginFolders().getObjectList())
    {
      if(i_folder instanceof File)
      {
        File i_file = new File((File)i_folder,"templates/"+m_data_template+"/"+p_name);
        if(pStaticTraceImpl.isDebugEnabled())
        {
          pStaticTraceImpl.debug(TRACE_PREFIX,"Searching for template file: ",i_file.getAbsolutePath());
        }
        if(i_file.exists())
        {
          m_data_folder = new File((File)i_folder,"templates/"+m_data_template);
          return i_file;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first plugin folder holding "templates/<m_data_template>" and remembers it.
   * m_data_folder is shared with getTemplate.
   */
  public synchronized File getTemplateFolder()
  {
    if(m_data_folder != null)
    {
      return m_data_folder;
    }
    for(Object i_folder : pFramework.getDefaultInstance().getPluginFolders().getObjectList())
    {
      if(i_folder instanceof File)
      {
        File i_file = new File((File)i_folder,"templates/"+m_data_template);
        if(pStaticTraceImpl.isDebugEnabled())
        {
          pStaticTraceImpl.debug(TRACE_PREFIX,"Searching for template folder: ",i_file.getAbsolutePath());
        }
        if(i_file.exists())
        {
          m_data_folder = i_file;
          return i_file;
        }
      }
    }
    return null;
  }

  /**
   * Fills "metadata.episodes", ".count" and ".empty" for a season. With zero or one episode there
   * is no duplicate check.
   */
  private void createEpisodeList(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pFilter p_filter,pHashMap i_dmap,pTVShows_Season p_group)
  {
    List<Object> i_eps = p_group.getObjectList(pTVShows_Season.COMPARATOR_ASCENDING);
    int i_len = i_eps.size();
    switch(i_len)
    {
    case 0:
      i_dmap.put("metadata.episodes",pTVShows_Episode.OBJECTS_EMPTY_LIST);
      i_dmap.put("metadata.episodes.count",0);
      i_dmap.put("metadata.episodes.empty",true);
      break;
    case 1:
      if(!p_filter.accept(i_eps.get(0)))
      {
        i_dmap.put("metadata.episodes",pTVShows_Episode.OBJECTS_EMPTY_LIST);
        i_dmap.put("metadata.episodes.count",0);
        i_dmap.put("metadata.episodes.empty",true);
      }
      else
      {
        i_dmap.put("metadata.episodes",i_eps);
        i_dmap.put("metadata.episodes.count",i_eps.size());
        i_dmap.put("metadata.episodes.empty",(i_eps.size() < 1));
      }
      break;
    default:
      // In ascending order, the first episode with a given number wins. Numbers are compared after
      // parsing as base-10 integers, so "01" and "1" collide. Numbers that fail to parse are
      // compared as they are. Episodes with no number are always kept, and objects that aren't
      // episodes are dropped.
      ArrayList<pTVShows_Episode> i_episodes = new ArrayList<pTVShows_Episode>(i_len);
      HashSet<String> i_episode_numbers = new HashSet<String>(i_len);
      for(int i = 0;i < i_len;i++)
      {
        Object i_object = i_eps.get(i);
        if(i_object instanceof pTVShows_Episode)
        {
          pTVShows_Episode i_episode = (pTVShows_Episode)i_object;
          if(p_filter.accept(i_episode))
          {
            String i_episode_number = pStringProviders.getDefaultInstance("metadata.tv.episode",false).toString(i_episode);
            if(pString.isValid(i_episode_number))
            {
              int ep = pIntegerUtil.parseInt(i_episode_number,0,i_episode_number.length(),10,-1);
              if(ep != -1)
              {
                i_episode_number = pString.toString(ep);
              }
              if(i_episode_numbers.contains(i_episode_number))
              {
                continue;
              }
              i_episode_numbers.add(i_episode_number);
            }
            i_episodes.add(i_episode);
          }
        }
      }
      i_dmap.put("metadata.episodes",i_episodes);
      i_dmap.put("metadata.episodes.count",i_episodes.size());
      i_dmap.put("metadata.episodes.empty",(i_episodes.size() < 1));
      break;
    }
  }

  /**
   * Template precedence: "view-group.<listID>-<name>.xml" when that file exists on disk, then the
   * continue-watching template for that playlist, then the "template" query parameter, then
   * "view-group.<listID>.xml". Any failure is logged and gives null.
   */
  public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pMediaLibrary.pMediaDocumentGroup p_group,List<? extends Map<CharSequence,Object>> p_variables)
  {
    String i_template = p_request.getQueryParameter("template","view-group."+p_group.getListID()+".xml");
    if(p_group instanceof pPlaylists_Playlist_ContinueWatching)
    {
      i_template = "view-group.continuewatching.xml";
    }
    long i_now = System.currentTimeMillis();
    try
    {
      pHTMLUtil.pStringBuilder i_content = null;
      pFilter i_filter = getFilter(p_session,p_group.getMediaLibrary());
      pMyXmlToJava i_transformer = new pMyXmlToJava();
      ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
      pHashMap i_dmap = new pHashMap(i_transformer,p_group,i_filter);
      if(p_session != null)
      {
        i_dmap.m_data_user = p_session.getRegisteredUser();
        i_dmap.m_data_session = p_session;
      }
      // The object's map goes first, so its keys win over the caller's maps.
      i_variables.add(i_dmap);
      addVariables(i_variables,p_variables);
      if(p_group instanceof pTVShows_Season)
      {
        createEpisodeList(p_request,p_session,i_filter,i_dmap,(pTVShows_Season)p_group);
      }
      else if(p_group instanceof pMusic_Album)
      {
        // Album tracks are sorted by track number, with nulls and filtered tracks dropped.
        // "metadata.artist.id" is set only when the artist exists under "music.artists".
        ArrayList<Object> i_episodes = new ArrayList<Object>();
        for(Object i_object : p_group.getObjectList(pMediaUtil.METADATA_TYPE.TRACK.getComparator(true)))
        {
          if(i_object == null)
          {
            continue;
          }
          if(!i_filter.accept(i_object))
          {
            continue;
          }
          i_episodes.add(i_object);
        }
        i_dmap.put("metadata.children",i_episodes);
        i_dmap.put("metadata.children.count",i_episodes.size());
        i_dmap.put("metadata.children.empty",(i_episodes.size() < 1));

        Object i_artist_name = p_group.getValue("metadata.artist");
        if(i_artist_name != null)
        {
          pMediaLibrary.pMediaDocumentGroupGroup i_artist = p_group.getMediaLibrary().getMediaDocumentGroupGroup(
              "music.artists",i_artist_name.toString());
          if(i_artist != null)
          {
            i_dmap.put("metadata.artist.id",i_artist.getID());
          }
        }
      }
      else if(p_group instanceof pBooks_Author)
      {
        pMediaLibrary i_library = p_group.getMediaLibrary();
        List<Object> i_objs = getList(p_session,i_filter,(pBooks_Author)p_group);
        i_dmap.put("metadata.children",i_objs);
        i_dmap.put("metadata.children.count",i_objs.size());
        i_dmap.put("metadata.children.empty",i_objs.isEmpty());
        // Cross-links to the pictures author with the same group key. "metadata.children2" is set
        // only when that list is non-empty; the two branches below do the same in the other
        // directions.
        if(pMediaLibraryUtil.listPicturesAuthorsEnabled(i_library))
        {
          pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroup("pictures.authors",((pBooks_Author)p_group).getGroupKey());
          if(i_group != null)
          {
            i_objs = getList(p_session,i_filter,i_group);
            i_dmap.put("metadata.children2.list",i_objs);
            i_dmap.put("metadata.children2.list.count",i_objs.size());
            i_dmap.put("metadata.children2.list.empty",i_objs.isEmpty());
            if(i_objs.size() > 0)
            {
              i_dmap.put("metadata.children2","true");
            }
          }
        }
      }
      else if(p_group instanceof pPictures_Author)
      {
        pMediaLibrary i_library = p_group.getMediaLibrary();
        List<Object> i_objs = getList(p_session,i_filter,(pPictures_Author)p_group);
        i_dmap.put("metadata.children",i_objs);
        i_dmap.put("metadata.children.count",i_objs.size());
        i_dmap.put("metadata.children.empty",i_objs.isEmpty());
        if(pMediaLibraryUtil.listBooksAuthorsEnabled(i_library))
        {
          pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroup("books.authors",((pPictures_Author)p_group).getGroupKey());
          if(i_group != null)
          {
            i_objs = getList(p_session,i_filter,i_group);
            i_dmap.put("metadata.children2.list",i_objs);
            i_dmap.put("metadata.children2.list.count",i_objs.size());
            i_dmap.put("metadata.children2.list.empty",i_objs.isEmpty());
            if(i_objs.size() > 0)
            {
              i_dmap.put("metadata.children2","true");
            }
          }
        }
      }
      else if(p_group instanceof pPictures_Model)
      {
        pMediaLibrary i_library = p_group.getMediaLibrary();
        List<Object> i_objs = getList(p_session,i_filter,(pPictures_Model)p_group);
        i_dmap.put("metadata.children",i_objs);
        i_dmap.put("metadata.children.count",i_objs.size());
        i_dmap.put("metadata.children.empty",i_objs.isEmpty());
        if(pMediaLibraryUtil.listMoviesActorsEnabled(i_library))
        {
          pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = i_library.getMediaDocumentGroupGroup("movies.actors",((pPictures_Model)p_group).getGroupKey().getName());
          if(i_ggroup != null)
          {
            i_objs = getList(p_session,i_filter,i_ggroup);
            i_dmap.put("metadata.children2.list",i_objs);
            i_dmap.put("metadata.children2.list.count",i_objs.size());
            i_dmap.put("metadata.children2.list.empty",i_objs.isEmpty());
            if(i_objs.size() > 0)
            {
              i_dmap.put("metadata.children2","true");
            }
          }
        }
      }
      else
      {
        // The group's own children, plus its child groups when the group is its list's root group.
        // A list already sorted is copied without a comparator.
        List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
        pFastListUnion i_list = new pFastListUnion();
        i_list.addFilter(i_filter);
        if(i_list.accept(p_group))
        {
          pMediaLibrary.pMediaDocumentGroup i_group_root = p_group.getMediaLibrary().getRootGroup(p_group.getListID());
          if(i_group_root != null)
          {
            i_list.addList(p_group);
            i_list.addList(p_group.getChildren());
            i_objs = i_list.getObjectArrayList(p_group.getListComparator());
          }
          else
          {
            i_list.addList(p_group);
            if(p_group.isObjectListSorted())
            {
              i_objs = i_list.getObjectArrayList(null);
            }
            else
            {
              i_objs = i_list.getObjectArrayList(p_group.getListComparator());
            }
          }
        }
        i_dmap.put("metadata.children",i_objs);
        i_dmap.put("metadata.children.count",i_objs.size());
        i_dmap.put("metadata.children.empty",i_objs.isEmpty());
      }
      if(p_session != null)
      {
        // Only with a session, which must carry a registered user.
        addRecommendations(p_request,p_session,p_group,i_dmap);
      }
      i_transformer.setVariables(i_variables);
      String i_tname = "view-group."+p_group.getListID()+'-'+p_group.getName()+".xml"; 
      File i_tfile = getTemplate(i_tname);
      if((i_tfile != null) && i_tfile.exists())
      {
        i_content = i_transformer.createHtml(getXmlTemplate(i_tname));
      }
      else
      {
        i_content = i_transformer.createHtml(getXmlTemplate(i_template));
      }
      return i_content;
    }
    catch(Exception ex)
    {
      if(pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create group view: ",p_group.getName(),ex);
      }
      return null;
    }
    finally
    {
      long i_now2 = System.currentTimeMillis();
      // Only renders slower than 5 ms are logged.
      if(((i_now2-i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
    }
  }

  /**
   * Adds the "metadata.rchildren" keys when the user has "showRecommendations". Recommended IDs
   * are '|' separated and matched exactly against each sibling's IDS property. "x|y" picks the
   * siblings whose IDS value is "x" or "y", in that order, without duplicates. No keys are set
   * when nothing matches.
   */
  private void addRecommendations(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pMediaLibrary.pMediaDocumentGroup p_object,pHashMap i_dmap)
  {
    if(!pBooleanUtil.convertXMLvalue(p_session.getRegisteredUser().getValue("showRecommendations"),false))
    {
      return;
    }
    String i_rids = p_object.getProperty(pMediaUtil.METADATA_TYPE.RECOMMENDED_IDS.getAsyncID());
    if(!pString.isValid(i_rids))
    {
      return;
    }
    ArrayList<pMediaLibrary.pMediaDocumentGroup> i_recs = new ArrayList<pMediaLibrary.pMediaDocumentGroup>();
    pMediaLibrary.pMediaLibrary_ObjectList i_slist = p_object.getMediaLibrary().getObjectList(p_object.getListID());
    pFastListUnion i_flist = new pFastListUnion();
    addFilters(p_session,p_object.getMediaLibrary(),i_flist);
    i_flist.addList(i_slist.getList());
    List<Object> i_sibs = i_flist.getObjectArrayList(i_slist.getListComparator());
    int[] i_data = pStringTrimTokenizer.nextSubstringData();
    while(pStringTrimTokenizer.nextSubstring(i_rids,'|',i_data))
    {
      for(int i = 0,i_len = i_sibs.size();i < i_len;i++)
      {
        Object i_obj = i_sibs.get(i);
        if(i_obj instanceof pMediaLibrary.pMediaDocumentGroup)
        {
          String i_id = ((pMediaLibrary.pMediaDocumentGroup)i_obj).getProperty(pMediaUtil.METADATA_TYPE.IDS.getAsyncID());
          if(!pString.isValid(i_id))
          {
            continue;
          }
          if(!pString.equals(i_rids,i_data[1],i_data[2],i_id))
          {
            continue;
          }
          if(i_recs.contains(i_obj))
          {
            continue;
          }
          i_recs.add((pMediaLibrary.pMediaDocumentGroup)i_obj);
        }
      }
    }
    if(i_recs.size() > 0)
    {
      i_dmap.put("metadata.rchildren","true");
      i_dmap.put("metadata.rchildren.list",i_recs);
      i_dmap.put("metadata.rchildren.count",i_recs.size());
      i_dmap.put("metadata.rchildren.empty",i_recs.isEmpty());
    }
  }

  public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pMediaLibrary.pMediaDocument p_object,List<? extends Map<CharSequence,Object>> p_variables)
  {
    // A "template" value from the caller's maps wins over the query parameter.
    String i_template = pString.valueOf(findVariable(p_variables,"template"),null);
    if(!pString.isValid(i_template))
    {
      i_template = p_request.getQueryParameter("template","view-doc."+p_object.getListID()+".xml");
    }
    long i_now = System.currentTimeMillis();
    try
    {
      pHTMLUtil.pStringBuilder i_content = null;
      pFilter i_filter = getFilter(p_session,p_object.getMediaLibrary());
      pMyXmlToJava i_transformer = new pMyXmlToJava();
      ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
      pHashMap i_dmap = new pHashMap(i_transformer,p_object,i_filter);
      if(p_session != null)
      {
        i_dmap.m_data_user = p_session.getRegisteredUser();
        i_dmap.m_data_session = p_session;
      }
      i_variables.add(i_dmap);
      addVariables(i_variables,p_variables);
      i_transformer.setVariables(i_variables);
      i_content = i_transformer.createHtml(getXmlTemplate(i_template));
      return i_content;
    }
    catch(Exception ex)
    {
      if(pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create doc view: ",p_object.toString(),ex);
      }
      return null;
    }
    finally
    {
      long i_now2 = System.currentTimeMillis();
      if(((i_now2-i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
    }
  }

  public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pMediaLibrary.pMediaDocumentGroupGroup p_object,List<? extends Map<CharSequence,Object>> p_variables)
  {
    String i_template = p_request.getQueryParameter("template","view-group-group."+p_object.getListID()+".xml");
    long i_now = System.currentTimeMillis();
    try
    {
      pFilter i_filter = getFilter(p_session,p_object.getMediaLibrary());
      pMyXmlToJava i_transformer = new pMyXmlToJava();
      ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
      pHashMap i_dmap = new pHashMap(i_transformer,p_object,i_filter);
      if(p_session != null)
      {
        i_dmap.m_data_user = p_session.getRegisteredUser();
        i_dmap.m_data_session = p_session;
      }
      i_variables.add(i_dmap);
      addVariables(i_variables,p_variables);
      List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
      // Nothing is stored when the filter rejects the object, so the template sees no children
      // keys.
      if(i_filter.accept(p_object))
      {
        // Actors also list the pictures model group of the same name.
        if(p_object instanceof pMovies_Actor)
        {
          pMediaLibrary i_library = p_object.getMediaLibrary();
          i_objs = getList(p_session,i_filter,(pMovies_Actor)p_object);
          i_dmap.put("metadata.children",i_objs);
          i_dmap.put("metadata.children.count",i_objs.size());
          i_dmap.put("metadata.children.empty",i_objs.isEmpty());
          if(pMediaLibraryUtil.listPicturesModelsEnabled(i_library))
          {
            pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroup("pictures.models",((pMovies_Actor)p_object).getName());
            if(i_group != null)
            {
              i_objs = getList(p_session,i_filter,i_group);
              i_dmap.put("metadata.children2.list",i_objs);
              i_dmap.put("metadata.children2.list.count",i_objs.size());
              i_dmap.put("metadata.children2.list.empty",i_objs.isEmpty());
              if(i_objs.size() > 0)
              {
                i_dmap.put("metadata.children2","true");
              }
            }
          }
        }
        else if(p_object instanceof pGroupPlaylists_Playlist)
        {
          // Playlist items are grouped in LISTIDS_SEARCH_GROUPS order, and each group is sorted
          // with its list's comparator. The union gets no comparator, so that order stays. Items
          // of other lists are left out.
          pFastListUnion i_list = new pFastListUnion();
          i_list.addFilter(i_filter);
          pMediaLibrary i_library = p_object.getMediaLibrary();
          Object[] i_oobjs = p_object.getObjectList();
          for(String i_id : pMediaLibraryConstants.LISTIDS_SEARCH_GROUPS)
          {
            pDefaultSimpleList i_slist = new pDefaultSimpleList();
            for(Object i_obj : i_oobjs)
            {
              if(i_obj instanceof pMediaLibrary.pMediaLibrary_Object)
              {
                if(i_id.equals(((pMediaLibrary.pMediaLibrary_Object)i_obj).getListID()))
                {
                  i_slist.addElement(i_obj);
                }
              }
            }
            i_slist.sort(i_library.getListComparator(i_id));
            i_list.addList(i_slist);
          }
          i_objs = i_list.getObjectArrayList(null);
          i_dmap.put("metadata.children",i_objs);
          i_dmap.put("metadata.children.count",i_objs.size());
          i_dmap.put("metadata.children.empty",i_objs.isEmpty());
        }
        else
        {
          pFastListUnion i_list = new pFastListUnion();
          i_list.addFilter(i_filter);
          pMediaLibrary.pMediaDocumentGroupGroup i_group_root = p_object.getMediaLibrary().getRootGroupGroup(p_object.getListID());
          if(i_group_root != null)
          {
            i_list.addList(p_object);
            i_list.addList(p_object.getChildren());
          }
          else if(p_object instanceof pMusic_Artist)
          {
            // When a full artist list exists, the lists of all those artists are merged.
            List<pMusic_Artist> i_artists = ((pMusic_Artist)p_object).getObjectFullList();
            if(i_artists != null)
            {
              for(pMusic_Artist i_artist : i_artists)
              {
                i_list.addList(i_artist);
              }
            }
            else
            {
              i_list.addList(p_object);
            }
          }
          else
          {
            i_list.addList(p_object);
          }
          i_objs = i_list.getObjectArrayList(p_object.getListComparator());
          i_dmap.put("metadata.children",i_objs);
          i_dmap.put("metadata.children.count",i_objs.size());
          i_dmap.put("metadata.children.empty",i_objs.isEmpty());
        }
      }
      i_transformer.setVariables(i_variables);
      return i_transformer.createHtml(getXmlTemplate(i_template));
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      if(pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create group view: ",p_object.getDisplayName(),ex);
      }
      return null;
    }
    finally
    {
      long i_now2 = System.currentTimeMillis();
      if(((i_now2-i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
    }
  }

  /**
   * Children for playback are the lists found among the object's values.
   */
  public pHTMLUtil.pStringBuilder createXmlPlayView(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pMediaLibrary.pMediaDocumentGroupGroup p_object,List<? extends Map<CharSequence,Object>> p_variables)
  {
    String i_template = p_request.getQueryParameter("template","play-group-group."+p_object.getListID()+".xml");
    long i_now = System.currentTimeMillis();
    try
    {
      pFilter i_filter = getFilter(p_session,p_object.getMediaLibrary());
      pMyXmlToJava i_transformer = new pMyXmlToJava();
      ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
      pHashMap i_dmap = new pHashMap(i_transformer,p_object,i_filter);
      if(p_session != null)
      {
        i_dmap.m_data_user = p_session.getRegisteredUser();
        i_dmap.m_data_session = p_session;
      }
      i_variables.add(i_dmap);
      addVariables(i_variables,p_variables);
      List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
      if(i_filter.accept(p_object))
      {
        pFastListUnion i_list = new pFastListUnion();
        i_list.addFilter(i_filter);
        if(p_object instanceof pMusic_Artist)
        {
          List<pMusic_Artist> i_artists = ((pMusic_Artist)p_object).getObjectFullList();
          if(i_artists == null)
          {
            for(Object i_obj : p_object.values())
            {
              if(i_obj instanceof pSimpleList)
              {
                i_list.addList((pSimpleList)i_obj);
              }
            }
          }
          else
          {
            for(pMusic_Artist i_artist : i_artists)
            {
              for(Object i_obj : i_artist.values())
              {
                if(i_obj instanceof pSimpleList)
                {
                  i_list.addList((pSimpleList)i_obj);
                }
              }
            }
          }
        }
        else if(p_object instanceof pMusic_Genre)
        {
          for(Object i_obj : p_object.values())
          {
            if(i_obj instanceof pMusic_Album)
            {
              if(((pMusic_Album)i_obj).getGroupKey().equals(pMediaLibrary.pGroupKey.UNKNOWN))
              {
                // The genre filter applies to the whole union, not only to the album with the
                // unknown key, and is added once per such album.
                i_list.addFilter(new pMediaLibrary.pFilter_Genre(((pMusic_Genre)p_object).getName()));
              }
            }
            if(i_obj instanceof pSimpleList)
            {
              i_list.addList((pSimpleList)i_obj);
            }
          }
        }
        else
        {
          for(Object i_obj : p_object.values())
          {
            if(i_obj instanceof pSimpleList)
            {
              i_list.addList((pSimpleList)i_obj);
            }
          }
        }
        i_objs = i_list.getObjectArrayList(p_object.getListComparator());
      }
      i_dmap.put("metadata.children",i_objs);
      i_dmap.put("metadata.children.count",i_objs.size());
      i_dmap.put("metadata.children.empty",i_objs.isEmpty());
      i_transformer.setVariables(i_variables);
      return i_transformer.createHtml(getXmlTemplate(i_template));
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      if(pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create group view: ",p_object.getDisplayName(),ex);
      }
      return null;
    }
    finally
    {
      long i_now2 = System.currentTimeMillis();
      if(((i_now2-i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
    }
  }

  public Object createXmlView(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pMediaLibrary p_library,String p_template,List<? extends Map<CharSequence,Object>> p_variables)
  {
    String i_template = p_request.getQueryParameter("template",p_template);
    long i_now = System.currentTimeMillis();
    try
    {
      pHTMLUtil.pStringBuilder i_content = null;
      pFilter i_filter = getFilter(p_session,p_library);
      pMyXmlToJava i_transformer = new pMyXmlToJava();
      ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
      pHashMap i_dmap = new pHashMap(i_transformer,null,i_filter);
      if(p_session != null)
      {
        i_dmap.m_data_user = p_session.getRegisteredUser();
        i_dmap.m_data_session = p_session;
      }
      i_dmap.m_library = p_library;
      i_variables.add(i_dmap);
      addVariables(i_variables,p_variables);
      i_transformer.setVariables(i_variables);
      i_content = i_transformer.createHtml(getXmlTemplate(i_template));
      return i_content;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      if(pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create list view: ",i_template,ex);
      }
      return null;
    }
    finally
    {
      long i_now2 = System.currentTimeMillis();
      if(((i_now2-i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
    }
  }

  /**
   * No transformer, so the map never redirects to a current object; pStringResolver expands the
   * template text.
   */
  public String createTextView(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pMediaLibrary p_library,pMediaLibrary.pMediaLibrary_Object p_object,String p_template,List<? extends Map<CharSequence,Object>> p_variables)
  {
    long i_now = System.currentTimeMillis();
    try
    {
      pFilter i_filter = getFilter(p_session,p_library);
      ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
      pHashMap i_dmap = new pHashMap(null,p_object,i_filter);
      if(p_session != null)
      {
        i_dmap.m_data_user = p_session.getRegisteredUser();
        i_dmap.m_data_session = p_session;
      }
      i_variables.add(i_dmap);
      addVariables(i_variables,p_variables);
      return pString.valueOf(pStringResolver.expand(getTextFileTemplate(p_template),i_variables),null);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      if(pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create list view: ",p_template,ex);
      }
      return null;
    }
    finally
    {
      long i_now2 = System.currentTimeMillis();
      if(((i_now2-i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view (", p_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
    }
  }

  /**
   * Like createTextView, but p_template is the template text itself, not a file name.
   */
  public String createTextView2(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pMediaLibrary p_library,pMediaLibrary.pMediaLibrary_Object p_object,String p_template,List<? extends Map<CharSequence,Object>> p_variables)
  {
    long i_now = System.currentTimeMillis();
    String i_result = null;
    try
    {
      pFilter i_filter = getFilter(p_session,p_library);
      ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
      pHashMap i_dmap = new pHashMap(null,p_object,i_filter);
      if(p_session != null)
      {
        i_dmap.m_data_user = p_session.getRegisteredUser();
        i_dmap.m_data_session = p_session;
      }
      i_variables.add(i_dmap);
      addVariables(i_variables,p_variables);
      return i_result = pString.valueOf(pStringResolver.expand(p_template,i_variables),null);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      if(pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create list view: ",p_template,ex);
      }
      return null;
    }
    finally
    {
      long i_now2 = System.currentTimeMillis();
      if(((i_now2-i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view ()... Done: ", pString.toString(i_now2 - i_now), "ms ",i_result);
      }
    }
  }

  public String createXmlView(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pMediaLibrary p_library,pSimpleList p_object,String p_id,List<? extends Map<CharSequence,Object>> p_variables)
  {
    boolean i_script = pBooleanUtil.convert(p_request.getQueryParameter("script"),false);
    // "script" renders "generic-list-script.xml" as text. Otherwise the "template" query parameter
    // wins, then "index.xml" when object and ID are both null, else "view.<id>.xml".
    String i_template = i_script ? "generic-list-script.xml" : p_request.getQueryParameter("template",(((p_object == null) && (p_id == null)) ? "index.xml" : "view."+p_id+".xml"));
    long i_now3 = System.currentTimeMillis();
    long i_now = System.currentTimeMillis();
    try
    {
      pFilter i_filter = getFilter(p_session,p_library);
      pMyXmlToJava i_transformer = new pMyXmlToJava();
      ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
      pHashMap i_dmap = new pHashMap(i_transformer,null,i_filter);
      if(p_session != null)
      {
        i_dmap.m_data_user = p_session.getRegisteredUser();
        i_dmap.m_data_session = p_session;
        // m_library is set only when there is a session.
        i_dmap.m_library = p_library;
      }
      i_variables.add(i_dmap);
      addVariables(i_variables,p_variables);
      if(p_object != null)
      {
        List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
        if(i_filter.accept(p_object))
        {
          pFastListUnion i_list = new pFastListUnion();
          i_list.addFilter(i_filter);
          pMediaLibrary.pMediaDocumentGroup i_group_root = p_library.getRootGroup(p_id);
          pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = p_library.getRootGroupGroup(p_id);
          if(i_group_root != null)
          {
            i_list.addList(i_group_root);
            i_list.addList(i_group_root.getChildren());
          }
          else if(i_group_group_root != null)
          {
            i_list.addList(i_group_group_root);
            i_list.addList(i_group_group_root.getChildren());
          }
          else
          {
            i_list.addList(p_object);
          }
          i_objs = i_list.getObjectArrayList(p_library.getListComparator(p_id));
        }
        i_now3 = System.currentTimeMillis();
        i_dmap.put("metadata.children",i_objs);
        i_dmap.put("metadata.children.count",i_objs.size());
        i_dmap.put("metadata.children.empty",i_objs.isEmpty());
      }
      i_transformer.setVariables(i_variables);
      return i_script ? i_transformer.createText(getXmlTemplate(i_template)) : i_transformer.createHtml(getXmlTemplate(i_template)).toString();
    }
    catch(Exception ex)
    {
      if(pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create list view: ",p_id,ex);
      }
      return null;
    }
    finally
    {
      if(pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view (", i_template, ")... Done: list: ", pString.toString(i_now3 - i_now), "ms");
      }
      long i_now2 = System.currentTimeMillis();
      if(((i_now2-i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
    }
  }

  /**
   * Gives the session an empty "filters" map; getFilter creates one when it is missing.
   */
  public static void createFilters(pHTTPUserSession p_session)
  {
    if(p_session == null)
    {
      return;
    }
    ReentrantReadWriteLock i_lock = p_session.getUserLock();
    try
    {
      i_lock.writeLock().lock();
      p_session.putValue("filters",new HashMap<String, pFilter>());
    }
    finally
    {
      i_lock.writeLock().unlock();
    }
  }

  /**
   * Filters are cached per session under the library ID, or "*" for no library. The write lock
   * covers the whole lookup because a miss inserts. Returns null when there is no session.
   */
  public static pFilter getFilter(pHTTPUserSession p_session,pMediaLibrary p_library)
  {
    if(p_session == null)
    {
      return null;
    }
    pFilter i_filter = null;
    ReentrantReadWriteLock i_lock = p_session.getUserLock();
    try
    {
      i_lock.writeLock().lock();
      String i_id = (p_library == null) ? "*" : p_library.getID();
      HashMap<String, pFilter> i_filters = (HashMap<String, pFilter>)p_session.getValue("filters");
      if(i_filters == null)
      {
        p_session.putValue("filters",i_filters = new HashMap<String, pFilter>());
      }
      i_filter = i_filters.get(i_id);
      if(i_filter == null)
      {
        i_filters.put(i_id,i_filter = new pFilter_MediaLibrary(p_session,p_library));
      }
    }
    finally
    {
      i_lock.writeLock().unlock();
    }
    return i_filter;
  }

  public static void removeFilters(pHTTPUserSession p_session)
  {
    if(p_session == null)
    {
      return;
    }
    ReentrantReadWriteLock i_lock = p_session.getUserLock();
    try
    {
      i_lock.writeLock().lock();
      HashMap<String, pFilter> i_filters = (HashMap<String, pFilter>)p_session.getValue("filters");
      if(i_filters != null)
      {
        i_filters.clear();
      }
      p_session.putValue("filters",null);
    }
    finally
    {
      i_lock.writeLock().unlock();
    }
  }

  /**
   * Needs a non-null library.
   */
  public static void removeFilter(pHTTPUserSession p_session,pMediaLibrary p_library)
  {
    if(p_session == null)
    {
      return;
    }
    ReentrantReadWriteLock i_lock = p_session.getUserLock();
    try
    {
      i_lock.writeLock().lock();
      String i_id = p_library.getID();
      HashMap<String, pFilter> i_filters = (HashMap<String, pFilter>)p_session.getValue("filters");
      if(i_filters != null)
      {
        i_filters.remove(i_id);
      }
    }
    finally
    {
      i_lock.writeLock().unlock();
    }
  }

  public static void addFilters(pHTTPUserSession p_session,pMediaLibrary p_library,pFastListUnion i_list)
  {
    i_list.addFilter(getFilter(p_session,p_library));
  }

  public static void addFilters(pHTTPUserSession p_session,pMediaLibrary p_library,pSimpleListUnion i_list)
  {
    i_list.getFilters().addElement(getFilter(p_session,p_library));
  }

  /**
   * Caller maps are appended after the ones already present, keeping their order.
   */
  protected static void addVariables(ArrayList<Map<CharSequence,Object>> i_variables,List<? extends Map<CharSequence,Object>> p_variables)
  {
    if(p_variables != null)
    {
      if(p_variables instanceof ArrayList)
      {
        for(int i = 0,i_len = ((ArrayList<?>)p_variables).size();i < i_len;i++)
        {
          i_variables.add(((ArrayList<Map<CharSequence,Object>>)p_variables).get(i));
        }
      }
      else
      {
        for(Map<CharSequence,Object> i_map : p_variables)
        {
          i_variables.add(i_map);
        }
      }
    }
  }

  /**
   * Returns the first non-null value for the name, searching the maps in list order.
   */
  protected static Object findVariable(List<? extends Map<CharSequence,Object>> p_variables,String p_name)
  {
    if(p_variables != null)
    {
      Object i_result;
      if(p_variables instanceof ArrayList)
      {
        for(int i = 0,i_len = ((ArrayList<?>)p_variables).size();i < i_len;i++)
        {
          i_result = ((ArrayList<Map<CharSequence,Object>>)p_variables).get(i).get(p_name);
          if(i_result != null)
          {
            return i_result;
          }
        }
        return null;
      }
      else
      {
        for(Map<CharSequence,Object> i_map : p_variables)
        {
          i_result = i_map.get(p_name);
          if(i_result != null)
          {
            return i_result;
          }
        }
        return null;
      }
    }
    return null;
  }

  /**
   * The transformer's variables are this object's map followed by the caller's maps.
   */
  protected pMyXmlToJava createTransformer(pHTTPMessage_Request p_request,pHTTPUserSession p_session,pFilter_MediaLibrary p_filter,pMediaLibrary.pMediaLibrary_Object p_object,List<? extends Map<CharSequence,Object>> p_variables)
  {
    pMyXmlToJava i_transformer = new pMyXmlToJava();
    ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
    pHashMap i_dmap = new pHashMap(i_transformer,p_object,p_filter);
    if(p_session != null)
    {
      i_dmap.m_data_user = p_session.getRegisteredUser();
      i_dmap.m_data_session = p_session;
    }
    i_variables.add(i_dmap);
    addVariables(i_variables,p_variables);
    i_transformer.setVariables(i_variables);
    return i_transformer;
  }

  /**
   * Without a library, children are filtered only for privacy, and a session is required when
   * children are given. With a library, pHashMap_Library goes before the generic map, so its keys
   * take precedence.
   */
  public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request,pHTTPUserSession i_session,pMediaLibrary p_library,Collection<? extends Object> p_children,String p_id,List<? extends Map<CharSequence,Object>> p_variables)
  {
    String i_template = p_request.getQueryParameter("template","view."+p_id+".xml");
    long i_now = System.currentTimeMillis();
    try
    {
      pFilter i_filter = (i_session != null) ? getFilter(i_session,p_library) : null;
      pMyXmlToJava i_transformer = new pMyXmlToJava();
      ArrayList<Map<CharSequence,Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(((p_variables != null) ? p_variables.size()+1 : 1));
      if(p_library == null)
      {
        pHashMap i_dmap = new pHashMap(i_transformer,null,i_filter);
        i_variables.add(i_dmap);
        if(p_children != null)
        {
          ArrayList<Object> i_children = new ArrayList<Object>(p_children.size());
          pMediaLibrary.pFilter_IsPrivate i_pfilter = new pMediaLibrary.pFilter_IsPrivate(i_session.getRegisteredUser());
          for(Object i_obj : p_children)
          {
            if(i_pfilter.accept(i_obj))
            {
              i_children.add(i_obj);
            }
          }
          i_dmap.put("metadata.children",i_children);
          i_dmap.put("metadata.children.count",i_children.size());
          i_dmap.put("metadata.children.empty",(i_children.size() < 1));
        }
      }
      else
      {
        pHashMap_Library i_dmap = new pHashMap_Library(p_library,i_filter);
        i_variables.add(i_dmap);
        i_variables.add(new pHashMap(i_transformer,null,i_filter));
      }
      addVariables(i_variables,p_variables);
      i_transformer.setVariables(i_variables);
      return i_transformer.createHtml(getXmlTemplate(i_template));
    }
    catch(Exception ex)
    {
      if(pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to create list view: ",p_id,ex);
      }
      return null;
    }
    finally
    {
      long i_now2 = System.currentTimeMillis();
      if(((i_now2-i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
      {
        pStaticTraceImpl.debug(TRACE_PREFIX, "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
    }
  }

  /**
   * "<id>?<query>" splits at the first '?'. A key starting with '?' isn't split.
   */
  public List<Object> getList(pHTTPUserSession p_session,pMediaLibrary p_library,String i_skey)
  {
    String m_id = i_skey;
    int i_pos = m_id.indexOf('?');
    if(i_pos > 0)
    {
      return getList(p_session,p_library,m_id.substring(0,i_pos),new pQueryParameters(m_id.substring(i_pos+1)));
    }
    else
    {
      return getList(p_session,p_library,m_id,null);
    }
  }

  /**
   * The "sort" parameter is a comma list. "default" adds the library's comparator for the list
   * whatever "des:" says, "name" sorts by name, and other tokens name a METADATA_TYPE. "fby<n>",
   * "fop<n>" and "fvalue<n>" are read from n = 0 upward and stop at the first n that lacks "fby"
   * or "fop". An unknown "fop" adds nothing, and "fvalue" defaults to "". "min" defaults to 1 and
   * "max" to -1.
   */
  public List<Object> getList(pHTTPUserSession p_session,pMediaLibrary p_library,String i_skey,pQueryParameters i_params)
  {
    pFastListUnion i_list = new pFastListUnion();
    addFilters(p_session,p_library,i_list);
    pComparator i_comparator = null;
    String m_id = i_skey;
    String i_param_sort = (i_params != null) ? i_params.getQueryParameter("sort") : null;

    if(pString.isValid(i_param_sort))
    {
      int[] i_data = pStringTrimTokenizer.nextSubstringData();
      while(pStringTrimTokenizer.nextSubstring(i_param_sort,',',i_data))
      {
        boolean i_ascending = true;
        if(pString.startsWith(i_param_sort,i_data[1],i_data[2],"des:"))
        {
          i_data[1] += "des:".length();
          if(!pString.isValid(i_param_sort,i_data[1],i_data[2]))
          {
            continue;
          }
          i_ascending = false;
        }
        if(pString.equals(i_param_sort,i_data[1],i_data[2],"default"))
        {
          if(i_comparator == null)
          {
            i_comparator = new pComparator();
          }
          i_comparator.add(p_library.getListComparator(m_id));
        }
        else if(pString.equals(i_param_sort,i_data[1],i_data[2],"name"))
        {
          if(i_comparator == null)
          {
            i_comparator = new pComparator();
          }
          i_comparator.add((i_ascending) ? pHasNameUtil.COMPARATOR_ASCENDING : pHasNameUtil.COMPARATOR_DESCENDING);
        }
        else
        {
          pMediaUtil.METADATA_TYPE i_type = pMediaUtil.METADATA_TYPE.getType(i_param_sort,i_data[1],i_data[2]);
          if(i_type != null)
          {
            if(i_comparator == null)
            {
              i_comparator = new pComparator();
            }
            i_comparator.add(i_type.getComparator(i_ascending));
          }
        }
      }
    }
    // Other users' private objects are dropped on top of the session filter. This needs a session
    // with a registered user.
    i_list.addFilter(new pMediaLibrary.pFilter_IsPrivate(p_session.getRegisteredUser()));
    for(int i = 0;;i++)
    {
      String i_param_filterby = (i_params != null) ? i_params.getQueryParameter("fby"+i) : null;
      String i_fvalue = pString.selectValid((i_params != null) ? i_params.getQueryParameter("fvalue"+i) : null,"");
      String i_fop = (i_params != null) ? i_params.getQueryParameter("fop"+i) : null;
      if(pString.isValid(i_param_filterby) && pString.isValid(i_fop))
      {
        String i_type = i_param_filterby;
        if(i_type != null)
        {
          if(pString.equals(i_fop,"not-startsWithLetter"))
          {
            i_list.addFilter(new pDefaultFilter.pNotFilter(new pMediaUtil.pFilter_Type_StartsWithLetter(i_type)));
          }
          else if(pString.equals(i_fop,"startsWithLetter"))
          {
            i_list.addFilter(new pMediaUtil.pFilter_Type_StartsWithLetter(i_type));
          }
          else if(pString.equals(i_fop,"not-startsWith"))
          {
            i_list.addFilter(new pDefaultFilter.pNotFilter(new pMediaUtil.pFilter_Type_StartsWith(i_type,i_fvalue)));
          }
          else if(pString.equals(i_fop,"startsWith"))
          {
            i_list.addFilter(new pMediaUtil.pFilter_Type_StartsWith(i_type,i_fvalue));
          }
          else if(pString.equals(i_fop,"eq"))
          {
            i_list.addFilter(new pMediaUtil.pFilter_Type_Equals(i_type,i_fvalue));
          }
          else if(pString.equals(i_fop,"neq"))
          {
            i_list.addFilter(new pDefaultFilter.pNotFilter(new pMediaUtil.pFilter_Type_Equals(i_type,i_fvalue)));
          }
          else if(pString.equals(i_fop,"eqi"))
          {
            i_list.addFilter(new pMediaUtil.pFilter_Type_EqualsIgnoreCase(i_type,i_fvalue));
          }
          else if(pString.equals(i_fop,"neqi"))
          {
            i_list.addFilter(new pDefaultFilter.pNotFilter(new pMediaUtil.pFilter_Type_EqualsIgnoreCase(i_type,i_fvalue)));
          }
        }
      }
      else
      {
        break;
      }
    }
    String i_filters = (i_params != null) ? i_params.getQueryParameter("filters") : null;
    if(pString.isValid(i_filters))
    {
      int[] i_data = pStringTrimTokenizer.nextSubstringData();
      while(pStringTrimTokenizer.nextSubstring(i_filters,',',i_data))
      {
        if(pString.equals(i_filters,i_data[1],i_data[2],"FILTER_ALBUM_FEATURED_IN"))
        {
          i_list.addFilter(pMediaLibrary.FILTER_ALBUM_FEATURED_IN);
        }
        else if(pString.equals(i_filters,i_data[1],i_data[2],"FILTER_ALBUM_NOT_FEATURED_IN"))
        {
          i_list.addFilter(pMediaLibrary.FILTER_ALBUM_NOT_FEATURED_IN);
        }
        else if(pString.equals(i_filters,i_data[1],i_data[2],"FILTER_ALBUM_NOT_UNKNOWN"))
        {
          i_list.addFilter(pMediaLibrary.FILTER_ALBUM_NOT_UNKNOWN);
        }
        else if(pString.equals(i_filters,i_data[1],i_data[2],"FILTER_ALBUM_NOT_VARIOUS_ALBUMS"))
        {
          i_list.addFilter(pMediaLibrary.FILTER_ALBUM_NOT_VARIOUS_ALBUMS);
        }
      }
    }
    int i_min = pIntegerUtil.convert((i_params != null) ? i_params.getQueryParameter("min","1") : "1",1);
    int i_max = pIntegerUtil.convert((i_params != null) ? i_params.getQueryParameter("max","-1") : "-1",-1);
    i_list.addList(p_library.getList(m_id));
    return i_list.getObjectList(i_comparator,i_min,i_max);
  }

  /**
   * The group itself must pass the filter. The result is a new list of the children that pass, in
   * list-comparator order.
   */
  public List<Object> getList(pHTTPUserSession p_session,pFilter p_filter,pMediaLibrary.pMediaDocumentGroup p_group)
  {
    if(p_filter.accept(p_group))
    {
      List<Object> i_objs = p_group.getObjectList(p_group.getListComparator());
      int i_len = i_objs.size();
      List<Object> i_result = new ArrayList<Object>(i_len);
      for(int i = 0;i < i_len;i++)
      {
        Object i_obj = i_objs.get(i);
        if(p_filter.accept(i_obj))
        {
          i_result.add(i_obj);
        }
      }
      return i_result;
    }
    else
    {
      return pObject.OBJECT_EMPTY_LIST;
    }
  }

  public List<Object> getList(pHTTPUserSession p_session,pFilter p_filter,pMediaLibrary.pMediaDocumentGroupGroup p_ggroup)
  {
    if(p_filter.accept(p_ggroup))
    {
      List<Object> i_objs = p_ggroup.getObjectList(p_ggroup.getListComparator());
      int i_len = i_objs.size();
      List<Object> i_result = new ArrayList<Object>(i_len);
      for(int i = 0;i < i_len;i++)
      {
        Object i_obj = i_objs.get(i);
        if(p_filter.accept(i_obj))
        {
          i_result.add(i_obj);
        }
      }
      return i_result;
    }
    return pObject.OBJECT_EMPTY_LIST;
  }

  /**
   * Created on the first call; later calls get the same handler whatever prefix they pass.
   */
  public synchronized pHTTPRequestHandler_FileResponse getHTTPHandler_Resources(String p_prefix)
  {
    if(m_handler_http_files == null)
    {
      m_handler_http_files = new pHTTPRequestHandler_FileResponse(getTemplateFolder(),p_prefix+"/resources/html/");
    }
    return m_handler_http_files;
  }
// End of pTheaterView
}
