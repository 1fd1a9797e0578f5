package tv.selridor.ptools.io;

import java.io.UnsupportedEncodingException;

import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * <p>
 * tv.selridor.ptools.io.pUnsupportedEncodingException
 * </p>
 * 
 */
public class pUnsupportedEncodingException extends pException
{
  // * 
  // Static variables.
  // * 
  /** Serialization id. */
  private static final long serialVersionUID = -3747450650789305967L;
  
  // * 
  // Functions.
  // * 
/**
 * <p>
 * Uses super to set given cause and traced arguments.
 * </p>
 * @param p_cause               The cause.
 * @param p_traced              Flag indicating whether exception has been traced.
 */
public pUnsupportedEncodingException(UnsupportedEncodingException p_cause, boolean p_traced)
{
  super(p_cause, p_traced);
}
  
  // * 
  // Public functions.
  // * 
/**
 * <p>
 * Static trace processor, which traces given exception using given prefix if
 * both conditions are true: 1.) p_ex is not traced yet, 2.) Error level is enabled.
 * </p>
 * @param p_prefix              Used prefix.
 * @param p_ex                  The traced exception.
 */
public static void trace(String p_prefix, pUnsupportedEncodingException p_ex)
{
  // Exceptions already traced are skipped, so the same failure is not logged twice.
  if(p_ex.isTraced() == false
  && pStaticTraceImpl.isErrorEnabled())
  {
    pStaticTraceImpl.error(p_prefix, "Unsupported encoding...", p_ex);
  }
}
  
/**
 * <p>
 * Static trace processor, which traces given exception using given prefix if
 * Error level is enabled.
 * </p>
 * @param p_prefix              Used prefix.
 * @param p_ex                  The traced exception.
 * @param p_encoding            The encoding that caused exception.
 */
public static void trace(String p_prefix, UnsupportedEncodingException p_ex, String p_encoding)
{
  // A raw UnsupportedEncodingException has no traced flag, so only the error level decides here.
  if(pStaticTraceImpl.isErrorEnabled())
  {
    pStaticTraceImpl.error(p_prefix, "Unsupported encoding: ", p_encoding, p_ex);
  }
}
  
}
