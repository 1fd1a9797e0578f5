/*
 * Registers an array package with one function, get, which evaluates an array and an index and
 * returns the element at that index. A first value that is not an array is returned unchanged.
 */
package tv.selridor.ptools.script.jll;

import java.lang.reflect.Array;
import java.util.List;

public class pJLLFunctionPackage_Array extends pJLLFunctionPackage {
	
	public pJLLFunctionPackage_Array() {
		super("array");
		put(new Function_ArrayGet());
	}
	
	private static class Function_ArrayGet extends pJLLDefaultFunction {
		public Function_ArrayGet() {
			super("get", 2, 2);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			Object i_a = p_params.get(0);
			Object i_b = p_params.get(1);
			if (i_a.getClass().isArray()) {
				int i_n = Integer.parseInt(i_b.toString(), 10);
				return Array.get(i_a, i_n);
			}
			return i_a;
		}
	}
	
}
