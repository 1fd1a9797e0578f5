/*
 * Holds a tree of script functions made of named functions and named subpackages, with each map
 * created on its first put. get resolves a name in three steps: as a subpackage path, then as a
 * subpackage's unnamed function, then among its own functions.
 */
package tv.selridor.ptools.script.jll;

import java.util.Hashtable;

public class pJLLFunctionPackage {
	private String m_name;
	private Hashtable<String, pJLLFunction> m_functions;
	private Hashtable<String, pJLLFunctionPackage> m_packages;
	
	public pJLLFunctionPackage(String p_name) {
		m_name = p_name;
	}
	
	public String getName() {
		return m_name;
	}
	
	public pJLLFunction get(String p_name) {
		// The name splits at its first dot, or at its first hyphen when no dot appears past the
		// start. For date-to-xml the prefix date selects a subpackage, where to-xml is then looked
		// up. For select-not-null the prefix select names no subpackage, so lookup falls through
		// to the later steps.
		int i_pos = p_name.indexOf('.');
		if (i_pos <= 0) {
			i_pos = p_name.indexOf('-');
		}
		if (i_pos > 0 && m_packages != null) {
			pJLLFunctionPackage i_package = m_packages.get(p_name.substring(0, i_pos));
			if (i_package != null) {
				pJLLFunction i_function = i_package.get(p_name.substring(i_pos + 1));
				if (i_function != null) {
					return i_function;
				}
			}
		}
		if (m_packages != null) {
			// if no match in interpretation path 'package.function', try it as 'package'
			pJLLFunctionPackage i_package = m_packages.get(p_name);
			if (i_package != null) {
				pJLLFunction i_function = i_package.get("");
				if (i_function != null) {
					return i_function;
				}
			}
		}
		if (m_functions != null) {
			return m_functions.get(p_name);
		} else {
			return null;
		}
	}
	
	public void put(pJLLFunction p_function) {
		put(p_function.getName(), p_function);
	}
	
	public void put(String p_name, pJLLFunction p_function) {
		if (m_functions == null) {
			m_functions = new Hashtable<String, pJLLFunction>();
		}
		m_functions.put(p_name, p_function);
	}
	
	public void put(pJLLFunctionPackage p_package) {
		put(p_package.getName(), p_package);
	}

	public void put(String p_name, pJLLFunctionPackage p_package) {
		if (m_packages == null) {
			m_packages = new Hashtable<String, pJLLFunctionPackage>();
		}
		m_packages.put(p_name, p_package);
	}

}
