/*
 * Supplies one shared plugin that registers a string provider so JSONObject values print as JSON
 * text indented by two spaces per level.
 */
package tv.selridor.fwrk.plugin;

import net.sf.json.JSONObject;

import tv.selridor.ptools.string.pStringProviders;

public class pJSONPlugin extends pBasePlugin {
    private static pJSONPlugin DEFAULT;
    private pJSONPlugin() {
        // The parent provider goes unused; output depends only on the JSONObject passed in.
        addResource(new pStringProviders.pDefaultStringProvider<JSONObject>(JSONObject.class) {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> parent, JSONObject jsonObject) {
                // Indent factor 2, starting indent 0
                return jsonObject.toString(2, 0);
            }
        });
    }
    /**
     * Being synchronized keeps concurrent first calls from creating two instances.
     */
    public static synchronized pJSONPlugin getDefaultInstance() {
        if (DEFAULT == null)
            DEFAULT = new pJSONPlugin();
        return DEFAULT;
    }
}
