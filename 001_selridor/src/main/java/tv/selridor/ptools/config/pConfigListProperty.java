/*
 * Models a configuration property whose default string is split once into a list and which keeps,
 * as internal flags, the property sources it may be read from and whether its value is cached. The
 * constructors set those flags, inProperties maps a numeric source index onto them, and inSystem
 * sets the system flag afterwards, since no constructor sets it.
 */
package tv.selridor.ptools.config;

import java.util.List;
import java.util.Properties;

import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pProperty;

public class pConfigListProperty
	extends pProperty
	implements Cloneable, pConfigHandler.pConfigHandlerProperty {

	/**
	 * Each index is reserved once, when the class initializes, so every instance uses the same six
	 * flag positions.
	 */
	private static final int FLAG_INDEX_CACHE = reserveInternalFlagIndex();

	private static final int FLAG_INDEX_USER = reserveInternalFlagIndex();

	private static final int FLAG_INDEX_COMPONENT = reserveInternalFlagIndex();

	private static final int FLAG_INDEX_CUSTOM = reserveInternalFlagIndex();

	private static final int FLAG_INDEX_DOCUMENT = reserveInternalFlagIndex();

	private static final int FLAG_INDEX_SYSTEM = reserveInternalFlagIndex();

	private final List<String> m_default_list;

	/**
	 * Enables the user, component and custom sources only; the document, cache and system flags
	 * are not set here.
	 */
	public pConfigListProperty(String p_name, String p_default) {
		super(p_name, p_default);
		setInternalFlag(FLAG_INDEX_USER, true);
		setInternalFlag(FLAG_INDEX_COMPONENT, true);
		setInternalFlag(FLAG_INDEX_CUSTOM, true);
		m_default_list = toList(p_default);
	}

	public pConfigListProperty(
		String p_name, String p_default,
		boolean p_inComponentProperties, boolean p_inCustomProperties,
		boolean p_inUserProperties, boolean p_cache) {
		// Delegates with the document source turned off.
		this(p_name, p_default, p_inComponentProperties, p_inCustomProperties,
			p_inUserProperties, false, p_cache);
	}

	/**
	 * Argument order is component, custom, user, document, then cache, which differs from the
	 * order of the flag fields.
	 */
	public pConfigListProperty(
		String p_name, String p_default,
		boolean p_inComponentProperties, boolean p_inCustomProperties,
		boolean p_inUserProperties, boolean p_inDocumentProperties, boolean p_cache) {
		super(p_name, p_default);
		setInternalFlag(FLAG_INDEX_COMPONENT, p_inComponentProperties);
		setInternalFlag(FLAG_INDEX_CUSTOM, p_inCustomProperties);
		setInternalFlag(FLAG_INDEX_USER, p_inUserProperties);
		setInternalFlag(FLAG_INDEX_DOCUMENT, p_inDocumentProperties);
		setInternalFlag(FLAG_INDEX_CACHE, p_cache);
		m_default_list = toList(p_default);
	}

	/**
	 * Returns the list built in the constructor, so every call hands back the same instance.
	 */
	public List<String> getDefaultList() {
		return m_default_list;
	}

	@Override
	public boolean cache() {
		return getInternalFlag(FLAG_INDEX_CACHE);
	}

	public boolean inComponentProperties() {
		return getInternalFlag(FLAG_INDEX_COMPONENT);
	}

	public boolean inCustomProperties() {
		return getInternalFlag(FLAG_INDEX_CUSTOM);
	}

	public boolean inUserProperties() {
		return getInternalFlag(FLAG_INDEX_USER);
	}

	public boolean inDocumentProperties() {
		return getInternalFlag(FLAG_INDEX_DOCUMENT);
	}

	public boolean inSystemProperties() {
		return getInternalFlag(FLAG_INDEX_SYSTEM);
	}

	/**
	 * For example, index 1 returns inUserProperties(), -1 returns true whatever the flags, and 5
	 * returns false.
	 */
	public boolean inProperties(int p_index) {
		switch (p_index) {
		case -1:
			return true;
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
		default:
			return false;
		}
	}

	public pConfigListProperty clone(Properties p_props)
		throws CloneNotSupportedException {
		pConfigListProperty i_obj = (pConfigListProperty) super.clone();
		i_obj.setSourceProperties(p_props);
		return i_obj;
	}

	public pConfigListProperty clone(pConfigHandler p_handler)
		throws CloneNotSupportedException {
		return (pConfigListProperty) super.clone();
	}

	/**
	 * Changes the given object and returns it, so a new property can be wrapped in this call.
	 */
	public static pConfigListProperty inSystem(pConfigListProperty p_prop) {
		p_prop.setInternalFlag(FLAG_INDEX_SYSTEM, true);
		return p_prop;
	}

	public static List<String> toList(String p_value) {
		return pStringList.split(p_value);
	}

}
