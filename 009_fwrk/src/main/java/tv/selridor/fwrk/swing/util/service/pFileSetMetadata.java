/*
 * Carries metadata values to write into one file and hands them to the providers registered on the
 * set-metadata channel. Callers get an instance from newInstance, add changed values with putValue
 * and values to keep with putUnchangedValue, then call invoke. Providers extend
 * pAbstractServiceProvider and implement provide, which writes a map of values into the file.
 * invoke collects results from the channel with toObjects and returns true when the returned array
 * is not empty.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;

public class pFileSetMetadata
	extends pFrameworkObject
{
	private static final String OPID_SERVICE_FILE_SET_METADATA = "service.file.set.metadata";

	public static abstract class pAbstractServiceProvider
		implements pObjectProviders.pObjectProvider<pFileSetMetadata>, pCanRegister
	{
		/**
		 * Makes repeated register calls add this provider to the channel once, and unregister
		 * remove it only when it was added.
		 */
		private boolean m_flag_registered = false;
		
		public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileSetMetadata p_object)
		{
			try
			{
				Map<String,Object> i_values = p_object.getValues();
				
				Map<String,Object> i_uvalues = p_object.getUnchangedValues();
				// When unchanged values exist, first try the provider with both maps merged. On an
				// equal key the changed value is kept. If that call returns false, retry with the
				// changed values alone.
				if(i_uvalues.size() > 0)
				{
					// With values {a=1} and unchanged values {a=0, b=2}, the merged map passed to
					// provide is {a=1, b=2}.
					HashMap<String,Object> i_total = new HashMap<String,Object>(i_values.size() + i_uvalues.size());
					
					for(String i_key : i_values.keySet())
					{
						i_total.put(i_key, i_values.get(i_key));
					}
					for(String i_key : i_uvalues.keySet())
					{
						if(!i_values.containsKey(i_key)) i_total.put(i_key, i_uvalues.get(i_key));
					}
					
					if(provide(p_object.getSource(), i_total))
					{
						return Boolean.TRUE;
					}
				}

				// A false from provide gives null, the same result as an exception.
				if(!provide(p_object.getSource(), p_object.getValues()))
				{
					return null;
				}
				return Boolean.TRUE;
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
				
				// The exception is stored on the request, so after invoke the caller can see why a
				// provider failed.
				p_object.addException(ex);
			}
			
			return null;
		}

		public abstract boolean provide(File p_file, Map<String,Object> p_values) throws Throwable;
		
		public synchronized void register()
		{
			if(!m_flag_registered)
			{
				pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_SET_METADATA).addObjectProvider(pFileSetMetadata.class, this);
				
				m_flag_registered = true;
			}
		}
		
		public synchronized void unregister()
		{
			if(m_flag_registered)
			{
				pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_SET_METADATA).removeObjectProvider(pFileSetMetadata.class, this);
				
				m_flag_registered = false;
			}
		}
		
		public synchronized boolean isRegistered()
		{
			return m_flag_registered;
		}
	}
	
	
	/**
	 * The next ID for newInstance; it is read and replaced only inside that synchronized method.
	 */
	private static Integer m_id_next = new Integer(0);

	
	private File m_file;
	
	private HashMap<String,Object> m_data_values = new HashMap<String,Object>();
	
	private HashMap<String,Object> m_data_values_unchanged = new HashMap<String,Object>();

	
	private pFileSetMetadata(String p_id, File p_file)
	{
		super(p_id);
		
		m_file = p_file;
	}

	
	public void putValue(String p_type, Object p_value)
	{
		m_data_values.put(p_type, p_value);
	}
	
	public File getSource()
	{
		return m_file;
	}
	
	public Object getValues(String p_name)
	{
		return m_data_values.get(p_name);
	}
	
	public boolean contains(String p_name)
	{
		return m_data_values.containsKey(p_name);
	}
	/**
	 * Returns the map held by the request itself, so providers that change it change the request.
	 */
	public Map<String,Object> getValues()
	{
		return m_data_values;
	}
	
	/**
	 * Removes the key from the changed values, so a provider that reads getValues afterwards no
	 * longer sees it.
	 */
	public void markAsDone(String p_name)
	{
		m_data_values.remove(p_name);
	}
	
	
	public void putUnchangedValue(String p_type, Object p_value)
	{
		m_data_values_unchanged.put(p_type, p_value);
	}
	public Map<String,Object> getUnchangedValues()
	{
		return m_data_values_unchanged;
	}

	
	public synchronized boolean invoke()
	{
		// Exceptions from earlier runs are cleared first, so afterwards the list holds only those
		// added during this call.
		clearExceptions();
		try
		{
			Object[] i_results = pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_SET_METADATA).toObjects(this);
			if( (i_results == null) || (i_results.length <= 0) )
			{
				return false;
			}
			return true;
		}
		catch(Throwable ex)
		{
			if(pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("Failed to invoke ", getClass().getSimpleName(), " service", ex);
			}
			addException(ex);
		}
		return false;
	}
	
	
	public static synchronized pFileSetMetadata newInstance(File p_file)
	{
		// IDs count up from 0 as text: the first call gets "0" and the next "1".
		pFileSetMetadata i_result = new pFileSetMetadata(m_id_next.toString(), p_file);
		m_id_next = new Integer(m_id_next.intValue() + 1);
		return i_result;
	}
}
