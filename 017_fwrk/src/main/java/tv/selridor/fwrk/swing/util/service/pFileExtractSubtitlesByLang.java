/*
 * Routes a request to extract the subtitles for one language from a source file into an output
 * file, using the providers registered under the "service.file.extract.subtitles.byLang" key of
 * pObjectProviders. The static invoke builds a pFileExtractSubtitlesByLang_Request from the
 * source, output and language, passes it to the default provider instance for that key, and
 * reports success as a boolean. Providers are added either by subclassing the abstract provider
 * and calling register(), or through the static register. That method wraps the provider and
 * records the wrapper so unregister can later remove the same object.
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

public class pFileExtractSubtitlesByLang extends pFrameworkObject {

	private static final String OPID_SERVICE_FILE_EXTRACT_SUBTITLES = "service.file.extract.subtitles.byLang";
		
	private pFileExtractSubtitlesByLang() {		
	}	
	
	/**
	 * Success means only a non-null result. The wrapper below returns null both when a provider
	 * reports false and when it throws, so those cases end as false, as does a Throwable raised
	 * here.
	 */
	public static boolean invoke(pFileExtractSubtitlesByLang_Request p_request) {
		try {
			Object i_result = pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).toObject(p_request);
			if (i_result == null) return false;
			return true;
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to invoke ", pFileExtractSubtitlesByLang.class.getSimpleName(), " service", ex);
			return false;
		}
	}
	
	public static boolean invoke(File p_source, File p_output, String p_lang) {
		return invoke(new pFileExtractSubtitlesByLang_Request(p_source, p_output, p_lang));
	}
	
	public static class pFileExtractSubtitlesByLang_Request extends pDefaultHasID {
		
		/**
		 * Per-type id counter: the first request gets Long.MIN_VALUE, the next Long.MIN_VALUE + 1,
		 * and each value becomes a string through pString.toString.
		 */
		private static final AtomicLong seq = new AtomicLong(Long.MIN_VALUE);
		
		private File m_file_input, m_file_output;
		private String m_lang;
		
		/**
		 * The language string is stored as given. Null or empty values are not checked here and
		 * reach the provider unchanged.
		 */
		public pFileExtractSubtitlesByLang_Request(File p_infile, File p_outfolder, String p_lang) {
			super(pString.toString(seq.getAndIncrement()));
			m_file_input = p_infile;
			m_file_output = p_outfolder;
			m_lang = p_lang;
		}
		
		public File getSource() {
			return m_file_input;
		}
		
		public File getOutput() {
			return m_file_output;
		}
		
		public String getLang() {
			return m_lang;
		}
		
	}
	
	public static interface pFileExtractSubtitlesByLang_ServiceProvider {
		
		boolean invoke(pFileExtractSubtitlesByLang_Request p_request);
		
	}
	
	public static abstract class pAbstractFileExtractSubtitlesByLang_ServiceProvider implements pFileExtractSubtitlesByLang_ServiceProvider, pCanRegister {

		@Override
		public abstract boolean invoke(pFileExtractSubtitlesByLang_Request p_request);
		
		@Override
		public void register() {
			pFileExtractSubtitlesByLang.register(this);			
		}
		
		@Override
		public void unregister() {
			pFileExtractSubtitlesByLang.unregister(this);
		}
		
	}
	
	/**
	 * Adapts a provider by turning its boolean into Boolean.TRUE or null. A Throwable from the
	 * provider is printed and also becomes null.
	 */
	private static class pServiceProvider_Object implements pObjectProviders.pObjectProvider<pFileExtractSubtitlesByLang_Request> {
		
		private pFileExtractSubtitlesByLang_ServiceProvider m_provider;
		
		public pServiceProvider_Object(pFileExtractSubtitlesByLang_ServiceProvider p_provider) {
			m_provider = p_provider;
		}
		
		@Override
		public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileExtractSubtitlesByLang_Request p_object) {
			try {
				if (m_provider.invoke(p_object)) return Boolean.TRUE;
			} catch (Throwable e) { e.printStackTrace(); }
			return null;
		}
		
	}
	
	/**
	 * Keyed by the provider's equals and hashCode. It keeps the exact wrapper instance that was
	 * added to pObjectProviders, so removal passes that same object.
	 */
	private static HashMap<pFileExtractSubtitlesByLang_ServiceProvider, pServiceProvider_Object> m_registry_providers = new HashMap<pFileExtractSubtitlesByLang_ServiceProvider, pFileExtractSubtitlesByLang.pServiceProvider_Object>();
	
	
	public static void register(pFileExtractSubtitlesByLang_ServiceProvider p_provider) {
		if (p_provider == null) return;
		// Registering the same provider again does nothing.
		if (m_registry_providers.containsKey(p_provider)) return;
		pServiceProvider_Object i_sprovider = new pServiceProvider_Object(p_provider);
		m_registry_providers.put(p_provider, i_sprovider);
		pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).addObjectProvider(pFileExtractSubtitlesByLang_Request.class, i_sprovider);
	}
	
	/**
	 * A null or unknown provider is ignored. Otherwise its wrapper is removed from
	 * pObjectProviders before the map entry is dropped.
	 */
	public static void unregister(pFileExtractSubtitlesByLang_ServiceProvider p_provider) {
		if (p_provider == null) return;
		pServiceProvider_Object i_sprovider = m_registry_providers.get(p_provider);
		if (i_sprovider != null) {
			pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).removeObjectProvider(pFileExtractSubtitlesByLang_Request.class, i_sprovider);
			m_registry_providers.remove(p_provider);
		}
	}
}
