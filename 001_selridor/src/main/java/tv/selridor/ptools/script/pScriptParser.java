/*
 * Supplies script tokens one per call to whatever consumes them.
 */
package tv.selridor.ptools.script;

public interface pScriptParser {
	public pScriptToken getNextToken() throws Exception;
}
