/*
 * Keeps a two-way lookup between metadata keys and XML element names, filled only in pairs by put,
 * so a key can be turned into an element name and back.
 */
package tv.selridor.fwrk.media.xml;

import java.util.HashMap;
import java.util.Set;

public class pMetadataMap
{
    private HashMap<String,String>
        m_keys = new HashMap<String,String>(),
        m_maps = new HashMap<String,String>();
    
    public void put(String p_key, String p_xmlname)
    {
        // If two keys share one XML name, both forward entries stay, but the reverse lookup keeps
        // only the later key.
        m_keys.put(p_key,p_xmlname);
        m_maps.put(p_xmlname,p_key);
    }
    
    public Set<String> getXmlNames()
    {
        return m_maps.keySet();
    }
    
    public String getKey(String p_xmlname)
    {
        return m_maps.get(p_xmlname);
    }
    
    public String getXmlName(String p_key)
    {
        return m_keys.get(p_key);
    }
    
    public Set<String> getMetadataSupportedKeys()
    {
        return m_keys.keySet();
    }
}
