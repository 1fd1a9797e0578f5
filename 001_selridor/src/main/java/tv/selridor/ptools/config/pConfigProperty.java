/*
 * A string configuration property that carries flags saying which sources a config handler may
 * read it from and whether its value may be cached. Besides component, custom, user and document
 * flags it has a system flag, which only inSystem sets. The clone methods make copies that read
 * from a different source. One kind reads from a plain Properties object; the other reads through
 * a private adapter that forwards reads, writes and removals to a pConfigHandler.
 */
package tv.selridor.ptools.config;

import java.util.Properties;

import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pProperty;

public class pConfigProperty extends pProperty implements Cloneable, pConfigHandler.pConfigHandlerProperty {

	/**
	 * Properties view of a single property: the key passed to get or set is ignored and the
	 * handler is asked about m_prop instead.
	 */
	private static class pProperties_ConfigHandler extends Properties {
		private static final long serialVersionUID = -2013217402401435670L;

		private pConfigProperty 	m_prop    = null;
		private pConfigHandler      m_handler = null;

		public pProperties_ConfigHandler(pConfigProperty p_prop, pConfigHandler p_handler) {
			super();
			m_prop = p_prop;
			m_handler = p_handler;
		}

		@Override
		public String getProperty(String key) {
			return getProperty(key, null);
		}

		@Override
		public String getProperty(String key, String defaultValue) {
			// defaultValue is ignored; whatever the handler returns for the property is the
			// result.
			return m_handler.getString(m_prop);
		}

		@Override
		public Object setProperty(String key, String p_value) {
			return m_handler.setString(m_prop, p_value);
		}

		@Override
		public Object remove(Object key) {
			// Removal acts on the handler's user properties only, by the given key, and returns
			// null if the handler has none.
			pProperties i_props = m_handler.getUserProperties();
			if (i_props != null) {
				return i_props.remove(key);
			}
			return null;
		}

	}

	private boolean	m_flag_cache = false;
	private boolean	m_flag_inUserProperties       = true;
	private boolean	m_flag_inComponentProperties  = true;
	private boolean	m_flag_inCustomProperties     = true;
	private boolean	m_flag_inDocumentProperties   = false;
	/**
	 * No constructor sets this flag; only inSystem turns it on.
	 */
	private boolean m_flag_inSystemProperties     = false;

	public pConfigProperty (String p_name, String p_default) {
		super(p_name, p_default);
	}

	public pConfigProperty (String p_name, String p_default, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_cache) {
		// The six-argument form forwards false for the document flag.
		this(p_name, p_default, p_inComponentProperties, p_inCustomProperties, p_inUserProperties, false, p_cache);
	}

	public pConfigProperty (String p_name, String p_default, boolean p_inComponentProperties, boolean p_inCustomProperties, boolean p_inUserProperties, boolean p_inDocumentProperties, boolean p_cache) {
		super(p_name, p_default);
		m_flag_inComponentProperties = p_inComponentProperties;
		m_flag_inCustomProperties    = p_inCustomProperties;
		m_flag_inUserProperties      = p_inUserProperties;
		m_flag_inDocumentProperties  = p_inDocumentProperties;
		m_flag_cache                 = p_cache;
	}

	public boolean cache() {
		return m_flag_cache;
	}

	public boolean inComponentProperties() {
		return m_flag_inComponentProperties;
	}

	public boolean inCustomProperties() {
		return m_flag_inCustomProperties;
	}

	public boolean inUserProperties() {
		return m_flag_inUserProperties;
	}

	public boolean inDocumentProperties() {
		return m_flag_inDocumentProperties;
	}

	public boolean inSystemProperties() {
		return m_flag_inSystemProperties;
	}

	@Override
	public boolean inProperties(int p_index) {
		// Same index order as the long and short variants, plus index 4 for system properties; -1
		// matches any source.
		switch (p_index) {
			case 0:
				return inDocumentProperties();
			case 1:
				return inUserProperties();
			case 2:
				return inCustomProperties();
			case 3:
				return inComponentProperties();
			case 4:
				return inSystemProperties();
			case -1:
				return true;
			default:
				return false;
		}
	}

	public pConfigProperty clone(Properties p_props) throws CloneNotSupportedException {
		// Object.clone copies the fields, flags included, and then only the source properties are
		// replaced, so the original keeps its own source.
		pConfigProperty i_obj = (pConfigProperty)super.clone();
		i_obj.setSourceProperties(p_props);
		return i_obj;
	}

	public pConfigProperty clone(pConfigHandler p_handler) throws CloneNotSupportedException {
		pConfigProperty i_obj = (pConfigProperty)super.clone();
		// The adapter wraps this original property rather than the clone, so handler lookups use
		// the original's name and flags.
		i_obj.setSourceProperties(new pProperties_ConfigHandler(this, p_handler));
		return i_obj;
	}

	/**
	 * Shortcut to set a Config Property to be in System Properties
	 * @param p_prop The property
	 * @return The property for chaining
	 */
	public static pConfigProperty inSystem(pConfigProperty p_prop) {
		// Changes the given instance in place. Clones taken before this call keep the flag off,
		// and clones taken after copy it.
		p_prop.m_flag_inSystemProperties = true;
		return p_prop;
	}

}
