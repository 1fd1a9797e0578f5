/*
 * Minimal logging contract: one text message at each of four levels.
 */
package tv.selridor.ptools.trace;

public interface pBaseTrace
{
	void info(String text);
	void debug(String text);
	void warn(String text);
	void error(String text);
	
}
