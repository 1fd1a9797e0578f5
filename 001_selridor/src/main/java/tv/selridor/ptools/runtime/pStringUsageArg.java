package tv.selridor.ptools.runtime;

import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasConfigHandler;

/**
 * Manages a string parameter utilization for command line parsing.
 * 
 * 
 */
public class pStringUsageArg extends pUsageArg implements Cloneable {

	/**
	 * Actual value.
	 */
	private String m_value;
	
	/**
	 * Value set flag. If true, the true value is stored in <i>m_value</i> attribut.
	 */
	private boolean m_value_isset = false;
	
	/**
	 * Config property read by getValue(pHasConfigHandler) while no value has been set through
	 * setValue.
	 */
	private pConfigProperty m_binding; 
	
	/**
	 * <pre>
	 * Creates a <i>String</i> usage parameter.
	 * </pre>
	 * 
	 * @param p_option Parameter identifier.
	 * @param p_usage Parameter usage.
	 * @param p_description Parameter description.
	 */
	public pStringUsageArg(String p_option, String p_usage, String p_description) {
		super(p_option, p_usage, p_description);
	}

	/**
	 * <pre>
	 * Creates a <i>String</i> usage parameter.
	 * the real string argument might be the following one
	 * when usage/description are printed.
	 * <i>new pStringUsageArg(new String[] {"dir", "-dir"}, "[-directory value]", "sets application shared directory");
	 * </i>
	 * </pre>
	 * 
	 * @param p_options Parameter identifiers.
	 * @param p_usage Parameter usage.
	 * @param p_description Parameter description.
	 */
	public pStringUsageArg(String[] p_options, String p_usage, String p_description) {
		super(p_options, p_usage, p_description);
	}
	
		
	/**
	 * Creates a <i>String</i> usage parameter.
	 * @param p_option Parameter identifier.
	 * @param p_usage Parameter usage.
	 * @param p_description Parameter description.
	 * @param p_binding The property (in a bundle properties) used to give default value for argument.
	 */
	public pStringUsageArg(String p_option, String p_usage, String p_description, pConfigProperty p_binding) {
		super(p_option, p_usage, p_description);
		m_binding = p_binding;
	}

	/**
	 * <pre>
	 * Creates a <i>String</i> usage parameter.
	 * the real string argument might be the following one
	 * when usage/description are printed.
	 * <i>new pStringUsageArg(new String[] {"dir", "-dir"}, "[-directory value]", "sets application shared directory");
	 * </i>
	 * </pre>
	 * 
	 * @param p_options Parameter identifiers.
	 * @param p_usage Parameter usage.
	 * @param p_description Parameter description.
	 * @param p_binding The property (in a bundle properties) used to give default value for argument.
	 */
	public pStringUsageArg(String[] p_options, String p_usage, String p_description, pConfigProperty p_binding) {
		super(p_options, p_usage, p_description);
		m_binding = p_binding;
	}
	
	/**
	 * Creates a <i>String</i> usage parameter.
	 * @param p_option Parameter identifier.
	 * @param p_usage Parameter usage.
	 * @param p_description Parameter description.
	 * @param p_value Parameter actual value.
	 */
	public pStringUsageArg(String p_option, String p_usage, String p_description, String p_value) {
		super(p_option, p_usage, p_description);
		// A value given here does not mark the value as set; with no binding,
		// getValue(pHasConfigHandler) returns it.
		m_value = p_value;
	}

	/**
	 * <pre>
	 * Creates a <i>String</i> usage parameter.
	 * the real string argument might be the following one
	 * when usage/description are printed.
	 * <i>new pStringUsageArg(new String[] {"dir", "-dir"}, "[-directory value]", "sets application shared directory");
	 * </i>
	 * </pre>
	 * 
	 * @param p_options Parameter identifiers.
	 * @param p_usage Parameter usage.
	 * @param p_description Parameter description.
	 * @param p_value Parameter actual value.
	 */
	public pStringUsageArg(String[] p_options, String p_usage, String p_description, String p_value) {
		super(p_options, p_usage, p_description);
		m_value = p_value;
	}
	
	/**
	 * <pre>
	 * Copy constructor that makes clones.
	 * </pre>
	 * 
	 * @param p_copy The original object.
	 */
	public pStringUsageArg(pStringUsageArg p_copy) {
		// The copy gets the options array, usage, description and value; the binding and the set
		// flag are not carried over.
		this(p_copy.getOptions(), p_copy.getUsage(), p_copy.getDescription(), p_copy.getValue());
	}

	/**
	 * <pre>
	 * Sets parameter actual value.
	 * p_value Parameter new actual value.
	 * </pre>
	 */
	public void setValue(String p_value) {
		m_value = p_value;
		// Marks the value as set even when p_value is null, so a null then counts as the real
		// value.
		m_value_isset = true;
	}

	/**
	 * <pre>
	 * Gets actual parameter value.
	 * return Parameter actual value.
	 * </pre>
	 */
	public String getValue() {
		return m_value;
	}	
	
	/**
	 * <pre>
	 * Returns true if value is set. If value is set, then false value "null" returned by <i>getValue()</i> method is the true value.
	 * </pre>
	 */
	public boolean valueIsSet() {
		return m_value_isset;
	}
	
	@Override
	public void setArgValue(String p_arg, String p_value) throws Exception
	{
		// Command line values always go through setValue, so they take precedence over the
		// binding; in silent mode a missing value arrives here as null.
		setValue(p_value);
	}	
		

	@Override
	/**
	 * Returns a copy of this object.
	 */
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the binding and the options array are shared with the copy.
		return super.clone();
	}
	
	/**
	 * Returns the value for this arguemnt.
	 * @param p_container The container used for property binding (when arg value is not set using setValue()).
	 */
	public String getValue(pHasConfigHandler p_container) {
		// p_container is only used when no value has been set and there is a binding.
		if(valueIsSet() || m_binding == null) {
			return getValue();
		} else {
			return p_container.getConfigHandler().getString(m_binding);		
		}
	}
	
}
