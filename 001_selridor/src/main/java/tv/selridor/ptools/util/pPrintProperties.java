/*
 * Writes the entries of a Properties object as name='value' lines sorted by name, either to a
 * stream (System.out by default) or into a returned string. print and toString share the same
 * collect, sort and emit steps; main applies print to the JVM system properties.
 */
package tv.selridor.ptools.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class pPrintProperties {
	/**
	 * Private constructor so the class is only used through its static methods.
	 */
	private pPrintProperties() {
		super();
	}
	
	public static void print(Properties p_props) {
		print(p_props, System.out);
	}
	
	@SuppressWarnings("unchecked")
	public static void print(Properties p_props, PrintStream p_stream) {
		String i_name = null;
		ArrayList<String> i_names = new ArrayList<String>();
		// propertyNames also walks the defaults chain, and getProperty falls back to defaults, so
		// inherited entries appear too.
		Enumeration i_enum = p_props.propertyNames();
		while (i_enum.hasMoreElements()) {
			i_names.add((String) i_enum.nextElement());
		}
		// Natural String order is case-sensitive, so "b","A","a" sorts to "A","a","b".
		Collections.sort(i_names);
		Iterator<String> i_iterator = i_names.iterator();
		while (i_iterator.hasNext()) {
			i_name = i_iterator.next();
			p_stream.print(i_name);
			p_stream.print("='");
			p_stream.print(p_props.getProperty(i_name));
			p_stream.println("'");
		}// while (i_iterator.hasNext())
	}
	
	@SuppressWarnings("unchecked")
	public static String toString(Properties p_props) {
		StringBuilder i_result = new StringBuilder();
		String i_name = null;
		ArrayList<String> i_names = new ArrayList<String>();
		Enumeration i_enum = p_props.propertyNames();
		while (i_enum.hasMoreElements()) {
			i_names.add((String) i_enum.nextElement());
		}
		Collections.sort(i_names);
		Iterator<String> i_iterator = i_names.iterator();
		while (i_iterator.hasNext()) {
			i_name = i_iterator.next();
			i_result.append(i_name);
			i_result.append("='");
			i_result.append(p_props.getProperty(i_name));
			// Uses "\n" rather than println's platform separator; an empty Properties yields "".
			i_result.append("'\n");
		}// while (i_iterator.hasNext())
		return i_result.toString();
	}
	
	public static void main(String[] p_args) {
		print(System.getProperties());
	}
}
