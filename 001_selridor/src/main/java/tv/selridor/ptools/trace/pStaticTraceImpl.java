/*
 * Process-wide static front end for one replaceable pTraceImpl, so any code can log without
 * holding a tracer reference. Every logging method checks the shared tracer field first. When the
 * field is null, log calls are dropped, the level checks return false and formatDateTime returns
 * null. The prefixed overloads pass the prefix, then ": ", then up to eight text parts to the
 * tracer, with null in each unused slot. The exception variants put the Throwable last.
 */
package tv.selridor.ptools.trace;

public class pStaticTraceImpl
{
	/**
	 * Created when the class loads, so static logging works before any setTracer call; all callers
	 * share this one slot, and replacing it redirects every later static call.
	 */
	private static pTraceImpl m_tracer = new pTraceImpl();
	//////////////////////////////////////////////////////////////////////////
	public static pTraceImpl getTracer()
	{
		return m_tracer;
	}
	////////////////////////////////////////////////////////////////////
	public static void setTracer(pTraceImpl p_tracer)
	{
		// Null is accepted and turns off all static logging, because every forwarding method
		// checks for null; the previous tracer is just dropped from this slot and not otherwise
		// touched.
		m_tracer = p_tracer;
	}
	////////////////////////////////////////////////////////////////////
	public static boolean isDebugEnabled()
	{
		// Reads the field once into a local, so the null check and the call use the same tracer
		// even if setTracer runs between them.
		pTraceImpl i_tracer = getTracer();
		if (i_tracer != null) return i_tracer.isDebugEnabled();
		return false;
	}
	////////////////////////////////////////////////////////////////////
	public static boolean isInfoEnabled()
	{
		pTraceImpl i_tracer = getTracer();
		if (i_tracer != null) return i_tracer.isInfoEnabled();
		return false;
	}
	////////////////////////////////////////////////////////////////////
	public static boolean isWarningEnabled()
	{
		pTraceImpl i_tracer = getTracer();
		if (i_tracer != null) return i_tracer.isWarningEnabled();
		return false;
	}
	////////////////////////////////////////////////////////////////////
	public static boolean isErrorEnabled()
	{
		// Same single-read pattern as the other level checks; with no tracer installed, every
		// level reports false.
		pTraceImpl i_tracer = getTracer();
		if (i_tracer != null) return i_tracer.isErrorEnabled();
		return false;
	}
	////////////////////////////////////////////////////////////////////
	public static void info(String text)
	{
		// Single-text calls go straight to the tracer's one-argument method, with no prefix or
		// separator added.
		if (m_tracer != null) m_tracer.info(text);
	}
	////////////////////////////////////////////////////////////////////
	public static void info(String p_prefix, String text)
	{
		// Example: info("Parser", "done") becomes info("Parser", ": ", "done", null, null, null,
		// null, null, null, null); the prefix fills the first slot, the separator the second and
		// the text the third, and the ten slots are fixed, so each unused part must be null.
		if (m_tracer != null) m_tracer.info(p_prefix, ": ", text, null, null, null, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void info(String p_prefix, String text, String t2)
	{
		if (m_tracer != null) m_tracer.info(p_prefix, ": ", text, t2, null, null, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void info(String p_prefix, String text, String t2, String t3)
	{
		if (m_tracer != null) m_tracer.info(p_prefix, ": ", text, t2, t3, null, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void info(String p_prefix, String text, String t2, String t3, String t4)
	{
		if (m_tracer != null) m_tracer.info(p_prefix, ": ", text, t2, t3, t4, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void info(String p_prefix, String text, String t2, String t3, String t4, String t5)
	{
		if (m_tracer != null) m_tracer.info(p_prefix, ": ", text, t2, t3, t4, t5, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void info(String p_prefix, String text, String t2, String t3, String t4, String t5, String t6)
	{
		if (m_tracer != null) m_tracer.info(p_prefix, ": ", text, t2, t3, t4, t5, t6, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void info(String p_prefix, String text, String t2, String t3, String t4, String t5, String t6, String t7)
	{
		if (m_tracer != null) m_tracer.info(p_prefix, ": ", text, t2, t3, t4, t5, t6, t7, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void info(String p_prefix, String text, String t2, String t3, String t4, String t5, String t6, String t7, String t8)
	{
		// With all eight parts given, the ten slots are full: prefix, separator, text and t2
		// through t8, with no null padding.
		if (m_tracer != null) m_tracer.info(p_prefix, ": ", text, t2, t3, t4, t5, t6, t7, t8);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String text)
	{
		if (m_tracer != null) m_tracer.debug(text);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String p_prefix, String text)
	{
		// Mirrors the info overloads slot for slot, so a call with k text parts leaves 8 - k
		// trailing nulls; for example, three parts leave five.
		if (m_tracer != null) m_tracer.debug(p_prefix, ": ", text, null, null, null, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String p_prefix, String text, String t2)
	{
		if (m_tracer != null) m_tracer.debug(p_prefix, ": ", text, t2, null, null, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String p_prefix, String text, String t2, String t3)
	{
		if (m_tracer != null) m_tracer.debug(p_prefix, ": ", text, t2, t3, null, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String p_prefix, String text, String t2, String t3, String t4)
	{
		if (m_tracer != null) m_tracer.debug(p_prefix, ": ", text, t2, t3, t4, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String p_prefix, String text, String t2, String t3, String t4, String t5)
	{
		if (m_tracer != null) m_tracer.debug(p_prefix, ": ", text, t2, t3, t4, t5, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String p_prefix, String text, String t2, String t3, String t4, String t5, String t6)
	{
		if (m_tracer != null) m_tracer.debug(p_prefix, ": ", text, t2, t3, t4, t5, t6, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String p_prefix, String text, String t2, String t3, String t4, String t5, String t6, String t7)
	{
		if (m_tracer != null) m_tracer.debug(p_prefix, ": ", text, t2, t3, t4, t5, t6, t7, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String p_prefix, String text, String t2, String t3, String t4, String t5, String t6, String t7, String t8)
	{
		if (m_tracer != null) m_tracer.debug(p_prefix, ": ", text, t2, t3, t4, t5, t6, t7, t8);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(String text, Throwable ex)
	{
		// Passes the exception straight to the tracer's two-argument debug; no prefix or separator
		// is involved.
		if (m_tracer != null) m_tracer.debug(text, ex);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(String text)
	{
		if (m_tracer != null) m_tracer.warn(text);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(String p_prefix, String text)
	{
		if (m_tracer != null) m_tracer.warn(p_prefix, ": ", text, null, null, null, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(CharSequence p_prefix, CharSequence text, CharSequence t2)
	{
		// This overload takes CharSequence parts, so a StringBuilder can be passed without calling
		// toString; a call with three String arguments also resolves here, because no String-typed
		// three-part warn exists.
		if (m_tracer != null) m_tracer.warn(p_prefix, ": ", text, t2, null, null, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(String p_prefix, String text, String t2, String t3)
	{
		if (m_tracer != null) m_tracer.warn(p_prefix, ": ", text, t2, t3, null, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(String p_prefix, String text, String t2, String t3, String t4)
	{
		if (m_tracer != null) m_tracer.warn(p_prefix, ": ", text, t2, t3, t4, null, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(String p_prefix, String text, String t2, String t3, String t4, String t5)
	{
		if (m_tracer != null) m_tracer.warn(p_prefix, ": ", text, t2, t3, t4, t5, null, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(String p_prefix, String text, CharSequence t2, String t3, String t4, String t5, String t6)
	{
		// Only t2 is a CharSequence here, and the other parts must be Strings, so a builder passed
		// in any other slot will not match this overload.
		if (m_tracer != null) m_tracer.warn(p_prefix, ": ", text, t2, t3, t4, t5, t6, null, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(String p_prefix, String text, String t2, String t3, String t4, String t5, String t6, String t7)
	{
		if (m_tracer != null) m_tracer.warn(p_prefix, ": ", text, t2, t3, t4, t5, t6, t7, null);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(String p_prefix, String text, String t2, String t3, String t4, String t5, String t6, String t7, String t8)
	{
		if (m_tracer != null) m_tracer.warn(p_prefix, ": ", text, t2, t3, t4, t5, t6, t7, t8);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String text)
	{
		if (m_tracer != null) m_tracer.error(text);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, String text) 
	{
		// The cast selects the tracer's overload whose tenth argument is text rather than a
		// Throwable, an overload the bare null would also fit.
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, null, null, null, null, null, null, (CharSequence)null);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, String text, String t2) 
	{
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, null, null, null, null, null, (CharSequence)null);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, String text, String t2, String t3) 
	{
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, null, null, null, null, (CharSequence)null);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, String text, String t2, String t3, String t4) 
	{
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, t4, null, null, null, (CharSequence)null);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(CharSequence p_prefix, CharSequence text, CharSequence t2, CharSequence t3, CharSequence t4, CharSequence t5) 
	{
		// No String-typed error overload has five text parts, so calls with String arguments of
		// this count resolve to this CharSequence version.
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, t4, t5, null, null, (CharSequence)null);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, String text, String t2, String t3, String t4, String t5, String t6) 
	{
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, t4, t5, t6, null, (CharSequence)null);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(CharSequence p_prefix, CharSequence text, CharSequence t2, CharSequence t3, CharSequence t4, CharSequence t5, CharSequence t6, CharSequence t7)
	{
		// Seven text parts is the most any text-only error overload accepts, so the eighth text
		// slot is always null here.
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, t4, t5, t6, t7, (CharSequence)null);
	}
	////////////////////////////////////////////////////////////////////
	public static void debug(Object p_obj)
	{		
		// The Object overloads forward the object itself and leave its conversion to text to the
		// tracer.
		if (m_tracer != null) m_tracer.debug(p_obj);
	}	
	////////////////////////////////////////////////////////////////////
	public static void info(Object p_obj)
	{		
		if (m_tracer != null) m_tracer.info(p_obj);
	}
	////////////////////////////////////////////////////////////////////
	public static void warn(Object p_obj)
	{		
		if (m_tracer != null) m_tracer.warn(p_obj);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(Object p_obj)
	{		
		if (m_tracer != null) m_tracer.error(p_obj);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, Object p_obj)
	{		
		// Unlike the other Object overloads, this one calls toString here, so a null p_obj throws
		// NullPointerException when a tracer is set; the Throwable-typed null picks the tracer
		// overload that has an exception slot and leaves that slot empty.
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", p_obj.toString(), null, null, null, null, null, null, (Throwable)null);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String text, Throwable ex)
	{
		if (m_tracer != null) m_tracer.error(text, ex);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, String text, Throwable ex)
	{
		// The exception fills the tenth slot, so six nulls pad the text slots between the single
		// text part and the Throwable.
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, null, null, null, null, null, null, ex);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, String text, Throwable ex, boolean stack)
	{
		// The stack flag goes to a separate tracer overload as an eleventh argument; what it
		// controls is decided by the tracer.
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, null, null, null, null, null, null, ex, stack);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(CharSequence p_prefix, CharSequence text, CharSequence t2, Throwable ex)
	{
		// Takes CharSequence parts, so builders can be logged together with an exception without
		// first converting them to String.
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, null, null, null, null, null, ex);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, String text, String t2, String t3, Throwable ex)
	{
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, null, null, null, null, ex);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(CharSequence p_prefix, CharSequence text, CharSequence t2, CharSequence t3, CharSequence t4, Throwable ex)
	{
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, t4, null, null, null, ex);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(String p_prefix, String text, String t2, String t3, String t4, String t5, Throwable ex)
	{
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, t4, t5, null, null, ex);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(CharSequence p_prefix, CharSequence text, CharSequence t2, CharSequence t3, CharSequence t4, CharSequence t5, CharSequence t6, Throwable ex)
	{
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, t4, t5, t6, null, ex);
	}
	////////////////////////////////////////////////////////////////////
	public static void error(CharSequence p_prefix, CharSequence text, String t2, String t3, String t4, String t5, String t6, String t7, Throwable ex)
	{
		// The exception overloads stop at seven text parts because the Throwable takes the slot an
		// eighth part would use.
		if (m_tracer != null) m_tracer.error(p_prefix, ": ", text, t2, t3, t4, t5, t6, t7, ex);
	}
	////////////////////////////////////////////////////////////////////
	//##################################################################
	//##################################################################
	//##################################################################
	public static String formatDateTime(long p_time)
	{
		// Returns null rather than a formatted string when no tracer is installed, so a caller
		// that concatenates the result gets the text "null".
		return m_tracer != null ? m_tracer.formatDateTime(p_time) : null; 
	}
	//##################################################################
	//##################################################################
	//##################################################################


}
