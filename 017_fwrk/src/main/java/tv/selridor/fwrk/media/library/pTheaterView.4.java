/*
 * Renders media library objects into pages, either from XML templates through a transformer or
 * from text templates through a string resolver. Each render method takes the session's filter,
 * builds a pHashMap of variables with the user and session attached where available, and appends
 * the caller's variable maps after it. The group and list methods gather child objects into a
 * pFastListUnion that carries the filter, sort them with a list comparator, and publish the list,
 * its count and its emptiness under "metadata.children" keys. Each render method logs a debug time
 * when a call takes over 5 ms and returns null on any exception. The static helpers keep a
 * per-session "filters" map and change it only under the session user's write lock.
 */
package tv.selridor.fwrk.media.library;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import tv.selridor.fwrk.media.library.data.pGroupPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pMusic_Genre;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultSimpleList;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;

/**
 * Render methods create a new transformer, variable list and pHashMap on every call, so calls hold
 * no view state between them.
 */
public class pTheaterView implements pObject.pCanDispose
{

   /**
    * Renders the "view" page for a group of groups, filling "metadata.children" from a list chosen
    * by the object's concrete type: actors, playlists, root group groups, artists or any other
    * group.
    */
   public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary.pMediaDocumentGroupGroup p_object, List<? extends Map<CharSequence, Object>> p_variables)
   {
      String i_template = p_request.getQueryParameter("template");
      // With no template parameter the name comes from the list ID, so list ID "x" selects
      // "view-group-group.x.xml".
      if (i_template == null)
         i_template = pStringUtil.concat("view-group-group.", p_object.getListID(), ".xml");
      
      long i_now = System.currentTimeMillis();
      try
      {
         pFilter i_filter = getFilter(p_session, p_object.getMediaLibrary());
         
         pMyXmlToJava i_transformer = new pMyXmlToJava(p_request);
         // Capacity is the caller's map count plus one for the pHashMap built here; with no caller
         // maps it is 1.
         ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<>((p_variables != null) ? p_variables.size() + 1 : 1);
         pHashMap i_dmap = new pHashMap(i_transformer, p_object, i_filter);
         if (p_session != null)
         {
            i_dmap.m_data_user = p_session.getRegisteredUser();
            i_dmap.m_data_session = p_session;
         }
         // The pHashMap is added before the caller's maps, so it comes first in the variable list
         // the transformer receives.
         i_variables.add(i_dmap);
         addVariables(i_variables, p_variables);
         
         // Stays empty when the filter rejects the object, and in that case this method sets no
         // "metadata.children" keys at all.
         List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
         if ((i_filter == null) || (i_filter.accept(p_object)))
         {
            if (p_object instanceof pMovies_Actor)
            {
               pMediaLibrary i_library = p_object.getMediaLibrary();
               i_objs = getList(p_session, i_filter, (pMovies_Actor) p_object);
               i_dmap.put("metadata.children", i_objs);
               i_dmap.put("metadata.children.count", i_objs.size());
               i_dmap.put("metadata.children.empty", i_objs.isEmpty());
               
               // A second list of the pictures group whose name matches the actor's name is added
               // only when the library enables that listing and such a group exists.
               if (pMediaLibraryUtil.listPicturesModelsEnabled(i_library))
               {
                  pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroup("pictures.models", ((pMovies_Actor) p_object).getName());
                  if (i_group != null)
                  {
                     i_objs = getList(p_session, i_filter, i_group);
                     i_dmap.put("metadata.children2.list", i_objs);
                     i_dmap.put("metadata.children2.list.count", i_objs.size());
                     i_dmap.put("metadata.children2.list.empty", i_objs.isEmpty());
                     // "metadata.children2" is set to "true" only for a non-empty list; for an
                     // empty list the key is left unset, while the list, count and empty keys are
                     // still set.
                     if (i_objs.size() > 0)
                     {
                        i_dmap.put("metadata.children2", "true");
                     }
                     i_dmap.put("children2-lid", i_group.getListID());
                     i_dmap.put("children2-id", i_group.getID());
                  }
               }
            }
            else if (p_object instanceof pGroupPlaylists_Playlist)
            {
               pFastListUnion i_list = new pFastListUnion();
               i_list.addFilter(i_filter);
               // Playlist entries are split by list ID so each kind of entry is sorted with its
               // own library comparator.
               pMediaLibrary i_library = p_object.getMediaLibrary();
               Object[] i_oobjs = p_object.getObjectList();
               // One sorted sub-list per search list id
               for (String i_id: pMediaLibraryConstants.LISTIDS_SEARCH_GROUPS)
               {
                  pDefaultSimpleList i_slist = new pDefaultSimpleList();
                  for (Object i_obj: i_oobjs)
                  {
                     // Entries that are not library objects, or whose list ID is not one of the
                     // search group IDs, end up in no sub-list and are dropped from the result.
                     if ((i_obj instanceof pMediaLibrary.pMediaLibrary_Object) && (i_id.equals(((pMediaLibrary.pMediaLibrary_Object) i_obj).getListID())))
                        {
                        i_slist.addElement(i_obj);
                        }
                  }
                  i_slist.sort(i_library.getListComparator(i_id));
                  // Sub-lists are appended in the order of LISTIDS_SEARCH_GROUPS, so all entries
                  // of the first ID come before those of the second.
                  i_list.addList(i_slist);
               }
               // Unlike the other branches this one passes no comparator, since each sub-list was
               // already sorted on its own.
               i_objs = i_list.getObjectArrayList(null);
               i_dmap.put("metadata.children", i_objs);
               i_dmap.put("metadata.children.count", i_objs.size());
               i_dmap.put("metadata.children.empty", i_objs.isEmpty());
            }
            else
            {
               pFastListUnion i_list = new pFastListUnion();
               i_list.addFilter(i_filter);
               pMediaLibrary.pMediaDocumentGroupGroup i_group_root = p_object.getMediaLibrary().getRootGroupGroup(p_object.getListID());
               // When the object's list ID names a root group group, the union holds both the
               // object and its children.
               if (i_group_root != null)
               {
                  i_list.addList(p_object);
                  i_list.addList(p_object.getChildren());
               }
               else if (p_object instanceof pMusic_Artist)
               {
                  List<pMusic_Artist> i_artists = ((pMusic_Artist) p_object).getObjectFullList();
                  // An artist whose full list is null contributes only itself; otherwise each
                  // artist in that list is added and the object itself is not added separately.
                  if (i_artists != null)
                  {
                     for (pMusic_Artist i_artist : i_artists)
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
               // The union applies its filter and the object's list comparator as it builds the
               // final list.
               i_objs = i_list.getObjectArrayList(p_object.getListComparator());
               i_dmap.put("metadata.children", i_objs);
               i_dmap.put("metadata.children.count", i_objs.size());
               i_dmap.put("metadata.children.empty", i_objs.isEmpty());
            }
         }
         i_transformer.setVariables(i_variables);
         // Variables are attached to the transformer only after every "metadata" key has been put,
         // so the template sees the complete map.
         return i_transformer.createHtml(getXmlTemplate(i_template), "en");
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("TheaterView", "Failed to create group view: ", p_object.getDisplayName(), ex);
         return null;
      }
      finally
      {
         long i_now2 = System.currentTimeMillis();
         if (((i_now2 - i_now) > 5) && (pStaticTraceImpl.isDebugEnabled()))
            pStaticTraceImpl.debug("TheaterView", "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
   }

   /**
    * Renders the "play" page for a group of groups, collecting every pSimpleList value the object
    * holds rather than the object itself.
    */
   public pHTMLUtil.pStringBuilder createXmlPlayView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary.pMediaDocumentGroupGroup p_object, List<? extends Map<CharSequence, Object>> p_variables)
   {
      String i_template = p_request.getQueryParameter("template");
      if (i_template == null)
         i_template = pStringUtil.concat("play-group-group.", p_object.getListID(), ".xml");
      
      long i_now = System.currentTimeMillis();
      try
      {
         pFilter i_filter = getFilter(p_session, p_object.getMediaLibrary());
         
         pMyXmlToJava i_transformer = new pMyXmlToJava(p_request);
         ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<>((p_variables != null) ? p_variables.size() + 1 : 1);
         pHashMap i_dmap = new pHashMap(i_transformer, p_object, i_filter);
         if (p_session != null)
         {
            i_dmap.m_data_user = p_session.getRegisteredUser();
            i_dmap.m_data_session = p_session;
         }
         i_variables.add(i_dmap);
         addVariables(i_variables, p_variables);
         
         List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
         // If the filter rejects the object, i_objs stays empty and is still published below, so
         // the template gets count 0 and empty true.
         if ((i_filter == null) || (i_filter.accept(p_object)))
         {
            pFastListUnion i_list = new pFastListUnion();
            i_list.addFilter(i_filter);
            if (p_object instanceof pMusic_Artist)
            {
               List<pMusic_Artist> i_artists = ((pMusic_Artist) p_object).getObjectFullList();
               // With no full list, only the artist's own pSimpleList values are gathered; with
               // one, the values of each artist in that list are gathered.
               if (i_artists == null)
               {
                  for (Object i_obj : p_object.values())
                  {
                     if (!(i_obj instanceof pSimpleList))
                        continue;
                     i_list.addList((pSimpleList) i_obj);
                  }
               }
               else
               {
                  for (pMusic_Artist i_artist : i_artists)
                  {
                     for (Object i_obj : i_artist.values())
                     {
                        if (!(i_obj instanceof pSimpleList))
                           continue;
                        i_list.addList((pSimpleList) i_obj);
                     }
                  }
               }
            }
            else if (p_object instanceof pMusic_Genre)
            {
               for (Object i_obj : p_object.values())
               {
                  // When a genre holds an album whose group key equals UNKNOWN, a filter on the
                  // genre name is added to the union, once per such album.
                  if ((i_obj instanceof pMusic_Album) && (((Object) ((pMusic_Album) i_obj).getGroupKey()).equals(pMediaLibrary.pGroupKey_Default.UNKNOWN)))
                  {
                     i_list.addFilter(new pFilter_Genre(((pMusic_Genre) p_object).getName()));
                  }
                  // Values that are not pSimpleList, such as plain fields, are skipped; an album
                  // that is a pSimpleList is still added after the check above.
                  if (!(i_obj instanceof pSimpleList))
                     continue;
                  i_list.addList((pSimpleList) i_obj);
               }
            }
            else
            {
               for (Object i_obj : p_object.values())
               {
                  if (!(i_obj instanceof pSimpleList))
                     continue;
                  i_list.addList((pSimpleList) i_obj);
               }
            }
            i_objs = i_list.getObjectArrayList(p_object.getListComparator());
         }
         // These puts sit outside the filter check, unlike in createXmlView for groups, so the
         // keys always exist in the map.
         i_dmap.put("metadata.children", i_objs);
         i_dmap.put("metadata.children.count", i_objs.size());
         i_dmap.put("metadata.children.empty", i_objs.isEmpty());
         i_transformer.setVariables(i_variables);
         return i_transformer.createHtml(getXmlTemplate(i_template), "en");
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("TheaterView", "Failed to create group view: ", p_object.getDisplayName(), ex);
         return null;
      }
      finally
      {
         long i_now2 = System.currentTimeMillis();
         if (((i_now2 - i_now) > 5) && (pStaticTraceImpl.isDebugEnabled()))
            pStaticTraceImpl.debug("TheaterView", "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
   }

   /**
    * Renders a library-level template with no current object: the pHashMap gets a null object and
    * no user or session, and no children list is built.
    */
   public Object createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary p_library, String p_template, List<? extends Map<CharSequence, Object>> p_variables)
   {
      // p_template is passed as the second argument when the template query parameter is read.
      String i_template = p_request.getQueryParameter("template", p_template);
      long i_now = System.currentTimeMillis();
      try
      {
         pFilter i_filter = getFilter(p_session, p_library);
         pMyXmlToJava i_transformer = new pMyXmlToJava(p_request);
         ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<>((p_variables != null) ? p_variables.size() + 1 : 1);
         pHashMap i_dmap = new pHashMap(i_transformer, null, i_filter);
         i_variables.add(i_dmap);
         addVariables(i_variables, p_variables);
         i_transformer.setVariables(i_variables);
         return i_transformer.createHtml(getXmlTemplate(i_template), "en");
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("TheaterView", "Failed to create list view: ", i_template, ex);
         return null;
      }
      finally
      {
         long i_now2 = System.currentTimeMillis();
         if (((i_now2 - i_now) > 5) && (pStaticTraceImpl.isDebugEnabled()))
            pStaticTraceImpl.debug("TheaterView", "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
   }
   
   /**
    * Builds text rather than XML: p_template names a text template that pStringResolver expands
    * against the variable list, with no transformer given to the pHashMap.
    */
   public String createTextView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary p_library, pMediaLibrary.pMediaLibrary_Object p_object, String p_template, List<? extends Map<CharSequence, Object>> p_variables)
   {
      long i_now = System.currentTimeMillis();
      try
      {
         pFilter i_filter = getFilter(p_session, p_library);
         ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<>((p_variables != null) ? p_variables.size() + 1 : 1);
         pHashMap i_dmap = new pHashMap(null, p_object, i_filter);
         if (p_session != null)
         {
            i_dmap.m_data_user = p_session.getRegisteredUser();
            i_dmap.m_data_session = p_session;
         }
         i_variables.add(i_dmap);
         addVariables(i_variables, p_variables);
         // The expanded result goes through pString.valueOf with null as its second argument to
         // produce the returned String.
         return pString.valueOf(pStringResolver.expand(getTextFileTemplate(p_template), i_variables), null);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("TheaterView", "Failed to create list view: ", p_template, ex);
         return null;
      }
      finally
      {
         long i_now2 = System.currentTimeMillis();
         if (((i_now2 - i_now) > 5) && (pStaticTraceImpl.isDebugEnabled()))
            pStaticTraceImpl.debug("TheaterView", "Creating doc view (", p_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
   }

   /**
    * Same as createTextView except that p_template is the template text itself and is expanded
    * directly, not loaded by name.
    */
   public String createTextView2(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary p_library, pMediaLibrary.pMediaLibrary_Object p_object, String p_template, List<? extends Map<CharSequence, Object>> p_variables)
   {
      long i_now = System.currentTimeMillis();
      // Held outside the try so the debug log in finally can print the produced text; it stays
      // null if expansion failed.
      String i_result = null;
      try
      {
         pFilter i_filter = getFilter(p_session, p_library);
         ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<>((p_variables != null) ? p_variables.size() + 1 : 1);
         pHashMap i_dmap = new pHashMap(null, p_object, i_filter);
         if (p_session != null)
         {
            i_dmap.m_data_user = p_session.getRegisteredUser();
            i_dmap.m_data_session = p_session;
         }
         i_variables.add(i_dmap);
         addVariables(i_variables, p_variables);
         i_result = pString.valueOf(pStringResolver.expand(p_template, i_variables), null);
         return i_result;
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("TheaterView", "Failed to create list view: ", p_template, ex);
         return null;
      }
      finally
      {
         long i_now2 = System.currentTimeMillis();
         if (((i_now2 - i_now) > 5) && (pStaticTraceImpl.isDebugEnabled()))
            pStaticTraceImpl.debug("TheaterView", "Creating doc view ()... Done: ", pString.toString(i_now2 - i_now), "ms ", i_result);
      }
   }

   /**
    * Renders a list page for library list p_id, or a script form of it when the "script" parameter
    * is true, and returns the result as a String.
    */
   public String createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary p_library, pSimpleList p_object, String p_id, List<? extends Map<CharSequence, Object>> p_variables)
   {
      boolean i_script = pBooleanUtil.convert(p_request.getQueryParameter("script"), false);
      
      String i_template = "generic-list-script.xml";
      // In script mode the template is always "generic-list-script.xml" and any template parameter
      // is ignored.
      if (!i_script)
      {
         i_template = p_request.getQueryParameter("template");
         if (i_template == null)
         {
            // "index.xml" is used only when both the object and the ID are null; otherwise ID "x"
            // yields "view.x.xml".
            i_template = (((p_object == null) && (p_id == null)) ? "index.xml" : pStringUtil.concat("view.", p_id, ".xml"));
         }
      }

      // Starts equal to i_now, so if no list is built or an exception comes first, the list time
      // logged in finally is about 0 ms.
      long i_now3 = System.currentTimeMillis();
      long i_now = System.currentTimeMillis();
      try
      {
         pFilter i_filter = getFilter(p_session, p_library);
         
         pMyXmlToJava i_transformer = new pMyXmlToJava(p_request);
         ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<>((p_variables != null) ? p_variables.size() + 1 : 1);
         pHashMap i_dmap = new pHashMap(i_transformer, null, i_filter);
         if (p_session != null)
         {
            i_dmap.m_data_user = p_session.getRegisteredUser();
            i_dmap.m_data_session = p_session;
            // The library is stored in the map only inside this session check.
            i_dmap.m_library = p_library;
         }
         i_variables.add(i_dmap);
         addVariables(i_variables, p_variables);

         if (p_object != null)
         {
            List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
            if ((i_filter == null) || (i_filter.accept(p_object)))
            {
               pFastListUnion i_list = new pFastListUnion();
               i_list.addFilter(i_filter);
               
               // Root groups are checked before root group groups; when neither exists for p_id,
               // only p_object is listed.
               pMediaLibrary.pMediaDocumentGroup i_group_root = p_library.getRootGroup(p_id);
               pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = p_library.getRootGroupGroup(p_id);
               if (i_group_root != null)
               {
                  i_list.addList(i_group_root);
                  i_list.addList(i_group_root.getChildren());
               }
               else if (i_group_group_root != null)
               {
                  i_list.addList(i_group_group_root);
                  i_list.addList(i_group_group_root.getChildren());
               }
               else
               {
                  i_list.addList(p_object);
               }
               // Nanosecond timing isolates the filtered sort from the rest of the render.
               long i_now1 = System.nanoTime();
               i_objs = i_list.getObjectArrayList(p_library.getListComparator(p_id));
               long i_now2 = System.nanoTime();
               // Only lists of over 1000 items are logged; the millisecond value is integer
               // division, so 2,500,000 ns logs as 2 ms.
               if ((i_objs.size() > 1000) && (pStaticTraceImpl.isInfoEnabled()))
                  pStaticTraceImpl.info("TheaterView", "List: ", pString.toString(i_objs.size()), " items: ", pString.toString(i_now2 - i_now1), " ns, ", pString.toString((i_now2 - i_now1) / 1000000), " ms");
            }
            // Marks the end of list building so the finally block can report list time separately
            // from the total.
            i_now3 = System.currentTimeMillis();
            i_dmap.put("metadata.children", i_objs);
            i_dmap.put("metadata.children.count", i_objs.size());
            i_dmap.put("metadata.children.empty", i_objs.isEmpty());
         }
         i_transformer.setVariables(i_variables);
         // Script mode returns the transformer's plain text; otherwise the HTML builder is turned
         // into a String.
         return ((i_script) ? i_transformer.createText(getXmlTemplate(i_template)) : i_transformer.createHtml(getXmlTemplate(i_template), "en").toString());
      }
      catch (Exception ex)
      {
         if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("TheaterView", "Failed to create list view: ", p_id, ex);
         return null;
      }
      finally
      {
         // Logged whenever debug is on, with no 5 ms threshold, unlike the total-time log after
         // it.
         if (pStaticTraceImpl.isDebugEnabled())
            pStaticTraceImpl.debug("TheaterView", "Creating doc view (", i_template, ")... Done: list: ", pString.toString(i_now3 - i_now), "ms");  
         long i_now2 = System.currentTimeMillis();
         if (((i_now2 - i_now) > 5) && (pStaticTraceImpl.isDebugEnabled()))
            pStaticTraceImpl.debug("TheaterView", "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");
      }
   }

   /**
    * Puts a new empty "filters" map into the session, replacing any earlier map; a null session is
    * ignored.
    */
   public static void createFilters(pHTTPUserSession p_session)
   {
      if (p_session == null)
         return;
      ReentrantReadWriteLock i_lock = p_session.getUserLock();
      try
      {
         // The write lock keeps readers under the same user lock from seeing the value while it is
         // swapped.
         i_lock.writeLock().lock();
         p_session.putValue("filters", new HashMap<>());
      }
      finally
      {
         i_lock.writeLock().unlock();
      }
   }

   /**
    * Only delegates to pFilter_MediaLibrary, so every render method here takes its filter from the
    * same place.
    */
   public static pFilter getFilter(pHTTPUserSession p_session, pMediaLibrary p_library)
   {
      return pFilter_MediaLibrary.getFilter(p_session, p_library);
   }

   /**
    * Empties and then removes the session's "filters" map; a null session or a missing map is
    * skipped.
    */
   public static void removeFilters(pHTTPUserSession p_session)
   {
      if (p_session == null)
         return;
      ReentrantReadWriteLock i_lock = p_session.getUserLock();
      try
      {
         i_lock.writeLock().lock();
         // Assumes the stored value is a HashMap of filters, the type createFilters puts; any
         // other type stored under "filters" fails the cast.
         HashMap<String, pFilter> i_filters = (HashMap<String, pFilter>) p_session.getValue("filters");
         if (i_filters != null)
            i_filters.clear();
         p_session.putValue("filters", null);
      }
      finally
      {
         i_lock.writeLock().unlock();
      }
   }
}
