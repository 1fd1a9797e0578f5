package tv.selridor.fwrk.plugin;

import tv.selridor.ptools.runtime.pCanStart;

/**
 * The plugin interface.
 */

public interface pPlugin extends pCanStart {


    /**
     * Returns product name.
     *
     * @return  product name.
     */

    String getProductName();


    /**
     * Returns version.
     *
     * @return  version.
     */

    String getVersion();


    /**
     * Returns main class of this plug-in.
     *
     * @return  main class of this plug-in.
     */

    Class<?> getMainClass();


}   // interface pPlugin
