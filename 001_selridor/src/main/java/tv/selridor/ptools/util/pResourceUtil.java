/*
 * Loads classpath resources relative to a given class, either as text or as a raw stream, after
 * collapsing doubled slashes in the path. The two text readers close their stream in a finally
 * block and return null when the resource is missing or reading throws. Missing resources and read
 * errors are logged through the static trace only when that level is enabled.
 */
package tv.selridor.ptools.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pInputStreamUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pResourceUtil {

	@SuppressWarnings("unused")
	private pResourceUtil() {
	}

	public final static String TRACE_PREFIX = "ResourceUtil";

	@SuppressWarnings("resource")
	public static String readTextResource(Class<?> p_class, String p_path) {
		InputStream i_is = null;
		try {
			// replaceAll makes one left-to-right pass with non-overlapping matches, so "a//b"
			// becomes "a/b" but "a///b" becomes "a//b".
			p_path = p_path.replaceAll("//", "/");
			// The URL lookup only decides whether to open a stream; if it is null, the stream is
			// never opened and the not-found error is logged.
			URL i_url = p_class.getResource(p_path);
			if(i_url != null) {
				i_is = p_class.getResourceAsStream(p_path);
				if(i_is != null) {
					String i_result = pInputStreamUtil.readText(i_is);
					if(pStaticTraceImpl.isDebugEnabled())
						pStaticTraceImpl.debug(TRACE_PREFIX, "Sucessfully loaded text resource file: ", p_path);
					return i_result;
				}
			}
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to find resource file: ", p_path, " (class: ", p_class.toString(), ")");
		}
		catch(IOException ex) {
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load resource file: ", p_path, ex);
		}
		finally {
			// Runs on every exit, including after a successful return value has been computed, so
			// the text is fully read before the stream is closed.
			pCloseableUtil.close(i_is, "resource file: " + p_path);
		}
		return null;
	}

	@SuppressWarnings("resource")
	public static String readTextResourceBypassURL(Class<?> p_class, String p_path) {
		InputStream i_is = null;
		try {
			p_path = p_path.replaceAll("//", "/");

			// Skips the getResource check and treats a null stream alone as not found.
			i_is = p_class.getResourceAsStream(p_path);
			if(i_is != null) {
				String i_result = pInputStreamUtil.readText(i_is);
				if(pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug(TRACE_PREFIX, "Sucessfully loaded text resource file: ", p_path);
				return i_result;
				
			}
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to find resource file: ", p_path, " (class: ", p_class.toString(), ")");
		}
		catch(IOException ex) {
			if(pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load resource file: ", p_path, ex);
		}
		finally {
			pCloseableUtil.close(i_is, "resource file: " + p_path);
		}
		return null;
	}

	/**
	 * The returned stream is left open, so the caller owns it and must close it; null means the
	 * resource was not found.
	 */
	public static InputStream readResource(Class<?> p_class, String p_path) {
		p_path = p_path.replaceAll("//", "/");
		URL i_url = p_class.getResource(p_path);
		if(i_url != null)
			return p_class.getResourceAsStream(p_path);
		if(pStaticTraceImpl.isErrorEnabled())
			pStaticTraceImpl.error(TRACE_PREFIX, "Failed to find resource file: ", p_path, " (class: ", p_class.toString(), ")");
		return null;
	}
}
