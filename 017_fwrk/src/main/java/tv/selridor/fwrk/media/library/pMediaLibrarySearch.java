/*
 * Answers free-text and field-prefixed queries against a pMediaLibrary and returns the matching
 * documents, document groups and groups of groups as one untyped list. search splits the query on
 * spaces and first collects any "type:<list id>" tokens through prepareListIDs, which limit the
 * object lists to be scanned. The first token with a recognised prefix (ext:, file.ext:,
 * provider:, description:, no-description: or a metadata field) is handed to one of the private
 * scans, whose list is returned at once. Queries without such a token fall back to searchText,
 * which adds objects for plain words and then removes those hit by '-' words. The library is the
 * only shared state; each call builds its own tokenizer and result lists.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.fwrk.db.pSimpleDBException;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil_NoCheck;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;

/**
 * Instances hold nothing but the library reference, so separate search calls do not affect each
 * other's results.
 */
public class pMediaLibrarySearch {
    
    /**
     * Source of every object list, looked up by list ID in each scan; it is assigned only in the
     * constructor.
     */
    private pMediaLibrary m_library     = null;
    
    /**
     * Category tag passed first to every trace call here; each call is wrapped in isInfoEnabled,
     * so the varargs message array is not built when info tracing is off.
     */
    public static final String TRACE_PREFIX     = "MediaLibrary";
    
    
    /*****************************************************************
    **
    **    SEARCH IN
    **    LISTIDS_SEARCH
    **
    *****************************************************************/
    
    public static final String[] LISTIDS_SEARCH_DESCRIPTION = new String[]
    {
        "music.artists",
        "music.albums",
        
        "movies.actors",
        "movies.movies",
        "movies.groups",
        
        "books.authors",
        "books.medias",
        "books.groups",
        
        "homevideos.movies",
        
        "pictures.authors",
        "pictures.medias",
        "pictures.groups",
        "pictures.models",
        
        "playlists.default",
        "playlists.medias",
        "playlists.groups",

        "tvshows.seasons",
        "tvshows.medias"
    };
    
    
    
    
    /*****************************************************************
    **
    **    CONSTRUCTOR
    **
    *****************************************************************/
    
    public pMediaLibrarySearch(pMediaLibrary p_library)
    {
        // Stored without a null check; the scans dereference it for each list ID, so a null
        // library shows up as a NullPointerException, which search catches and turns into an empty
        // list.
        m_library = p_library;
    }
    
    
    
    
    /*****************************************************************
    **
    **    SEARCH EXTENSIONS FILE EXTENSION
    **
    *****************************************************************/
    
    private List<Object> searchFileExtension(String[] i_lids, String i_ext)
    {
        // Collects documents whose file extension matches i_ext, and groups holding at least one
        // such document. i_ext is the rest of the query token, untrimmed, so "ext:mp3" gives
        // "mp3".
        final List<Object> i_result = new ArrayList<Object>();
        
        String i_id;
        pMediaLibrary.pMediaLibrary_ObjectList i_list;
        File i_file;
        
        // A null array means all searchable lists; search itself always passes the array produced
        // by prepareListIDs.
        if (i_lids == null) i_lids = pMediaLibraryConstants.LISTIDS_SEARCH;
        for (int i=0; i<i_lids.length; i++)
        {
            i_id = i_lids[i];
            i_list = m_library.getObjectList(i_id);
            // Lists whose own ID starts with "playlists." are skipped even when named by a type:
            // token; the test reads the list's ID, not the requested i_id.
            if (i_list.getID().startsWith("playlists.")) continue;
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching file extension ",i_ext," in ",i_id,"...");
            }
            
            // Documents are matched one by one, and the comparison rules are those of
            // pFilenameUtil.extensionMatches.
            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
            {
                // Objects come in the list comparator's order, so results keep that order within
                // each list, and lists follow the order of i_lids.
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    // Entries of any other type are passed over rather than cast, so a mixed list
                    // cannot throw ClassCastException here.
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocument)) continue;
                    
                    i_file = ((pMediaLibrary.pMediaDocument)j_obj).getFile();
                    if (pFilenameUtil.extensionMatches(i_file,i_ext))
                    {
                        i_result.add(j_obj);
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocumentGroup)) continue;
                    // A group counts once: the first matching member adds the group itself (j_obj,
                    // not the member k_obj), and break stops the scan of its remaining members.
                    for (Object k_obj : ((pMediaLibrary.pMediaDocumentGroup)j_obj).getObjectList())
                    {
                        if (!(k_obj instanceof pMediaLibrary.pMediaDocument)) continue;
                        i_file = ((pMediaLibrary.pMediaDocument)k_obj).getFile();
                        if (pFilenameUtil.extensionMatches(i_file,i_ext))
                        {
                            i_result.add(j_obj);
                            break;
                        }
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList)
            {
            }
            
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching file extension ",i_ext," in ",i_id,"... Done.");
            }
        }
        
        // Never null; an empty list when nothing matches or i_lids is empty.
        return i_result;
    }
    
    
    
    
    /*****************************************************************
    **
    **    SEARCH EXTENSIONS PROVIDER
    **
    *****************************************************************/
    
    private List<Object> searchProvider(String[] i_lids, String i_ext)
    {
        // The query value is the provider name to find. Only group lists are examined, so
        // documents and groups of groups never appear in a provider: result.
        final String i_provider = i_ext;
        
        final List<Object> i_result = new ArrayList<Object>();
        
        String i_id;
        pMediaLibrary.pMediaLibrary_ObjectList i_list;
        
        if (i_lids == null) i_lids = pMediaLibraryConstants.LISTIDS_SEARCH;
        for (int i=0; i<i_lids.length; i++)
        {
            i_id = i_lids[i];
            i_list = m_library.getObjectList(i_id);
            if (i_list.getID().startsWith("playlists.")) continue;
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching provider ",i_ext," in ",i_id,"...");
            }
            
            if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList)
            {
                String i_values;
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocumentGroup)) continue;
                    // Renders each group with the default string provider for "metadata.provider";
                    // the resulting value may hold several provider names separated by '|'.
                    i_values = pStringProviders.getDefaultInstance("metadata.provider",false).toString(j_obj);
                    // Matches when any '|'-separated entry equals the query with case ignored:
                    // with value "alpha|beta" and query "BETA" the group is added.
                    if (pStringTrimTokenizer.listContainsIgnoreCase(i_values,'|',i_provider))
                    {
                        i_result.add(j_obj);
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList)
            {
            }
            
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching provider ",i_ext," in ",i_id,"... Done.");
            }
        }
        
        return i_result;
    }
    
    
    
    
    /*****************************************************************
    **
    **    SEARCH EXTENSIONS VALUE
    **
    *****************************************************************/
    
    private List<Object> searchValue(final List<Object> p_result, String[] i_lids, final String p_id, String i_ext)
    {
        // Appends to p_result when one is given, so search can run this twice, once for a type's
        // ID and once for its async ID, into one list. The contains checks keep an object matched
        // under both keys from appearing twice.
        final List<Object> i_result = (p_result != null) ? p_result :new ArrayList<Object>();
        
        // A query value that pString.isValid rejects switches from equality to presence, so every
        // object with a valid value for p_id is added.
        final boolean i_empty = !pString.isValid(i_ext);
        
        String i_id;
        pMediaLibrary.pMediaLibrary_ObjectList i_list;
        String i_value;
        
        if (i_lids == null) i_lids = pMediaLibraryConstants.LISTIDS_SEARCH;
        for (int i=0; i<i_lids.length; i++)
        {
            i_id = i_lids[i];
            i_list = m_library.getObjectList(i_id);
            if (i_list.getID().startsWith("playlists.")) continue;
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching ",i_ext," in ",i_id,"...");
            }
            
            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocument)) continue;
                    i_value = ((pMediaLibrary.pMediaDocument)j_obj).getProperty(p_id);
                    if (i_empty)
                    {
                        if ((pString.isValid(i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        // Non-empty queries need pString.fastEquals to hold between the query and
                        // the raw property. The only trimming is the trim search applies before
                        // the call.
                        if ((pString.fastEquals(i_ext,i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocumentGroup)) continue;
                    i_value = ((pMediaLibrary.pMediaDocumentGroup)j_obj).getProperty(p_id);
                    if (i_empty)
                    {
                        if ((pString.isValid(i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        if ((pString.fastEquals(i_ext,i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList)
            {
                // Unlike the extension, provider and description scans, this one also tests groups
                // of groups, through their own getProperty.
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocumentGroupGroup)) continue;
                    i_value = ((pMediaLibrary.pMediaDocumentGroupGroup)j_obj).getProperty(p_id);
                    if (i_empty)
                    {
                        if ((pString.isValid(i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        if ((pString.fastEquals(i_ext,i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching ",i_ext," in ",i_id,"... Done.");
            }
        }
        
        // Returns p_result itself when one was passed, so the caller's list and the return value
        // are the same object.
        return i_result;
    }
    
    /**
     * Matches on the description rendered by the DESCRIPTION metadata type's provider rather than
     * on a named property. Each call fills its own new list, so no contains checks are made.
     */
    private List<Object> searchDescription(String[] i_lids, String i_ext)
    {
        final List<Object> i_result = new ArrayList<Object>();
        
        final boolean i_empty = !pString.isValid(i_ext);
        
        String i_id;
        pMediaLibrary.pMediaLibrary_ObjectList i_list;
        String i_value;
        
        if (i_lids == null) i_lids = pMediaLibraryConstants.LISTIDS_SEARCH;
        for (int i=0; i<i_lids.length; i++)
        {
            i_id = i_lids[i];
            i_list = m_library.getObjectList(i_id);
            if (i_list.getID().startsWith("playlists.")) continue;
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching description ",i_ext," in ",i_id,"...");
            }
            
            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocument)) continue;
                    // The provider is cast to pMainStringProvider for each object, and its output
                    // goes through pString.valueOf with null as the fallback before the validity
                    // and equality tests.
                    i_value = pString.valueOf(((pStringProviders.pMainStringProvider)pMediaUtil.METADATA_TYPE.DESCRIPTION.getProvider()).toString(j_obj),null);
                    if (i_empty)
                    {
                        if (pString.isValid(i_value))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        // Equality is exact, so "description:foo" finds only objects whose whole
                        // description is foo, not ones that merely contain it.
                        if (pString.fastEquals(i_ext,i_value))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocumentGroup)) continue;
                    i_value = pString.valueOf(((pStringProviders.pMainStringProvider)pMediaUtil.METADATA_TYPE.DESCRIPTION.getProvider()).toString(j_obj),null);
                    if (i_empty)
                    {
                        if (pString.isValid(i_value))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        if (pString.fastEquals(i_ext,i_value))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList)
            {
            }
            
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching description ",i_ext," in ",i_id,"... Done.");
            }
        }
        
        return i_result;
    }
    
    /**
     * Complement of searchDescription over the same lists. With no query value it keeps objects
     * lacking a valid description; otherwise it keeps objects whose description is not
     * pString.equals to the query.
     */
    private List<Object> searchNoDescription(String[] i_lids, String i_ext)
    {
        final List<Object> i_result = new ArrayList<Object>();
        
        final boolean i_empty = !pString.isValid(i_ext);
        
        String i_id;
        pMediaLibrary.pMediaLibrary_ObjectList i_list;
        String i_value;
        
        if (i_lids == null) i_lids = pMediaLibraryConstants.LISTIDS_SEARCH;
        for (int i=0; i<i_lids.length; i++)
        {
            i_id = i_lids[i];
            i_list = m_library.getObjectList(i_id);
            if (i_list.getID().startsWith("playlists.")) continue;
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching description ",i_ext," in ",i_id,"...");
            }
            
            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocument)) continue;
                    i_value = pString.valueOf(((pStringProviders.pMainStringProvider)pMediaUtil.METADATA_TYPE.DESCRIPTION.getProvider()).toString(j_obj),null);
                    if (i_empty)
                    {
                        if (!pString.isValid(i_value))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        if (!pString.equals(i_ext,i_value))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocumentGroup)) continue;
                    i_value = pString.valueOf(((pStringProviders.pMainStringProvider)pMediaUtil.METADATA_TYPE.DESCRIPTION.getProvider()).toString(j_obj),null);
                    if (i_empty)
                    {
                        if (!pString.isValid(i_value))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        if (!pString.equals(i_ext,i_value))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList)
            {
            }
            
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching description ",i_ext," in ",i_id,"... Done.");
            }
        }
        
        return i_result;
    }
    
    /**
     * Negated form of searchValue with the same shared-list contract. Because search runs it for
     * both a type's ID and its async ID into one list, the result is a union: for example, with no
     * query value, an object whose ID property is set but whose async property is not gets added
     * by the second pass.
     */
    private List<Object> searchNoValue(List<Object> p_result, String[] i_lids, final String p_id, String i_ext)
    {
        final List<Object> i_result = (p_result != null) ? p_result :new ArrayList<Object>();
        
        final boolean i_empty = !pString.isValid(i_ext);
        
        String i_id;
        pMediaLibrary.pMediaLibrary_ObjectList i_list;
        String i_value;
        
        if (i_lids == null) i_lids = pMediaLibraryConstants.LISTIDS_SEARCH;
        for (int i=0; i<i_lids.length; i++)
        {
            i_id = i_lids[i];
            i_list = m_library.getObjectList(i_id);
            if (i_list.getID().startsWith("playlists.")) continue;
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching ",i_ext," in ",i_id,"...");
            }
            
            if (i_list instanceof pMediaLibrary.pMediaDocumentList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocument)) continue;
                    i_value = ((pMediaLibrary.pMediaDocument)j_obj).getProperty(p_id);
                    if (i_empty)
                    {
                        if ((!pString.isValid(i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        if ((!pString.equals(i_ext,i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocumentGroup)) continue;
                    i_value = ((pMediaLibrary.pMediaDocumentGroup)j_obj).getProperty(p_id);
                    if (i_empty)
                    {
                        if ((!pString.isValid(i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        if ((!pString.equals(i_ext,i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList)
            {
                for (Object j_obj : i_list.getList().getObjectList(i_list.getListComparator()))
                {
                    if (!(j_obj instanceof pMediaLibrary.pMediaDocumentGroupGroup)) continue;
                    i_value = ((pMediaLibrary.pMediaDocumentGroupGroup)j_obj).getProperty(p_id);
                    if (i_empty)
                    {
                        if ((!pString.isValid(i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                    else
                    {
                        if ((!pString.equals(i_ext,i_value)) && (!i_result.contains(j_obj)))
                        {
                            i_result.add(j_obj);
                        }
                    }
                }
            }
            
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info(TRACE_PREFIX,"Searching ",i_ext," in ",i_id,"... Done.");
            }
        }
        
        return i_result;
    }
    
    
    
    
    /*****************************************************************
    **
    **    SEARCH
    **
    *****************************************************************/
    
    public List<Object> search(final String i_text)
    {
        // Any Exception, including ParseException from prepareListIDs, pSimpleDBException from
        // searchText or a NullPointerException from a null i_text, is printed and turned into an
        // empty list, so callers get a list rather than that exception.
        try
        {
            // One tokenizer instance serves prepareListIDs and every later pass over the query, so
            // each pass must reset it before reading tokens.
            final pContentTypeString.pParameterTokenizer i_t1 = new pContentTypeString.pParameterTokenizer();
            i_t1.setIgnoreMissingDoubleQuotes(true);
            
            // Resolved before any other token, so type: restrictions apply to whichever search a
            // later token selects, wherever they appear. For example, "ext:flac type:music.albums"
            // still limits the scan to music.albums.
            String[] i_lids = prepareListIDs(i_text,i_t1);
            
            // Rewinds the tokenizer, which the counting and filling passes of prepareListIDs left
            // at the end of the text.
            i_t1.reset(i_text,0,i_text.length());
            // Only the first token with a recognised prefix counts: every branch below returns
            // immediately, so once one matches, later prefixed tokens and all plain words are
            // ignored. Example: "ext:mp3 provider:x" returns the extension result alone.
            while (i_t1.nextToken(i_text,0,i_text.length(),' '))
            {
                // type: tokens were already consumed by prepareListIDs and are not search terms in
                // this pass.
                if (isListID(i_text,i_t1)) continue;
                
                if (pCharSequenceUtil.startsWith(i_text,i_t1.start(),i_t1.end(),"ext:"))
                {
                    return searchFileExtension(i_lids, i_text.substring(i_t1.start()+"ext:".length(),i_t1.end()));
                }
                if (pCharSequenceUtil.startsWith(i_text,i_t1.start(),i_t1.end(),"file.ext:"))
                {
                    return searchFileExtension(i_lids, i_text.substring(i_t1.start()+"file.ext:".length(),i_t1.end()));
                }
                
                if (pCharSequenceUtil.startsWith(i_text,i_t1.start(),i_t1.end(),"provider:"))
                {
                    return searchProvider(i_lids, i_text.substring(i_t1.start()+"provider:".length(),i_t1.end()));
                }
                
                // The fixed prefixes are tested before the generic field:value handling below, so
                // these tokens never reach the METADATA_TYPE lookup.
                if (pCharSequenceUtil.startsWith(i_text,i_t1.start(),i_t1.end(),"description:"))
                {
                    return searchDescription(i_lids, i_text.substring(i_t1.start()+"description:".length(),i_t1.end()));
                }
                if (pCharSequenceUtil.startsWith(i_text,i_t1.start(),i_t1.end(),"no-description:"))
                {
                    return searchNoDescription(i_lids, i_text.substring(i_t1.start()+"no-description:".length(),i_t1.end()));
                }
                
                
                
                // Generic field:value form: the text before the first colon of the token is looked
                // up as a metadata type name, and the text after it is trimmed and used as the
                // value.
                int i_pos = pCharSequenceUtil.indexOf(i_text,i_t1.start(),i_t1.end(),':');
                if (i_pos > -1)
                {
                    pMediaUtil.METADATA_TYPE i_type = pMediaUtil.METADATA_TYPE.getType(i_text,i_t1.start(),i_pos);
                    // A null type means the text before the colon is not a type name; the prefix
                    // scan over all types below is then tried instead.
                    if (i_type != null)
                    {
                        final String i_value = pStringUtil_NoCheck.trim(i_text,i_pos+1,i_t1.end());
                        final List<Object> i_result = new ArrayList<Object>();
                        // The type's ID and its async ID are both searched into the same list, so
                        // an object matches if either property holds the value, and searchValue's
                        // contains checks stop duplicates.
                        searchValue(i_result, i_lids, i_type.getID(), i_value);
                        searchValue(i_result, i_lids, i_type.getAsyncID(), i_value);
                        return i_result;
                    }
                }
                
                // Reached when the token has no colon or its leading name is not a type. Only
                // String-valued types are tried, matching the prefixes from getNoIDColon and
                // getIDColon against the start of the token.
                for (pMediaUtil.METADATA_TYPE p_type : pMediaUtil.METADATA_TYPE.allvalues())
                {
                    if (p_type.getValueClass().equals(String.class))
                    {
                        // The negated prefix is tested before the plain one, so a token that
                        // starts with both is handled as a negated search.
                        if (pCharSequenceUtil.startsWith(i_text,i_t1.start(),i_t1.end(),p_type.getNoIDColon()))
                        {
                            final String i_value = pStringUtil_NoCheck.trim(i_text,i_t1.start()+p_type.getNoIDColon().length(),i_t1.end());
                            final List<Object> i_result = new ArrayList<Object>();
                            searchNoValue(i_result, i_lids, p_type.getID(), i_value);
                            searchNoValue(i_result, i_lids, p_type.getAsyncID(), i_value);
                            return i_result;
                        }
                        if (pCharSequenceUtil.startsWith(i_text,i_t1.start(),i_t1.end(),p_type.getIDColon()))
                        {
                            final String i_value = pStringUtil_NoCheck.trim(i_text,i_t1.start()+p_type.getIDColon().length(),i_t1.end());
                            final List<Object> i_result = new ArrayList<Object>();
                            searchValue(i_result, i_lids, p_type.getID(), i_value);
                            searchValue(i_result, i_lids, p_type.getAsyncID(), i_value);
                            return i_result;
                        }
                    }
                }
            }
            
            
            
            // No prefixed token was found, so full-text search across the lists builds i_result in
            // two passes. i_results is a scratch list handed to each list's own search; its
            // contents are not read here.
            final List<Object> i_result = new ArrayList<Object>();
            String i_id;
            pMediaLibrary.pMediaLibrary_ObjectList i_list;
            final List<String> i_results = new ArrayList<String>();
            
            i_t1.reset(i_text,0,i_text.length());
            while (i_t1.nextToken(i_text,0,i_text.length(),' '))
            {
                // Words beginning with '-' are exclusions and are skipped now. Running them in a
                // later pass lets them remove hits wherever they sit in the query: "-live rock"
                // still drops objects matched by live.
                if (i_text.charAt(i_t1.start()) == '-') continue;
                
                if (i_lids == null) i_lids = pMediaLibraryConstants.LISTIDS_SEARCH;
                for (int i=0; i<i_lids.length; i++)
                {
                    i_id = i_lids[i];
                    i_list = m_library.getObjectList(i_id);
                    // Unlike the prefixed scans, playlists lists are not skipped here. Exact
                    // matching is requested only for tokens the tokenizer reports as
                    // double-quoted.
                    searchText(i_text,i_t1.start(),i_t1.end(),i_result,i_results,i_list,true,i_t1.tokenHasDoubleQuotes());
                }
            }
            
            
            i_t1.reset(i_text,0,i_text.length());
            while (i_t1.nextToken(i_text,0,i_text.length(),' '))
            {
                if (i_text.charAt(i_t1.start()) == '-')
                {
                    if (i_lids == null) i_lids = pMediaLibraryConstants.LISTIDS_SEARCH;
                    for (int i=0; i<i_lids.length; i++)
                    {
                        i_id = i_lids[i];
                        i_list = m_library.getObjectList(i_id);
                        // start+1 drops the '-'. Exclusions always ask for exact matches and call
                        // outputDocument in remove mode, so only objects that the exact search
                        // returns are taken out.
                        searchText(i_text,i_t1.start()+1,i_t1.end(),i_result,i_results,i_list,false,true);
                    }
                }
            }
            

            // drop documents whose container is already part of the result
            int i_len = i_result.size();
            // i_len is tracked by hand because removals shrink the list; after remove(i), i steps
            // back so the element that slid into slot i is checked next. Example: in [group G,
            // document D1 in G, document D2], D1 is removed at index 1, and D2 is checked next at
            // index 1.
            for (int i=0; i<i_len; i++)
            {
                Object i_obj = i_result.get(i);
                if (i_obj instanceof pMediaLibrary.pMediaDocument)
                {
                    // Only documents are tested; their container value is compared with contains,
                    // using equals, against the whole result, groups included.
                    Object i_c = ((pMediaLibrary.pMediaDocument)i_obj).getValue("container");
                    if (i_c != null)
                    {
                        if (i_result.contains(i_c))
                        {
                            i_result.remove(i); i--; if (--i_len < 0) i_len = 0;
                        }
                    }
                }
            }

            
            return i_result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return new ArrayList<Object>();
        }
    }
    
 
    
    
    /**
     * Applies one search hit to the running result. When p_add is true it adds the object unless
     * it is already present, so each object appears once; otherwise it removes the object's first
     * occurrence. A null object is ignored.
     */
    private void outputDocument(Object i_obj, List<Object> i_result, boolean p_add)
    {
        if (i_obj != null)
        {
            if (p_add)
            {
                if (!i_result.contains(i_obj))
                {
                    i_result.add(i_obj);
                }
            }
            else
            {
                i_result.remove(i_obj);
            }
        }
    }

    /**
     * Runs one token's range p_start..p_end of i_text through the list's own search, which returns
     * IDs, then resolves each ID to its object and applies it through outputDocument. Document
     * lists resolve IDs with get, group and group-of-group lists with getByID, and other list
     * kinds are left untouched.
     */
    private void searchText(final String i_text, final int p_start, final int p_end, List<Object> i_result, List<String> i_results, pMediaLibrary.pMediaLibrary_ObjectList i_list, final boolean p_add, final boolean p_exact)
        throws pSimpleDBException
    {
        String i_gid;
        
        if (i_list instanceof pMediaLibrary.pMediaDocumentList)
        {
            i_results.clear();
            final List<String> i_ids = ((pMediaLibrary.pMediaDocumentList)i_list).search(i_text,p_start,p_end,i_results,p_exact);
            int i_len = i_ids.size();
            for (int i=0; i<i_len; i++)
            {
                i_gid = i_ids.get(i);
                outputDocument(((pMediaLibrary.pMediaDocumentList)i_list).get(i_gid),i_result,p_add);
            }
        }
        else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList)
        {
            i_results.clear();
            final List<String> i_ids = ((pMediaLibrary.pMediaDocumentGroupList)i_list).search(i_text,p_start,p_end,i_results,p_exact);
            int i_len = i_ids.size();
            for (int i=0; i<i_len; i++)
            {
                i_gid = i_ids.get(i);
                outputDocument(((pMediaLibrary.pMediaDocumentGroupList)i_list).getByID(i_gid),i_result,p_add);
            }
        }
        else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList)
        {
            i_results.clear();
            final List<String> i_ids = ((pMediaLibrary.pMediaDocumentGroupGroupList)i_list).search(i_text,p_start,p_end,i_results,p_exact);
            int i_len = i_ids.size();
            for (int i=0; i<i_len; i++)
            {
                i_gid = i_ids.get(i);
                outputDocument(((pMediaLibrary.pMediaDocumentGroupGroupList)i_list).getByID(i_gid),i_result,p_add);
            }
        }
    }
    

    
    
    
    /*****************************************************************
    **
    **    TYPE : LISTIDS
    **
    *****************************************************************/
    
    private final static pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<String> TYPE_LISTIDS = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence(pMediaLibraryConstants.LISTIDS.length);
    /**
     * Builds the "type:<id>" keys once, when the class loads, from LISTIDS_SEARCH, so only
     * searchable lists can be named in a query.
     */
    static
    {
        for (String i_type : pMediaLibraryConstants.LISTIDS_SEARCH)
        {
            TYPE_LISTIDS.put("type:"+i_type,i_type);
        }
    }
    
    /**
     * True when the current token, read from its start and end in the text, is exactly one of the
     * type: keys; a type: token whose list ID is not in the map is not a list ID.
     */
    private boolean isListID(final String p_search_text, final pContentTypeString.pParameterTokenizer i_t1)
    {
        if (TYPE_LISTIDS.get(p_search_text,i_t1.start(),i_t1.end()) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Counts the matching type: tokens in a first pass to size the array exactly, then fills it in
     * query order; repeated tokens give repeated entries. With none, the LISTIDS_SEARCH array
     * itself is returned. Example: "type:music.albums rock type:books.authors" yields
     * {music.albums, books.authors}.
     */
    private String[] prepareListIDs(final String p_search_text, final pContentTypeString.pParameterTokenizer i_t1)
        throws ParseException
    {
        int i_types = 0;
        i_t1.reset(p_search_text,0,p_search_text.length());
        while (i_t1.nextToken(p_search_text,0,p_search_text.length(),' '))
        {
            if (isListID(p_search_text,i_t1))
            {
                i_types++;
            }
        }
        if (i_types > 0)
        {
            final String[] i_lids = new String[i_types];
            int i = 0;
            // The second pass must reset the tokenizer because the counting pass consumed all of
            // its tokens.
            i_t1.reset(p_search_text,0,p_search_text.length());
            while (i_t1.nextToken(p_search_text,0,p_search_text.length(),' '))
            {
                final String i_type = TYPE_LISTIDS.get(p_search_text,i_t1.start(),i_t1.end());
                if (i_type != null)
                {
                    i_lids[i] = i_type;
                    i++;
                }
            }
            return i_lids;
        }
        else
        {
            return pMediaLibraryConstants.LISTIDS_SEARCH;
        }
    }    
}
