/*
 * Helpers that turn a throwable into stack-trace text and that log one at error level through the
 * shared static tracer, only when error tracing is enabled.
 */
package tv.selridor.ptools.lang.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pThrowableUtil {

	public static final Throwable[] OBJECT_EMPTY_ARRAY = new Throwable[0];

	private pThrowableUtil() {}

	public static String stackTrace(final Throwable ex) {
		if (null == ex) {
			return "";
		}

		StringWriter i_sw = new StringWriter();
		PrintWriter i_pw = new PrintWriter(i_sw);
		// For a pException that wraps a cause, the cause's trace is printed instead of the
		// wrapper's; a null throwable yields an empty string.
		if (ex instanceof pException && ((pException)ex).getCause() != null) {
			((pException)ex).getCause().printStackTrace(i_pw);
		} else {
			ex.printStackTrace(i_pw);
		}
		return i_sw.toString();
	}

	public static void trace(final String p_prefix, final String p_text, final Throwable ex) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(p_prefix, p_text, ex);
		}
	}

}
