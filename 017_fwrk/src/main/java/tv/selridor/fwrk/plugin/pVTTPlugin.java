/*
 * Plugin that installs a WebVTT file cache and a metadata provider for WebVTT files. The
 * provider's getMetadata goes through loadData, which checks that the file exists, is readable and
 * has the WebVTT file type. parseData then builds a pVTTDocument once per file and keeps it in the
 * cache. Language keys fall back to a language taken from the file itself. getDefaultInstance
 * creates the single instance lazily, and stop also clears the file type's cache.
 */
package tv.selridor.fwrk.plugin;

import java.io.File;
import java.util.Set;

import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.document.file.pSubtitleFileDocumentType;
import tv.selridor.fwrk.document.file.pVTTFileDocumentType;
import tv.selridor.fwrk.document.pVTTDocument;
import tv.selridor.fwrk.media.pDefaultMediaDataProvider;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pVTTPlugin
        extends pBasePlugin
{
    public static final String TRACE_PREFIX = "VTTPlugin";
    
    //
    // Caches
    //
    
    private final pFileUtil.pCache_File m_cache_data = new pFileUtil.pCache_File("0","WebVTT Files");
    
    /**
     * Private, so instances come only from getDefaultInstance; the cache is installed before the
     * provider that depends on it.
     */
    private pVTTPlugin ()
    {
        // Install cache
        addResource(m_cache_data);
        
        // Install metadata provider
        addResource(
            new pDefaultMediaDataProvider(TRACE_PREFIX,null)
            {
                public pFileDocumentType getFileType()
                {
                    return pVTTFileDocumentType.getDefaultInstance();
                }
                
                public Set<String> getKeys()
                {
                    // The key set is read from the shared empty NULL document, so no file has to
                    // be parsed just to list the keys.
                    return pVTTDocument.NULL.getMetadataSupportedKeys();
                }
                
                public pMetadata getMetadata (File p_file) {
                    return loadData(p_file);
                }
                
                // For the two language keys, a value from the default lookup that fails
                // pString.isValid is replaced by the language pSubtitleFileDocumentType derives
                // from the file.
                public String getStringValue(File p_file, String p_key) {
                    switch (p_key) {
                        case "metadata.lang" :
                        case "metadata.lang.subtitles" : {
                            // Fall back to the language derived from the file
                            String i_result = super.getStringValue(p_file,p_key);
                            if (pString.isValid(i_result))
                                return i_result;
                            return pSubtitleFileDocumentType.getLanguage(p_file);
                        }
                        default :
                            return super.getStringValue(p_file,p_key);
                    }
                }
            }
        );
    }
    
    public void stop()
    {
        super.stop();
        
        pVTTFileDocumentType.getDefaultInstance().clearCache();
    }
    
    /**
     * A missing, unreadable or non-WebVTT file is rejected before any parsing or caching happens.
     */
    private boolean accept(File p_file)
    {
        if (!p_file.exists())
            return false;
        
        if (!p_file.canRead())
            return false;
        
        if (!pVTTFileDocumentType.getDefaultInstance().accept(p_file))
            return false;
        
        return true;
    }
    
    private pMetadata loadData(File p_file)
    {
        if (accept(p_file))
            return parseData(p_file);
        return null;
    }
    
    /**
     * The lock is held across parsing, so concurrent callers for any file wait, and each file is
     * parsed at most once while its entry stays cached.
     */
    private pMetadata parseData(File p_file)
    {
        Object i_result = null;
        
        synchronized (m_cache_data) {
            
            i_result = m_cache_data.get(p_file);
            
            if (i_result==null) {
                
                // The placeholder is stored before parsing, so if parsing fails, NULL stays cached
                // and later calls return null without trying again.
                m_cache_data.put(p_file,pVTTDocument.NULL);
                
                try {
                    if (pStaticTraceImpl.isInfoEnabled())
                        pStaticTraceImpl.info(TRACE_PREFIX,"Reading media file: ",p_file.getAbsolutePath(),": parsing data...");
                    
                    i_result = new pVTTDocument(p_file);
                    
                    m_cache_data.put(p_file,i_result);
                    
                    if (pStaticTraceImpl.isInfoEnabled())
                        pStaticTraceImpl.info(TRACE_PREFIX,"Reading media file: ",p_file.getAbsolutePath(),": parsing data... Done.");
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                    if (pStaticTraceImpl.isDebugEnabled())
                        pStaticTraceImpl.error(TRACE_PREFIX,"Failed to read data from media file: ",p_file.getAbsolutePath(),ex);
                }
            }
            else
            {
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug(TRACE_PREFIX,"Reading media file: ",p_file.getAbsolutePath(),": retrieved from cache");
            }
        }
        
        // A missing entry and the NULL placeholder both mean the file has no usable metadata.
        if (i_result==null || i_result==pVTTDocument.NULL)
            return null;
        else {
            return ((pVTTDocument)i_result).getMetadata();
        }
    }
    
    private static pVTTPlugin DEFAULT;
    /**
     * Synchronized so concurrent first calls create only one plugin.
     */
    public static synchronized pVTTPlugin getDefaultInstance()
    {
        if (DEFAULT==null)
            DEFAULT = new pVTTPlugin();
        return DEFAULT;
    }
}
