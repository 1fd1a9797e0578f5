/*
 * Asks the provider channel named by OPID_SERVICE_FILE_TO_MEDIAFILELIST to turn one source file
 * into a list of files, held in the request's result list. Providers extend pServiceProvider,
 * implement toObject, which can add files to getResult, and register on the channel. invoke
 * empties the list and the stored exceptions, then returns true when the channel gives back a
 * non-null object.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;

public class pFileToMediaFilelist
	extends pFrameworkObject
{
	public static final String OPID_SERVICE_FILE_TO_MEDIAFILELIST = "service.file.to.mediafilelist";

	public static abstract class pServiceProvider
		implements pObjectProviders.pObjectProvider<pFileToMediaFilelist>, pCanRegister
	{
		/**
		 * Makes repeated register or unregister calls act only once in a row.
		 */
		private boolean m_flag_registered = false;
		
		public abstract Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileToMediaFilelist p_object);

		public synchronized void register()
		{
			if(!m_flag_registered)
			{
				pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_TO_MEDIAFILELIST).addObjectProvider(pFileToMediaFilelist.class, this);
				
				m_flag_registered = true;
			}
		}
		
		public synchronized void unregister()
		{
			if(m_flag_registered)
			{
				pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_TO_MEDIAFILELIST).removeObjectProvider(pFileToMediaFilelist.class, this);
				
				m_flag_registered = false;
			}
		}
		
		public synchronized boolean isRegistered()
		{
			return m_flag_registered;
		}
	}


	private static Integer m_id_next = new Integer(0);

	
	private File m_file;
	
	private ArrayList<File> m_documents = new ArrayList<File>();
	
	private pFileToMediaFilelist(String p_id, File p_file)
	{
		super(p_id);
		
		m_file = p_file;
	}

	
	public File getSource()
	{
		return m_file;
	}

	public List<File> getResult()
	{
		// Returns the list held by the request itself; invoke empties it at the start of each
		// call, so results from an earlier run are lost.
		return m_documents;
	}
	
	public synchronized boolean invoke()
	{
		getResult().clear();
		clearExceptions();
		try
		{
			if(pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_TO_MEDIAFILELIST).toObject(this) != null)
			{
				return true;
			}
			return false;
		}
		catch(Throwable ex)
		{
			// A channel exception is logged when error tracing is on and stored on the request,
			// and the method returns false.
			if(pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("Object", "Failed to invoke ", getClass().getSimpleName(), " service", ex);
			}
			addException(ex);
		}
		
		return false;
	}
	
	
	public static synchronized pFileToMediaFilelist newInstance(File p_file)
	{
		// IDs count up from 0 as text, one per created request.
		pFileToMediaFilelist i_result = new pFileToMediaFilelist(m_id_next.toString(), p_file);
		m_id_next = new Integer(m_id_next.intValue() + 1);
		return i_result;
	}
}
