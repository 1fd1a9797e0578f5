/*
 * Wraps a single non-null object as a document and keeps a key-to-value metadata map beside it;
 * the same map also holds the fragment and a lazily created list of exceptions. The name and full
 * name come from "name" and "fullName" values when these are set, and otherwise from the default
 * string provider applied to the wrapped object. Equality and the hash code follow the wrapped
 * object, and equals also takes the fragment into account. A nested abstract string provider turns
 * File, URI and URL targets into text, and a static block registers a provider that derives a
 * target file name from any document.
 */
package tv.selridor.fwrk.document;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.string.pErrorString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.string.pStringProviders.pStringProvider;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasExceptions;
import tv.selridor.ptools.util.pSmallHashMap_WithHashIndex;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.ptools.util.pURLUtil;
import tv.selridor.swing.util.pSwingObject;
import tv.selridor.swing.util.pSwingObjectUtil;

/**
 * Document which wraps a java object.
 *
 */
public class pObjectDocument<T> extends pChangeSupportHost implements Cloneable,
                                                                   pDocument,
                                                                   pHasExceptions,
                                                                   pSwingObject
{
  /**
   * Shared zero-length array, usable as a toArray argument or as an empty return value.
   */
  public static final pObjectDocument[] OBJECTDOCUMENTS_EMPTY_ARRAY = new pObjectDocument[0];

  public static final String MNAME_ICON_SMALL = "SmallIcon";
  /**
   * Evaluates to "SmallIcon.overlay". The big icon overlay key below is built the same way with +
   * and gives "BigIcon.overlay".
   */
  public static final String MNAME_ICON_SMALL_OVERLAY = MNAME_ICON_SMALL.concat (".overlay");
  public static final String MNAME_ICON_BIG = "BigIcon";
  public static final String MNAME_ICON_BIG_OVERLAY = MNAME_ICON_BIG + ".overlay";
  public static final String MNAME_THUMBNAIL_URIS = "thumbnail.uris";
  /**
   * Evaluates to "async.thumbnail.uris".
   */
  public static final String ASYNC_MNAME_THUMBNAIL_URIS = "async." + MNAME_THUMBNAIL_URIS;
  public static final String MNAME_THUMBNAIL_URIS_IDX = "thumbnail.uris.index";

  /**
   * The default URI separator.
   */
  public static final String DEFAULT_MNAME_THUMBNAIL_URIS_SEP = ",";

  /**
   * The thumbnail urls and the index of the url to load.
   */
  public static final String MNAME_THUMBNAIL_URLS = "thumbnail.urls";
  public static final String MNAME_THUMBNAIL_URLS_IDX = "thumbnail.urls.index";

  /**
   * The default url separator.
   */
  public static final String DEFAULT_MNAME_THUMBNAIL_URLS_SEP = ",";

  public static final String MNAME_THUMBNAIL_URI_RESOLVE = "thumbnail.uri.resolve";

  /**
   * Boolean value key read by pStringProvider_File.toString. When it is true, a File, or a URI or
   * URL that maps to a file, is passed through pFileUtil.resolveFile before it is converted.
   */
  public static final String MNAME_FILE_RESOLVE = "file.resolve";

  public static final String PROP_NOTIFY_OBJECT = "notify.object";

  /**
   * String provider for documents whose text depends on a File. Subclasses supply toString(parent,
   * File), and this class adds two helper providers so that bare URI and URL objects are converted
   * through the same File path.
   */
  public abstract static class pStringProvider_File extends pDefaultStringProvider<pObjectDocument>
  {
    /**
     * Helper providers created in the constructor; they are registered and unregistered together
     * with this provider.
     */
    private final ArrayList<pCanRegister> PROVIDERS = new ArrayList<pCanRegister>();

    /**
     * Both helpers get the parent ID passed here, so they serve the same parent provider as this
     * one.
     */
    public pStringProvider_File(String p_parent_id) {
      super(p_parent_id,pObjectDocument.class);
      PROVIDERS.add (new pDefaultStringProvider<URI>(p_parent_id,URI.class) {
        @Override
        public String toString(pMainStringProvider<Object> p_parent, URI p_object) {
          try {
            // A URI that does not map to a file yields null, and any exception during conversion
            // is also turned into null instead of being propagated.
            File i_file = pURIUtil.getFile (p_object);
            if (i_file == null) {
              return null;
            }
            return pStringProvider_File.this.toString (p_parent, i_file);
          } catch (Exception ex) {
            return null;
          }
        }
      });
      PROVIDERS.add (new pDefaultStringProvider<URL>(p_parent_id,URL.class) {
        @Override
        public String toString(pMainStringProvider<Object> p_parent, URL p_object) {
          try {
            File i_file = pURLUtil.getFile (p_object);
            if (i_file == null) {
              return null;
            }
            return pStringProvider_File.this.toString (p_parent, i_file);
          } catch (Exception ex) {
            return null;
          }
        }
      });
    }

    @Override
    @SuppressWarnings({"unchecked","rawtypes"})
    public String toString(pMainStringProvider<Object> p_parent, pObjectDocument p_object) {
      // A metadata value stored under the parent provider's ID takes precedence over everything
      // else. For example, if the parent's ID is "target.file.name" and the document holds a value
      // under that key, that value's toString is returned unchanged.
      Object i_object = p_object.getValue (p_parent.getID ());
      if (i_object != null) {
        return i_object.toString ();
      }
      i_object = p_object.getObject ();
      // Conversion failures are swallowed. A URI or URL that cannot be turned into a file, or a
      // resolve flag that is false, therefore falls through to the generic conversion at the end.
      if (i_object instanceof URI) {
        try {
          File i_file = pURIUtil.getFile ((URI) i_object);
          if ((i_file != null) && pSwingObjectUtil.getBooleanValue (p_object, MNAME_FILE_RESOLVE)) {
            return this.toString (p_parent, pFileUtil.resolveFile (i_file));
          }
        } catch (Exception e) {
        }
      }
      if (i_object instanceof URL) {
        try {
          File i_file = pURLUtil.getFile ((URL) i_object);
          if ((i_file != null) && pSwingObjectUtil.getBooleanValue (p_object, MNAME_FILE_RESOLVE)) {
            return this.toString (p_parent, pFileUtil.resolveFile (i_file));
          }
        } catch (Exception e) {
        }
      }
      if ((i_object instanceof File) && pSwingObjectUtil.getBooleanValue (p_object, MNAME_FILE_RESOLVE)) {
        return this.toString (p_parent, pFileUtil.resolveFile ((File) i_object));
      }
      // The raw cast lets the wrapped object, of any type, be passed to the parent's Object-typed
      // toString.
      return ((pMainStringProvider) p_parent).toString (p_object.getObject ());
    }

    public abstract String toString(pMainStringProvider<Object> p_parent, File p_file);

    /**
     * Registers itself first and then the helpers in insertion order. unregister walks the helpers
     * in reverse and removes itself last, so the two calls mirror each other.
     */
    @Override
    public void register() {
      super.register ();
      int i_len = PROVIDERS.size ();
      for (int i = 0; i < i_len; i++) {
        PROVIDERS.get (i).register ();  
      }
    }

    @Override
    public void unregister() {
      int i_len = PROVIDERS.size ();
      for (int i = i_len-1; i >= 0; i--) {
        PROVIDERS.get (i).unregister ();
      }
      super.unregister ();
    }

  }

  public static final String[] MNAMES_THUMBNAIL = new String[] {
                                                                MNAME_THUMBNAIL_URIS,
                                                                MNAME_THUMBNAIL_URIS_IDX,
                                                                MNAME_THUMBNAIL_URLS,
                                                                MNAME_THUMBNAIL_URLS_IDX,
  };

  /**
   * Unlike the other arrays here, this one is neither public nor final, so subclasses can read it
   * or replace it.
   */
  protected static String[] MNAMES_PROVIDER_MULTIPLE = new String[] {
                                                                     MNAME_THUMBNAIL_URIS,
                                                                     ASYNC_MNAME_THUMBNAIL_URIS,
                                                                     "metadata.image.uris",
                                                                     "async.metadata.image.uris",
                                                                     "metadata.poster.uris",
  };

  static {
    // Runs once when the class is loaded and applies to any pDocument. The full name is preferred,
    // then the short name, then "New File", and the result is reduced with pFilenameUtil.basename.
    pStringProviders.getDefaultInstance ("target.file.name",false)
        .addStringProvider (pDocument.class, new pStringProvider<pDocument>()
    {
      @Override
      public String toString(pMainStringProvider<Object> p_parent, pDocument p_object) {
        String i_name = p_object.getFullName ();
        if (i_name == null) {
          i_name = p_object.getName ();
        }
        if (i_name == null) {
          i_name = "New File";
        }
        return pFilenameUtil.basename (i_name);
      }
    });
  }

  /**
   * Additional metadata values of the document. When the document is cloned
   * the values are copied.
   */
  private pSmallHashMap_WithHashIndex<CharSequence,Object> m_data_values = new pSmallHashMap_WithHashIndex<CharSequence,Object>(16);

  /**
   * Never null, which the constructor enforces, because equals, hashCode and the name fallback
   * call methods on it directly.
   */
  private final T m_data_object;

  /**
   * Internal flag index of the loading state.
   */
  private static final int FLAGS_LOADING_INDEX;

  public static final String NAME_PREFIX_TEMP = "$tmp.";

  static {
    // The loading flag index is reserved once for the class, so every instance reads and writes
    // the same index.
    FLAGS_LOADING_INDEX = reserveInternalFlagIndex ();
  }

  public pObjectDocument(T p_object) {
    this (null, p_object);
  }

  /**
   * Throws IllegalArgumentException on a null object. p_id is passed to the superclass unchanged
   * and may be null.
   */
  public pObjectDocument(String p_id, T p_object) {
    super(p_id);
    if (p_object == null) {
      throw new IllegalArgumentException ("Document content cannot be null");
    }
    m_data_object = p_object;
  }

  public T getObject() {
    return m_data_object;
  }

  /**
   * Falls back to getName, so when neither "fullName" nor "name" is set, both names are the string
   * form of the wrapped object.
   */
  @Override
  public String getFullName() {
    Object i_value = getValue ("fullName");
    if (i_value != null) {
      return pStringProviders.getDefaultInstance ().toString (i_value);
    }
    return getName ();
  }

  @Override
  public String getName() {
    Object i_value = getValue ("name");
    if (i_value != null) {
      return pStringProviders.getDefaultInstance ().toString (i_value);
    }
    return pStringProviders.getDefaultInstance ().toString (getObject ());
  }

  /**
   * Two documents are equal when their wrapped objects are equal and their fragments are both null
   * or equal. Any other argument is compared with the wrapped object directly, so a document
   * wrapping a File f equals f itself.
   */
  @Override
  public boolean equals(Object p_obj) {
    if ((p_obj instanceof pObjectDocument) && (this.getObject ().equals (((pObjectDocument) p_obj).getObject ()))) {
      Object i_a = this.getFragment ();
      Object i_b = ((pObjectDocument) p_obj).getFragment ();
      if (i_a == null && i_b == null) {
        return true;
      }
      if (i_a == null || i_b == null) {
        return false;
      }
      return i_a.equals (i_b);
    }
    return getObject ().equals (p_obj);
  }

  /**
   * Applies the same fragment rule as equals without comparing the wrapped objects; p_obj must not
   * be null.
   */
  public boolean fragmentEquals(pObjectDocument p_obj) {
    Object i_a = this.getFragment ();
    Object i_b = p_obj.getFragment ();
    if (i_a == null && i_b == null) {
      return true;
    }
    if (i_a == null || i_b == null) {
      return false;
    }
    return i_a.equals (i_b);
  }

  /**
   * Compares only the wrapped objects, or the wrapped object against an argument that is not a
   * pObjectDocument, so documents that differ only by fragment count as equal here.
   */
  @Override
  public boolean equalsIgnoringFragment(pDocument p_document) {
    if (p_document instanceof pObjectDocument) {
      return getObject ().equals (((pObjectDocument) p_document).getObject ());
    }
    return getObject ().equals (p_document);
  }

  @Override
  public boolean isLoading() {
    return getInternalFlag (FLAGS_LOADING_INDEX);
  }

  @Override
  public void setLoading(boolean p_set) {
    setInternalFlag (FLAGS_LOADING_INDEX, p_set);
  }

  /**
   * Based on the wrapped object alone, so documents that are equal under equals get the same hash
   * whatever their fragments are.
   */
  @Override
  public int hashCode() {
    return getObject ().hashCode ();
  }

  @Override
  public String toString() {
    return getName ();
  }

  /**
   * The copy gets its own value map built from this one, so putValue calls or removals on the
   * clone do not change this document's map. The wrapped object is shared by reference.
   */
  @Override
  public pObjectDocument clone() throws CloneNotSupportedException {
    pObjectDocument i_result = (pObjectDocument) super.clone ();
    i_result.m_data_values = new pSmallHashMap_WithHashIndex <CharSequence,Object>(m_data_values);
    i_result.setFragment (getFragment ());
    return i_result;
  }

  /**
   * The fragment is stored in the value map under "internal.fragment". Passing null removes that
   * key through putValue, and getFragment then returns null.
   */
  @Override
  public void setFragment(Object p_fragment) {
    putValue ("internal.fragment", p_fragment);
  }

  @Override
  public Object getFragment() {
    return getValue ("internal.fragment");
  }

  /**
   * Returns null both when no exception list has been stored yet and when the stored value is not
   * a Vector.
   */
  @SuppressWarnings("unchecked")
  private Vector<Throwable> getExceptionsImpl() {
    Object i_obj = getValue ("internal.exceptions");
    return ((i_obj instanceof Vector)) ? ((Vector<Throwable>) i_obj) : null;
  }

  /**
   * The document's own exceptions are checked first. Only when its own list is absent or empty is
   * the wrapped object asked, and only if it implements pHasExceptions.
   */
  @Override
  public boolean hasExceptions() {
    Vector<Throwable> i_exceptions = getExceptionsImpl ();
    if ((i_exceptions != null) && (i_exceptions.size () > 0)) {
      return true;
    }
    if (getObject () instanceof pHasExceptions) {
      return ((pHasExceptions) getObject ()).hasExceptions ();
    }
    return false;
  }

  /**
   * Once the document's own list exists, even if clearExceptions has emptied it, that list is
   * returned and the wrapped object is not consulted. This delegates only when no list has ever
   * been created, and otherwise returns an empty array.
   */
  @Override
  public Throwable[] getExceptions() {
    Vector<Throwable> i_exceptions = getExceptionsImpl ();
    if (i_exceptions != null) {
      return i_exceptions.toArray (THROWABLE_EMPTY_ARRAY);
    }
    if (getObject () instanceof pHasExceptions) {
      return ((pHasExceptions) getObject ()).getExceptions ();
    }
    return THROWABLE_EMPTY_ARRAY;
  }

  /**
   * Creates and stores the list on first use; later calls append to the same Vector.
   */
  public void addException(Throwable ex) {
    Vector<Throwable> i_exceptions = getExceptionsImpl ();
    if (i_exceptions == null) {
      putValue ("internal.exceptions", i_exceptions = new Vector<Throwable>());
    }
    i_exceptions.add (ex);
  }

  /**
   * Copies every exception held by the error string. If the document then still reports no
   * exceptions, for instance because the error string held none, one plain Exception carrying the
   * error string's text is added instead.
   */
  public void addException(pErrorString ex) {
    for (Throwable i_ex : ex.getExceptions ()) {
      addException (i_ex);
    }
    if (!hasExceptions ()) {
      addException (new Exception(ex.toString ()));
    }
  }

  /**
   * Empties the stored list but leaves it in place; exceptions held by the wrapped object are not
   * touched.
   */
  public void clearExceptions() {
    Vector<Throwable> i_exceptions = getExceptionsImpl ();
    if (i_exceptions != null) {
      i_exceptions.clear ();
    }
  }

  @Override
  public Object getValue(CharSequence p_key) {
    return m_data_values.get (p_key);
  }

  /**
   * A null value removes the key, so null is never stored and a null from getValue means the key
   * is absent.
   */
  @Override
  public void putValue(String p_key, Object p_value) {
    if (p_value == null) {
      m_data_values.remove (p_key);
      return;
    }
    m_data_values.put (p_key, p_value);
  }

  /**
   * Removes every value whose key starts with "$tmp.". For example, "$tmp.preview" is removed
   * while "thumbnail.uris" stays.
   */
  public void clearTempValues() {
    List<CharSequence> i_keys = m_data_values.keyList ();
    int i_len = i_keys.size ();
    for (int i = 0; i < i_len; i++) {
      CharSequence i_key = i_keys.get (i);
      if (pSubString.startsWith (i_key, NAME_PREFIX_TEMP)) {
        m_data_values.remove (i_key);
      }
    }
  }

  public void setID(String p_id) {
    changeID (p_id);
  }
}
