package tv.selridor.swing.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

/**
 * Component helpers that take any object, so callers need no Swing types of their own.
 */
public class pJComponentUtil_Lite {

	private pJComponentUtil_Lite() {
	}

	/**
	 * The window holding the given component (the component itself if it is a window), or null
	 * when the object is not a component or is not inside a window.
	 */
	public static Container getTopLevelAncestor(Object p_object) {
		if (!(p_object instanceof Component)) {
			return null;
		}
		for (Component i_comp = (Component) p_object; i_comp != null; i_comp = i_comp.getParent()) {
			if (i_comp instanceof Window) {
				return (Container) i_comp;
			}
		}
		return null;
	}
}
