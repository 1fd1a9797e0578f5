/*
 * Turns a bean-style object into a DOM tree by reflection. Each public setter with one argument
 * names a property, and the matching no-argument getter supplies its value. A child element with
 * that property name is appended for it. The one-argument format builds a new document with an
 * "object" root in a fixed namespace, then fills it through the two-argument form, which can also
 * append to any existing node.
 */
package tv.selridor.xml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tv.selridor.ptools.util.pReflect;

public class pJavaToXml {

	public pJavaToXml() {
		super();
	}

	public Document format(Object p_object) throws ParserConfigurationException {

		Document i_doc = pXmlUtil.createNewDocument();

		Element i_root = i_doc.createElementNS("http://xml2java.example/pXml/Xml2Java", "object");
		i_doc.appendChild(i_root);

		format(p_object, i_root);
		
		return i_doc;
	}
	
	/**
	 * Element names keep the setter's case after "set", so setTitle(String) with getTitle()
	 * returning "A" yields <Title>A</Title>. Elements follow the order of Class.getMethods, which
	 * Java leaves unspecified. p_node must belong to a document, because its owner document
	 * creates every new node.
	 */
	public void format(Object p_object, Node p_node) {

		Document i_doc = p_node.getOwnerDocument();
		
		Method[] i_methods = p_object.getClass().getMethods();
		String i_name;
		String i_mname;
		Class i_class = null;
		Object i_r;
		int j = 0;
		if (i_methods != null) {
			for (j = 0; j < i_methods.length; j++) {
				i_mname = i_methods[j].getName();
				// Each single-argument setter gives the property whose getter value is written out.
				if (i_mname.startsWith("set")) {
					i_name = i_mname.substring("set".length());

					Class[] i_classes = i_methods[j].getParameterTypes();
					if (i_classes != null && i_classes.length == 1) {
						if (i_classes[0] != null) {
							i_class = i_classes[0];
							try {
								// The getter is found and invoked before any element is appended,
								// so a missing getter or one that throws leaves no element at all.
								// Those reflection exceptions are swallowed.
								Method i_get = pReflect.getMethod(p_object.getClass(), "get" + i_name, null);
								i_r = i_get.invoke(p_object, null);

								Node i_node = p_node.appendChild(i_doc.createElement(i_name));

								if (i_r != null) {

									// Text is written only when the setter's parameter is exactly
									// String, Integer or Boolean. Any other type, primitive int or
									// boolean included, leaves the element empty.
									if (i_class.equals(String.class)) {
										i_node.appendChild(i_doc.createTextNode((String) i_r));
									} else if (i_class.equals(Integer.class)) {
										i_node.appendChild(i_doc.createTextNode(((Integer) i_r).toString()));
									} else if (i_class.equals(Boolean.class)) {
										i_node.appendChild(i_doc.createTextNode(((Boolean) i_r).equals(Boolean.TRUE) ? "true" : "false"));
									}
								}


							} catch (NoSuchMethodException e) {
							} catch (IllegalArgumentException e) {
							} catch (IllegalAccessException e) {
							} catch (InvocationTargetException e) {
							}
						}
					}
				}
			}
		}
	}
}
