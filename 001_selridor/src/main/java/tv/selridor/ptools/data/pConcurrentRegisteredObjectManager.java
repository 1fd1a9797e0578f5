/*
 * Keeps registered objects in a map keyed by object name and mirrors their IDs in a
 * comma-separated config string, PROP_OBJECT_IDS, so the set can be rebuilt later.
 * getRegisteredObjects builds the map on first use, first from the onload hook and then by
 * recreating an object for each stored ID, and every other public method calls it first so the map
 * exists before use. Adding, removing and clearing change the map and the ID string together
 * inside synchronized (this) and stamp the last-modified time.
 */
package tv.selridor.ptools.data;

import java.util.UUID;

import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pHasTrace_Access;
import tv.selridor.ptools.trace.pTrace;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pDefaultSimpleList_ConcurrentHashMap;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pSimpleList;

/**
 * Manages a collection of registered objects in a concurrent manner.
 *
 */
public class pConcurrentRegisteredObjectManager extends pComplexObject implements pHasLastModified, pHasTrace_Access
    {
    /**
     * Objects accessed by name
     */
    private pDefaultSimpleList_ConcurrentHashMap.pDefaultSimpleList_ConcurrentHashMap_CaseInsensitiveCharSequence<pRegisteredObject> m_data_objects_byname;
    /**
     * Starts at construction time and is moved forward by updated() after each add, remove or
     * clear.
     */
    private long m_data_lastmodified = System.currentTimeMillis();
    private pTrace m_trace_access;

    /**
     * Constructor
     */
    public pConcurrentRegisteredObjectManager()
        {
        super();
        }

    /**
     * Constructor
     * @param p_id object id
     * @param p_name object name
     */
    public pConcurrentRegisteredObjectManager(String p_id, String p_name)
        {
        super(p_id, p_name);
        }

    /**
     * Trace that receives access traces.
     * @return access trace or null
     */
    public pTrace getTrace_Access()
        {
        return m_trace_access;
        }

    public void setTrace_Access(pTrace p_trace)
        {
        m_trace_access = p_trace;
        }

    /**
     * Hook returning objects to preload on first access; null means none.
     */
    protected pRegisteredObject[] onload()
        {
        return (null);
        }

    public synchronized pSimpleList getRegisteredObjects()
        {
        if (m_data_objects_byname == null)
            {
            m_data_objects_byname = new pDefaultSimpleList_ConcurrentHashMap.pDefaultSimpleList_ConcurrentHashMap_CaseInsensitiveCharSequence<pRegisteredObject>();
            // Registers the map with the manager view, which exists only if createManagerView was
            // called.
            pDefaultManagerView.addRuntimeList(getManagerView(), "list.objects", m_data_objects_byname);

            pRegisteredObject[] i_toload = onload();
            if (i_toload != null)
                {
                // Preloaded objects are stored by name with no null check on the name.
                for (int i = 0; i < i_toload.length; i++)
                    {
                    m_data_objects_byname.put(i_toload[i].getName(), i_toload[i]);
                    }
                }

            /**
             * Load from persisted values
             */
            String i_ids = getConfigHandler().getString(pRegisteredObjectManager.PROP_OBJECT_IDS);
            // Each comma-separated token is an ID; for example "a1,b2" produces two objects
            // created with IDs a1 and b2, each given this manager's component and user properties.
            if (pString.isValid(i_ids))
                {
                String i_name;
                pRegisteredObject i_object;
                String i_token = null;
                int[] i_data = new int[1];
                while ((i_token = pStringTrimTokenizer.nextToken(i_ids, ',', i_data)) != null)
                    {
                    i_object = createRegisteredObject(i_token);
                    i_object.setComponentProperties(getComponentProperties());
                    i_object.setUserProperties(getUserProperties());

                    // An object whose name is null is left out of the map, but its ID stays in the
                    // stored list.
                    if ((i_name = i_object.getName()) != null)
                        {
                        m_data_objects_byname.put(i_name, i_object);
                        }
                    }
                }
            }

        return (m_data_objects_byname);
        }

    protected pRegisteredObject createRegisteredObject(String p_id)
        {
        return (new pRegisteredObject(this, p_id));
        }

    /**
     * Get the object with the given name, or null if not exists
     * @param p_name name
     * @return registered object exists for name
     */
    public pRegisteredObject getRegisteredObject(CharSequence p_name)
        {
        if (p_name == null)
            {
            return (null);
            }

        getRegisteredObjects();

        // The null check above is needed before this lookup; the ranged overload below has no such
        // check.
        return (m_data_objects_byname.get(p_name));
        }

    /**
     * Get the object with the given name, or null if not exists
     * @param p_name name
     * @return registered object exists for name
     */
    public pRegisteredObject getRegisteredObject(CharSequence p_name, int p_start, int p_end)
        {
        getRegisteredObjects();

        return (m_data_objects_byname.get(p_name, p_start, p_end));
        }

    /**
     * Create new registered object
     * @return new object
     */
    public pRegisteredObject newRegisteredObject()
        {
        // A random UUID gives the new object a fresh ID; the object is not registered or persisted
        // until passed to addRegisteredObject.
        pRegisteredObject i_object = createRegisteredObject(UUID.randomUUID().toString());
        i_object.setComponentProperties(getComponentProperties());
        i_object.setUserProperties(getUserProperties());

        return (i_object);
        }

    public void addRegisteredObject(pRegisteredObject p_object)
        {
        if (p_object == null)
            {
            return;
            }

        getRegisteredObjects();

        synchronized (this)
            {
            // A second object with the same name replaces the first in the map, while both IDs
            // stay in the stored list; an object without a name is not indexed but its ID is still
            // stored.
            String i_name = p_object.getName();

            if (i_name != null)
                {
                m_data_objects_byname.put(i_name, p_object);
                }

            String i_ids = getConfigHandler().getString(pRegisteredObjectManager.PROP_OBJECT_IDS);
            getConfigHandler().setString(pRegisteredObjectManager.PROP_OBJECT_IDS, pStringList.addToList(i_ids, p_object.getID()));

            pTrace i_trace = getTrace_Access();
            // Access tracing happens only when the access trace is a pTraceImpl.
            if (i_trace instanceof pTraceImpl)
                ((pTraceImpl)i_trace).info(getID(), " created ", p_object.getID(), " ", p_object.getName(), " ", p_object.getFullName());

            updated();
            }
        }

    public void removeRegisteredObject(pRegisteredObject p_object)
        {
        if (p_object == null)
            {
            return;
            }

        // Removal is refused silently unless the object's delete.enabled value converts to true.
        Object i_value = p_object.getValue("delete.enabled");
        if (!pBooleanUtil.convert(i_value))
            {
            return;
            }

        getRegisteredObjects();

        synchronized (this)
            {
            String i_name = p_object.getName();

            // The stored ID is removed and the time updated only when the map actually held an
            // entry for this name.
            if (i_name != null && m_data_objects_byname.remove(i_name) != null)
                {
                String i_ids = getConfigHandler().getString(pRegisteredObjectManager.PROP_OBJECT_IDS);
                getConfigHandler().setString(pRegisteredObjectManager.PROP_OBJECT_IDS, pStringList.removeFromList(i_ids, p_object.getID()));
                updated();
                }
            }
        }

    public int size()
        {
        getRegisteredObjects();

        return (m_data_objects_byname.size());
        }

    public void clear()
        {
        getRegisteredObjects();

        synchronized (this)
            {
            m_data_objects_byname.clear();
            // The ID list is stored as an empty string, so a later first load recreates nothing
            // from config.
            getConfigHandler().setString(pRegisteredObjectManager.PROP_OBJECT_IDS, "");
            updated();
            }
        }

    /**
     * @see tv.selridor.ptools.util.pHasLastModified#lastModified()
     */
    public long lastModified()
        {
        return m_data_lastmodified;
        }

    /**
     * @see tv.selridor.ptools.util.pHasLastModified#updated()
     */
    public void updated()
        {
        m_data_lastmodified = System.currentTimeMillis();
        }
    }
