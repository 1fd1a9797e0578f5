/*
 * Looks up the part of a character sequence between the start and end indexes in a string map
 * through pProperties.getProperty, then either returns the result or appends it to a pAppendable.
 */
package tv.selridor.ptools.string;

import java.util.Map;

import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.util.pProperties;

/**
 * Map-Accessor: [mapname].[path].[deep]
 */
public class pStringResolver_Map
		extends
			pAbstractStringResolver {

	// ------------------------------------------------------------------------
	// Data
	// ------------------------------------------------------------------------
	private final Map<String, String>	m_data_properties;

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
	public pStringResolver_Map(
			Map<String, String> p_properties) {
		super();
		// The map reference is stored as given, so later changes to that map show up in lookups.
		m_data_properties = p_properties;
	}

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------
	@Override
	protected Object resolveImpl(
			CharSequence p_str,
			int p_start,
			int p_end) {
		return pProperties.getProperty(
				m_data_properties,
				p_str,
				p_start,
				p_end,
				null);
	}

	@Override
	protected boolean appendImpl(
			pAppendable p_appendable,
			CharSequence p_str,
			int p_start,
			int p_end) {

		final String i_value = pProperties.getProperty(
				m_data_properties,
				p_str,
				p_start,
				p_end,
				null);
		// A null result appends nothing and returns false, while an empty string is still appended
		// and returns true.
		if (i_value != null) {
			p_appendable.append(i_value);
			return true;
		}

		return false;
	}

}// class
