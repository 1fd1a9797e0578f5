/*
 * Supplies media metadata for files by parsing each accepted, readable file once and keeping the
 * resulting pMetadata in a shared object cache keyed by File. Parsing itself is left to
 * parseDataImpl, which returns nothing here, so subclasses provide the real reader. Key lookups go
 * through getKeys and a per-extension include/exclude configuration before the cached metadata is
 * consulted. pLinePattern and pLinePatternNVP turn matching text lines into metadata entries, and
 * register hooks a cover-art provider for File objects into the "metadata.artwork" provider
 * registry.
 */
package tv.selridor.fwrk.media;

import java.io.File;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasUserProperties;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;

public class pDefaultMediaDataProvider extends pMediaDataProvider implements pHasUserProperties
{
    public static final String TRACE_PREFIX = "MediaDataProvider";
    
    /**
     * The ${1} placeholder is filled with the lower-cased file extension in canGetValue; the
     * default "*" lets every key through for that extension.
     */
    public static final pConfigProperty PROP_FILEEXT_INCLUDE_KEYS = new pConfigProperty("provider.(${ID}).file.ext.(${1}).keys.includes", "*",true,true,true,true);
    public static final pConfigProperty PROP_FILEEXT_EXCLUDE_KEYS = new pConfigProperty("provider.(${ID}).file.ext.(${1}).keys.excludes", "",true,true,true,true);

    /**
     * Maps a text line to a metadata entry: the line must fully match one of the case-insensitive
     * patterns, and the chosen group is stored under the first ID.
     */
    public static class pLinePattern
    {
        private String[] i_ids;
        private Pattern[] i_patterns;
        private String m_list_separator;
        
        /**
         * Group 1 is the default; setGroupIndex ignores negative indexes, and 0 would select the
         * whole matched line.
         */
        private int m_data_group = 1;
        
        public pLinePattern(String p_id, String p_pattern)
        {
            this(new String[]{p_id},p_pattern);
        }
        
        public pLinePattern(String p_id, String p_pattern, int p_index)
        {
            this(new String[]{p_id},p_pattern);
            setGroupIndex(p_index);
        }
        
        public pLinePattern(String[] p_ids, String p_pattern)
        {
            this(p_ids,new String[]{p_pattern},null);
        }
        
        /**
         * A null list separator makes storeValue overwrite the entry, while a non-null one makes
         * it append to the existing value.
         */
        public pLinePattern(String[] p_ids, String[] p_patterns, String p_list_separator)
        {
            i_ids = p_ids;
            i_patterns = new Pattern[p_patterns.length];
            for (int i=0;i<p_patterns.length;i++)
            {
                i_patterns[i] = Pattern.compile(p_patterns[i], Pattern.CASE_INSENSITIVE);
            }
            m_list_separator = p_list_separator;
        }
        
        public String[] getIDs()
        {
            return i_ids;
        }
        
        public int getGroupIndex()
        {
            return m_data_group;
        }
        
        public void setGroupIndex(int p_index)
        {
            if (p_index>=0) m_data_group = p_index;
        }
        
        /**
         * Returns the first matcher whose pattern matches the whole line; if none match, it
         * returns the last pattern's failed matcher, so callers must check matches() again.
         */
        protected Matcher getMatcher(String p_line)
        {
            Matcher i_matcher = null;
            for (Pattern i_pattern : i_patterns)
            {
                if ((i_matcher = i_pattern.matcher(p_line)).matches()) return i_matcher;
            }
            
            return i_matcher;
        }
        
        public boolean matches(pMetadata p_data, String p_line)
        {
            Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches())
            {
                // The second matches() call re-runs the full match on the same matcher, which is
                // what makes group() usable here.
                storeValue(p_data, i_matcher.group(getGroupIndex()));
                return true;
            }
            return false;
        }
        
        public String getValue(pMetadata p_data, String p_line)
        {
            Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches())
            {
                return i_matcher.group(getGroupIndex());
            }
            return null;
        }
        
        /**
         * With separator ";", a first value "a" is stored as ";a" and a second value "b" gives
         * ";a;b"; an existing empty string gives just "b".
         */
        protected void storeValue(pMetadata p_data, String p_value)
        {
            String i_value = transform(p_data,p_value);
            
            if (m_list_separator!=null)
            {
                String i_current = p_data.getString(getIDs()[0]);
                if (i_current==null)
                {
                    p_data.put(getIDs()[0], m_list_separator+i_value);
                }
                else
                {
                    if (i_current.length()>0) i_current += m_list_separator;
                    p_data.put(getIDs()[0], i_current+i_value);
                }
            }
            else
            {
                p_data.put(getIDs()[0], i_value);
            }
        }
        
        /**
         * Identity hook that subclasses can override to normalise a captured value before it is
         * stored.
         */
        public String transform(pMetadata p_data, String p_value)
        {
            return p_value;
        }
        
        public String getValue(pMetadata p_data)
        {
            return p_data.getString(getIDs()[0]);
        }
        
    }
    
    /**
     * Uses the pattern only as a gate; the stored value is the text after the first separator
     * character, not a regex group.
     */
    public static class pLinePatternNVP extends pLinePattern
    {
        private char m_sep;
        
        public pLinePatternNVP(String p_id, String p_pattern, char p_sep)
        {
            super(p_id,p_pattern);
            
            m_sep = p_sep;
        }
        
        public boolean matches(pMetadata p_data, String p_line)
        {
            Matcher i_matcher = getMatcher(p_line);
            if (i_matcher.matches())
            {
               // A separator at index 0 or a missing separator stores nothing and reports no
               // match. For example, "Title: Foo" with ':' stores the trimmed remainder "Foo".
               int i_pos = p_line.indexOf(m_sep);
               if (i_pos>0)
               {
                   storeValue(p_data, pStringUtil_NoCheck.trim(p_line,i_pos+1,p_line.length()));
                   return true;
               }
            }
            return false;
        }
    }
    
    
    /**
     * Registered under "metadata.artwork" for File objects; it returns the cover's binary data, or
     * null when there is no metadata or cover or the read fails.
     */
    private pObjectProviders.pObjectProvider<File> m_provider_imagdata_file = new pObjectProviders.pObjectProvider<File>() 
    {
        @Override
        public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file)
        {
            pMetadata i_result = pDefaultMediaDataProvider.this.getMetadata(p_file);
            if (i_result==null) return null;
            
            pImageSource i_data = i_result.getCoverData();
            try
            {
                return i_data!=null ? i_data.getBinaryData() : null;
            }
            catch (Exception ex)
            {
                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get cover data: ", p_file.getAbsolutePath(), ex);
                return null;
            }
        }
    };
    
    
    /**
     * Holds parsed pMetadata per File, or pObject.NULL while a file is being parsed or after a
     * parse produced nothing.
     */
    private pObjectCache m_data_cache;
    /**
     * Created lazily by addMapping; it links public keys to native keys such as pLinePattern
     * instances and allows reverse lookup.
     */
    private pHashMapUtil.pConcurrentBidiMap<String,Object> m_data_mapping;
    private pProperties m_properties_user;
    /**
     * When set, this replaces the mapping's key set as the answer of getKeys.
     */
    private Set<String> m_data_keys;
    
    public pDefaultMediaDataProvider(String p_name, pFileDocumentType p_type)
    {
        this(p_name, p_type, (pObjectCache)null);
    }
    
    /**
     * Chains with a null cache, so getMetadata on such an instance returns null.
     */
    public pDefaultMediaDataProvider(String p_name, pFileDocumentType p_type, Set<String> p_keys)
    {
        this(p_name, p_type, (pObjectCache)null);
        
        m_data_keys = p_keys;
    }
    
    
    public pDefaultMediaDataProvider(String p_name, pFileDocumentType p_type, pObjectCache p_cache)
    {
        super(p_name,p_type);
        
        m_data_cache = p_cache;
    }
    
    
    
    /**
     * Without a cache nothing is parsed at all, and null is returned.
     */
    public pMetadata getMetadata(File p_file)
    {
        if (m_data_cache!=null) return loadData(p_file);
        
        else return null;
    }
    
    private pMetadata loadData(File p_file)
    {
        if (!p_file.exists()) return null;
        
        if (!p_file.canRead()) return null;
        
        // Only files the document type accepts are parsed; the others give null.
        if (getFileType().accept(p_file))
        {
            return parseData(p_file);
        }
        else return null;
    }
    
    private pMetadata parseData(File p_file)
    {
        Object i_result = null;
        boolean i_new = false;
        
        // The whole parse runs under the cache lock, so concurrent requests, even for different
        // files, are serialised and each file is parsed by one thread at a time.
        synchronized(m_data_cache)
        {
            i_result = m_data_cache.get(p_file);
            // Both an absent entry and the pObject.NULL placeholder lead to a new parse, so a file
            // whose parse failed is tried again on the next call.
            if (!(i_result instanceof pMetadata))
            {
                i_new = true;
                i_result = null;
                // The placeholder is stored first; if parseDataImpl returns null or throws, it
                // remains in the cache.
                m_data_cache.put(p_file, pObject.NULL);
                try
                {
                    if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug(getName(),"Reading media file: ",p_file.getAbsolutePath(),": parsing data...");
                    if ((i_result=parseDataImpl(p_file))!=null)
                    {
                        m_data_cache.put(p_file, i_result);
                    }
                }
                catch (Throwable ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(getName(),"Failed to read data from media file: ",p_file.getAbsolutePath(), ex);
                }
            }
        }
        if (pStaticTraceImpl.isDebugEnabled())
        {
            if (i_new) 
                pStaticTraceImpl.debug(getName(),"Reading media file: ",p_file.getAbsolutePath(),": parsing data... Done.");
            else
                pStaticTraceImpl.debug(getName(),"Reading media file: ",p_file.getAbsolutePath(),": retrieved from cache");
        }

        // The cast holds because i_result is either null, a cached pMetadata or the result of
        // parseDataImpl.
        return (pMetadata)i_result;
    }
    
    
    /**
     * Subclass hook that reads a file's metadata; returning null means no data, and a thrown
     * exception is logged by parseData.
     */
    protected pMetadata parseDataImpl(File p_file) throws Exception
    {
        return null;
    }
    
    public void addMapping(String p_key, Object p_native)
    {
        if (m_data_mapping==null) m_data_mapping = new pHashMapUtil.pConcurrentBidiMap<String, Object>();
        m_data_mapping.put(p_key, p_native);
    }
    
    /**
     * Uses the pattern's first ID as the public key and the pattern object itself as the native
     * key.
     */
    public void addMapping(pLinePattern p_pattern)
    {
        addMapping(p_pattern.getIDs()[0],p_pattern);
    }
    
    
    public String getMappingKey(Object p_native)
    {
        return m_data_mapping!=null ? m_data_mapping.getKey(p_native) : null;
    }
    
    public Object[] getNativeKeys()
    {
        return m_data_mapping!=null ? m_data_mapping.valueSet().toArray() : pObject.OBJECTS_EMPTY_ARRAY;
    }
    
    
    /**
     * An explicit key set takes priority, then the mapping keys; with neither, the result is null.
     */
    @Override
    public Set<String> getKeys()
    {
        if (m_data_keys!=null) return m_data_keys;

        if (m_data_mapping!=null) return m_data_mapping.keySet();
        else return null;
    }
    
    
    /**
     * Example: extension "MP3" becomes "mp3". With includes "title,artist", the key "title" gives
     * true and "year" gives false. With includes "*", the excludes decide: empty gives true, "*"
     * gives false, and a list containing the key gives false. Files whose type is not a
     * pFrameworkObject, or files without an extension, always pass.
     */
    public boolean canGetValue(File p_file, String p_key)
    {
        if (getFileType() instanceof pFrameworkObject)
        {
            String i_ext = pFilenameUtil.getExtension(p_file.getPath());
            if (pString.isValid(i_ext))
            {
                i_ext = i_ext.toLowerCase();
                String i_includes = ((pFrameworkObject)getFileType()).getConfigHandler().getString(PROP_FILEEXT_INCLUDE_KEYS, i_ext, "*");
                if (pString.isValid(i_includes) && !i_includes.equals("*"))
                {
                    if (pStringList.listContains(i_includes,p_key, ",")) return true;
                    else return false;
                }
                
                i_includes = ((pFrameworkObject)getFileType()).getConfigHandler().getString(PROP_FILEEXT_EXCLUDE_KEYS, i_ext, "");
                if (!pString.isValid(i_includes)) return true;
                else if (i_includes.equals("*")) return false;
                else if (pStringList.listContains(i_includes,p_key, ",")) return false;
                else return true;
            }
        }
        
        return true;
    }
    
    
    @Override
    public String getStringValue(File p_file, String p_key)
    {
        Set<String> i_keys = getKeys();
        // Keys outside getKeys, including every key when getKeys is null, return null without
        // parsing.
        if (i_keys!=null && i_keys.contains(p_key))
        {
            if (!canGetValue(p_file, p_key)) return null;
            
            pMetadata i_result = getMetadata(p_file);
            if (i_result==null) return null;
            
            return i_result.getString(p_key);
        }
        return null;
    }
    
    
    @Override
    public Object getObjectValue(File p_file, String p_key)
    {
        // Unlike getStringValue, this skips the getKeys check and answers only the two keys below.
        if (!canGetValue(p_file, p_key)) return null;
     
        switch (p_key)
        {
            case "metadata.dimension":
                {
                    pMetadata i_result = getMetadata(p_file);
                    return i_result==null ? null : i_result.getDimension();
                }
                
            case "metadata.length":
                {
                    pMetadata i_result = getMetadata(p_file);
                    return i_result==null ? null : i_result.getDuration();
                }
        }
        
        return null;
    }
    
    /**
     * Idempotent: the base class is registered before the artwork provider is added, and
     * unregister removes the provider before deregistering the base class.
     */
    public synchronized void register()
    {
        if (isRegistered()) return;
        super.register();
        
        pObjectProviders.getDefaultInstance("metadata.artwork").addObjectProvider(File.class, m_provider_imagdata_file);
        
    }
    
    public synchronized void unregister()
    {
        if (!isRegistered()) return;
        
        pObjectProviders.getDefaultInstance("metadata.artwork").removeObjectProvider(File.class, m_provider_imagdata_file);
        
        super.unregister();
    }
    
    /**
     * Opened lazily on first use from file-persistent properties tied to the runtime class, so
     * subclasses get their own store.
     */
    public pProperties getUserProperties()
    {
        if (m_properties_user==null)
            m_properties_user = pFilePersistentProperties.open(getClass());
        
        return m_properties_user;
    }
    
    public void setUserProperties(pProperties p_properties)
    {
        // Null is rejected before assignment, and applyUserProperties then runs with the new
        // properties in place.
        if (p_properties==null) throw new IllegalArgumentException("User properties cannot be null");
        
        m_properties_user = p_properties;
        
        applyUserProperties();
    }
    
    /**
     * Called after setUserProperties so subclasses can reread their settings.
     */
    protected void applyUserProperties()
    {
        // hook for subclasses
    }
    
    
    
    
}
