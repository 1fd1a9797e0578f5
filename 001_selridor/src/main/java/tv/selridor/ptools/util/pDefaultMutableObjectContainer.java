package tv.selridor.ptools.util;

/**
 * Holds one replaceable object; setObject returns the previous one, which is null at first.
 */
public class pDefaultMutableObjectContainer implements pObjectContainer
{
	private Object m_data_object;

	public pDefaultMutableObjectContainer()
	{
		
	}
	
	public pDefaultMutableObjectContainer(Object p_object)
	{
		setObject(p_object);
	}
	
	public Object setObject(Object p_object)
	{
		Object i_old = m_data_object;
		m_data_object = p_object;
		return i_old;
	}
	
	@Override
	public Object getObject()
	{
		return m_data_object;
	}

	
}
