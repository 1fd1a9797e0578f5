/*
 * Routes a font-extraction request (a source file plus an output folder) to the providers
 * registered under the "service.file.extract.fonts" key of pObjectProviders, and reports success
 * as a boolean. Callers use a static invoke, which builds a pFileExtractFonts_Request and passes
 * it to the default object-provider instance for that key. An implementation either subclasses the
 * abstract provider and calls register(), or is passed to the static register. Each registered
 * provider is wrapped in a pServiceProvider_Object, and a static map from provider to wrapper lets
 * unregister find and remove that same wrapper instance.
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

public class pFileExtractFonts extends pFrameworkObject { 
	
	private static final String OPID_SERVICE_FILE_EXTRACT_FONTS = "service.file.extract.fonts";
	
	/**
	 * The private constructor leaves only the static entry points; the shown code never creates an
	 * instance.
	 */
	private pFileExtractFonts() {		
	}	
	
	public static boolean invoke(pFileExtractFonts_Request p_request) {
		try {
			// Any non-null result from the providers other than Boolean.FALSE counts as success.
			// A null or Boolean.FALSE result, or any Throwable, makes this return false.
			Object i_result = pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_FONTS).toObject(p_request);
			if (i_result == null || Boolean.FALSE.equals(i_result)) return false;
			return true;
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to invoke ", pFileExtractFonts.class.getSimpleName(), " service", ex);
			return false;
		}
	}
	
	/**
	 * Convenience overload: wraps the two files in a new request, so each call takes a fresh id
	 * from the request sequence.
	 */
	public static boolean invoke(File p_source, File p_outputFolder) {
		return invoke(new pFileExtractFonts_Request(p_source, p_outputFolder));
	}
	
	public static class pFileExtractFonts_Request extends pDefaultHasID {
		
		/**
		 * Shared by all requests of this type: getAndIncrement gives Long.MIN_VALUE to the first
		 * request, Long.MIN_VALUE + 1 to the second, and so on, and each value is turned into the
		 * id string by pString.toString.
		 */
		private static final AtomicLong seq = new AtomicLong(Long.MIN_VALUE);
		
		private File m_file_input, m_file_output;
		
		public pFileExtractFonts_Request(File p_infile, File p_outfolder) {
			super(pString.toString(seq.getAndIncrement()));
			m_file_input = p_infile;
			m_file_output = p_outfolder;
		}
		
		public File getSource() {
			return m_file_input;
		}
		
		public File getOutputFolder() {
			return m_file_output;
		}
		
	}
	
	public static interface pFileExtractFonts_ServiceProvider {
		
		boolean invoke(pFileExtractFonts_Request p_request);
		
	}
	
	public static abstract class pAbstractFileExtractFonts_ServiceProvider implements pFileExtractFonts_ServiceProvider, pCanRegister {

		@Override
		public abstract boolean invoke(pFileExtractFonts_Request p_request);
		
		@Override
		public void register() {
			pFileExtractFonts.register(this);			
		}
		
		@Override
		public void unregister() {
			pFileExtractFonts.unregister(this);
		}
		
	}
	
	/**
	 * Adapts a provider to pObjectProviders by mapping its boolean to Boolean.TRUE or
	 * Boolean.FALSE. Any Throwable the provider throws is printed and also becomes Boolean.FALSE,
	 * so invoke sees a failing provider as false rather than as an exception.
	 */
	private static class pServiceProvider_Object implements pObjectProviders.pObjectProvider<pFileExtractFonts_Request> {
		
		private pFileExtractFonts_ServiceProvider m_provider;
		
		public pServiceProvider_Object(pFileExtractFonts_ServiceProvider p_provider) {
			m_provider = p_provider;
		}
		
		@Override
		public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileExtractFonts_Request p_object) {
			try {
				if (m_provider.invoke(p_object)) return Boolean.TRUE;
			} catch (Throwable e) { e.printStackTrace(); }
			return Boolean.FALSE;
		}
		
	}
	
	/**
	 * Holds one wrapper per provider, looked up with the provider's equals and hashCode, so two
	 * equal providers share a single entry.
	 */
	private static HashMap<pFileExtractFonts_ServiceProvider, pServiceProvider_Object> m_registry_providers = new HashMap<pFileExtractFonts_ServiceProvider, pFileExtractFonts.pServiceProvider_Object>();
	
	public static void register(pFileExtractFonts_ServiceProvider p_provider) {
		if (p_provider == null) return;
		// Registering the same provider again does nothing.
		if (m_registry_providers.containsKey(p_provider)) return;
		pServiceProvider_Object i_sprovider = new pServiceProvider_Object(p_provider);
		m_registry_providers.put(p_provider, i_sprovider);
		pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_FONTS).addObjectProvider(pFileExtractFonts_Request.class, i_sprovider);
	}
	
	/**
	 * A null provider, or one that was never registered, is ignored; otherwise the wrapper created
	 * at registration is removed from pObjectProviders and then from this map.
	 */
	public static void unregister(pFileExtractFonts_ServiceProvider p_provider) {
		if (p_provider == null) return;
		pServiceProvider_Object i_sprovider = m_registry_providers.get(p_provider);
		if (i_sprovider != null) {
			pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_FONTS).removeObjectProvider(pFileExtractFonts_Request.class, i_sprovider);
			m_registry_providers.remove(p_provider);
		}
	}
}
