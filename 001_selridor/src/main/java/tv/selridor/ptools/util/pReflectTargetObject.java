package tv.selridor.ptools.util;

/**
 * Target of a reflective call: either an object (instance methods) or a class (static methods).
 * Example: new pReflectTargetObject(java.awt.Desktop.class, true) targets the class itself.
 */
public class pReflectTargetObject
{
	private final Object m_data_target;
	private final boolean m_flag_class;

	/**
	 * @param p_target   the object, or the Class when p_isClass is true
	 * @param p_isClass  true to target the class's static methods
	 */
	public pReflectTargetObject(final Object p_target, final boolean p_isClass)
	{
		m_data_target = p_target;
		m_flag_class = p_isClass;
	}

	/**
	 * Targets a new instance of the named class, made with its no-argument constructor.
	 */
	public static pReflectTargetObject newInstance(final String p_className) throws Exception
	{
		return new pReflectTargetObject(pReflect.newInstance(p_className), false);
	}

	public Object getTargetObject()
	{
		return m_data_target;
	}

	public Class<?> getTargetClass()
	{
		return m_flag_class ? (Class<?>) m_data_target : m_data_target.getClass();
	}

	public boolean isClass()
	{
		return m_flag_class;
	}

	public boolean isObject()
	{
		return !m_flag_class;
	}
}
