/*
 * Routes a request to extract the subtitles of one language from a source file into an output
 * folder, through the object-provider channel named by OPID_SERVICE_FILE_EXTRACT_SUBTITLES. Each
 * provider registered here is wrapped in pServiceProvider_Object, which is added to that channel
 * for the request class and kept in a static map so that unregister can find the same wrapper.
 * invoke builds a request or takes one, passes it to the channel and returns true only for
 * Boolean.TRUE. Subclasses of the abstract provider register and unregister themselves through the
 * static methods.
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

public class pFileExtractSubtitlesByLang
	extends pFrameworkObject
{


	/**
	 * Adapts a provider to the channel: its boolean becomes Boolean.TRUE or Boolean.FALSE, and an
	 * exception thrown by the provider is printed and also gives Boolean.FALSE.
	 */
	private static class pServiceProvider_Object
		implements pObjectProviders.pObjectProvider<pFileExtractSubtitlesByLang_Request>
	{
		private pFileExtractSubtitlesByLang_ServiceProvider m_provider;
		
		public pServiceProvider_Object(pFileExtractSubtitlesByLang_ServiceProvider p_provider)
		{
			m_provider = p_provider;
		}
		
		public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileExtractSubtitlesByLang_Request p_object)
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

	private static final String OPID_SERVICE_FILE_EXTRACT_SUBTITLES = "service.file.extract.subtitles.byLang";


	public static class pFileExtractSubtitlesByLang_Request
		extends pDefaultHasID
	{
		/**
		 * Shared by all requests and started at Long.MIN_VALUE, so the first request's ID is that
		 * number as text and each later request gets the next higher one.
		 */
		private static final AtomicLong seq = new AtomicLong(Long.MIN_VALUE);
		
		private File m_file_input;
		private File m_file_output;
		private String m_lang;

		
		public pFileExtractSubtitlesByLang_Request(File p_infile, File p_outfolder, String p_lang)
		{
			super(pString.toString(seq.getAndIncrement()));
			m_file_input = p_infile;
			m_file_output = p_outfolder;
			m_lang = p_lang;
		}
		
		public File getSource()
		{
			return m_file_input;
		}
		
		public File getOutputFolder()
		{
			return m_file_output;
		}
		
		public String getLang()
		{
			return m_lang;
		}
	}

	public interface pFileExtractSubtitlesByLang_ServiceProvider
	{
		public boolean invoke(pFileExtractSubtitlesByLang_Request p_request);
	}

	public static abstract class pAbstractFileExtractSubtitlesByLang_ServiceProvider
		implements pFileExtractSubtitlesByLang_ServiceProvider, pCanRegister
	{
		public void register()
		{
			pFileExtractSubtitlesByLang.register(this);
		}
		
		public void unregister()
		{
			pFileExtractSubtitlesByLang.unregister(this);
		}
	}

	
	/**
	 * Keyed by the provider itself, so the provider's equals and hashCode decide what counts as
	 * the same registration.
	 */
	private static HashMap<pFileExtractSubtitlesByLang_ServiceProvider, pServiceProvider_Object> m_registry_providers = new HashMap<pFileExtractSubtitlesByLang_ServiceProvider, pServiceProvider_Object>();

	
	private pFileExtractSubtitlesByLang()
	{
		super();
	}


	public static boolean invoke(pFileExtractSubtitlesByLang_Request p_request)
	{
		try
		{
			// Success means the provider chain returned Boolean.TRUE.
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
			// Any exception from the channel is logged when error tracing is on, and the method
			// then returns false.
			if(pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("Object", "Failed to invoke ", pFileExtractSubtitlesByLang.class.getSimpleName(), " service", ex);
			}
		}
		return false;
	}

	public static boolean invoke(File p_source, File p_outputFolder, String p_lang)
	{
		return invoke(new pFileExtractSubtitlesByLang_Request(p_source, p_outputFolder, p_lang));
	}

	public static void register(pFileExtractSubtitlesByLang_ServiceProvider p_provider)
	{
		if(p_provider == null)
		{
			return;
		}
		
		pServiceProvider_Object i_sprovider = new pServiceProvider_Object(p_provider);
		// Registering a provider again replaces its wrapper in the map; the old wrapper is taken
		// off the channel before the new one is added, so the provider is not left on the channel
		// twice.
		pServiceProvider_Object i_old = m_registry_providers.put(p_provider, i_sprovider);
		if(i_old != null)
		{
			pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).removeObjectProvider(pFileExtractSubtitlesByLang_Request.class, i_old);
		}
		pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).addObjectProvider(pFileExtractSubtitlesByLang_Request.class, i_sprovider);
	}

	public static void unregister(pFileExtractSubtitlesByLang_ServiceProvider p_provider)
	{
		if(p_provider == null)
		{
			return;
		}
		
		// A provider that was never registered is ignored; otherwise its wrapper is removed from
		// the channel and then from the map.
		pServiceProvider_Object i_sprovider = m_registry_providers.get(p_provider);
		if(i_sprovider != null)
		{
			pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).removeObjectProvider(pFileExtractSubtitlesByLang_Request.class, i_sprovider);
			m_registry_providers.remove(p_provider);
		}
	}

}
