/*
 * Registers a date package with two functions. Its unnamed function turns the evaluated parameter
 * into a Date, and its to-xml function formats that Date with pDateFormat. Because the first
 * function's name is empty, package lookup lets a script call it by the package name alone.
 */
package tv.selridor.ptools.script.jll;

import java.util.Date;
import java.util.List;

import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.xml.pDateFormat;

public class pJLLFunctionPackage_Date extends pJLLFunctionPackage {

	public pJLLFunctionPackage_Date() {
		super("date");
		put(new pFunction_Date());
		put(new pFunction_ToXML());
	}
	
	private static Date toDate(Object p_value) {
		if (p_value instanceof Date) {
			return (Date)p_value;
		}
		// Non-Date values go through pLongUtil.convert with -1 as the fallback. A result of zero
		// or above is read as milliseconds since the epoch, and anything negative yields null.
		long i_date = pLongUtil.convert(p_value, -1L);
		return i_date > -1 ? new Date(i_date) : null;
	}
	
	private static class pFunction_Date extends pJLLDefaultFunction {
		public pFunction_Date() {
			super("", 1, 1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			if (p_params.get(0) instanceof Date) {
				return p_params.get(0);
			} else {
				long i_date = pLongUtil.convert(p_params.get(0), -1L);
				if (i_date > -1) {
					return new Date(i_date);
				} else {
					return null;
				}
			}
		}
	}
	
	private static class pFunction_ToXML extends pJLLDefaultFunction {
		public pFunction_ToXML() {
			super("to-xml", 1, 1);
		}
		
		@Override
		public Object execute(pJLLScriptEngine p_processor,	List<Object> p_params) throws Exception {
			p_params = executeAndCheckParameters(p_processor, p_params);
			Object i_date = toDate(p_params.get(0));
			if (i_date instanceof Date) {
				return new pDateFormat().format((Date)i_date);
			} else {
				return null;
			}
		}
	}
	
}
