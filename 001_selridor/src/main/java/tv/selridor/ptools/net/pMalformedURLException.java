/*
 * Wraps a MalformedURLException in pException along with a traced flag, and provides static
 * helpers that log URL-creation failures at error level, optionally with the offending URL text.
 * The overloads taking the wrapper skip logging when isTraced() reports true. The overload taking
 * the raw JDK exception has no such flag, so it logs whenever error tracing is enabled.
 */
package tv.selridor.ptools.net;

import java.net.MalformedURLException;

import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pMalformedURLException extends pException {

	private static final long serialVersionUID = -116995445865090311L;

	public pMalformedURLException(final MalformedURLException p_cause, final boolean p_traced) {
		super(p_cause, p_traced);
	}

	public static void trace(final String p_prefix, final pMalformedURLException ex) {
		if (!ex.isTraced() && pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(p_prefix, "Failed to create URL...", ex);
		}
	}

	public static void trace(final String p_prefix, final pMalformedURLException ex, final String p_url) {
		if (!ex.isTraced() && pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(p_prefix, "Failed to create URL: ", p_url, ex);
		}
	}

	public static void trace(final String p_prefix, final MalformedURLException ex, final String p_url) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(p_prefix, "Failed to create URL: ", p_url, ex);
		}
	}

}
