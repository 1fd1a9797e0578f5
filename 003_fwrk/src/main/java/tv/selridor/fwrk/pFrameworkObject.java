/*
 * A base object built on pComplexObject. Its two-argument constructor links the new object to the
 * default framework's custom properties, and addConfigChild passes this object's custom properties
 * on to a child and disposes the child along with it. Two config property descriptors share one
 * key pattern and expand system-property variables in the values they read.
 */
package tv.selridor.fwrk;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pComplexObject;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.swing.util.pSwingObject;

/**
 * <CODE>pFrameworkObject</CODE> implements pSwingObject
 *
 */
public class pFrameworkObject extends pComplexObject implements pSwingObject
{


    public pFrameworkObject ()
    {
        super();
    }

    /**
     * @param p_id
     */
    public pFrameworkObject (String p_id)
    {
        super(p_id);
    }

    /**
     * @param p_id
     * @param p_name
     */
    public pFrameworkObject (String p_id, String p_name)
    {
        super(p_id, p_name);
        // An exact class match skips pFramework itself, the source of these properties, while
        // subclasses of pFramework still take the link.
        if (!getClass().equals(pFramework.class))
        {
            setCustomProperties(pFramework.getDefaultInstance().getCustomProperties(), true);
        }
    }

    /**
     * Makes the child read its configuration through this object's custom properties, and
     * disposes it together with this object.
     */
    public void addConfigChild(pComplexObject p_child)
    {
        p_child.setCustomProperties(getCustomProperties());
        addDisposable(p_child);
    }

    /**
     * The ${ID} in the key is filled per object; values that pString.isValid rejects come back
     * unchanged, and the rest have system-property variables replaced with escape handling off.
     */
    public static final pConfigProperty PROP_CMDLINE_ARGS = new pConfigProperty("object.(${ID}).cmd.args", "", true, false, false, false)
    {
        @Override
        public String transformValue(String p_value)
        {
            if (!pString.isValid(p_value)) return p_value;
            pStringResolver i_resolver = new pStringResolver(pStringResolver.VARIABLES_SYSTEM_PROPERTIES);
            i_resolver.setEscape(false);
            return pString.valueOf(i_resolver.expand(p_value), (String)null);
        }
    };

    /**
     * Same key and same transform as PROP_CMDLINE_ARGS; only the constructor flags differ.
     */
    public static final pConfigProperty PROP_CMDLINE_USER_ARGS = new pConfigProperty("object.(${ID}).cmd.args", "", false, false, true, false)
    {
        @Override
        public String transformValue(String p_value)
        {
            if (!pString.isValid(p_value)) return p_value;
            pStringResolver i_resolver = new pStringResolver(pStringResolver.VARIABLES_SYSTEM_PROPERTIES);
            i_resolver.setEscape(false);
            return pString.valueOf(i_resolver.expand(p_value), (String)null);
        }
    };
}
