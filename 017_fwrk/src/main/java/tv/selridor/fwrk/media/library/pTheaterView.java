/*
 * Builds a static table that maps template keys to resolvers, each of which computes one value for
 * a media library object from the view, a per-request map and the object itself. The static
 * initializer fills the table in order: one resolver for each metadata type, then fixed keys for
 * containers, ratings, artwork URLs, permissions and play sessions, then plain string-provider
 * keys. Some resolvers also store the value they compute in the map under the metadata type ID,
 * and "play.json" reads back whatever sits in the map under "play". After the resolvers, the
 * initializer compiles three patterns for "library.list.(...)" keys, creates the XML, text and
 * properties caches, builds the default instance and sets the cache flag and access time. The
 * table must exist before any register call, because register writes straight into it.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Group;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pUnlimitedObjectCache;
import tv.selridor.xml.pXmlDocumentCache;

/**
Provides a theater view, as well as methods for formatting functions and data.
*/
public class pTheaterView 
  implements pObject.pCanDispose
{

  //--------------------------------------------------------------------------
  // pResolver [interface]
  //--------------------------------------------------------------------------
  private static interface pResolver
    extends
      pHasID
  {
    /**
     * Returns the value for the key this resolver is registered under; p_view and p_map give
     * per-view and per-request context, and some implementations also write the result into p_map.
     */
    public abstract Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object);
  }

  //--------------------------------------------------------------------------
  // pDefaultResolver [abstract_class]
  //--------------------------------------------------------------------------
  private static abstract class pDefaultResolver
    extends
      pDefaultHasID
    implements
      pResolver
  {

    //------------------------------------------------------------------------
    // Variables and Constants
    //------------------------------------------------------------------------
    protected pStringProviders.pMainStringProvider<Object> m_provider;

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    public pDefaultResolver (String p_id)
    {
      // Leaves m_provider null, so a subclass built this way must not read m_provider in its get.
      super (p_id);
    }

    /**
     * Takes a string provider that get can use, so the provider is looked up once when the
     * resolver is built rather than on each call.
     */
    public pDefaultResolver (String p_id, pStringProviders.pMainStringProvider<Object> p_provider)
    {
      super (p_id);

      m_provider = p_provider;
    }

    //------------------------------------------------------------------------
    // pResolver.get
    //------------------------------------------------------------------------
    @Override
    public abstract Object get (pTheaterView p_view, tv.selridor.fwrk.media.library.pTheaterView.pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object);

    //------------------------------------------------------------------------
    // pDefaultResolver.register . Register this instance
    //------------------------------------------------------------------------
    public void register ()
    {
      // Keys the entry by this resolver's ID, so a template key resolves to this instance; it can
      // only run after the static initializer has created m_resolvers.
      m_resolvers.put (getID(), this);
    } // pDefaultResolver.register
  } // pDefaultResolver

  //--------------------------------------------------------------------------
  // pDefaultResolver2 [abstract_class]
  //--------------------------------------------------------------------------
  private static abstract class pDefaultResolver2
    extends
      pDefaultHasID
    implements
      pResolver
  {

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    public pDefaultResolver2 (String p_id)
    {
      // A second resolver kind that can also write its value straight into an appendable instead
      // of returning it.
      super (p_id);
    }

    //------------------------------------------------------------------------
    // pResolver.get
    //------------------------------------------------------------------------
    @Override
    public abstract Object get (pTheaterView p_view, tv.selridor.fwrk.media.library.pTheaterView.pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object);
    /**
     * Appends the resolved value to p_appendable and returns the boolean given by the
     * implementation; here that is the result of appendThumbnailHTTPURL.
     */
    public abstract boolean append (pAppendable p_appendable, pTheaterView p_view, tv.selridor.fwrk.media.library.pTheaterView.pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object);

    //------------------------------------------------------------------------
    // pDefaultResolver2.register . Register this instance
    //------------------------------------------------------------------------
    public void register ()
    {
      // Writes into the same static table as pDefaultResolver, so both resolver kinds share one
      // key space.
      m_resolvers.put (getID(), this);
    } // pDefaultResolver2.register
  } // pDefaultResolver2

  //--------------------------------------------------------------------------
  // pDefaultResolver_ObjectType [static_inner_class]
  //--------------------------------------------------------------------------
  private static class pDefaultResolver_ObjectType
    extends
      pDefaultResolver
  {

    //------------------------------------------------------------------------
    // Variables and Constants
    //------------------------------------------------------------------------
    protected final tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE m_type;

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    public pDefaultResolver_ObjectType (String p_id, tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE p_type)
    {
      // The ID passed here is the metadata type's own ID, so the table key and the map key written
      // in get are the same string.
      super (p_id);

      // The type supplies both the object provider that extracts the raw value and the ID under
      // which the string form is stored in the map.
      m_type = p_type;
    }

    //------------------------------------------------------------------------
    // pResolver.get
    //------------------------------------------------------------------------
    @Override
    public Object get (pTheaterView p_view, tv.selridor.fwrk.media.library.pTheaterView.pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
    {
      // Gets the raw object from the type's object provider and turns it into text with the
      // default string provider; a null raw value becomes "", so the map never holds null for
      // these types and later lookups see an empty string instead.
      Object i_value = null;

      // get value
      i_value = m_type.getObjectProvider().toObject (m_object);
      // convert value to its string representation
      if (i_value != null)
        i_value = pStringProviders.getDefaultInstance().toString (i_value);
      else
        i_value = "";

      // add to local map
      p_map.put (m_type.getID(), i_value);

      // done
      return i_value;
    } // pDefaultResolver_ObjectType.get
  } // pDefaultResolver_ObjectType

  //--------------------------------------------------------------------------
  // pDefaultResolver_StringProvider [static_inner_class]
  //--------------------------------------------------------------------------
  private static class pDefaultResolver_StringProvider
    extends
      pDefaultResolver
  {

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    public pDefaultResolver_StringProvider (String p_id)
    {
      // Looks up the string provider registered under this resolver's own ID, so the ID must match
      // a known provider name; the second argument is passed as false.
      super (p_id, pStringProviders.getDefaultInstance (p_id, false));
    }

    //------------------------------------------------------------------------
    // pResolver.get
    //------------------------------------------------------------------------
    @Override
    public Object get (pTheaterView p_view, tv.selridor.fwrk.media.library.pTheaterView.pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_key)
    {
      // Unlike the type-based resolvers, this one does not store its result in the map.
      return m_provider.toString (p_key);
    } // pDefaultResolver_StringProvider.get
  } // pDefaultResolver_StringProvider

  //--------------------------------------------------------------------------
  // pDefaultResolver_StringType [static_inner_class]
  //--------------------------------------------------------------------------
  private static class pDefaultResolver_StringType
    extends
      pDefaultResolver
  {

    //------------------------------------------------------------------------
    // Variables and Constants
    //------------------------------------------------------------------------
    protected final tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE m_type;

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    public pDefaultResolver_StringType (String p_id, tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE p_type)
    {
      super (p_id);

      m_type = p_type;
    }

    //------------------------------------------------------------------------
    // pResolver.get
    //------------------------------------------------------------------------
    @Override
    public Object get (pTheaterView p_view, tv.selridor.fwrk.media.library.pTheaterView.pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
    {
      // Uses the type's string provider directly, with "" as the default passed to
      // pString.valueOf, then stores the result in the map under the type ID before returning it.
      String i_svalue = pString.valueOf (m_type.getProvider().toString (m_object), "");

      // add to local map
      p_map.put (m_type.getID(), i_svalue);

      // done
      return i_svalue;
    } // pDefaultResolver_StringType.get
  } // pDefaultResolver_StringType

  //--------------------------------------------------------------------------
  // pDefaultResolver_StringValue [static_inner_class]
  //--------------------------------------------------------------------------
  private static class pDefaultResolver_StringValue
    extends
      pDefaultResolver
  {

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------
    public pDefaultResolver_StringValue (String p_id)
    {
      // Reads the value the object itself holds under this resolver's ID, with no provider
      // involved.
      super (p_id);
    }

    //------------------------------------------------------------------------
    // pResolver.get
    //------------------------------------------------------------------------
    @Override
    public Object get (pTheaterView p_view, tv.selridor.fwrk.media.library.pTheaterView.pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
    {
      // Defaults to null rather than "", unlike pDefaultResolver_StringType, so an absent value
      // reaches the caller as null.
      return pString.valueOf (m_object.getValue(getID()), null);
    } // pDefaultResolver_StringValue.get
  } // pDefaultResolver_StringValue

  //--------------------------------------------------------------------------
  // Constants
  //--------------------------------------------------------------------------
  /** The tracing prefix **/
  public static final String TRACE_PREFIX = "TheaterView";
  /** Table of resolvers **/
  private final static pHashMapUtil.pHashMap_CharSequence<pResolver> m_resolvers;
  /**
   * Matches keys such as "library.list.(movies).nonempty"; group 1 captures the text inside the
   * parentheses, here "movies".
   */
  private final static Pattern PATTERN_LIST_NON_EMPTY;
  /**
   * Same shape as the non-empty pattern with ".empty" at the end; because ".+" is greedy,
   * "library.list.(a).(b).empty" captures "a).(b".
   */
  private final static Pattern PATTERN_LIST_EMPTY;
  /**
   * Matches "library.list.(...).count" keys; for "library.list.(music).count" group 1 is "music".
   */
  private final static Pattern PATTERN_LIST_COUNT;

  //--------------------------------------------------------------------------
  // Class Variables
  //--------------------------------------------------------------------------
  /*
  Template name
  */
  private static String m_data_template = "html";

  /*
  The location of view data
  */
  private static File m_data_folder;

  /*
  The xml object cache
  */
  private static pXmlDocumentCache m_cache_xml;

  /** A handler to serve playable files **/
  private pHTTPRequestHandler_FileResponse m_handler_http_files;

  /** A handler to serve resource files **/
  private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_handler_http_file_resources;

  /*
  The resources string cache
  */
  private final static pUnlimitedObjectCache.pObjectCache_TextResources m_data_cache_text;

  /*
  The resources properties cache
  */
  private final static pUnlimitedObjectCache.pObjectCache_PropertyResources m_data_cache_props;

  /*
  The default instance
  */
  public static final pTheaterView DEFAULT;

  /*
  Cache flag
  */
  private static boolean m_flag_cache;

  /*
  The last access
  */
  private static long m_access;

  //--------------------------------------------------------------------------
  // Static Initializer
  //--------------------------------------------------------------------------
  static
  {
    // create resolver table
    m_resolvers = new pHashMapUtil.pHashMap_CharSequence<pResolver>();

    // register a resolver for each metadata type
    for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
    {
      // Every metadata type gets exactly one resolver: PICTUREFOLDER gets the anonymous subclass,
      // String-valued types the string resolver, and all others the object resolver.
      switch (i_type)
      {
        // Picture folders get the group-aware resolver below; all other
        // types are handled by value class.
        case PICTUREFOLDER:
          // groups keep the provider's raw value, null included
          new pDefaultResolver_StringType (i_type.getID(), i_type)
          {
            // Overrides the string resolver only for the group check that follows; non-group
            // objects keep the inherited behaviour of mapping null to "".
            @Override
            public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
            {
              // Only pMediaDocumentGroup and pMediaDocumentGroupGroup skip the inherited get;
              // every other object goes through super.get.
              if (! (m_object instanceof pMediaLibrary.pMediaDocumentGroup) && ! (m_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
                return super.get (p_view, p_map, m_object);
              // Stored in the map as returned by the provider, so a null value is put under the
              // type ID as it is.
              String i_value = m_type.getProvider().toString (m_object);
              p_map.put (m_type.getID(), i_value);
              return i_value;
            }
          }.register();
          // Ends the case so the picture-folder type is not registered a second time by the
          // default branch.
          break;
        default:
          // The type's declared value class picks the resolver; for a String-valued type the
          // string provider output is used as it is.
          if (i_type.getValueClass().equals (String.class))
          {
            new pDefaultResolver_StringType (i_type.getID(), i_type).register();
            // Leaves the switch here; without it the next line would also register an object
            // resolver under the same type ID.
            break;
          }
          // Non-String types go through the object provider and are then turned into text, with
          // null becoming "".
          new pDefaultResolver_ObjectType (i_type.getID(), i_type).register();
          break;
      } // switch
    } // for

    // Returns the raw "container" value the object holds, whatever its type.
    new pDefaultResolver ("container")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        return p_object.getValue ("container");
      }
    }.register();
    // Gives the container's ID only when the container value is itself a library object; any other
    // value, or none, yields null.
    new pDefaultResolver ("container.id")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        Object i_container = p_object.getValue ("container");
        return (i_container instanceof pMediaLibrary.pMediaLibrary_Object) ? ((pMediaLibrary.pMediaLibrary_Object)i_container).getID() : null;
      }
    }.register();
    // Same guard as "container.id", but returns the container's list ID.
    new pDefaultResolver ("container.lid")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        Object i_container = p_object.getValue ("container");
        return (i_container instanceof pMediaLibrary.pMediaLibrary_Object) ? ((pMediaLibrary.pMediaLibrary_Object)i_container).getListID() : null;
      }
    }.register();
    // Passes through the object's own "deny" value without conversion.
    new pDefaultResolver ("deny")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        return p_object.getValue ("deny");
      }
    }.register();
    // Delegates to the request map, so the answer depends on the map's state rather than on the
    // object.
    new pDefaultResolver ("metadata.is-private")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        return p_map.metadataIsPrivate();
      }
    }.register();
    // Returns the object's own answer as a Boolean.
    new pDefaultResolver ("metadata.canSetMetadata")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        return p_object.userCanSetMetadata();
      }
    }.register();
    // Only media documents can report audio; any other object gives false.
    new pDefaultResolver ("metadata.has-audio")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if (p_object instanceof pMediaLibrary.pMediaDocument)
          return ((pMediaLibrary.pMediaDocument)p_object).hasAudio();
        return false;
      }
    }.register();
    // Same document-only rule as "metadata.has-audio", asking for music instead.
    new pDefaultResolver ("metadata.has-music")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if (p_object instanceof pMediaLibrary.pMediaDocument)
          return ((pMediaLibrary.pMediaDocument)p_object).hasMusic();
        return false;
      }
    }.register();
    // Reads the video flag through the document's metadata object rather than from the document
    // itself.
    new pDefaultResolver ("metadata.has-video")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if (p_object instanceof pMediaLibrary.pMediaDocument)
          return ((pMediaLibrary.pMediaDocument)p_object).getMetadata().hasVideo();
        return false;
      }
    }.register();
    // Returns a start position only when the document's fragment is a pFragmentPosition; other
    // fragment kinds and non-documents give null.
    new pDefaultResolver ("metadata.start-time")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if (p_object instanceof pMediaLibrary.pMediaDocument)
        {
          Object i_fragment = ((pMediaLibrary.pMediaDocument)p_object).getFragment();
          if (i_fragment instanceof pFragmentPosition)
            return ((pFragmentPosition)i_fragment).getStartPosition();
        }
        return null;
      }
    }.register();
    // Mirror of "metadata.start-time", returning the fragment's end position.
    new pDefaultResolver ("metadata.stop-time")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object)
      {
        if (p_object instanceof pMediaLibrary.pMediaDocument)
        {
          Object i_fragment = ((pMediaLibrary.pMediaDocument)p_object).getFragment();
          if (i_fragment instanceof pFragmentPosition)
            return ((pFragmentPosition)i_fragment).getEndPosition();
        }
        return null;
      }
    }.register();
    // Returns the content rating exactly as the map supplies it; the sub-keys below ask the map
    // the same way and unpack it.
    new pDefaultResolver ("metadata.tv.content.rating")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return p_map.getContentRating (m_object);
      }
    }.register();
    // The sub-keys treat both null and pObject.NULL as no rating and return "" so templates get
    // empty text; otherwise the value is cast to pContentRating.
    new pDefaultResolver ("metadata.tv.content.rating".concat (".icon.url"))
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = p_map.getContentRating (m_object);
        return ((i_value != null) && (i_value != pObject.NULL)) ? ((pContentRating)i_value).getBigIconName() : "";
      }
    }.register();
    // Same guard as the icon key, returning the rating's description.
    new pDefaultResolver ("metadata.tv.content.rating".concat (".description"))
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = p_map.getContentRating (m_object);
        return ((i_value != null) && (i_value != pObject.NULL)) ? ((pContentRating)i_value).getDescription() : "";
      }
    }.register();
    // Same guard, returning the rating standard.
    new pDefaultResolver ("metadata.tv.content.rating".concat (".standard"))
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = p_map.getContentRating (m_object);
        return ((i_value != null) && (i_value != pObject.NULL)) ? ((pContentRating)i_value).getStandard() : "";
      }
    }.register();
    // Same guard, returning the value of getRATING.
    new pDefaultResolver ("metadata.tv.content.rating".concat (".rating"))
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = p_map.getContentRating (m_object);
        return ((i_value != null) && (i_value != pObject.NULL)) ? ((pContentRating)i_value).getRATING() : "";
      }
    }.register();
    // Same guard; the score is boxed as an Integer so this branch and the "" branch share one
    // Object result.
    new pDefaultResolver ("metadata.tv.content.rating".concat (".score"))
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_value = p_map.getContentRating (m_object);
        return ((i_value != null) && (i_value != pObject.NULL)) ? (Object)Integer.valueOf (((pContentRating)i_value).getScore()) : "";
      }
    }.register();
    // Finds screen-capture images for a document, or for the first document inside a document
    // group.
    new pDefaultResolver ("metadata.screencaps")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        // for groups, use the first document
        if (m_object instanceof pMediaLibrary.pMediaDocumentGroup)
        {
          // Walks the group's values and keeps the first one that is a media document; if there is
          // none, the object stays the group and the check below returns null.
          Iterator i_iterator = ((pMediaLibrary.pMediaDocumentGroup)m_object).values().iterator();
          while (i_iterator.hasNext())
          {
            Object i_obj = i_iterator.next();
            if (i_obj instanceof pMediaLibrary.pMediaDocument)
            {
              m_object = (pMediaLibrary.pMediaLibrary_Object)i_obj;
              break;
            }
          }
        }
        if (! (m_object instanceof pMediaLibrary.pMediaDocument))
          return null;
        // A document with no file, or one whose file cannot be resolved, has no screen captures
        // and gives null.
        File i_file = ((pMediaLibrary.pMediaDocument)m_object).getFile();
        if (i_file == null)
          return null;
        i_file = pFileUtil.resolveFile (i_file);
        if (i_file == null)
          return null;

        // collect "SC_*.jpg" files from the sibling "=Html" folder
        File i_html = new File(i_file.getParent(), "=Html");
        // File.list returns null when the folder does not exist or cannot be read, and null is
        // returned for that case too.
        String[] i_files = i_html.list();
        if ((i_files != null) && (i_files.length > 0))
        {
          // For a movie at /m/a.mkv this scans /m/=Html; "SC_01.jpg" and "sc_02.jpg" pass the
          // case-insensitive prefix test, "poster.jpg" does not, and an existing folder with no
          // matches gives an empty list rather than null.
          ArrayList<File> i_result = new ArrayList<File>(i_files.length);
          for (String i_ffile : i_files)
          {
            if (pString.startsWithIgnoreCase (i_ffile, "SC_") && pFilenameUtil.extensionMatches (i_ffile, ".jpg"))
              i_result.add (new File(i_html, i_ffile));
          }
          return i_result;
        }
        return null;
      }
    }.register();
    // Gives the default string form of the whole object.
    new pDefaultResolver ("this")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pStringProviders.getDefaultInstance().toString (m_object);
      }
    }.register();
    // Instance method on the view, so this key needs a non-null p_view.
    new pDefaultResolver ("metadata.backdrop")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return p_view.getBackdropURL (m_object);
      }
    }.register();
    // For a movie, uses the first item of its object list in ascending order, or null when the
    // list is empty; any other object is passed to the provider directly, and the provider is
    // looked up on every call.
    new pDefaultResolver ("metadata.bluray")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMovies_Movie)
        {
          Iterator i_iterator = ((pMovies_Movie)m_object).getObjectList (pMovies_Movie.COMPARATOR_ASCENDING).iterator();
          if (i_iterator.hasNext())
          {
            Object i_object = i_iterator.next();
            return pStringProviders.getDefaultInstance ("metadata.bluray", false).toString (i_object);
          }
          return null;
        }
        return pStringProviders.getDefaultInstance ("metadata.bluray", false).toString (m_object);
      }
    }.register();
    // Same movie-first-item rule as "metadata.bluray", using the "metadata.dvd" provider.
    new pDefaultResolver ("metadata.dvd")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMovies_Movie)
        {
          Iterator i_iterator = ((pMovies_Movie)m_object).getObjectList (pMovies_Movie.COMPARATOR_ASCENDING).iterator();
          if (i_iterator.hasNext())
          {
            Object i_object = i_iterator.next();
            return pStringProviders.getDefaultInstance ("metadata.dvd", false).toString (i_object);
          }
          return null;
        }
        return pStringProviders.getDefaultInstance ("metadata.dvd", false).toString (m_object);
      }
    }.register();
    // Same movie-first-item rule, using the "metadata.video.fhd" provider.
    new pDefaultResolver ("metadata.video.fhd")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMovies_Movie)
        {
          Iterator i_iterator = ((pMovies_Movie)m_object).getObjectList (pMovies_Movie.COMPARATOR_ASCENDING).iterator();
          if (i_iterator.hasNext())
          {
            Object i_object = i_iterator.next();
            return pStringProviders.getDefaultInstance ("metadata.video.fhd", false).toString (i_object);
          }
          return null;
        }
        return pStringProviders.getDefaultInstance ("metadata.video.fhd", false).toString (m_object);
      }
    }.register();
    // Same movie-first-item rule, using the "metadata.video.hd" provider.
    new pDefaultResolver ("metadata.video.hd")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMovies_Movie)
        {
          Iterator i_iterator = ((pMovies_Movie)m_object).getObjectList (pMovies_Movie.COMPARATOR_ASCENDING).iterator();
          if (i_iterator.hasNext())
          {
            Object i_object = i_iterator.next();
            return pStringProviders.getDefaultInstance ("metadata.video.hd", false).toString (i_object);
          }
          return null;
        }
        return pStringProviders.getDefaultInstance ("metadata.video.hd", false).toString (m_object);
      }
    }.register();
    // Returns the ID only for objects that implement pHasID; others give null.
    new pDefaultResolver ("metadata.id")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return (m_object instanceof pHasID) ? ((pHasID)m_object).getID() : null;
      }
    }.register();
    // Registered under a key that ends with a dot, and returns null for every object.
    new pDefaultResolver ("metadata.ids.")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return null;
      }
    }.register();
    // Returns null for every object, like "metadata.ids.".
    new pDefaultResolver ("async.metadata.ids.")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return null;
      }
    }.register();
    // Only the book, picture and movie group classes report "true"; every other object, including
    // other group types, reports "false", and the result is text rather than a Boolean.
    new pDefaultResolver ("is.group")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pBooks_Group)
          return "true";
        if (m_object instanceof pPictures_Group)
          return "true";
        if (m_object instanceof pMovies_Group)
          return "true";
        return "false";
      }
    }.register();
    // The declared parameter type already passes this check, so null is returned only when the
    // object is null.
    new pDefaultResolver ("metadata.lid")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMediaLibrary.pMediaLibrary_Object)
          return m_object.getListID();
        return null;
      }
    }.register();
    // Looks up the "metadata.parents" object provider on each call and returns its result without
    // turning it into text.
    new pDefaultResolver ("metadata.parents")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pObjectProviders.getDefaultInstance ("metadata.parents").toObject (m_object);
      }
    }.register();
    // Binds the provider when the resolver is built, unlike the bluray and dvd keys, which fetch
    // it on every call.
    new pDefaultResolver ("metadata.provider", pStringProviders.getDefaultInstance ("metadata.provider", false))
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return m_provider.toString (m_object);
      }
    }.register();
    // Builds a resource URL from the object's default backdrop file.
    new pDefaultResolver ("metadata.backdrop.url")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pTheaterView.getResourceHTTPURL (m_object, m_object.getDefaultBackdropFile());
      }
    }.register();
    // A non-empty "metadata.image.url" stored on the object wins; only otherwise is a resource URL
    // built from the default image file.
    new pDefaultResolver ("metadata.image.url")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        String i_url = pString.valueOf (m_object.getValue ("metadata.image.url"), null);
        if (pString.isValid (i_url))
          return i_url;
        return pTheaterView.getResourceHTTPURL (m_object, m_object.getDefaultImageFile());
      }
    }.register();
    // Uses the view's resource file handler, so p_view must not be null; the library is taken from
    // the object.
    new pDefaultResolver2 ("metadata.thumbnail.url")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pTheaterView.getThumbnailHTTPURL (p_view.m_handler_http_file_resources, m_object.getMediaLibrary(), m_object);
      }

      // Writes the thumbnail URL into the appendable instead of returning a string.
      @Override
      public boolean append (pAppendable p_appendable, pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pTheaterView.appendThumbnailHTTPURL (p_appendable, p_view.m_handler_http_file_resources, m_object.getMediaLibrary(), m_object);
      }
    }.register();
    // A non-null default poster string takes priority over the default poster file.
    new pDefaultResolver ("metadata.poster.url")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        String i_string = m_object.getDefaultPosterString();
        if (i_string != null)
          return i_string;
        return pTheaterView.getResourceHTTPURL (m_object, m_object.getDefaultPosterFile());
      }
    }.register();
    new pDefaultResolver ("metadata.banner.url")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pTheaterView.getResourceHTTPURL (m_object, m_object.getDefaultBannerFile());
      }
    }.register();
    // Counts plays for the request user's name, so p_map.m_data_user must be set when the object
    // is a document; non-documents report the text "0".
    new pDefaultResolver ("metadata.played.count")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMediaLibrary.pMediaDocument)
          return pString.toString (((pMediaLibrary.pMediaDocument)m_object).getPlayCount (p_map.m_data_user.getName()));
        return "0";
      }
    }.register();
    // Both documents and document groups return the user's rating passed through
    // pUserRatings.canonicalize; anything else gives "".
    new pDefaultResolver ("metadata.rating")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMediaLibrary.pMediaDocument)
          return pUserRatings.canonicalize (((pMediaLibrary.pMediaDocument)m_object).getUserRating (p_map.m_data_user.getName()));
        if (m_object instanceof pMediaLibrary.pMediaDocumentGroup)
          return pUserRatings.canonicalize (((pMediaLibrary.pMediaDocumentGroup)m_object).getUserRating (p_map.m_data_user.getName()));
        return "";
      }
    }.register();
    // Turns the provider's rating text into a pContentRating; null is returned when there is no
    // text or no instance matches it.
    new pDefaultResolver ("async.metadata.tv.content.rating", pStringProviders.getDefaultInstance ("async.metadata.tv.content.rating", false))
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        String i_rating = m_provider.toString (m_object);
        if (i_rating != null)
        {
          pContentRating i_crating = pContentRating.getInstance (i_rating);
          if (i_crating != null)
            return i_crating;
        }
        return null;
      }
    }.register();
    // Only music artists are passed to the "metadata.groups" object provider; other objects give
    // null.
    new pDefaultResolver ("metadata.groups")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMusic_Artist)
          return pObjectProviders.getDefaultInstance ("metadata.groups").toObject (m_object);
        return null;
      }
    }.register();
    // Same artist-only rule as "metadata.groups", for the "metadata.members" provider.
    new pDefaultResolver ("metadata.members")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMusic_Artist)
          return pObjectProviders.getDefaultInstance ("metadata.members").toObject (m_object);
        return null;
      }
    }.register();
    // True only for a picture folder or book media whose resolved file exists and is a directory;
    // a plain file, an unresolved path or any other type gives false.
    new pDefaultResolver ("metadata.canAddPictures")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pPictures_PictureFolder)
        {
          File i_file = ((pPictures_PictureFolder)m_object).getResolvedFile();
          if ((i_file != null) && i_file.isDirectory())
            return true;
        }
        if (m_object instanceof pBooks_Media)
        {
          File i_file = ((pBooks_Media)m_object).getResolvedFile();
          if ((i_file != null) && i_file.isDirectory())
            return true;
        }
        return false;
      }
    }.register();
    // Each of these keys returns the output of the string provider registered under the same key,
    // without touching the map.
    new pDefaultResolver_StringProvider ("metadata.tvshow.description").register();
    new pDefaultResolver_StringProvider ("metadata.adult").register();
    new pDefaultResolver_StringProvider ("metadata.advisory").register();
    new pDefaultResolver_StringProvider ("metadata.library.genre").register();
    new pDefaultResolver_StringProvider ("metadata.lang").register();
    new pDefaultResolver_StringProvider ("metadata.lang.subtitles").register();
    new pDefaultResolver_StringProvider ("metadata.tv.season.name").register();
    new pDefaultResolver_StringProvider ("metadata.year").register();
    // Turns the list ID into a form with no dots, for example "movies.a1.b2" becomes
    // "movies_a1_b2".
    new pDefaultResolver ("metadata_lid")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return m_object.getListID().replace ('.', '_');
      }
    }.register();
    // Ownership is checked only for objects with simple access control; all others give false.
    new pDefaultResolver ("own")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return (m_object instanceof pHasSimpleAccessControl) ? pRegisteredUser.isOwner (m_object, p_map.m_data_user) : false;
      }
    }.register();
    // Returns the object's own answer for the current context as a Boolean.
    new pDefaultResolver ("canRename")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return m_object.userCanRename();
      }
    }.register();
    // Returns the object's own answer as a Boolean, like "canRename".
    new pDefaultResolver ("canRemove")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return m_object.userCanRemove();
      }
    }.register();
    // Checks ownership of the object's library rather than of the object itself.
    new pDefaultResolver ("own-library")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return pRegisteredUser.isOwner (m_object.getMediaLibrary(), p_map.m_data_user);
      }
    }.register();
    // Only documents start a play session, using the request map's session; other objects give
    // null.
    new pDefaultResolver ("play")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        if (m_object instanceof pMediaLibrary.pMediaDocument)
          return pMediaLibraryHTTPViewer.createPlaySession (null, (pMediaLibrary.pMediaDocument)m_object, p_map.m_data_session);
        return null;
      }
    }.register();
    // Uses a "play" value already in the map when it is a String, passing only its basename, so
    // "/x/abc123" becomes "abc123"; otherwise a document gets a temporary JSON play session and
    // anything else gets "{}".
    new pDefaultResolver ("play.json")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        Object i_id = p_map.get ("play");
        if (i_id instanceof String)
          return pMediaLibraryHTTPViewer.toJSONString (pFilenameUtil.basename (i_id.toString()), p_map.m_data_session);
        if (m_object instanceof pMediaLibrary.pMediaDocument)
          return pMediaLibraryHTTPViewer.createTempJSONPlaySession (null, (pMediaLibrary.pMediaDocument)m_object, p_map.m_data_session);
        return "{}";
      }
    }.register();
    // Returns null for every object.
    new pDefaultResolver ("user..fullname")
    {
      @Override
      public Object get (pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object m_object)
      {
        return null;
      }
    }.register();
    // Fetches the "metadata.name" string provider when the resolver is built.
    new pDefaultResolver_StringProvider ("metadata.name").register();
    // Reads the object's own stored value, giving null when it is absent.
    new pDefaultResolver_StringValue ("metadata.library.owner").register();
    // Same stored-value lookup as "metadata.library.owner".
    new pDefaultResolver_StringValue ("metadata.library.private").register();

    // Patterns
    PATTERN_LIST_NON_EMPTY = Pattern.compile ("library\\.list\\.\\((.+)\\)\\.nonempty");
    PATTERN_LIST_EMPTY = Pattern.compile ("library\\.list\\.\\((.+)\\)\\.empty");
    PATTERN_LIST_COUNT = Pattern.compile ("library\\.list\\.\\((.+)\\)\\.count");

    // create xml cache
    m_cache_xml = new pXmlDocumentCache("theater.view", "theater.view");
    // Keeps cached documents even when they are seen as obsolete.
    m_cache_xml.setRemoveObsoleteObjects (false);

    // create resources text and properties caches
    m_data_cache_text = new pUnlimitedObjectCache.pObjectCache_TextResources(TRACE_PREFIX, pTheaterView.class);
    // Each property set the cache creates is a pSubStringProperties built with the requested ID.
    m_data_cache_props = new pUnlimitedObjectCache.pObjectCache_PropertyResources(TRACE_PREFIX, pTheaterView.class)
    {
      @Override
      protected pProperties create (String p_id)
      {
        return new pProperties.pSubStringProperties(p_id);
      }
    };

    // create default instance
    DEFAULT = new pTheaterView(m_data_template);

    // Caching is on by default once static setup finishes.
    m_flag_cache = true;
    // Starts the access time at zero.
    m_access = 0L;
  } // static initializer
};
