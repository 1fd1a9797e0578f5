/*
 * Contract for a named script function: its parameter bounds and its evaluation against an engine.
 */
package tv.selridor.ptools.script.jll;

import java.util.List;

public interface pJLLFunction {
	public String getName();
	public int getMinParameterCount();
	public int getMaxParameterCount();
	public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception;
}
