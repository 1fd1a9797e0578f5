/*
 * Routes a request to extract one subtitle track from a media file through the providers
 * registered under the "service.file.extract.subtitles.byTrack" key of pObjectProviders, and
 * installs a built-in provider that does the work by running ffmpeg. The static invoke builds a
 * request from the source, output and track id and passes it to the default provider instance; a
 * non-null result means success. Class initialization fills the option map, creates the ffmpeg
 * provider and registers it, so that provider is in place once the class is loaded. register and
 * unregister keep a map from each provider to the wrapper handed to pObjectProviders.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;

public class pFileExtractSubtitlesByTrack extends pFrameworkObject {

	private static final String OPID_SERVICE_FILE_EXTRACT_SUBTITLES = "service.file.extract.subtitles.byTrack";
		
	private pFileExtractSubtitlesByTrack() {		
	}	
	
	/**
	 * Returns false on a null result, which the wrapper produces when a provider reports false or
	 * throws, and on any Throwable raised here.
	 */
	public static boolean invoke(pFileExtractSubtitlesByTrack_Request p_request) {
		try {
			Object i_result = pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).toObject(p_request);
			if (i_result == null) return false;
			return true;
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to invoke ", pFileExtractSubtitlesByTrack.class.getSimpleName(), " service", ex);
			return false;
		}
	}
	
	public static boolean invoke(File p_source, File p_output, String p_trackid) {
		return invoke(new pFileExtractSubtitlesByTrack_Request(p_source, p_output, p_trackid));
	}
	
	public static class pFileExtractSubtitlesByTrack_Request extends pDefaultHasID {
		
		/**
		 * Per-type id counter: ids start at Long.MIN_VALUE, rise by one per request, and are
		 * converted to strings with pString.toString.
		 */
		private static final AtomicLong seq = new AtomicLong(Long.MIN_VALUE);
		
		private File m_file_input, m_file_output;
		private String m_trackid;
		
		public pFileExtractSubtitlesByTrack_Request(File p_infile, File p_outfolder, String p_trackid) {
			super(pString.toString(seq.getAndIncrement()));
			m_file_input = p_infile;
			m_file_output = p_outfolder;
			m_trackid = p_trackid;
		}
		
		public File getSource() {
			return m_file_input;
		}
		
		public File getOutput() {
			return m_file_output;
		}
		
		public String getTrackID() {
			return m_trackid;
		}
		
	}
	
	public static interface pFileExtractSubtitlesByTrack_ServiceProvider {
		
		boolean invoke(pFileExtractSubtitlesByTrack_Request p_request);
		
	}
	
	public static abstract class pAbstractFileExtractSubtitlesByTrack_ServiceProvider implements pFileExtractSubtitlesByTrack_ServiceProvider, pCanRegister {

		@Override
		public abstract boolean invoke(pFileExtractSubtitlesByTrack_Request p_request);
		
		@Override
		public void register() {
			pFileExtractSubtitlesByTrack.register(this);			
		}
		
		@Override
		public void unregister() {
			pFileExtractSubtitlesByTrack.unregister(this);
		}
		
	}
	
	/**
	 * Maps the provider's boolean to Boolean.TRUE or null. Any Throwable is printed and swallowed,
	 * so invoke sees it as null.
	 */
	private static class pServiceProvider_Object implements pObjectProviders.pObjectProvider<pFileExtractSubtitlesByTrack_Request> {
		
		private pFileExtractSubtitlesByTrack_ServiceProvider m_provider;
		
		public pServiceProvider_Object(pFileExtractSubtitlesByTrack_ServiceProvider p_provider) {
			m_provider = p_provider;
		}
		
		@Override
		public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileExtractSubtitlesByTrack_Request p_object) {
			try {
				if (m_provider.invoke(p_object)) return Boolean.TRUE;
			} catch (Throwable e) { e.printStackTrace(); }
			return null;
		}
		
	}
	
	/**
	 * Declared before the static block that registers the ffmpeg provider. Static initializers run
	 * in textual order and register reads this map, so the map must already exist when that block
	 * runs.
	 */
	private static HashMap<pFileExtractSubtitlesByTrack_ServiceProvider, pServiceProvider_Object> m_registry_providers = new HashMap<pFileExtractSubtitlesByTrack_ServiceProvider, pFileExtractSubtitlesByTrack.pServiceProvider_Object>();
	
	private static pAbstractFileExtractSubtitlesByTrack_ServiceProvider OP_SERVICE_EXTRACT_SUBTITLES_FFMPEG;
	
	/**
	 * Options handed to ffmpeg execution, keyed by pDesktop option names. The background,
	 * stdout-parsing and CMD_C options are off, and the zero-return-code check is on.
	 */
	public static final HashMap<String, Object> DESKTOP_SCREENSHOT_OPTIONS = new HashMap<String, Object>(4);
	static {
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), false);
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_PARSE_STDOUT.getName(), false);
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
		DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
	}
	
	static {
		OP_SERVICE_EXTRACT_SUBTITLES_FFMPEG = new pAbstractFileExtractSubtitlesByTrack_ServiceProvider() {
			
			@Override
			public boolean invoke(pFileExtractSubtitlesByTrack_Request p_request) {
				// Builds the arguments -i <source> -map <stream> <output>. Every 'x' in the track
				// id is replaced by ':', so a track id of "0x2" becomes the ffmpeg stream
				// specifier "0:2", which selects stream 2 of input 0.
				ArrayList<String> i_args = new ArrayList<String>();
				i_args.add("-i");
				i_args.add(p_request.getSource().getAbsolutePath());
				i_args.add("-map");
				i_args.add(p_request.getTrackID().replace('x', ':'));
				i_args.add(p_request.getOutput().getAbsolutePath());
				try {
					pTranscoderManager.getDefaultInstance().execFFMpeg(i_args, DESKTOP_SCREENSHOT_OPTIONS);
					return true;
				} catch (Throwable ex) {
					// Given the order the arguments were added above, index 1 is the source path
					// and the last element is the output path.
					if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to extract substitles: ", i_args.get(1), " into: ", i_args.get(i_args.size()-1), ex);
					return false;
				}
			}
			
		};
	}
	
	static { register(OP_SERVICE_EXTRACT_SUBTITLES_FFMPEG); }
	
	
	public static void register(pFileExtractSubtitlesByTrack_ServiceProvider p_provider) {
		if (p_provider == null) return;
		// Registering the same provider again does nothing.
		if (m_registry_providers.containsKey(p_provider)) return;
		pServiceProvider_Object i_sprovider = new pServiceProvider_Object(p_provider);
		m_registry_providers.put(p_provider, i_sprovider);
		pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).addObjectProvider(pFileExtractSubtitlesByTrack_Request.class, i_sprovider);
	}
	
	/**
	 * A null provider, or one that was never registered, is ignored.
	 */
	public static void unregister(pFileExtractSubtitlesByTrack_ServiceProvider p_provider) {
		if (p_provider == null) return;
		pServiceProvider_Object i_sprovider = m_registry_providers.get(p_provider);
		if (i_sprovider != null) {
			pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_EXTRACT_SUBTITLES).removeObjectProvider(pFileExtractSubtitlesByTrack_Request.class, i_sprovider);
			m_registry_providers.remove(p_provider);
		}
	}
}
