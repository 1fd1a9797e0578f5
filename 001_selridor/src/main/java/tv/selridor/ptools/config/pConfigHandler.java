/*
 * Resolves typed configuration values for one target object by searching layered property sets and
 * caching the results. Each getter tries up to two name variants of a property (its own or
 * expression-expanded name, then that name with pProperty.PATTERN_ID matches replaced by the
 * target's class name). For each variant it scans static, document, user, custom, component and
 * system properties in that order and returns the first non-null value. Hits, and for non-string
 * types also the default on a miss, go into a map under a read-write lock that any watched change
 * or setter empties. Setters write user or document properties and fire change events.
 */
package tv.selridor.ptools.config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.collections.util.pArrayList;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pChangeSupportUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasObjectValue;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pPassword;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pProperty;

/**
 * @see pProperties
 */
public class pConfigHandler extends pChangeSupportHost implements pObject.pCanDispose,pHasLastModified {

    /**
     * Describes a configurable property: its name, whether resolved values may be cached, and
     * which property sets it may be read from or written to. The getters ask inProperties about
     * each PROPERTIES_INDEXES entry to decide which sets to skip, and the setters check
     * inUserProperties or inDocumentProperties before writing.
     */
    public interface pConfigHandlerProperty extends pHasName {

        /**
         * When true, the getters store each resolved value under its search variant (and, for
         * non-string types, the default on a miss), and the typed setters empty the whole cache
         * after a write.
         */
        public boolean cache();

        public boolean inComponentProperties();

        public boolean inCustomProperties();

        public boolean inUserProperties();

        public boolean inDocumentProperties();

        /**
         * Called with each PROPERTIES_INDEXES value, from PROPERTIES_INDEX_STATIC (-1) to
         * PROPERTIES_INDEX_SYSTEM (4); returning false makes the getters skip that set entirely.
         */
        public boolean inProperties(int p_index);
    }

    /**
     * Adapts one configuration property, bound to whatever handler a pHasConfigHandler supplies,
     * into a pHasObjectValue so generic code can read its current value. The handler is fetched
     * again on every getValue call, so a holder that swaps its handler is followed without
     * rebuilding this object.
     */
    public static class pConfigHandlerProperty_Value implements pHasObjectValue,pObject.pCanDispose {

        /**
         * Display name only; toString uses it, value lookup never does.
         */
        private String m_data_name;

        private pConfigHandlerProperty m_data_property;

        /**
         * Source of the handler; null after dispose, which makes getValue return null.
         */
        private pHasConfigHandler m_data_handler;

        public pConfigHandlerProperty_Value(String p_name,pConfigHandlerProperty p_property,pHasConfigHandler p_handler) {
            super();
            m_data_name=p_name;
            m_data_property=p_property;
            m_data_handler=p_handler;
        }

        /**
         * Drops the property and handler references but keeps the name, so toString still gives
         * the name after disposal.
         */
        @Override
        public void dispose() {
            m_data_property=null;
            m_data_handler=null;
        }

        /**
         * Falls back to Object.toString when the name is not accepted by pString.isValid.
         */
        @Override
        public String toString() {
            return pString.isValid(m_data_name)?m_data_name:super.toString();
        }

        /**
         * Dispatches on the runtime class of the property to the matching typed getter, boxing
         * primitive results. A property of any other kind, or a disposed adapter, gives null.
         */
        @Override
        public Object getValue() {
            if(m_data_handler==null) {
                return null;
            } else if(m_data_property instanceof pConfigBooleanProperty) {
                return m_data_handler.getConfigHandler().getBoolean((pConfigBooleanProperty)m_data_property);
            } else if(m_data_property instanceof pConfigByteProperty) {
                return m_data_handler.getConfigHandler().getByte((pConfigByteProperty)m_data_property);
            } else if(m_data_property instanceof pConfigIntegerProperty) {
                return m_data_handler.getConfigHandler().getInteger((pConfigIntegerProperty)m_data_property);
            } else if(m_data_property instanceof pConfigLongProperty) {
                return m_data_handler.getConfigHandler().getLong((pConfigLongProperty)m_data_property);
            } else if(m_data_property instanceof pConfigPasswordProperty) {
                return new pPassword(m_data_handler.getConfigHandler().getString((pConfigPasswordProperty)m_data_property));
            } else if(m_data_property instanceof pConfigProperty) {
                return m_data_handler.getConfigHandler().getString((pConfigProperty)m_data_property);
            } else if(m_data_property instanceof pConfigShortProperty) {
                return m_data_handler.getConfigHandler().getShort((pConfigShortProperty)m_data_property);
            } else {
                return null;
            }
        }

    }

    /**
     * Named list of property value adapters; the id and display text go straight to pArrayList.
     */
    public static class pList_ConfigHandlerProperty_Value extends pArrayList<pConfigHandlerProperty_Value> {

        public pList_ConfigHandlerProperty_Value(String p_id,String p_tostring) {
            super(p_id,p_tostring);
        }

    }

    /**
     * Event names a target fires when it swaps its user or custom properties object;
     * m_listener_properties reacts to these and to "properties.component" by re-reading the new
     * object from the target.
     */
    public static final String VNAME_PROPERTIES_USER="properties.user";

    public static final String VNAME_PROPERTIES_CUSTOM="properties.custom";

    /**
     * Indexes naming the property layers. inProperties receives them, and getProperties maps all
     * but STATIC to a concrete set; STATIC has no entry there because the getters iterate the
     * shared static sets themselves.
     */
    public static final int PROPERTIES_INDEX_STATIC=-1;

    public static final int PROPERTIES_INDEX_DOCUMENT=0;

    public static final int PROPERTIES_INDEX_USER=1;

    public static final int PROPERTIES_INDEX_CUSTOM=2;

    public static final int PROPERTIES_INDEX_COMPONENT=3;

    public static final int PROPERTIES_INDEX_SYSTEM=4;

    /**
     * Lookup priority: the getters walk this array front to back and stop at the first non-null
     * value, so static sets override document, document overrides user, and so on down to JVM
     * system properties. Reordering it changes which layer wins.
     */
    public static final short PROPERTIES_INDEXES[]=new short[] { pConfigHandler.PROPERTIES_INDEX_STATIC,
        pConfigHandler.PROPERTIES_INDEX_DOCUMENT,
        pConfigHandler.PROPERTIES_INDEX_USER,
        pConfigHandler.PROPERTIES_INDEX_CUSTOM,
        pConfigHandler.PROPERTIES_INDEX_COMPONENT,
        pConfigHandler.PROPERTIES_INDEX_SYSTEM };

    /**
     * Fired by clearDocumentProperties so listeners can react to all document values vanishing at
     * once, since no per-key events are sent for that.
     */
    public static final String PNAME_NOTIFY_CLEAR_PROPERTIES_DOCUMENT="properties.document.clear";

    /**
     * Shared by every handler instance; filled through addStaticProperties and never shrunk here.
     */
    private static ArrayList<pProperties> m_data_static_properties=new ArrayList<pProperties>(
            1);

    /**
     * Snapshot of m_data_static_properties that the getters iterate; addStaticProperties replaces
     * the whole array rather than changing it, so a lookup already looping keeps a stable view.
     */
    private static Object[] m_data_static_properties_array=pProperties.OBJECT_EMPTY_ARRAY;

    /**
     * Object whose configuration is being resolved; a null target makes every getter return its
     * default, and its class name feeds m_target_class_replacement.
     */
    private pHasID m_target;

    /**
     * Replacement text for pProperty.PATTERN_ID matches: "class:" plus the target's class name. It
     * is used with Matcher.replaceAll, where a bare '$' would be read as a group reference, so the
     * dollar signs of nested class names are escaped first. It keeps its last value when the
     * target is set to null.
     */
    private String m_target_class_replacement;

    /**
     * Guards m_cache. Getters hold the read lock only to probe, release it, then take the write
     * lock to store, so another thread may fill or clear the cache between those two steps.
     */
    private ReentrantReadWriteLock m_lock_cache=new ReentrantReadWriteLock();

    /**
     * Created lazily on the first store. Keys are the search-variant pProperty objects built
     * during a lookup; values are String, Boolean, Integer, Long, Short or Byte depending on the
     * getter that stored them.
     */
    private HashMap<pProperty,Object> m_cache;

    /**
     * Per-handler layer created on first use by getDocumentProperties and ranked just below the
     * static sets.
     */
    private pProperties m_properties_document;

    /**
     * The last user, component and custom sets handed in are kept so m_listener_property can be
     * detached from the old object when a new one arrives.
     */
    private pProperties m_properties_user;

    private pProperties m_properties_comp;

    private pProperties m_properties_custom;

    /**
     * Attached to each watched property set. Any change in a layer can alter which layer wins for
     * many keys, so the whole cache is cleared before the event is forwarded to this handler's own
     * listeners.
     */
    private PropertyChangeListener m_listener_property=new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent p_event) {
            clearCache();
            pConfigHandler.this.forward(p_event);
        }
    };

    /**
     * Attached to the target for the three properties-object events. It clears the cache and
     * re-reads the named object from the target, which moves m_listener_property from the old set
     * to the new one.
     */
    private PropertyChangeListener m_listener_properties=new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent p_event) {
            clearCache();
            if(p_event.getPropertyName().equals("properties.component")) {
                setComponentProperties();
            } else if(p_event.getPropertyName().equals(pConfigHandler.VNAME_PROPERTIES_CUSTOM)) {
                setCustomProperties();
            } else if(p_event.getPropertyName().equals(pConfigHandler.VNAME_PROPERTIES_USER)) {
                setUserProperties();
            }
        }
    };

    /**
     * Name-to-query map filled by register; created on the first registration.
     */
    private Hashtable<String,pConfigPropertyQuery> m_data_registry;

    /**
     * Starts at construction time and is advanced by updated(), which the user-property setters
     * call after an actual change.
     */
    private long m_lastModified=System.currentTimeMillis();

    /**
     * Wires the handler to the target at once: its component, custom and user sets are read and
     * watched, and the target itself is watched for replacements of those sets.
     */
    public pConfigHandler(pHasID p_target) {
        super();
        setTarget(p_target);
    }

    /**
     * Builds a handler for a class rather than an object: the target is
     * pDefaultHasID.DEFAULT_STAR, and the component and user layers come from pConfigUtil defaults
     * for the class. These calls run after setTarget, so they replace whatever setTarget pulled
     * from the star target.
     */
    public pConfigHandler(Class<?> p_class) {
        super();
        setTarget(pDefaultHasID.DEFAULT_STAR);
        setComponentProperties(pConfigUtil.getDefaultComponentProperties(p_class));
        setUserProperties(pConfigUtil.getDefaultUserProperties(p_class,p_class));
    }

    @Override
    public long lastModified() {
        return(this.m_lastModified);
    }

    public pHasID getTarget() {
        return(m_target);
    }

    /**
     * Runs under the cache write lock so no lookup sees a half-switched target: the cache is
     * emptied, the old target is unwatched, the three layers are re-read from the new target, and
     * the new target is watched. Passing null detaches everything, because the re-read then
     * supplies null for each layer.
     */
    private void setTarget(pHasID p_target) {
        m_lock_cache.writeLock().lock();
        try {
            if(m_cache!=null) {
                m_cache.clear();
            }
            // The old target must be unwatched before the field is overwritten, or its events
            // would keep reaching this handler.
            pHasID i_old=m_target;
            if(i_old!=null) {
                pChangeSupportUtil.removePropertyChangeListener(i_old,
                        "properties.component",
                        m_listener_properties);
                pChangeSupportUtil.removePropertyChangeListener(i_old,
                        pConfigHandler.VNAME_PROPERTIES_CUSTOM,
                        m_listener_properties);
                pChangeSupportUtil
                        .removePropertyChangeListener(i_old,
                                pConfigHandler.VNAME_PROPERTIES_USER,
                                m_listener_properties);
            }
            m_target=p_target;
            // Must follow the assignment of m_target, since these read the layers from the current
            // target; a target lacking the matching interface yields null, which also removes the
            // listener from the previous set.
            setComponentProperties();
            setCustomProperties();
            setUserProperties();
            if(p_target!=null) {
                // Example: a nested class a.B$C gives "class:a.B$C" with its '$' escaped, ready
                // for replaceAll in getSearchProperties and getPropName.
                m_target_class_replacement=pPattern.replaceDollar("class:"+m_target.getClass().getName(),"\\\\\\$");
                pChangeSupportUtil.addPropertyChangeListener(p_target,
                        "properties.component",
                        m_listener_properties);
                pChangeSupportUtil.addPropertyChangeListener(p_target,
                        pConfigHandler.VNAME_PROPERTIES_CUSTOM,
                        m_listener_properties);
                pChangeSupportUtil
                        .addPropertyChangeListener(p_target,
                                pConfigHandler.VNAME_PROPERTIES_USER,
                                m_listener_properties);
            }
        } finally {
            m_lock_cache.writeLock().unlock();
        }
    }

    /**
     * Stores a named query; a later call with the same name replaces it. Hashtable rejects null,
     * so a null name or query throws NullPointerException.
     */
    public void register(String p_name,pConfigPropertyQuery p_prop) {
        if(m_data_registry==null) {
            m_data_registry=new Hashtable<String,pConfigPropertyQuery>();
        }
        m_data_registry.put(p_name,p_prop);
    }

    /**
     * Returns the registered query only if it is a boolean query; a missing name, an empty
     * registry or a query of another kind all give null.
     */
    public pConfigPropertyQuery.pConfigBooleanPropertyQuery getBooleanRegisteredProperty(String p_name) {
        if(m_data_registry!=null) {
            pConfigPropertyQuery i_prop=m_data_registry.get(p_name);
            if(i_prop instanceof pConfigPropertyQuery.pConfigBooleanPropertyQuery) {
                return((pConfigPropertyQuery.pConfigBooleanPropertyQuery)i_prop);
            }
        }
        return(null);
    }

    /**
     * Pulls the component set from the target if it provides one, else passes null and empties the
     * layer.
     */
    private void setComponentProperties() {
        setComponentProperties(m_target instanceof pHasComponentProperties?((pHasComponentProperties)m_target).getComponentProperties():null);
    }

    /**
     * Swaps the component layer and moves m_listener_property to the new set so its changes clear
     * the cache. It does not clear the cache itself; callers such as setTarget and the target
     * listener do that.
     */
    public void setComponentProperties(pProperties p_props) {
        if(m_properties_comp!=null) {
            m_properties_comp.removePropertyChangeListener(m_listener_property);
        }
        m_properties_comp=p_props;
        if(m_properties_comp!=null) {
            m_properties_comp.addPropertyChangeListener(m_listener_property);
        }
    }

    /**
     * A target that provides component properties is always asked directly, so its current object
     * wins over m_properties_comp; the stored field answers only for other targets, such as the
     * one set by the class constructor.
     */
    public pProperties getComponentProperties() {
        if(m_target instanceof pHasComponentProperties) {
            return(((pHasComponentProperties)m_target).getComponentProperties());
        } else {
            return(m_properties_comp);
        }
    }

    private void setCustomProperties() {
        setCustomProperties(m_target instanceof pHasCustomProperties?((pHasCustomProperties)m_target).getCustomProperties():null);
    }

    public void setCustomProperties(pProperties p_props) {
        if(m_properties_custom!=null) {
            m_properties_custom.removePropertyChangeListener(m_listener_property);
        }
        m_properties_custom=p_props;
        if(m_properties_custom!=null) {
            m_properties_custom.addPropertyChangeListener(m_listener_property);
        }
    }

    /**
     * Same precedence as getComponentProperties: the target's own object first, the stored field
     * otherwise.
     */
    public pProperties getCustomProperties() {
        if(m_target instanceof pHasCustomProperties) {
            return(((pHasCustomProperties)m_target).getCustomProperties());
        } else {
            return(m_properties_custom);
        }
    }

    private void setUserProperties() {
        setUserProperties(m_target instanceof pHasUserProperties?((pHasUserProperties)m_target).getUserProperties():null);
    }

    public void setUserProperties(pProperties p_props) {
        if(m_properties_user!=null) {
            m_properties_user.removePropertyChangeListener(m_listener_property);
        }
        m_properties_user=p_props;
        if(m_properties_user!=null) {
            m_properties_user.addPropertyChangeListener(m_listener_property);
        }
    }

    /**
     * Same precedence as getComponentProperties; the user setters write into whatever this
     * returns.
     */
    public pProperties getUserProperties() {
        if(m_target instanceof pHasUserProperties) {
            return(((pHasUserProperties)m_target).getUserProperties());
        } else {
            return(m_properties_user);
        }
    }

    /**
     * Created on first call with m_listener_property attached, so even a read through a getter
     * that allows the document layer makes this layer exist.
     */
    public pProperties getDocumentProperties() {
        if(m_properties_document==null) {
            m_properties_document=new pProperties();
            m_properties_document.addPropertyChangeListener(m_listener_property);
        }
        return(m_properties_document);
    }

    /**
     * Maps a layer index to its live set. STATIC and unknown indexes give null, STATIC being
     * handled separately by the callers; SYSTEM is the JVM's System.getProperties().
     */
    private Properties getProperties(int p_index) {
        switch(p_index) {
        case (pConfigHandler.PROPERTIES_INDEX_COMPONENT):
            return(getComponentProperties());
        case (pConfigHandler.PROPERTIES_INDEX_CUSTOM):
            return(getCustomProperties());
        case (pConfigHandler.PROPERTIES_INDEX_DOCUMENT):
            return(getDocumentProperties());
        case (pConfigHandler.PROPERTIES_INDEX_SYSTEM):
            return(System.getProperties());
        case (pConfigHandler.PROPERTIES_INDEX_USER):
            return(getUserProperties());
        default:
            return(null);
        }
    }

    /**
     * Builds the name variant tried on pass i of a lookup; null ends the caller's loop, so only
     * passes 0 and 1 ever run even though callers count to 10. Pass 0 is the property itself, or a
     * copy named by getName(p_expr). Pass 1 replaces PATTERN_ID matches with the class text, then
     * applies the expressions. Copies keep the original source properties so getValue reads from
     * the same origin.
     */
    private pProperty getSearchProperties(pProperty p_prop,String[] p_expr,int i) {
        switch(i) {
        case (0):
            if(p_expr==null) {
                return(p_prop);
            } else {
                pConfigProperty i_p1=new pConfigProperty(p_prop.getName(p_expr),null);
                i_p1.setSourceProperties(p_prop.getSourceProperties());
                return i_p1;
            }
        case (1):
            // The PATTERN_ID substitution is done on the bare name first, so the expressions are
            // then applied to the class-qualified name.
            pConfigProperty i_cprop=new pConfigProperty(pProperty.PATTERN_ID.matcher(p_prop.getName()).replaceAll(m_target_class_replacement),null);
            if(p_expr==null) {
                i_cprop.setSourceProperties(p_prop.getSourceProperties());
                return i_cprop;
            } else {
                pConfigProperty i_p2=new pConfigProperty(
                        i_cprop.getName(p_expr),null);
                i_p2.setSourceProperties(p_prop.getSourceProperties());
                return i_p2;
            }
        case (2):
        default:
            return(null);
        }
    }

    /**
     * Single-expression twin of the array version; it follows the same two passes and rules.
     */
    private pProperty getSearchProperties(pProperty p_prop,String p_expr,int i) {
        switch(i) {
        case (0):
            if(p_expr==null) {
                return(p_prop);
            } else {
                pConfigProperty i_p1=new pConfigProperty(p_prop.getName(p_expr),null);
                i_p1.setSourceProperties(p_prop.getSourceProperties());
                return i_p1;
            }
        case (1):
            pConfigProperty i_cprop=new pConfigProperty(pProperty.PATTERN_ID.matcher(p_prop.getName()).replaceAll(m_target_class_replacement),null);
            if(p_expr==null) {
                i_cprop.setSourceProperties(p_prop.getSourceProperties());
                return i_cprop;
            } else {
                pConfigProperty i_p2=new pConfigProperty(
                        i_cprop.getName(p_expr),null);
                i_p2.setSourceProperties(p_prop.getSourceProperties());
                return i_p2;
            }
        case (2):
        default:
            return(null);
        }
    }

    /**
     * Like getString, but the result goes through pString.selectValid together with the property
     * default, so a found value can still give way to the default.
     */
    public String getValidString(pConfigProperty p_prop) {
        String i_default=p_prop.getDefaultValue();
        return(pString.selectValid(getString(p_prop,(String)null,i_default),i_default));
    }

    public String getString(pConfigProperty p_prop) {
        return(getString(p_prop,(String)null,p_prop.getDefaultValue()));
    }

    public String getString(pConfigProperty p_prop,String p_expr[]) {
        return(getString(p_prop,p_expr,p_prop.getDefaultValue()));
    }

    /**
     * A null property gives null and a null target gives p_default before any layer is read. For
     * each variant the cache is probed first and a hit ends the search; otherwise the allowed
     * layers are scanned and the first non-null value is cached (if allowed) and returned. A total
     * miss returns p_default without caching, so unlike the other getters a missing string is
     * searched again on every call.
     */
    public String getString(pConfigProperty p_prop,String p_expr[],String p_default) {
        if(p_prop==null) {
            return(null);
        } else if(m_target==null) {
            return(p_default);
        }
        // Example: a property allowed in the user and system layers, whose user value "x" exists
        // only under its class-substituted name, misses both layers on pass 0 and finds "x" in the
        // user layer on pass 1.
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            // The cache is keyed by variant, so a value cached on pass 1 is only reached after
            // pass 0's probe and layer scan have missed again.
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop)) {
                        return((String)m_cache.get(i_prop));
                    }
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            String i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        // Each shared static set is tried in the order it was added; the first
                        // non-null value wins.
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=parseStringValue(i_prop.getValue((pProperties)i_sprops,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value);
                            }
                        }
                        break;
                    default:
                        // Layers whose set is currently null, such as a target without user
                        // properties, are passed over silently.
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=parseStringValue(i_prop.getValue(i_props,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Reached only when every variant missed in every allowed layer.
        return(p_default);
    }

    public String getString(pConfigProperty p_prop,String p_expr) {
        return(getString(p_prop,p_expr,p_prop.getDefaultValue()));
    }

    /**
     * Single-expression twin of the array form, with the same search order and caching.
     */
    public String getString(pConfigProperty p_prop,String p_expr,String p_default) {
        if(p_prop==null) {
            return(null);
        } else if(m_target==null) {
            return(p_default);
        }
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop)) {
                        return((String)m_cache.get(i_prop));
                    }
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            String i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=parseStringValue(i_prop.getValue((pProperties)i_sprops,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value);
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=parseStringValue(i_prop.getValue(i_props,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value);
                            }
                        }
                        break;
                    }
                }
            }
        }
        return(p_default);
    }

    /**
     * Stores a found string under its search variant when caching is on and passes it through;
     * null means not found in this layer, and nothing is stored for it.
     */
    private String parseStringValue(String i_value,pConfigProperty p_prop,pProperty p_name) {
        if(i_value!=null) {
            if(p_prop.cache()) {
                m_lock_cache.writeLock().lock();
                try {
                    if(m_cache==null) {
                        m_cache=new HashMap<pProperty,Object>();
                    }
                    m_cache.put(p_name,i_value);
                } finally {
                    m_lock_cache.writeLock().unlock();
                }
            }
            return(i_value);
        } else {
            return(null);
        }
    }

    /**
     * Writes only when the property allows user properties and a user set exists; otherwise
     * returns null without writing. The old value compared is the one resolved across all layers,
     * so setting a value that already wins, for example from system properties, writes nothing.
     * Returns that resolved old value either way.
     */
    public Object setString(pConfigProperty p_prop,String p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                String i_old=getString(p_prop);
                if(!pString.equals(i_old,p_value)) {
                    p_prop.setValue(i_props,m_target,p_value);
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    // updated advances lastModified before the event fires, so listeners see the
                    // new timestamp. The event goes out on the user set and reaches this handler's
                    // listeners through m_listener_property when that set is the watched one.
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),i_old,p_value);
                }
                i_result=i_old;
            }
        }
        return(i_result);
    }

    public Object setString(pConfigProperty p_prop,String p_expr[],String p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                String i_old=getString(p_prop,p_expr);
                if(!pString.equals(i_old,p_value)) {
                    // The key written is the expression-expanded name, but the event below carries
                    // the bare property name, so listeners registered for the property hear every
                    // expression variant.
                    i_props.setProperty(p_prop.getName(p_expr),p_value);
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),i_old,p_value);
                }
                i_result=i_old;
            }
        }
        return(i_result);
    }

    /**
     * Writes a raw key into the user properties, bypassing layer resolution: the old value is the
     * user set's own entry, not the resolved one. The cache is always cleared, since there is no
     * property to say whether caching applies.
     */
    public Object setString(String p_name,String p_value) {
        Object i_result=null;
        pProperties i_props=getUserProperties();
        if(i_props!=null) {
            String i_old=i_props.getProperty(p_name);
            if(!pString.equals(i_old,p_value)) {
                i_props.setProperty(p_name,p_value);
                clearCache();
                this.updated();
                i_props.firePropertyChange(p_name,i_old,p_value);
            }
            i_result=i_old;
        }
        return(i_result);
    }

    /**
     * Builds the raw key tried on pass i of getStrings: 0 replaces PATTERN_ID matches with the
     * target ID (or keeps the name if the ID is null), 1 is resolveStarID, 2 is the class
     * substitution; 3 and up give null and stop the loop.
     */
    private String getPropName(pConfigProperty p_prop,int i) {
        switch(i) {
        case (0):
            return(m_target.getID()!=null?pProperty.PATTERN_ID.matcher(p_prop.getName()).replaceAll(m_target.getID()):p_prop.getName());
        case (1):
            return p_prop.resolveStarID();
        case (2):
            return(pProperty.PATTERN_ID.matcher(p_prop.getName()).replaceAll(m_target_class_replacement));
        default:
            return(null);
        }
    }

    /**
     * Collects every value for the property rather than the first: each of the three names from
     * getPropName is tried in every allowed layer and each non-null hit is appended. The list may
     * hold duplicates and is ordered by name variant, then layer priority. It never reads the
     * cache but still stores hits in it. A null property or target gives the shared empty list.
     */
    public List<String> getStrings(pConfigProperty p_prop,String p_expr[]) {
        if(p_prop==null) {
            return(pString.STRINGS_EMPTY_LIST);
        } else if(m_target==null) {
            return(pString.STRINGS_EMPTY_LIST);
        }
        ArrayList<String> i_result=new ArrayList<String>();
        for(int i=0;i<10;i++) {
            String i_name=getPropName(p_prop,i);
            if(i_name==null) {
                break;
            }
            // Keys are read with getProperty on the expanded name, not through pProperty.getValue
            // as the other getters do.
            pConfigProperty i_prop=new pConfigProperty(pProperty.getName(i_name,p_expr),null);
            String i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=parseStringValue(((pProperties)i_sprops).getProperty(i_prop.getName()),p_prop,i_prop);
                            if(i_value!=null) {
                                i_result.add(i_value);
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=parseStringValue(i_props.getProperty(i_prop.getName()),p_prop,i_prop);
                            if(i_value!=null) {
                                i_result.add(i_value);
                            }
                        }
                        break;
                    }
                }
            }
        }
        return(i_result);
    }

    /**
     * Delegates with a null expression and the property's own default.
     */
    public boolean getBoolean(pConfigBooleanProperty p_prop) {
        return(getBoolean(p_prop,null,p_prop.getDefaultBoolean()));
    }

    /**
     * Same search as getString, but each raw value goes through transformValue and counts as true
     * only if it equals "true" ignoring case; any other text, such as "yes" or "1", is false and
     * is cached as false. A null property gives false.
     */
    public boolean getBoolean(pConfigBooleanProperty p_prop,String p_expr[]) {
        if(p_prop==null) {
            return(false);
        } else if(m_target==null) {
            return(p_prop.getDefaultBoolean());
        }
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop)) {
                        return(((Boolean)m_cache.get(i_prop))
                                .booleanValue());
                    }
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            String i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=p_prop.transformValue(i_prop.getValue((pProperties)i_sprops,m_target,null));
                            if(i_value!=null) {
                                boolean i_result=i_value.equalsIgnoreCase("true");
                                if(p_prop.cache()) {
                                    cache(i_prop,i_result);
                                }
                                return(i_result);
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=p_prop.transformValue(i_prop.getValue(i_props,m_target,null));
                            if(i_value!=null) {
                                boolean i_result=i_value.equalsIgnoreCase("true");
                                if(p_prop.cache()) {
                                    cache(i_prop,i_result);
                                }
                                return(i_result);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // On a total miss the default is cached under every variant, so the next call is answered
        // from the cache at pass 0 without scanning layers, until some change clears the cache.
        if(p_prop.cache()) {
            for(int i=0;i<10;i++) {
                pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
                if(i_prop==null) {
                    break;
                }
                cache(i_prop,p_prop.getDefaultBoolean());
            }
        }
        return(p_prop.getDefaultBoolean());
    }

    public boolean getBoolean(pConfigBooleanProperty p_prop,String p_expr) {
        return(getBoolean(p_prop,p_expr,p_prop.getDefaultBoolean()));
    }

    /**
     * Like the array form but with a caller-given default, which is what gets cached on a miss; a
     * later call with a different default therefore gets the first default back while the cache
     * holds it.
     */
    public boolean getBoolean(pConfigBooleanProperty p_prop,String p_expr,boolean p_default) {
        if(p_prop==null) {
            return(false);
        } else if(m_target==null) {
            return(p_default);
        }
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop)) {
                        return(((Boolean)m_cache.get(i_prop)).booleanValue());
                    }
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            String i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=p_prop.transformValue(i_prop.getValue((pProperties)i_sprops,m_target,null));
                            if(i_value!=null) {
                                boolean i_result=i_value.equalsIgnoreCase("true");
                                if(p_prop.cache()) {
                                    cache(i_prop,i_result);
                                }
                                return(i_result);
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=p_prop.transformValue(i_prop.getValue(i_props,m_target,null));
                            if(i_value!=null) {
                                boolean i_result=i_value.equalsIgnoreCase("true");
                                if(p_prop.cache()) {
                                    cache(i_prop,i_result);
                                }
                                return(i_result);
                            }
                        }
                        break;
                    }
                }
            }
        }
        if(p_prop.cache()) {
            for(int i=0;i<10;i++) {
                pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
                if(i_prop==null) {
                    break;
                }
                cache(i_prop,p_default);
            }
        }
        return(p_default);
    }

    /**
     * Compares against the resolved value, which is the property default when no layer has the
     * key, so setting the default on an unset property writes nothing. Returns the old value
     * boxed, or null when nothing could be written.
     */
    public Object setBoolean(pConfigBooleanProperty p_prop,boolean p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                boolean i_old=getBoolean(p_prop);
                if(i_old!=p_value) {
                    p_prop.setValue(i_props,m_target,p_value);
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),i_old,p_value);
                }
                i_result=i_old;
            }
        }
        return i_result;
    }

    /**
     * The expression-expanded key is written, while the event is named by the bare property name.
     */
    public Object setBoolean(pConfigBooleanProperty p_prop,String p_expr,boolean p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                boolean i_old=getBoolean(p_prop,p_expr);
                if(i_old!=p_value) {
                    i_props.setProperty(p_prop.getName(p_expr),p_value);
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),i_old,p_value);
                }
                i_result=i_old;
            }
        }
        return i_result;
    }

    public Object setBoolean(pConfigBooleanProperty p_prop,String p_expr[],boolean p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                boolean i_old=getBoolean(p_prop,p_expr);
                if(i_old!=p_value) {
                    i_props.setProperty(p_prop.getName(p_expr),p_value);
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),i_old,p_value);
                }
                i_result=Boolean.valueOf(i_old);
            }
        }
        return i_result;
    }

    /**
     * Writes to the document layer instead of the user layer, so the value outranks user, custom,
     * component and system settings but not static sets. The event is fired on this handler
     * itself, and updated() is not called, so lastModified stays unchanged.
     */
    public Object setDocumentBoolean(pConfigBooleanProperty p_prop,boolean p_value) {
        Object i_result=null;
        if(p_prop.inDocumentProperties()) {
            pProperties i_props=getDocumentProperties();
            if(i_props!=null) {
                boolean i_old=getBoolean(p_prop);
                if(i_old!=p_value) {
                    p_prop.setValue(i_props,m_target,p_value);
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.firePropertyChange(p_prop.getName(),i_old,p_value);
                }
                i_result=i_old;
            }
        }
        return i_result;
    }

    /**
     * Passes a null String so the single-expression overload is chosen.
     */
    public int getInteger(pConfigIntegerProperty p_prop) {
        return(getInteger(p_prop,(String)null));
    }

    /**
     * A null property gives -1 and a null target the property default. Text found in a layer is
     * parsed by the property; when its parseStringValue returns null the scan moves on, so such a
     * user value lets a lower layer or the default win.
     */
    public int getInteger(pConfigIntegerProperty p_prop,String p_expr[]) {
        if(p_prop==null) {
            return(-1);
        } else if(m_target==null) {
            return(p_prop.getDefaultInteger());
        }
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop))
                        return(((Integer)m_cache.get(i_prop)).intValue());
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            Integer i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            // The static type of p_prop selects the Integer overload of
                            // parseStringValue, which both parses and caches.
                            i_value=parseStringValue(i_prop.getValue((pProperties)i_sprops,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.intValue());
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=parseStringValue(i_prop.getValue(i_props,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.intValue());
                            }
                        }
                        break;
                    }
                }
            }
        }
        // As with booleans, the default is cached under each variant on a total miss so later
        // calls skip the scan.
        if(p_prop.cache()) {
            for(int i=0;i<10;i++) {
                pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
                if(i_prop==null) {
                    break;
                }
                cache(i_prop,p_prop.getDefaultInteger());
            }
        }
        return(p_prop.getDefaultInteger());
    }

    /**
     * Single-expression twin of the array form with identical rules.
     */
    public int getInteger(pConfigIntegerProperty p_prop,String p_expr) {
        if(p_prop==null) {
            return(-1);
        } else if(m_target==null) {
            return(p_prop.getDefaultInteger());
        }
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop)) {
                        return(((Integer)m_cache.get(i_prop)).intValue());
                    }
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            Integer i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=parseStringValue(i_prop.getValue((pProperties)i_sprops,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.intValue());
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=parseStringValue(i_prop.getValue(i_props,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.intValue());
                            }
                        }
                        break;
                    }
                }
            }
        }
        if(p_prop.cache()) {
            for(int i=0;i<10;i++) {
                pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
                if(i_prop==null) {
                    break;
                }
                cache(i_prop,p_prop.getDefaultInteger());
            }
        }
        return(p_prop.getDefaultInteger());
    }

    /**
     * Parses through the property and caches only non-null results, keyed by the search variant.
     */
    private Integer parseStringValue(String i_value,pConfigIntegerProperty p_prop,pProperty p_name) {
        Integer i_result=p_prop.parseStringValue(i_value);
        if((i_result!=null)&&p_prop.cache()) {
            cache(p_name,i_result);
        }
        return(i_result);
    }

    /**
     * Stores the decimal text of the value; the event carries the old and new values boxed as
     * integers, while setLong, setShort and setByte send strings.
     */
    public Object setInteger(pConfigIntegerProperty p_prop,int p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                int i_old=getInteger(p_prop);
                if(i_old!=p_value) {
                    p_prop.setValue(i_props,m_target,pString.toString(p_value));
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),i_old,p_value);
                }
                i_result=i_old;
            }
        }
        return i_result;
    }

    public Object setInteger(pConfigIntegerProperty p_prop,String p_expr[],int p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                int i_old=getInteger(p_prop,p_expr);
                if(i_old!=p_value) {
                    i_props.setProperty(p_prop.getName(p_expr),pString.toString(p_value));
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),i_old,p_value);
                }
                i_result=i_old;
            }
        }
        return i_result;
    }

    /**
     * Passes a null String so the single-expression overload runs.
     */
    public long getLong(pConfigLongProperty p_prop) {
        return(getLong(p_prop,(String)null));
    }

    /**
     * Same contract as getInteger: -1L for a null property, the default for a null target, text
     * the property cannot parse skipped, and the default cached on a miss.
     */
    public long getLong(pConfigLongProperty p_prop,String p_expr) {
        if(p_prop==null) {
            return(-1L);
        } else if(m_target==null) {
            return(p_prop.getDefaultLong());
        }
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop)) {
                        return(((Long)m_cache.get(i_prop)).longValue());
                    }
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            Long i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=parseStringValue(i_prop.getValue((pProperties)i_sprops,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.longValue());
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=parseStringValue(i_prop.getValue(i_props,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.longValue());
                            }
                        }
                        break;
                    }
                }
            }
        }
        if(p_prop.cache()) {
            for(int i=0;i<10;i++) {
                pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
                if(i_prop==null) {
                    break;
                }
                cache(i_prop,p_prop.getDefaultLong());
            }
        }
        return(p_prop.getDefaultLong());
    }

    /**
     * Array-expression twin of the single-expression form with identical rules.
     */
    public long getLong(pConfigLongProperty p_prop,String p_expr[]) {
        if(p_prop==null) {
            return(-1);
        } else if(m_target==null) {
            return(p_prop.getDefaultLong());
        }
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop)) {
                        return(((Long)m_cache.get(i_prop)).longValue());
                    }
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            Long i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=parseStringValue(i_prop.getValue((pProperties)i_sprops,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.longValue());
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=parseStringValue(i_prop.getValue(i_props,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.longValue());
                            }
                        }
                        break;
                    }
                }
            }
        }
        if(p_prop.cache()) {
            for(int i=0;i<10;i++) {
                pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
                if(i_prop==null) {
                    break;
                }
                cache(i_prop,p_prop.getDefaultLong());
            }
        }
        return(p_prop.getDefaultLong());
    }

    /**
     * Long counterpart of the Integer parser; only non-null results are cached.
     */
    private Long parseStringValue(String i_value,pConfigLongProperty p_prop,pProperty p_name) {
        Long i_result=p_prop.parseStringValue(i_value);
        if((i_result!=null)&&p_prop.cache()) {
            cache(p_name,i_result);
        }
        return(i_result);
    }

    /**
     * Old and new values go into the event as strings; the return is the resolved old value boxed,
     * or null when no user set could be written.
     */
    public Object setLong(pConfigLongProperty p_prop,long p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                long i_old=getLong(p_prop);
                if(i_old!=p_value) {
                    p_prop.setValue(i_props,m_target,pString.toString(p_value));
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),pString.toString(i_old),pString.toString(p_value));
                }
                i_result=i_old;
            }
        }
        return i_result;
    }

    /**
     * The null matches the String[] overload, the only getShort form with expressions.
     */
    public short getShort(pConfigShortProperty p_prop) {
        return(getShort(p_prop,null));
    }

    /**
     * Follows the getInteger contract, with -1 for a null property.
     */
    public short getShort(pConfigShortProperty p_prop,String p_expr[]) {
        if(p_prop==null) {
            return(-1);
        } else if(m_target==null) {
            return(p_prop.getDefaultShort());
        }
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop)) {
                        return(((Short)m_cache.get(i_prop)).shortValue());
                    }
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            Short i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=parseStringValue(i_prop.getValue((pProperties)i_sprops,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.shortValue());
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=parseStringValue(i_prop.getValue(i_props,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.shortValue());
                            }
                        }
                        break;
                    }
                }
            }
        }
        if(p_prop.cache()) {
            for(int i=0;i<10;i++) {
                pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
                if(i_prop==null) {
                    break;
                }
                cache(i_prop,p_prop.getDefaultShort());
            }
        }
        return(p_prop.getDefaultShort());
    }

    /**
     * Short counterpart of the Integer parser; only non-null results are cached.
     */
    private Short parseStringValue(String i_value,pConfigShortProperty p_prop,pProperty p_name) {
        Short i_result=p_prop.parseStringValue(i_value);
        if((i_result!=null)&&p_prop.cache()) {
            cache(p_name,i_result);
        }
        return(i_result);
    }

    /**
     * Stores Short.toString of the value and returns the resolved old value as a Short.
     */
    public Object setShort(pConfigShortProperty p_prop,short p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                short i_old=getShort(p_prop);
                if(i_old!=p_value) {
                    p_prop.setValue(i_props,m_target,Short.toString(p_value));
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),Short.toString(i_old),Short.toString(p_value));
                }
                i_result=Short.valueOf(i_old);
            }
        }
        return(i_result);
    }

    /**
     * The null selects the String[] overload.
     */
    public byte getByte(pConfigByteProperty p_prop) {
        return(getByte(p_prop,null));
    }

    /**
     * Follows the getInteger contract, with -1 for a null property.
     */
    public byte getByte(pConfigByteProperty p_prop,String p_expr[]) {
        if(p_prop==null) {
            return(-1);
        } else if(m_target==null) {
            return(p_prop.getDefaultByte());
        }
        for(int i=0;i<10;i++) {
            pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
            if(i_prop==null) {
                break;
            }
            if(p_prop.cache()) {
                m_lock_cache.readLock().lock();
                try {
                    if((m_cache!=null)&&m_cache.containsKey(i_prop)) {
                        return(((Byte)m_cache.get(i_prop)).byteValue());
                    }
                } finally {
                    m_lock_cache.readLock().unlock();
                }
            }
            Byte i_value=null;
            Properties i_props=null;
            for(int p=0;p<pConfigHandler.PROPERTIES_INDEXES.length;p++) {
                short i_index=pConfigHandler.PROPERTIES_INDEXES[p];
                if(p_prop.inProperties(i_index)) {
                    switch(i_index) {
                    case (pConfigHandler.PROPERTIES_INDEX_STATIC):
                        for(Object i_sprops : pConfigHandler.m_data_static_properties_array) {
                            i_value=parseStringValue(i_prop.getValue((pProperties)i_sprops,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.byteValue());
                            }
                        }
                        break;
                    default:
                        if((i_props=getProperties(i_index))!=null) {
                            i_value=parseStringValue(i_prop.getValue(i_props,m_target,null),p_prop,i_prop);
                            if(i_value!=null) {
                                return(i_value.byteValue());
                            }
                        }
                        break;
                    }
                }
            }
        }
        if(p_prop.cache()) {
            for(int i=0;i<10;i++) {
                pProperty i_prop=getSearchProperties(p_prop,p_expr,i);
                if(i_prop==null) {
                    break;
                }
                cache(i_prop,p_prop.getDefaultByte());
            }
        }
        return(p_prop.getDefaultByte());
    }

    /**
     * Byte counterpart of the Integer parser; only non-null results are cached.
     */
    private Byte parseStringValue(String i_value,pConfigByteProperty p_prop,pProperty p_name) {
        Byte i_result=p_prop.parseStringValue(i_value);
        if((i_result!=null)&&p_prop.cache()) {
            cache(p_name,i_result);
        }
        return(i_result);
    }

    /**
     * Stores Byte.toString of the value and returns the resolved old value as a Byte.
     */
    public Object setByte(pConfigByteProperty p_prop,byte p_value) {
        Object i_result=null;
        if(p_prop.inUserProperties()) {
            pProperties i_props=getUserProperties();
            if(i_props!=null) {
                byte i_old=getByte(p_prop);
                if(i_old!=p_value) {
                    p_prop.setValue(i_props,m_target,Byte.toString(p_value));
                    if(p_prop.cache()) {
                        clearCache();
                    }
                    this.updated();
                    i_props.firePropertyChange(p_prop.getName(),Byte.toString(i_old),Byte.toString(p_value));
                }
                i_result=Byte.valueOf(i_old);
            }
        }
        return(i_result);
    }

    /**
     * Empties every cached entry for this handler; both listeners and the setters call it because
     * one change can alter the winner for many keys. The map itself is kept for reuse.
     */
    public void clearCache() {
        m_lock_cache.writeLock().lock();
        try {
            if(m_cache!=null) {
                m_cache.clear();
            }
        } finally {
            m_lock_cache.writeLock().unlock();
        }
    }

    /**
     * Stores a value under the write lock, creating the map on first use; an existing entry for
     * the same key is replaced.
     */
    private void cache(pProperty i_prop,Object i_result) {
        m_lock_cache.writeLock().lock();
        try {
            if(m_cache==null) {
                m_cache=new HashMap<pProperty,Object>();
            }
            m_cache.put(i_prop,i_result);
        } finally {
            m_lock_cache.writeLock().unlock();
        }
    }

    /**
     * Registers by the property's bare name, so events carrying exactly that name reach the
     * listener; setters that take expressions still fire under the bare name.
     */
    public void addPropertyChangeListener(pProperty p_prop,PropertyChangeListener listener) {
        addPropertyChangeListener(p_prop.getName(),listener);
    }

    public void removePropertyChangeListener(pProperty p_prop,PropertyChangeListener listener) {
        removePropertyChangeListener(p_prop.getName(),listener);
    }

    /**
     * Does nothing if the document layer was never created. Clearing removes all keys at once, so
     * the cache is emptied and a single summary event is fired on this handler.
     */
    public void clearDocumentProperties() {
        if(m_properties_document!=null) {
            m_properties_document.clear();
            clearCache();
            firePropertyChange(pConfigHandler.PNAME_NOTIFY_CLEAR_PROPERTIES_DOCUMENT,false,true);
        }
    }

    /**
     * Unwatches the target and the three target-supplied layers through setTarget(null), which
     * also clears the cache, then detaches from the document layer. The shared static sets are
     * left alone.
     */
    @Override
    public void dispose() {
        setTarget(null);
        if(m_properties_document!=null) {
            m_properties_document.removePropertyChangeListener(m_listener_property);
        }
    }

    /**
     * Called by the user-property setters after a write.
     */
    @Override
    public void updated() {
        m_lastModified=System.currentTimeMillis();
    }

    /**
     * Adds a set to the shared static layer that every handler consults first; null and an
     * already-present set are ignored. Values already cached in handlers are not cleared here.
     */
    public static void addStaticProperties(pProperties p_props) {
        if(p_props==null) {
            return;
        } else if(!pConfigHandler.m_data_static_properties.contains(p_props)) {
            pConfigHandler.m_data_static_properties.add(p_props);
            // Rebuilds the snapshot after each add, so lookups see the new set on their next pass
            // through the array.
            pConfigHandler.m_data_static_properties_array=pConfigHandler.m_data_static_properties.toArray();
        }
    }

    /**
     * Pairs a property with its expression arguments so a lookup can be stored under a name and
     * replayed later.
     */
    public static class pConfigPropertyQuery {

        private pConfigHandlerProperty m_data_prop;

        private String[] m_data_expr;

        public pConfigPropertyQuery(pConfigHandlerProperty p_prop,String[] p_expr) {
            super();
            m_data_prop=p_prop;
            m_data_expr=p_expr;
        }

        public pConfigHandlerProperty getProperty() {
            return(m_data_prop);
        }

        /**
         * Returns the stored array itself, not a copy.
         */
        public String[] getParameters() {
            return(m_data_expr);
        }

        /**
         * Boolean-typed query returned by getBooleanRegisteredProperty.
         */
        public static class pConfigBooleanPropertyQuery extends pConfigPropertyQuery {

            public pConfigBooleanPropertyQuery(pConfigHandlerProperty p_prop,
                    String[] p_expr) {
                super(p_prop,p_expr);
            }

            /**
             * Casts the stored property; it throws ClassCastException if the query was built with
             * a property that is not a pConfigBooleanProperty.
             */
            public pConfigBooleanProperty getBooleanProperty() {
                return((pConfigBooleanProperty)super.getProperty());
            }

        }

    }

}
