/*
 * Implements the lookup hooks of pAbstractStringResolver by searching an ordered list of maps,
 * falling back to the base class's expression values when no map holds a non-null value. Names are
 * matched through a reused sub-sequence view of the input, so a lookup does not build a new
 * string. getAllVariables exposes the same resolution through a map interface, and the static
 * expand helpers build a new resolver for each call.
 */
package tv.selridor.ptools.string;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.util.pMapUtil;

/**
 * pStringResolver
 */
public class pStringResolver extends pAbstractStringResolver
{
	/**
	 * Searched in list order; the first map with a non-null value wins, so earlier maps shadow
	 * later ones. When null, no map is searched.
	 */
	private List<Map<CharSequence, Object>> m_data_variables;
	private Map<CharSequence, Object> m_data_all_variables;

	/**
	 * Reused for every lookup and pointed at the name's range each time instead of copying it.
	 */
	private pCharSequenceUtil.pSubCharSequence m_resolver = new pCharSequenceUtil.pSubCharSequence("", 0, 0);

	public pStringResolver( )
	{
		this((List<Map<CharSequence, Object>>) null);
	}

	public pStringResolver( List<Map<CharSequence, Object>> p_variables )
	{
		setVariables(p_variables);
	}

	/** array[0] - key ID; array[1] - value; ...; array[n] - key ID; array[n+1] - value */
	public pStringResolver( Object[] p_variables )
	{
		// Pairs are read from even indices, and a name whose string form is null is skipped.
		// Example: {"a", 1, "b", 2} gives one map with a=1 and b=2. A null array leaves the
		// variables null.
		if (p_variables != null) {
			Map<CharSequence, Object> i_map = new HashMap<CharSequence, Object>( );

			// Fill up
			for (int i = 0; i < p_variables.length; i += 2) {
				String i_name = pString.valueOf(p_variables[i], null);
				if (i_name != null) {
					i_map.put(i_name, p_variables[i + 1]);
				}
			}

			List<Map<CharSequence, Object>> i_list = new ArrayList<Map<CharSequence, Object>>(1);
			i_list.add(i_map);

			setVariables(i_list);
		}
	}

	public List<Map<CharSequence, Object>> getVariables ( )
	{
		return m_data_variables;
	}

	public void setVariables ( List<Map<CharSequence, Object>> p_variables )
	{
		m_data_variables = p_variables;
	}

	public Map<CharSequence, Object> getAllVariables ( )
	{
		if (m_data_all_variables == null) {
			// Created once. Only get is overridden: it resolves the key's whole string form
			// through resolveImpl, so it also returns expression values, while size, containsKey
			// and iteration see an empty map.
			m_data_all_variables = new HashMap<CharSequence, Object>( ) {
				private static final long serialVersionUID = -1396428780996418807L;

				@Override
				public Object get ( Object p_key )
				{
					String i_str = p_key.toString( );
					return pStringResolver.this.resolveImpl(i_str, 0, i_str.length( ));
				};
			};
		}

		return m_data_all_variables;
	}

	@Override
	protected Object resolveImpl ( CharSequence p_str, int p_start, int p_end )
	{
		if (m_data_variables != null) {
			int i_len = m_data_variables.size( );
			Object i_key = m_resolver.init(p_str, p_start, p_end);

			for (int i = 0; i < i_len; ++i) {
				Map<CharSequence, Object> i_map = m_data_variables.get(i);

				Object i_result = i_map.get(i_key);
				if (i_result != null) return i_result;
			}
		}

		// check expression values
		return super.resolveImplValues(p_str, p_start, p_end);
	}

	@Override
	protected boolean appendImpl ( pAppendable p_appendable, CharSequence p_str, int p_offset, int p_len )
	{
		if (m_data_variables != null) {
			int i_len = m_data_variables.size( );
			Object i_key = m_resolver.init(p_str, p_offset, p_len);

			for (int i = 0; i < i_len; ++i) {
				Map<CharSequence, Object> i_map = m_data_variables.get(i);

				// Only maps that implement pMapUtil.pCanAppendValues take part; the first one that
				// appends the value ends the search, and false means no map appended it.
				if (i_map instanceof pMapUtil.pCanAppendValues) {
					if (((pMapUtil.pCanAppendValues) i_map).append(p_appendable, i_key)) return true;
				}
			}

			return false;
		} else return false;
	}

	// static
	public static Object expand ( String p_text, List<Map<CharSequence, Object>> p_variables )
	{
		pStringResolver i_resolver = new pStringResolver( );
		i_resolver.setVariables(p_variables);

		return i_resolver.expand(p_text);
	}

	/**
	 * a char sequence (or a substring) can be used as input, this way no string is created but only one instance of this class
	 */
	public static Object expand ( CharSequence p_text, int p_start, int p_end, List<Map<CharSequence, Object>> p_variables )
	{
		pStringResolver i_resolver = new pStringResolver( );
		i_resolver.setVariables(p_variables);

		return i_resolver.expand(p_text, p_start, p_end);
	}

	public static Object expand ( String p_text, Map<CharSequence, Object> p_variables )
	{
		pStringResolver i_resolver = new pStringResolver( );

		// The single map is wrapped in a one-element list.
		List<Map<CharSequence, Object>> i_variables = new ArrayList<Map<CharSequence, Object>>(1);
		i_variables.add(p_variables);

		i_resolver.setVariables(i_variables);

		return i_resolver.expand(p_text);
	}

	public static Object expand ( String p_text, String[] p_variables )
	{
		// Delegates to the array-based resolver.
		return pStringResolver_Array.expand(p_text, p_variables);
	}

}
