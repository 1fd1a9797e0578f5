/*
 * Lazily creates one shared plugin instance, which callers get through a synchronized accessor.
 */
package tv.selridor.fwrk.plugin;

public class pMetadataPlugin extends pBasePlugin {

    private static pMetadataPlugin DEFAULT;

    private pMetadataPlugin() {
        super();
    }

    /**
     * The lock stops concurrent first calls from creating two instances.
     */
    public static synchronized pMetadataPlugin getDefaultInstance() {
        if (DEFAULT == null) {
            DEFAULT = new pMetadataPlugin();
        }

        return DEFAULT;
    }
}
