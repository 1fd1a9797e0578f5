/*
 * Wraps a URISyntaxException in pException with a traced flag and provides error-level logging for
 * URI-creation failures.
 */
package tv.selridor.ptools.net;

import java.net.URISyntaxException;

import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pURISyntaxException extends pException {

	private static final long serialVersionUID = -4122103154577852752L;

	/**
	 * p_traced is passed straight to pException, and the wrapper-taking trace helpers below
	 * consult isTraced() before logging.
	 */
	public pURISyntaxException(final URISyntaxException p_cause, final boolean p_traced) {
		super(p_cause, p_traced);
	}

	public static void trace(final String p_prefix, final pURISyntaxException ex) {
		if (!ex.isTraced() && pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(p_prefix, "Failed to create URI...", ex);
		}
	}

	public static void trace(final String p_prefix, final pURISyntaxException ex, final String p_uri) {
		if (!ex.isTraced() && pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(p_prefix, "Failed to create URI: ", p_uri, ex);
		}
	}

	/**
	 * The raw JDK exception carries no traced flag, so this overload logs whenever error tracing
	 * is enabled.
	 */
	public static void trace(final String p_prefix, final URISyntaxException ex, final String p_uri) {
		if (pStaticTraceImpl.isErrorEnabled()) {
			pStaticTraceImpl.error(p_prefix, "Failed to create URI: ", p_uri, ex);
		}
	}

}
