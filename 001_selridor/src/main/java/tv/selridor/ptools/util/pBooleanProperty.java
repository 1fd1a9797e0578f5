/*
 * Reads and writes a named boolean setting that pProperty keeps as text. The string lookups fetch
 * the raw value, treat only a case-insensitive "true" as true and any other present text as false,
 * and fall back to a default when nothing is found. The default is held twice: as m_default for
 * reads here and as text through the inherited setDefaultValue(String), so it should only be
 * changed through setDefaultValue(boolean). Writes store "true" or "false", so values survive the
 * same parse.
 */
package tv.selridor.ptools.util;

import java.util.Map;
import java.util.Properties;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pBooleanUtil;

public class pBooleanProperty extends pProperty {
	private boolean m_default = false;
	
	public pBooleanProperty(final String p_name) {
		this(p_name, false);
	}
	
	public pBooleanProperty(final String p_name, final boolean p_defaultValue) {
		super(p_name);
		setDefaultValue(p_defaultValue);
	}
	
	public boolean getDefaultBoolean() {
		return m_default;
	}
	
	public void setDefaultValue(final boolean p_defaultValue) {
		m_default = p_defaultValue;
		// Resolves to the inherited String overload, keeping the text default in step with
		// m_default.
		setDefaultValue(Boolean.toString(p_defaultValue));
	}
	
	public boolean getBoolean(final Properties p_properties) {
		if (p_properties != null) {
			final String i_value = getValue(p_properties);
			if (i_value != null) {
				// Only "true" in any case counts; text such as "yes" or "1" reads as false, not as
				// the default.
				return i_value.equalsIgnoreCase("true");
			}
		}
		return getDefaultBoolean();
	}
	
	public boolean getBoolean(final pReadOnlyProperties p_properties) {
		if (p_properties != null) {
			final String i_value = getValue(p_properties);
			if (i_value != null) {
				return i_value.equalsIgnoreCase("true");
			}
		}
		return getDefaultBoolean();
	}
	
	/**
	 * Same as getBoolean(Properties): pProperties are both Properties and pReadOnlyProperties.
	 */
	public boolean getBoolean(final pProperties p_properties) {
		return getBoolean((Properties)p_properties);
	}
	
	public boolean getBoolean(final String p_value) {
		if (p_value != null) {
			return p_value.equalsIgnoreCase("true");
		}
		return getDefaultBoolean();
	}
	
	public boolean getBoolean(final Properties p_properties, final pHasID p_host) {
		final String i_value = getValue(p_properties, p_host);
		if (i_value != null) {
			return i_value.equalsIgnoreCase("true");
		}
		return getDefaultBoolean();
	}
	
	public boolean getBoolean(final Properties p_properties, final pHasID p_host, final boolean p_default) {
		// Returns the caller's p_default rather than the property's own default when no value is
		// found.
		final String i_value = getValue(p_properties, p_host, null);
		if (i_value != null) {
			return i_value.equalsIgnoreCase("true");
		}
		return p_default;
	}
	
	public void applyBoolean(final Properties p_properties, final pHasID p_host) {
		final String i_value = getValue(p_properties, p_host);
		if (i_value != null) {
			// The hook runs only when a value is present; a missing value leaves the host
			// untouched.
			applyBooleanImpl(p_host, i_value.equalsIgnoreCase("true"));
		}
	}

	/**
	 * Empty hook that subclasses override to act on the host.
	 */
	protected void applyBooleanImpl(final pHasID p_host, final boolean p_value) {
	}

	public boolean getBoolean(final Properties p_properties, final pHasID p_host, final String p_id2) {
		final String i_value = getValue(p_properties, p_host, p_id2, (String)null);
		if (i_value != null) {
			return i_value.equalsIgnoreCase("true");
		}
		return getDefaultBoolean();
	}
	
	public boolean getBoolean(final Properties p_properties1, final pProperties p_properties2) {
		if (p_properties1 != null) {
			final String i_value = getValue(p_properties1);
			if (i_value != null) {
				return i_value.equalsIgnoreCase("true");
			}
			// The first source is present but has no value, so the second is consulted. A null
			// first source skips both and returns the default.
			return getBoolean(p_properties2);
		}
		return getDefaultBoolean();
	}
	
	public boolean getBoolean(final Map<String, Object> p_options) {
		return (p_options != null) ? pBooleanUtil.convert(p_options.get(getName()), getDefaultBoolean()) : getDefaultBoolean();
	}
	
	public Object setValue(final Properties p_properties, final boolean p_value) {
		return super.setValue(p_properties, (p_value ? "true" : "false"));
	}
	
	public Object setValue(final Properties p_properties, final pHasID p_host, final boolean p_value) {
		return super.setValue(p_properties, p_host, (p_value ? "true" : "false"));
	}
	
	public Object setValue(final Properties p_properties, final pHasID p_host, final String p_id2, final boolean p_value) {
		return super.setValue(p_properties, p_host, p_id2, (p_value ? "true" : "false"));
	}
	
}
