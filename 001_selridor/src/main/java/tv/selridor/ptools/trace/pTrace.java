/*
 * Extends the four-level contract with level names as constants, per-level enabling, direct and
 * forced tracing, exception logging, and a replaceable output stream or writer.
 */
package tv.selridor.ptools.trace;

import java.io.OutputStream;
import java.io.Writer;

public interface pTrace extends pBaseTrace
{
	String DEBUG = "DEBUG";
	String WARN = "WARN";
	String INFO = "INFO";
	String ERROR = "ERROR";
	
	void error(String text, Throwable ex);
	
	void trace(String level, String text);
	
	void forceTrace(String text);
	
	void setOutputStream(OutputStream stream);
	
	OutputStream getOutputStream();
	
	void setOutputWriter(Writer writer);
	
	Writer getOutputWriter();
	
	void setLevel(String level, boolean enabled);
	
	boolean getLevel(String level);
}
