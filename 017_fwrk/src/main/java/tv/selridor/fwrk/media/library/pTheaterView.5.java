/*
 * Builds filtered, sorted object lists from a media library and renders XML view templates to HTML
 * through a pMyXmlToJava transformer fed with an ordered list of variable maps. Per-session
 * filters sit in the session value "filters", keyed by library ID, and are changed under the
 * session user's write lock. createXmlView and createTransformer place the view's own maps ahead
 * of the caller's maps in the variable list. getList turns the query parameters sort,
 * fby/fvalue/fop, filters, min and max into comparators and filters on a pFastListUnion before
 * fetching the library list. A lazily created file handler, a property cache and a table of
 * ID-keyed resolvers are also held here.
 */
package tv.selridor.fwrk.media.library;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultFilter;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasNameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.ptools.util.pUnlimitedObjectCache;

public class pTheaterView implements pObject.pCanDispose
{
	// -----------------------------------------------------------------------
	// Inner classes, Enums
	// -----------------------------------------------------------------------
	private interface pResolver extends pHasID
	{
		/**
		 * Receives the view, an optional map (resolve passes null) and the library object, and
		 * returns the resolved value.
		 */
		public abstract Object get(pTheaterView p_theater, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object);
	}
	
	/**
	 * Resolvers keyed by ID and read by resolve; an unknown ID makes resolve return null.
	 */
	private static final pHashMapUtil.pHashMap_CharSequence<pResolver> m_resolvers = new pHashMapUtil.pHashMap_CharSequence<pResolver>();
	
	/**
	 * Drops this library's entry from the session's "filters" map under the write lock; a null
	 * session does nothing, and a missing map or entry is ignored, but p_library must be non-null
	 * because its ID is read.
	 */
	public static void removeFilter(pHTTPUserSession p_session, pMediaLibrary p_library)
	{
		if (p_session == null)
			return;
		
		ReentrantReadWriteLock i_lock = p_session.getUserLock();
		
		try
		{
			i_lock.writeLock().lock();
			
			String i_id = p_library.getID(); 

			HashMap<String, pFilter> i_filters = (HashMap<String, pFilter>)p_session.getValue("filters");
			
			if (i_filters != null)
				i_filters.remove(i_id);	
		}
		finally
		{
			i_lock.writeLock().unlock();			
		}		
	}

	/**
	 * Both overloads attach the same session filter from getFilter, one through
	 * pFastListUnion.addFilter and one by appending to the pSimpleListUnion filter collection.
	 */
	public static void addFilters(pHTTPUserSession p_session, pMediaLibrary p_library, pFastListUnion i_list)
	{
		i_list.addFilter(getFilter(p_session, p_library));
	}

	public static void addFilters(pHTTPUserSession p_session, pMediaLibrary p_library, pSimpleListUnion i_list)
	{
		i_list.getFilters().addElement(getFilter(p_session, p_library));
	}

	/**
	 * Appends every map of p_variables to i_variables in list order; a null list adds nothing, and
	 * an ArrayList is walked by index rather than by iterator.
	 */
	protected static void addVariables(ArrayList<Map<CharSequence, Object>> i_variables, List<? extends Map<CharSequence, Object>> p_variables)
	{
		if (p_variables != null)
		{
			if (p_variables instanceof ArrayList)
			{
				int i_len = ((ArrayList<?>)p_variables).size();
				
				for (int i = 0; i < i_len; i++)
					i_variables.add(((ArrayList<Map<CharSequence, Object>>)p_variables).get(i));				
			}
			else
			{
				for (Map<CharSequence, Object> i_map : p_variables)						
					i_variables.add(i_map);
			}			
		}		
	}
	
	/**
	 * Scans the maps in list order and returns the first non-null value for p_name, so [{a=null},
	 * {a=5}] yields 5; a null list or no non-null match yields null.
	 */
	protected static Object findVariable(List<? extends Map<CharSequence, Object>> p_variables, String p_name)
	{
		if (p_variables != null)
		{
			if (p_variables instanceof ArrayList)
			{
				int i_len = ((ArrayList<?>)p_variables).size();
				
				for (int i = 0; i < i_len; i++)
				{
					Object i_result = (((ArrayList<Map<CharSequence, Object>>)p_variables).get(i)).get(p_name);
					
					if (i_result != null)
						return i_result;
				}
			}
			else
			{
				for (Map<CharSequence, Object> i_map : p_variables)
				{
					Object i_result = i_map.get(p_name);
					
					if (i_result != null)
						return i_result;					
				}	
			}		
		}
		
		return null;		
	}
	
	protected pMyXmlToJava createTransformer(pHTTPMessage_Request p_request, pHTTPUserSession p_session, 
			pFilter_MediaLibrary p_filter, pMediaLibrary.pMediaLibrary_Object p_object, List<? extends Map<CharSequence, Object>> p_variables)
	{
		pMyXmlToJava i_transformer = new pMyXmlToJava(p_request); 
		// Capacity is the caller's map count plus one slot for the view's own map, which is added
		// first.
		ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(p_variables != null ?  
				p_variables.size() + 1 : 1);

		pTheaterView.pHashMap i_dmap = new pHashMap(i_transformer, p_object, p_filter);

		// User and session data are only set when a session exists; otherwise those fields are
		// left unset.
		if (p_session != null)
		{
			i_dmap.m_data_user = p_session.getRegisteredUser();
			i_dmap.m_data_session = p_session;
		}
		
		i_variables.add(i_dmap);
		
		addVariables(i_variables, p_variables);
						
		i_transformer.setVariables(i_variables);

		return i_transformer;
	}

	public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession i_session, 
			pMediaLibrary p_library, Collection<? extends Object> p_children, String p_id, List<? extends Map<CharSequence, Object>> p_variables)
	{		
		// A "template" query parameter overrides the default name, which is "view.<id>.xml", so
		// p_id "albums" gives "view.albums.xml".
		String i_template = p_request.getQueryParameter("template");
		
		if (i_template == null)
			i_template = pStringUtil.concat("view.", p_id, ".xml");
		
		long i_now = System.currentTimeMillis();
	
		try
		{
			// Without a session no filter is applied to the maps.
			pFilter i_filter = i_session != null ? getFilter(i_session, p_library) : null;

			pMyXmlToJava i_transformer = new pMyXmlToJava(p_request); 
			ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<Map<CharSequence,Object>>(p_variables != null ?  
					p_variables.size() + 1 : 1);
			
			// With no library, children are kept only when pFilter_IsPrivate accepts them for the
			// session's registered user, and the kept list is published with its count and an
			// empty flag that is true when the count is 0.
			if (p_library == null)
			{
				pHashMap i_dmap = new pHashMap(i_transformer, null, i_filter);
				i_variables.add(i_dmap);				

				if (p_children != null)
				{
					ArrayList<Object> i_children = new ArrayList<Object>(p_children.size());
					pFilter_IsPrivate i_pfilter = new pFilter_IsPrivate(i_session.getRegisteredUser());
					
					for (Object i_obj : p_children)
					{
						if (i_pfilter.accept(i_obj))
							i_children.add(i_obj);				
					}

					i_dmap.put("metadata.children", i_children);
					i_dmap.put("metadata.children.count", i_children.size());
					i_dmap.put("metadata.children.empty", i_children.size() < 1);
				}
			}
			else
			{
				// With a library, the library map comes first and a plain map with no object
				// second, followed by the caller's maps.
				pHashMap_Library i_dmap = new pHashMap_Library(p_library, i_filter);
				
				i_variables.add(i_dmap);
				i_variables.add(new pHashMap(i_transformer, null, i_filter));	
			}				
			
			addVariables(i_variables, p_variables);
			
			i_transformer.setVariables(i_variables);

			// Always renders in language "en"; any exception in building or rendering is logged
			// and turns into a null result.
			return i_transformer.createHtml(getXmlTemplate(i_template), "en");
		}
		catch (Exception ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("TheaterView", "Failed to create list view: ", p_id, ex);

			return null;
		}
		finally
		{
			// Runs on success and failure alike, logging the elapsed time only when it exceeds 5
			// ms.
			long i_now2 = System.currentTimeMillis();
			
			if (((i_now2 - i_now) > 5) && pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.debug("TheaterView", "Creating doc view (", i_template, ")... Done: ", pString.toString(i_now2 - i_now), "ms");			
		}
	}	
	
	// List Handling
	public List<Object> getList(pHTTPUserSession p_session, pMediaLibrary p_library, String i_skey)
	{				
		// Splits the key at the first '?': "albums?sort=name" becomes list ID "albums" with
		// parameters "sort=name"; a '?' at position 0 is not split and the whole key is used with
		// no parameters.
		String m_id = i_skey; 
		
		int i_pos = m_id.indexOf('?');
		
		if (i_pos > 0)
			return getList(p_session, p_library, m_id.substring(0, i_pos), new pDefaultQueryParameters(m_id, i_pos + 1, m_id.length()));
		else
			return getList(p_session, p_library, m_id, null);
	}
	
	public List<Object> getList(pHTTPUserSession p_session, pMediaLibrary p_library, String i_skey, pQueryParameters i_params)
	{
		pFastListUnion i_list = new pFastListUnion();
		
		// The session filter is added first; the private-item filter and any query filters are
		// added after it.
		addFilters(p_session, p_library, i_list);
		
		pComparator i_comparator = null;
		
		// 1. Sort
		String m_id = i_skey;
		
		String i_param_sort = i_params != null ? i_params.getQueryParameter("sort") : null;

		if (pString.isValid(i_param_sort))
		{           
			// i_data carries the tokenizer state across calls, with i_data[1] and i_data[2]
			// delimiting the current comma-separated token.
			int[] i_data = pStringTrimTokenizer.nextSubstringData();

			while (pStringTrimTokenizer.nextSubstring(i_param_sort, ',', i_data))
			{
				boolean i_ascending = true; 
				
				// A "des:" prefix is stripped and flips the order to descending; a bare "des:"
				// with nothing after it skips the token. "des:name,default" adds name descending,
				// then the library's default comparator.
				if (pCharSequenceUtil.startsWith(i_param_sort, i_data[1], i_data[2], "des:"))
				{
					i_data[1] += "des:".length();
					
					if (pString.isValid(i_param_sort, i_data[1], i_data[2]))
						i_ascending = false;
					else
						continue;
				}
				
				//default
				if (pCharSequenceUtil_NoRangeCheck.equals(i_param_sort, i_data[1], i_data[2], "default"))
				{
					// Comparators are appended in token order, and "default" uses the library's
					// list comparator for this ID whatever the des: flag says.
					if (i_comparator == null)
						i_comparator = new pComparator(); 				
					
					i_comparator.add(p_library.getListComparator(m_id));
				}
				//name
				else if (pCharSequenceUtil_NoRangeCheck.equals(i_param_sort, i_data[1], i_data[2], "name"))
				{
					if (i_comparator == null)
						i_comparator = new pComparator(); 
				
					i_comparator.add(i_ascending ? pHasNameUtil.COMPARATOR_ASCENDING : pHasNameUtil.COMPARATOR_DESCENDING);
				}
				else
				{
					// metadata
					pMediaUtil.METADATA_TYPE i_type = pMediaUtil.METADATA_TYPE.getType(i_param_sort, i_data[1], i_data[2]);
					
					// Tokens that are neither "default" nor "name" are looked up as metadata
					// types; unknown names add nothing.
					if (i_type != null)					
					{
						if (i_comparator == null)
							i_comparator = new pComparator();
						
						i_comparator.add(i_type.getComparator(i_ascending));				
					}
				}
			}
		}

		
		// 2. Filter
		i_list.addFilter(new pFilter_IsPrivate(p_session.getRegisteredUser()));

		// Reused to form each indexed parameter name from a prefix and the loop index.
		pBaseStringBuilder i_sb = new pBaseStringBuilder();
		
		// Stops at the first index whose fby or fop is missing, so indices must run contiguously
		// from 0; fvalue defaults to "". With no parameters the first pass breaks.
		for (int i = 0; true ; i++)
		{			
			String i_param_filterby = i_params != null ? i_params.getQueryParameter(pBaseStringBuilder.append(i_sb, "fby", i)) : null;
			String i_fvalue = pString.selectValid(i_params != null ? i_params.getQueryParameter(pBaseStringBuilder.append(i_sb, "fvalue", i)) : null, "");
			String i_fop = i_params != null ? i_params.getQueryParameter(pBaseStringBuilder.append(i_sb, "fop", i)) : null;

			if (!pString.isValid(i_param_filterby) || !pString.isValid(i_fop))
				break;
			
			String i_type = i_param_filterby;
			
			if (i_type != null)
			{
				// Unknown operators add no filter but the loop goes on; the neq, neqi and not-
				// forms wrap the positive filter in pNotFilter, and startsWithLetter and true
				// ignore fvalue.
				switch (i_fop) {
				case "not-startsWith":
					i_list.addFilter(new pDefaultFilter.pNotFilter(new pMediaUtil.pFilter_Type_StartsWith(i_type, i_fvalue)));
					break;
				case "eq":
					i_list.addFilter(new pMediaUtil.pFilter_Type_Equals(i_type, i_fvalue));
					break;
				case "eqi":
					i_list.addFilter(new pMediaUtil.pFilter_Type_EqualsIgnoreCase(i_type, i_fvalue));
					break;
				case "neq":
					i_list.addFilter(new pDefaultFilter.pNotFilter(new pMediaUtil.pFilter_Type_Equals(i_type, i_fvalue)));
					break;
				case "neqi":
					i_list.addFilter(new pDefaultFilter.pNotFilter(new pMediaUtil.pFilter_Type_EqualsIgnoreCase(i_type, i_fvalue)));
					break;
				case "startsWithLetter":
					i_list.addFilter(new pMediaUtil.pFilter_Type_StartsWithLetter(i_type));
					break;
				case "not-startsWithLetter":
					i_list.addFilter(new pDefaultFilter.pNotFilter(new pMediaUtil.pFilter_Type_StartsWithLetter(i_type)));
					break;
				case "startsWith":
					i_list.addFilter(new pMediaUtil.pFilter_Type_StartsWith(i_type, i_fvalue));
					break;
				case "true":
					i_list.addFilter(new pMediaUtil.pFilter_Type_True(i_type));
					break;
				}					
			}
		} 
		
		String i_filters = i_params != null ? i_params.getQueryParameter("filters") : null;
		
		// Named filters come from a comma list; names other than the four below are ignored.
		if (pString.isValid(i_filters))
		{           
			int[] i_data = pStringTrimTokenizer.nextSubstringData();

			while (pStringTrimTokenizer.nextSubstring(i_filters, ',', i_data))
			{
				if (pCharSequenceUtil_NoRangeCheck.equals(i_filters, i_data[1], i_data[2], "FILTER_ALBUM_FEATURED_IN"))
				{
					i_list.addFilter(pMediaLibrary.FILTER_ALBUM_FEATURED_IN);
				}
				else if (pCharSequenceUtil_NoRangeCheck.equals(i_filters, i_data[1], i_data[2], "FILTER_ALBUM_NOT_FEATURED_IN"))
				{
					i_list.addFilter(pMediaLibrary.FILTER_ALBUM_NOT_FEATURED_IN);
				}
				else if (pCharSequenceUtil_NoRangeCheck.equals(i_filters, i_data[1], i_data[2], "FILTER_ALBUM_NOT_UNKNOWN"))
				{
					i_list.addFilter(pMediaLibrary.FILTER_ALBUM_NOT_UNKNOWN);
				}
				else if (pCharSequenceUtil_NoRangeCheck.equals(i_filters, i_data[1], i_data[2], "FILTER_ALBUM_NOT_VARIOUS_ALBUMS"))
				{
					i_list.addFilter(pMediaLibrary.FILTER_ALBUM_NOT_VARIOUS_ALBUMS);
				}
			}			
		}

		// min defaults to 1 and max to -1, and a non-numeric value falls back to the same
		// defaults.
		int i_min = pIntegerUtil.convert(i_params != null ? i_params.getQueryParameter("min", "1") : "1", 1);
		int i_max = pIntegerUtil.convert(i_params != null ? i_params.getQueryParameter("max", "-1") : "-1", -1);
				
		// Getting list
		i_list.addList(p_library.getList(m_id));
		
		// Sorting uses the built comparator, which stays null when no sort token matched, and the
		// result is bounded by min and max.
		return i_list.getObjectList(i_comparator, i_min, i_max);
	}
	
	public List<Object> getList(pHTTPUserSession p_session, pFilter p_filter, pMediaLibrary.pMediaDocumentGroup p_group)
	{
		// The group itself is tested first, and a rejected group yields the shared empty list.
		if (p_filter != null && !p_filter.accept(p_group))
			return pObject.OBJECT_EMPTY_LIST;
		
		// Objects come in the order of the group's list comparator, and each one is kept only if
		// the filter accepts it; a null filter keeps all.
		List<Object> i_objs = p_group.getObjectList(p_group.getListComparator());
		int i_len = i_objs.size();
		List<Object> i_result = new ArrayList<Object>(i_len);
		
		for (int i = 0; i < i_len; i++)
		{
			Object i_obj = i_objs.get(i);
			
			if (p_filter == null || p_filter.accept(i_obj))			
				i_result.add(i_obj);
		}
		
		return i_result;
	}

	public List<Object> getList(pHTTPUserSession p_session, pFilter p_filter, pMediaLibrary.pMediaDocumentGroupGroup p_ggroup)
	{
		// Same as the group overload, applied to a group of groups.
		if (p_filter != null && !p_filter.accept(p_ggroup))
			return pObject.OBJECT_EMPTY_LIST;
		
		List<Object> i_objs = p_ggroup.getObjectList(p_ggroup.getListComparator());
		int i_len = i_objs.size();
		List<Object> i_result = new ArrayList<Object>(i_len);
		
		for (int i = 0; i < i_len; i++)
		{
			Object i_obj = i_objs.get(i);
			
			if (p_filter == null || p_filter.accept(i_obj))			
				i_result.add(i_obj);
		}
		
		return i_result;
	}

	private pHTTPRequestHandler_FileResponse m_handler_http_files;
	
	/**
	 * Synchronized so only one handler is created; p_prefix is used only on the first call, so
	 * "/theater" serves "/theater/resources/html/" from the template folder.
	 */
	public synchronized pHTTPRequestHandler_FileResponse getHTTPHandler_Resources(String p_prefix)
	{
		if (m_handler_http_files == null)
			m_handler_http_files = new pHTTPRequestHandler_FileResponse(getTemplateFolder(), p_prefix.concat("/resources/html/"));
		
		return m_handler_http_files;
	}
	
	private static final pUnlimitedObjectCache.pObjectCache_PropertyResources m_data_cache_props;
	
	public static pProperties getProperties(String p_lang, String p_path)
	{
		// Looks up "resources/rose/<lang>/<path>", inserting '/' only when the path lacks one,
		// then falls back to en_us. "de_de" with "labels.properties" tries the de_de path, then
		// "resources/rose/en_us/labels.properties"; null when both miss. p_path must be non-empty
		// because its first character is read.
		pProperties i_result = (pProperties)m_data_cache_props.getProperties(pStringUtil.concat(
				"resources/rose/", p_lang, p_path.charAt(0) == '/' ? "" : "/", p_path));
		
		if (i_result == null)
			i_result = (pProperties)m_data_cache_props.getProperties(pStringUtil.concat(
					"resources/rose/en_us", p_path.charAt(0) == '/' ? "" : "/", p_path));
		
		return i_result;
	}

	public Object resolve(String p_id, pMediaLibrary.pMediaLibrary_Object p_object)
	{
		pResolver i_resolver = m_resolvers.get(p_id);

		// The resolver gets no map here, only the view and the object.
		return i_resolver != null ? i_resolver.get(this, null, p_object) : null;
	}

}
