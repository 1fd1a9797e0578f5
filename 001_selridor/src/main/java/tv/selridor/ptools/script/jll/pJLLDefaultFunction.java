/*
 * Base for named script functions with a minimum and maximum parameter count. Such a function
 * returns a fixed constant, calls a no-argument reflective method on the first evaluated
 * parameter, or returns null when it has neither. Subclasses override execute and mostly start by
 * calling executeAndCheckParameters, which evaluates each raw parameter through the script engine.
 */
package tv.selridor.ptools.script.jll;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.ptools.text.pParseException;

public class pJLLDefaultFunction implements pJLLFunction {
	private String m_name;
	private int m_max_param_count = 0;
	private int m_min_param_count = 0;
	private Method m_data_method;
	private Object m_data_constant;
	
	public pJLLDefaultFunction(String p_name, int p_min_param_count, int p_max_param_count) {
		m_name = p_name;
		m_min_param_count = p_min_param_count;
		m_max_param_count = p_max_param_count;
	}

	public pJLLDefaultFunction(String p_name, int p_min_param_count, int p_max_param_count, Object p_constant) {
		m_name = p_name;
		m_min_param_count = p_min_param_count;
		m_max_param_count = p_max_param_count;
		m_data_constant = p_constant;
	}

	public pJLLDefaultFunction(String p_name, int p_min_param_count, int p_max_param_count, Method p_method) {
		m_name = p_name;
		m_min_param_count = p_min_param_count;
		m_max_param_count = p_max_param_count;
		m_data_method = p_method;
	}
	
	public void checkNullParameters(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
		for (int i = 0; i < p_params.size(); i++) {
			if (p_params.get(i) == null) {
				throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
			}
		}
	}
	
	/**
	 * Evaluates each raw parameter in order through the engine and collects the results in a new
	 * list, leaving the input list as it was. A raw or evaluated null throws a pParseException
	 * carrying the engine's current line index. A Long parameter is evaluated as its text plus an
	 * L suffix, so a Long 42 is evaluated as the text 42L.
	 */
	protected List<Object> executeAndCheckParameters(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
		ArrayList<Object> i_params = new ArrayList<>(p_params.size());
		for (int i = 0; i < p_params.size(); i++) {
			if (p_params.get(i) == null) {
				throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
			}
			Object i_a = null;
			if (p_params.get(i) instanceof Long) {
				i_a = p_processor.execute(p_params.get(i).toString() + "L");
			} else {
				i_a = p_processor.execute(p_params.get(i).toString());
			}
			if (i_a == null) {
				throw new pParseException("Invalid instruction: null parameter for function ", getName(), p_processor.getLineIndex());
			}
			i_params.add(i_a);
		}
		return i_params;
	}
	
	protected Object convertParameter(Object p_param) {
		return p_param;
	}
	
	@Override
	public Object execute(pJLLScriptEngine p_processor, List<Object> p_params) throws Exception {
		// A constant takes priority over a method and is returned without evaluating any
		// parameter.
		if (m_data_constant != null) {
			return m_data_constant;
		} else if (m_data_method != null) {
			p_params = executeAndCheckParameters(p_processor, p_params);
			try {
				// The method is called with no arguments on the first evaluated parameter, so this
				// path needs at least one parameter.
				return m_data_method.invoke(convertParameter(p_params.get(0)), (Object[])null);
			} catch(InvocationTargetException ex) {
				// An Exception thrown inside the method is rethrown unwrapped, while an Error
				// cause leaves the InvocationTargetException to propagate.
				if (ex.getCause() instanceof Exception) {
					throw (Exception)ex.getCause();
				} else {
					throw ex;
				}
			}
		}
		return null;
	}

	@Override
	public int getMaxParameterCount() {
		return m_max_param_count;
	}

	@Override
	public int getMinParameterCount() {
		return m_min_param_count;
	}

	@Override
	public String getName() {
		return m_name;
	}

}
