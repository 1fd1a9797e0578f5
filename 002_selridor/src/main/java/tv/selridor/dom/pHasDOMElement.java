/*
 * Declares one accessor for objects that expose an underlying DOM element.
 */
package tv.selridor.dom;

import org.w3c.dom.Element;

public interface pHasDOMElement {

	public Element getElementNode();
}
