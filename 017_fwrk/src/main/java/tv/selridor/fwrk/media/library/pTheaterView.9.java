/*
 * Lazily filled key/value maps and an XML template loader for rendering theater views.
 * pHashMap_ContentRating and pHashMap_Library override get so that a missing key is computed from
 * the wrapped rating or library and then stored, so later lookups are answered by the HashMap
 * itself. In the library map, a "list.X" key builds a filtered, sorted list, and "list.X.count"
 * and "list.X.empty" are derived from a list already stored by that step. pMyXmlToJava takes a
 * language from the request's Accept-Language header and, while the static cache flag is set,
 * loads child documents through pTheaterView's static template getters instead of the base loader.
 */
package tv.selridor.fwrk.media.library;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.util.pAcceptSet;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pObject;
import tv.selridor.xml.pXmlDocumentLocation;
import tv.selridor.xml.pXmlToJava2;

/**
 * Holds the file-resource handler that library maps read when they build thumbnail URLs.
 */
public class pTheaterView
   implements pObject.pCanDispose
   {
   //--DATA----------------------------------------------------------

   private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_handler_http_file_resources;
   /**
    * Static, so one setting covers every pMyXmlToJava instance: when true, all four create
    * overrides read templates by URL path through pTheaterView's static getters; when false, they
    * defer to pXmlToJava2.
    */
   private static boolean m_flag_cache;

   /**
    * Computes each known key from the wrapped rating on first use and stores it. Example: the
    * first get("rating") calls getRATING and puts the result; a second get("rating") returns the
    * stored value without calling it. A null key throws NullPointerException at the first equals
    * test, and unknown keys return null without being stored.
    */
   private static class pHashMap_ContentRating
      extends HashMap<CharSequence,Object> {

      private static final long serialVersionUID = 1378337580213257996L;
      private pContentRating m_object;

      public pHashMap_ContentRating(pContentRating p_object) {
         m_object = p_object;
      }

      public Object get(Object p_key) {
         Object i_value = super.get(p_key);
         if (i_value != null)
            return i_value;
         else if (p_key.equals("rating")) {
            put("rating", i_value = m_object.getRATING());
            return i_value;
         }
         else if (p_key.equals("metadata.description")) {
            put("metadata.description", i_value = m_object.getDescription());
            return i_value;
         }
         else if (p_key.equals("metadata.standard")) {
            put("metadata.standard", i_value = m_object.getStandard());
            return i_value;
         }
         else if (p_key.equals("metadata.score")) {
            put("metadata.score", i_value = m_object.getScore());
            return i_value;
         }
         else return null;
      }
   }

   /**
    * Not static, because the thumbnail branch reads m_handler_http_file_resources of the enclosing
    * pTheaterView.
    */
   private class pHashMap_Library
      extends HashMap<CharSequence,Object> {

      private static final long serialVersionUID = -8902231967937189481L;
      private pMediaLibrary m_library;
      private pFilter m_data_filter;
      /**
       * One scratch substring is reused for every list sub-key lookup, so a sub-key is only valid
       * until the next call to getSubString.
       */
      private pSubString m_data_substring;

      public pHashMap_Library(pMediaLibrary p_object, pFilter p_filter) {
         m_library = p_object;
         m_data_filter = p_filter;
      }

      private pSubString getSubString() {
         if (m_data_substring == null)
            m_data_substring = new pSubString("", 0, 0);
         return m_data_substring;
      }

      public Object get(Object p_key) {
         Object i_value = super.get(p_key);
         if (i_value != null)
            return i_value;
         else if (p_key.equals("metadata.id")) {
            // "metadata.id" and "library.id" both resolve to the library's ID.
            put("metadata.id", i_value = m_library.getID());
            return i_value;
         }
         else if (p_key.equals("library.id")) {
            put("library.id", i_value = m_library.getID());
            return i_value;
         }
         else if (p_key.equals("metadata.name")) {
            put("metadata.name", i_value = m_library.getName());
            return i_value;
         }
         else if (p_key.equals("metadata.backdrop.url")) {
            put("metadata.backdrop.url", i_value = pTheaterView.getBackdropHTTPURL(m_library, m_library));
            return i_value;
         }
         else if (p_key.equals("metadata.thumbnail.url")) {
            // Unlike the backdrop URL, the thumbnail URL is built with the view's file-resource
            // handler.
            put("metadata.thumbnail.url", i_value = pTheaterView.getThumbnailHTTPURL(m_handler_http_file_resources, m_library, m_library));
            return i_value;
         }
         else if (pSubString.startsWith(p_key, "session_"))
            return m_library.getValue((CharSequence)p_key);
         else if (pSubString.startsWith(p_key, "list.") && pSubString.endsWith(p_key, ".count")) {
            // This branch and the ".empty" branch are tested before the plain "list." branch,
            // because their keys also start with "list." and would otherwise be taken as list
            // names. Example: "list.movies.count" with 5 and 6 trimmed gives "movies".
            pSubString i_subkey = getSubString();
            i_subkey.initMiddle(p_key, "list.".length(), ".count".length());
            // The recursive get on "movies" matches no computed branch, so it finds only a list
            // stored earlier under that key by the plain "list." branch; otherwise this returns
            // null.
            List<Object> i_objs = (List<Object>)get(i_subkey);
            if (i_objs != null) {
               // The count is stored under the full key, so a later get returns this number even
               // if the list changes.
               put(p_key.toString(), i_value = i_objs.size());
               return i_value;
            }
            else return null;
         }
         else if (pSubString.startsWith(p_key, "list.") && pSubString.endsWith(p_key, ".empty")) {
            pSubString i_subkey = getSubString();
            i_subkey.initMiddle(p_key, "list.".length(), ".empty".length());
            List<Object> i_objs = (List<Object>)get(i_subkey);
            if (i_objs != null) {
               put(p_key.toString(), i_value = i_objs.size() == 0);
               return i_value;
            }
            else return null;
         }
         else if (pSubString.startsWith(p_key, "list.")) {
            pSubString i_subkey = getSubString();
            i_subkey.init(p_key, "list.".length());
            // Example: "list.movies" minus the 5-character prefix gives "movies", which names the
            // object list.
            pMediaLibrary.pMediaLibrary_ObjectList i_slist = m_library.getObjectList(i_subkey);
            if (i_slist != null) {
               // If the filter rejects the list, this empty list is what gets stored and returned.
               List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
               String i_id = i_slist.getID();
               if (i_slist != null && m_data_filter.accept(i_slist)) {
                  pFastListUnion i_list = new pFastListUnion();

                  // create some lists for sorting
                  i_list.addFilter(m_data_filter);
                  // A root group is preferred over a root group-group, which is preferred over the
                  // plain object list; for a group, the root and its children are both added
                  // before sorting.
                  pMediaLibrary.pMediaDocumentGroup i_group_root = m_library.getRootGroup(i_id);
                  pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = m_library.getRootGroupGroup(i_id);
                  if (i_group_root != null) {
                     i_list.addList(i_group_root);
                     i_list.addList(i_group_root.getChildren());
                  }
                  else if (i_group_group_root != null) {
                     i_list.addList(i_group_group_root);
                     i_list.addList(i_group_group_root.getChildren());
                  }
                  else i_list.addList(i_slist.getList());

                  // sort and add objects
                  i_objs = i_list.getObjectArrayList(m_library.getListComparator(i_id));
               }
               // Stored under the list's ID rather than the requested "list." key, which is the
               // key the count and empty branches look up.
               put(i_id, i_objs);
               return i_objs;
            }
         }
         // Unknown keys, and list names with no object list, return null and store nothing.
         return null;
      }
   }

   private static class pMyXmlToJava
      extends pXmlToJava2 {

      private String m_data_lang;

      public pMyXmlToJava(pHTTPMessage_Request p_request) {
         super(pStaticTraceImpl.getTracer());
         pAcceptSet i_lang = p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT_LANGUAGE);
         // Takes the highest-weighted Accept-Language token, with "en_us" as the fallback passed
         // to selectValid and also used when the header is absent.
         m_data_lang = i_lang != null ? pString.selectValid(i_lang.getMaxWeightToken(), "en_us")  : "en_us";
      }

      @Override
      protected void createChildPropertiesDocument(pXmlDocumentLocation p_parent, URL i_url, String i_location)
         throws IOException {
         // The cached path uses only the URL path, plus the request language, so URLs that differ
         // only in host or query give the same properties.
         if (m_flag_cache) {
            String i_path = i_url.getPath();
            addInternalVariable(pTheaterView.getProperties(m_data_lang, i_path));
         }
         else super.createChildPropertiesDocument(p_parent, i_url, i_location);
      }
      @Override
      protected pXmlDocumentLocation createChildXmlDocument(pXmlDocumentLocation p_parent, URL i_url)
         throws SAXException, IOException, ParserConfigurationException {

         if (m_flag_cache) {
            String i_name = i_url.getPath();
            // Any exception is logged with the name and URL, then replaced by an IOException that
            // carries no cause.
            try {
              return pTheaterView.getXmlTemplate(i_name, i_url);
            } catch (Exception ex) {
              if (pStaticTraceImpl.isErrorEnabled())
                   pStaticTraceImpl.error("XMLToJava", "Failed to load template: ", i_name, " (url: ", i_url.toString(), ")", ex);
              throw new IOException();
            }
         }
         else return super.createChildXmlDocument(p_parent, i_url);
      }
      @Override
      protected InputStream createChildDocument(pXmlDocumentLocation p_parent, URL i_url)
         throws SAXException, IOException, ParserConfigurationException {

         if (m_flag_cache) {
            String i_content = pTheaterView.getTextFileTemplate(i_url.getPath());
            // The text is encoded with the platform default charset, and a missing template falls
            // back to "" through selectValid.
            return new ByteArrayInputStream(pString.selectValid(i_content, "").getBytes());
         }
         else return super.createChildDocument(p_parent, i_url);
      }
      @Override
      protected CharSequence createChildTextDocument(pXmlDocumentLocation p_parent, URL i_url)
         throws SAXException, IOException, ParserConfigurationException {

         // Same template source as createChildDocument, returned as text instead of a byte stream.
         if (m_flag_cache)
            return pString.selectValid(pTheaterView.getTextFileTemplate(i_url.getPath()), "");
         else return super.createChildTextDocument(p_parent, i_url);
      }
   }

   /**
    * Pairs an ID from pHasID with a lookup that takes the view, a map and a library object.
    */
   private interface pResolver
      extends pHasID {

    public Object get(pTheaterView p_theater, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object);
  }
}
