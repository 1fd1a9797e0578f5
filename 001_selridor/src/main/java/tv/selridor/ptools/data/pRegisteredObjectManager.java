package tv.selridor.ptools.data;

import java.util.UUID;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pHasTrace_Access;
import tv.selridor.ptools.trace.pTrace;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pSimpleList;

/**
 * pRegisteredObjectManager maintains an open-ended dynamic list (read-only)
 * objects.
 *
 */
public class pRegisteredObjectManager extends pComplexObject implements pHasLastModified, pHasTrace_Access, pObject.pCanDispose {

  public static final String LISTID_OBJECTS = "list.objects";

  /**
   * A comma separated list of object IDs kept in configuration. It is the only source from which
   * getRegisteredObjects() rebuilds the objects.
   */
  public static final pConfigProperty PROP_OBJECT_IDS = new pConfigProperty("manager.(${ID}).object.ids", "", true, true, true, true);

  /**
   * User data objects.
   */
  private pDefaultHashtableSimpleList<String, pRegisteredObject> m_data_objects_byname;
  /**
   * Kept in step with the by-name index. An object added without a valid name appears only here.
   */
  private pDefaultHashtableSimpleList<String, pRegisteredObject> m_data_objects_byid;

  /**
   * Last modified timestamp.
   */
  private long m_data_lastmodified = System.currentTimeMillis();

  /**
   * Optional trace access.
   */
  private pTrace m_trace_access;

  /**
   * Constructor for a pRegisteredObjectManager.
   */
  public pRegisteredObjectManager() {

  }

  /**
   * Constructor for a pRegisteredObjectManager.
   *
   * @param p_id unique manager ID.
   * @param p_name display name for the manager.
   */
  public pRegisteredObjectManager(String p_id, String p_name) {
    super(p_id, p_name);
  }


    @Override
    public void dispose() {

        // Nulling both maps lets a later getRegisteredObjects() rebuild them from configuration.
        if (m_data_objects_byname != null) {
            m_data_objects_byname.clear();
            m_data_objects_byname = null;
        }

        if (m_data_objects_byid != null) {
            m_data_objects_byid.clear();
            m_data_objects_byid = null;
        }
        super.dispose();
    }


  @Override
  public pTrace getTrace_Access() {
    return m_trace_access;
  }

  @Override
  public void setTrace_Access(pTrace p_trace) {
    m_trace_access = p_trace;
  }

  /**
   * Gets the ID strings for the registered objects.
   *
   * @return ID strings for the registered objects.
   */
  public pListUtil.pListIterator<String> getIDs() {
    // Read straight from configuration.
    return pStringTrimTokenizer.split(getConfigHandler().getString(PROP_OBJECT_IDS), ',');
  }

  /**
   * Gets a list of registered objects keyed by ID. The returned list
   * should be considered read-only.
   *
   * @return list of objects keyed by ID.
   */
  public pSimpleList getRegisteredObjects() {
    // Built once. Only the by-name map is checked, because both maps are always created and
    // cleared together.
    if (m_data_objects_byname == null) {
      m_data_objects_byname = new pDefaultHashtableSimpleList<String, pRegisteredObject>();
      m_data_objects_byid = new pDefaultHashtableSimpleList<>();
      // The by-name map is registered as the runtime list, while this method returns the by-ID
      // map.
      pDefaultManagerView.addRuntimeList(getManagerView(), LISTID_OBJECTS, m_data_objects_byname);
      String i_ids = getConfigHandler().getString(PROP_OBJECT_IDS);
      if (pString.isValid(i_ids)) {
        String i_token = null;
        int[] i_data = new int[1];
        while ((i_token = pStringTrimTokenizer.nextToken(i_ids, ',', i_data)) != null) {
          pRegisteredObject i_object = createRegisteredObject(i_token);
          // Set again so that objects from an overriding factory still share the manager's
          // properties.
          i_object.setComponentProperties(getComponentProperties());
          i_object.setUserProperties(getUserProperties());
          String i_name = i_object.getName();
          // As in addRegisteredObject(), an object without a valid name is reachable by ID alone.
          if (pString.isValid(i_name)) {
            m_data_objects_byname.put(i_name, i_object);
          }
          m_data_objects_byid.put(i_object.getID(), i_object);
        }
      }
    }
    return m_data_objects_byid;
  }

  /**
   * Factory method for creating registered objects.
   *
   * @param p_id ID for the object to create.
   * @return new registered object.
   */
  protected pRegisteredObject createRegisteredObject(String p_id) {
    return new pRegisteredObject(this, p_id);
  }

  /**
   * Gets a single registered object by name.
   *
   * @param p_name name of the object.
   * @return corresponding object if exists, or null.
   */
  public pRegisteredObject getRegisteredObject(String p_name) {
    // Builds the maps first if needed, so the lookup never sees a null map.
    getRegisteredObjects();
    return m_data_objects_byname.get(p_name);
  }

  /**
   * Gets a single registered object by ID.
   *
   * @param p_id ID of the object.
   * @return corresponding object if exists, or null.
   */
  public pRegisteredObject getRegisteredObjectByID(String p_id) {
    getRegisteredObjects();
    return m_data_objects_byid.get(p_id);
  }

  /**
   * Creates a new registered object.
   *
   * @param p_id ID for the object to create.
   * @return a new registered object.
   */
  public pRegisteredObject newRegisteredObject(String p_id) {
    // The object is not registered here. Call addRegisteredObject() to keep it.
    pRegisteredObject i_object = createRegisteredObject(p_id);
    i_object.setComponentProperties(getComponentProperties());
    i_object.setUserProperties(getUserProperties());
    return i_object;
  }

  /**
   * Creates a new registered object with an auto-generated ID.
   *
   * @return a new registered object.
   */
  public pRegisteredObject newRegisteredObject() {
    return newRegisteredObject(UUID.randomUUID().toString());
  }

  /**
   * Adds the registered object. Updates the object IDs cache. The registered
   * object's manager and user properties are not set.
   *
   * @param p_object registered object.
   */
  public void addRegisteredObject(pRegisteredObject p_object) {
    if (p_object == null) {
      return;
    }
    getRegisteredObjects();
    // An object with a duplicate name replaces the earlier entry in the by-name map only. An
    // unnamed object is reachable by ID alone.
    String i_name = p_object.getName();
    if (pString.isValid(i_name)) {
      m_data_objects_byname.put(i_name, p_object);
    }
    m_data_objects_byid.put(p_object.getID(), p_object);
    String i_ids = getConfigHandler().getString(PROP_OBJECT_IDS);
    // Persisting the ID is what makes the object reappear after the maps are rebuilt.
    getConfigHandler().setString(PROP_OBJECT_IDS, pStringList.addToList(i_ids, p_object.getID(), ","));
    pTrace i_trace = getTrace_Access();
    if (i_trace instanceof pTraceImpl) {
      ((pTraceImpl) i_trace).info(getID(), " created ", p_object.getID(), " ", p_object.getName(), " ", p_object.getFullName());
    }
    updated();
  }

  /**
   * Removes the registered object if it is marked as deletable. Updates the
   * object IDs cache.
   *
   * @param p_object registered object.
   * @see pRegisteredObject#getValue
   */
  public void removeRegisteredObject(pRegisteredObject p_object) {
    if (p_object == null) {
      return;
    }
    // Removal proceeds only when the object's "delete.enabled" value converts to true.
    if (!pBooleanUtil.convert(p_object.getValue("delete.enabled"))) {
      return;
    }
    getRegisteredObjects();
    // Cleanup runs only when the ID was registered. The timestamp is updated either way.
    if (m_data_objects_byid.remove(p_object.getID()) != null) {
      String i_ids = getConfigHandler().getString(PROP_OBJECT_IDS);
      getConfigHandler().setString(PROP_OBJECT_IDS, pStringList.removeFromList(i_ids, p_object.getID(), ',').toString());
      String i_name = p_object.getName();
      if (pString.isValid(i_name)) {
        m_data_objects_byname.remove(i_name);
      }
      pProperties i_uprops = getUserProperties();
      // The name, full name and all value entries of this object are removed from the user
      // properties. The cache is then cleared so removed values are not served.
      i_uprops.remove(pRegisteredObject.PROP_NAME.resolveID(p_object));
      i_uprops.remove(pRegisteredObject.PROP_FULLNAME.resolveID(p_object));
      pPropertiesUtil.removePropertiesByPrefix(getUserProperties(), "object.(", p_object.getID(), ").value.");
      getConfigHandler().clearCache();
    }
    updated();
  }

  /**
   * Gets the number of registered objects.
   *
   * @return number of registered objects.
   */
  public int size() {
    getRegisteredObjects();
    return m_data_objects_byid.size();
  }

  /**
   * Clears all registered objects. Clears the object IDs cache.
   */
  public void clear() {
    // Creates the maps if needed before clearing. Only the ID list is emptied, while per-object
    // property entries remain.
    getRegisteredObjects();
    m_data_objects_byname.clear();
    m_data_objects_byid.clear();
    getConfigHandler().setString(PROP_OBJECT_IDS, "");
    updated();
  }

  @Override
  public long lastModified() {
    return m_data_lastmodified;
  }

  @Override
  public void updated() {
    // Unlike pRegisteredObject, this does not propagate further.
    m_data_lastmodified = System.currentTimeMillis();
  }
}
