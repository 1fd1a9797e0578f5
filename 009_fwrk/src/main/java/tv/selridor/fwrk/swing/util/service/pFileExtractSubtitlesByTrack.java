/*
 * Routes a request to extract one subtitle track, chosen by track ID, from a source file into an
 * output folder through the channel named by OPID_SERVICE_FILE_EXTRACT_SUBTITLES. Registered
 * providers are wrapped in pServiceProvider_Object, added to the channel for the request class,
 * and remembered in a static map keyed by provider so unregister removes the wrapper that was
 * added. invoke builds a request or takes one and reports success only when the channel answers
 * Boolean.TRUE. Unlike the by-language service, a second register call for a known provider
 * changes nothing.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;

public class pFileExtractSubtitlesByTrack
	extends pFrameworkObject
{


	/**
	 * Turns the provider's boolean into Boolean.TRUE or Boolean.FALSE; a thrown exception is
	 * printed and treated as FALSE, so it never reaches the channel.
	 */
	private static class pServiceProvider_Object
		implements pObjectProviders.pObjectProvider<pFileExtractSubtitlesByTrack_Request>
	{
		private pFileExtractSubtitlesByTrack_ServiceProvider m_provider;
		
		public pServiceProvider_Object(pFileExtractSubtitlesByTrack_ServiceProvider p_provider)
		{
			m_provider = p_provider;
		}
		
		public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileExtractSubtitlesByTrack_Request p_object)
		{
			try
			{
				if(m_provider.invoke(p_object))
				{
					return Boolean.TRUE;
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
			return Boolean.FALSE;
		}
	}

	private static final String OPID_SERVICE_FILE_EXTRACT_SUBTITLES = "service.file.extract.subtitles.byTrack";


	public static class pFileExtractSubtitlesByTrack_Request
		extends pDefaultHasID
	{
		/**
		 * One counter for all track requests, starting at Long.MIN_VALUE; each new request takes
		 * the current value as its text ID.
		 */
		private static final AtomicLong seq = new AtomicLong(Long.MIN_VALUE);
		
		private File m_file_input;
		private File m_file_output;
		private String m_trackid;

		
		public pFileExtractSubtitlesByTrack_Request(File p_infile, File p_outfolder, String p_trackid)
		{
			super(pString.toString(seq.getAndIncrement()));
			m_file_input = p_infile;
			m_file_output = p_outfolder;
			m_trackid = p_trackid;
		}
		
		public File getSource()
		{
			return m_file_input;
		}
		
		public File getOutputFolder()
		{
			return m_file_output;
		}
		
		public String getTrackID()
		{
			return m_trackid;
		}
	}

	public interface pFileExtractSubtitlesByTrack_ServiceProvider
	{
		public boolean invoke(pFileExtractSubtitlesByTrack_Request p_request);
	}

	public static abstract class pAbstractFileExtractSubtitlesByTrack_ServiceProvider
		implements pFileExtractSubtitlesByTrack_ServiceProvider, pCanRegister
	{
		public void register()
		{
			pFileExtractSubtitlesByTrack.register(this);
		}
		
		public void unregister()
		{
			pFileExtractSubtitlesByTrack.unregister(this);
		}
	}

	
	/**
	 * Links each provider to the wrapper placed on the channel; unregister needs that same wrapper
	 * object to remove it.
	 */
	private static HashMap<pFileExtractSubtitlesByTrack_ServiceProvider, pServiceProvider_Object> m_registry_providers = new HashMap<pFileExtractSubtitlesByTrack_ServiceProvider, pServiceProvider_Object>();

	
	private pFileExtractSubtitlesByTrack()
	{
		super();
	}


	public static boolean invoke(pFileExtractSubtitlesByTrack_Request p_request)
	{
		try
		{
			// Only a Boolean.TRUE from the chain counts as success.
			if(
					Boolean.TRUE.equals(pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).toObject(p_request))
			)
			{
				return true;
			}
			
			return false;
		}
		catch(Throwable ex)
		{
			// Channel failures are logged when error tracing is on and end as false.
			if(pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("Object", "Failed to invoke ", pFileExtractSubtitlesByTrack.class.getSimpleName(), " service", ex);
			}
		}
		return false;
	}

	public static boolean invoke(File p_source, File p_outputFolder, String p_trackid)
	{
		return invoke(new pFileExtractSubtitlesByTrack_Request(p_source, p_outputFolder, p_trackid));
	}

	public static void register(pFileExtractSubtitlesByTrack_ServiceProvider p_provider)
	{
		if(p_provider == null)
		{
			return;
		}
		
		// Registering the same provider again does nothing.
		if(m_registry_providers.containsKey(p_provider))
		{
			return;
		}
		
		// Only a provider not yet in the map reaches this point, so it gets one new wrapper that
		// is stored in the map and added to the channel.
		pServiceProvider_Object i_sprovider = new pServiceProvider_Object(p_provider);
		m_registry_providers.put(p_provider, i_sprovider);
		pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).addObjectProvider(pFileExtractSubtitlesByTrack_Request.class, i_sprovider);
	}

	public static void unregister(pFileExtractSubtitlesByTrack_ServiceProvider p_provider)
	{
		if(p_provider == null)
		{
			return;
		}
		
		// Unknown providers are ignored; a known one has its wrapper removed from the channel
		// before the map entry is dropped.
		pServiceProvider_Object i_sprovider = m_registry_providers.get(p_provider);
		if(i_sprovider != null)
		{
			pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).removeObjectProvider(pFileExtractSubtitlesByTrack_Request.class, i_sprovider);
			m_registry_providers.remove(p_provider);
		}
	}

}
