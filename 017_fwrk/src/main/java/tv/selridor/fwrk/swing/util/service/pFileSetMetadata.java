/*
 * Carries a request to write metadata values to a file and hands it to every provider registered
 * under the "service.file.set.metadata" key of pObjectProviders. A caller gets an instance from
 * newInstance, fills changed values with putValue and, optionally, current values with
 * putUnchangedValue, and then calls invoke. Each provider extends pAbstractServiceProvider,
 * registers itself and implements provide, which receives the file and a value map. Exceptions
 * thrown by providers are recorded on the request object, and invoke clears earlier ones before it
 * starts.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;

public class pFileSetMetadata extends pFrameworkObject {

	private static final String OPID_SERVICE_FILE_SET_METADATA = "service.file.set.metadata";
	
	public static abstract class pAbstractServiceProvider implements pObjectProviders.pObjectProvider<pFileSetMetadata>, pCanRegister {
		
		/**
		 * Prevents this provider from being added or removed twice. register, unregister and
		 * isRegistered all synchronize on the provider, which keeps the flag in step with the
		 * actual registration.
		 */
		private boolean m_flag_registered = false;
		
		@Override
		public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileSetMetadata p_object) {
			try {
				Map<String, Object> i_values = p_object.getValues();
				Map<String, Object> i_uvalues = p_object.getUnchangedValues();
				// When unchanged values exist, providers are first offered the merged map.
				// Unchanged entries fill only keys the changed values lack. For example,
				// values {title:A} and unchanged {title:B, artist:C} give {title:A, artist:C}.
				if (i_uvalues.size() > 0) {
					HashMap<String, Object> i_total = new HashMap<String, Object>(i_values.size()+i_uvalues.size());
					{ for (String i_key : i_values.keySet()) i_total.put(i_key, i_values.get(i_key)); }
					{ for (String i_key : i_uvalues.keySet()) if (!i_values.containsKey(i_key)) i_total.put(i_key, i_uvalues.get(i_key)); }
					// If provide rejects the merged map, it is tried again below with only the
					// changed values. A Throwable skips that retry and is recorded on the request
					// instead.
					if (provide(p_object.getSource(), i_total)) return Boolean.TRUE; 
				}
				//set values
				if (provide(p_object.getSource(), p_object.getValues())) return Boolean.TRUE;
				return null;
			} catch (Throwable ex) {
				ex.printStackTrace();
				p_object.addException(ex);
				return null;
			}
		}
		
		public abstract boolean provide(File p_file, Map<String, Object> p_values) throws Throwable;

		@Override
		public synchronized void register() {
			if (!m_flag_registered) {
				pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_SET_METADATA).addObjectProvider(pFileSetMetadata.class, this);
				m_flag_registered = true;
			}
		}
		
		@Override
		public synchronized void unregister() {
			if (m_flag_registered) {
				pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_SET_METADATA).removeObjectProvider(pFileSetMetadata.class, this);
				m_flag_registered = false;
			}			
		}
		
		@Override
		public synchronized boolean isRegistered() {
			return m_flag_registered;
		}
		
	}
		
	/**
	 * Shared counter that supplies each instance's id through newInstance.
	 */
	private static pLongUtil.pID m_id_next = new pLongUtil.pID();
	
	private File m_file;
	
	private HashMap<String, Object> m_data_values = new HashMap<String, Object>();
	private HashMap<String, Object> m_data_values_unchanged = new HashMap<String, Object>();
	
	private pFileSetMetadata(String p_id, File p_file) {
		super(p_id);
		m_file = p_file;
	}	
	
	/**
	 * Returns the value previously stored under the key, or null if there was none, as HashMap.put
	 * does.
	 */
	public Object putValue(String p_type, Object p_value) {
		return m_data_values.put(p_type, p_value);
	}
	
	public File getSource() {
		return m_file;
	}
	
	public Object getValues(String p_name) {
		return m_data_values.get(p_name);
	}
	
	public boolean contains(String p_name) {
		return m_data_values.containsKey(p_name);
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made through it alter what providers
	 * receive.
	 */
	public Map<String, Object> getValues() {
		return m_data_values;
	}
	
	/**
	 * Removes the key from the changed values only; an unchanged value stored under the same key
	 * stays.
	 */
	public void markAsDone(String p_name) {
		m_data_values.remove(p_name);
	}
	
	public void putUnchangedValue(String p_type, Object p_value) {
		m_data_values_unchanged.put(p_type, p_value);
	}
	
	public Map<String, Object> getUnchangedValues() {
		return m_data_values_unchanged;
	}

	public synchronized boolean invoke() {
		clearExceptions();
		try {
			// toObjects collects the results of the registered providers. A null or empty array
			// counts as failure.
			Object[] i_results = pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_SET_METADATA).toObjects(this);
			if (i_results == null || i_results.length <= 0) return false;
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Failed to invoke ", this.getClass().getSimpleName(), " service", ex);
			addException(ex);
			return false;
		}
		return true;
	}
	
	public static pFileSetMetadata newInstance(File p_source) {
		return new pFileSetMetadata(m_id_next.next(), p_source);
	}
	
}
