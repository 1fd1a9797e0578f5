/*
 * A long-valued configuration property that pairs the inherited name, default and optional bounds
 * with flags telling a config handler which property sources may hold it and whether its value may
 * be cached. The flags are set once at construction and only read afterwards. inProperties maps a
 * numeric source index to one of these flags, so a caller can ask about a source by number.
 */
package tv.selridor.ptools.config;

import tv.selridor.ptools.util.pLongProperty;

public class pConfigLongProperty extends pLongProperty implements pConfigHandler.pConfigHandlerProperty {

	/**
	 * Defaults are component, custom and user sources on, document off and caching off; the two
	 * shorter constructors keep these because they set no flag.
	 */
	private boolean	m_flag_cache = false;
	private boolean	m_flag_inUserProperties       = true;
	private boolean	m_flag_inComponentProperties  = true;
	private boolean	m_flag_inCustomProperties     = true;
	private boolean	m_flag_inDocumentProperties   = false;

	public pConfigLongProperty (String p_name, long p_default) {
		super(p_name, p_default);
	}

	public pConfigLongProperty (String p_name, long p_default, long p_minimum, long p_maximum) {
		super(p_name, p_default, p_minimum, p_maximum);
	}

	public pConfigLongProperty (String p_name, long p_default, long p_minimum, long p_maximum, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_cache) {
		// This form has no document parameter and forwards false for it, so document properties
		// stay off.
		this(p_name, p_default, p_minimum, p_maximum, p_inComponentProperties, p_inCustomProperties, p_inUserProperties, false, p_cache);
	}

	/**
	 * Arguments come as component, custom, user, document, cache, and the order matters because
	 * all five are booleans and a swap still compiles.
	 */
	public pConfigLongProperty (String p_name, long p_default, long p_minimum, long p_maximum, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_inDocumentProperties, boolean p_cache) {
		super(p_name, p_default, p_minimum, p_maximum);
		m_flag_inComponentProperties = p_inComponentProperties;
		m_flag_inCustomProperties    = p_inCustomProperties;
		m_flag_inUserProperties      = p_inUserProperties;
		m_flag_inDocumentProperties  = p_inDocumentProperties;
		m_flag_cache                 = p_cache;
	}

	@Override
	public boolean cache() {
		return m_flag_cache;
	}

	@Override
	public boolean inComponentProperties() {
		return m_flag_inComponentProperties;
	}

	@Override
	public boolean inCustomProperties() {
		return m_flag_inCustomProperties;
	}

	@Override
	public boolean inUserProperties() {
		return m_flag_inUserProperties;
	}

	@Override
	public boolean inDocumentProperties() {
		return m_flag_inDocumentProperties;
	}

	@Override
	public boolean inProperties(int p_index) {
		// Index 0 is document, 1 user, 2 custom, 3 component, and -1 answers true whatever the
		// flags; any other index, 4 included, gives false, so this type never reports a system
		// source.
		switch (p_index) {
			case 0:
				return inDocumentProperties();
			case 1:
				return inUserProperties();
			case 2:
				return inCustomProperties();
			case 3:
				return inComponentProperties();
			case -1:
				return true;
			default:
				return false;
		}
	}

}
