/*
 * Opens, at class load, a persistent property store keyed on pFramework and this class's only
 * instance, and exposes it as OPTIONS.
 */
package tv.selridor.fwrk;

import java.io.Serializable;

import tv.selridor.ptools.properties.pFilePersistentProperties;

public class pFrameworkOptions implements Serializable
{
    private static final long serialVersionUID = -415420014115774252L;
    
    private static final pFrameworkOptions DEFAULT = new pFrameworkOptions();

    public static pFilePersistentProperties OPTIONS = pFilePersistentProperties.open(pFramework.class, DEFAULT);

    private pFrameworkOptions ()
    {
    }
}
