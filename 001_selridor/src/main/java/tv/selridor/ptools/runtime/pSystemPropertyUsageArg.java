package tv.selridor.ptools.runtime;

/**
 * Manages a system property parameter utilization parameter for command line parsing.
 *
 */
public class pSystemPropertyUsageArg extends pUsageArg implements Cloneable {

	private String m_propName;
	
	
	/**
	 * <pre>
	 * Creates a <i>System Property</i> usage parameter.
	 * </pre>
	 * @param p_option Parameter identifier.
	 * @param p_usage Parameter usage.
	 * @param p_description Parameter description.
	 * @param p_propName the system property name.
	 */
	public pSystemPropertyUsageArg(String p_option, String p_usage, String p_description, String p_propName) {
		super(p_option, p_usage, p_description);
		// Changing the name later redirects where subsequent values are written.
		setPropName(p_propName);
	}

	/**
	 * <pre>
	 * Creates a <i>System Property</i> usage parameter.
	 * </pre>
	 * @param p_options Parameter identifiers.
	 * @param p_usage Parameter usage.
	 * @param p_description Parameter description.
	 * @param p_propName the system property name.
	 */
	public pSystemPropertyUsageArg(String[] p_options, String p_usage, String p_description, String p_propName) {
		super(p_options, p_usage, p_description);
		setPropName(p_propName);
	}

	public void setPropName(String p_propName) {
		this.m_propName = p_propName;
	}

	public String getPropName() {
		return m_propName;
	}

	/**
	 * <pre>
	 * Called when a system property is found.
	 * Sets this system property with corresponding value.
	 * </pre>
	 * @param p_arg Unused parameter.
	 * @param p_value Parameter value (property new value).
	 */
	@Override
	public void setArgValue(String p_arg, String p_value)
	{
		// System.setProperty throws NullPointerException for a null name or value and
		// IllegalArgumentException for an empty name; pUsage.parseArg catches these and reports an
		// invalid argument, which is where a missing value in silent mode ends up.
		System.setProperty(getPropName(), p_value);
	}	
		
	@Override
	/**
	 * Returns a copy of this object.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}	

}
