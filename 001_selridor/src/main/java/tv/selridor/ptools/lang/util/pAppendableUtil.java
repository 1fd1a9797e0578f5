/*
 * Appends an object's text to a pAppendable: null is skipped, a CharSequence is passed on as it
 * is, and any other object goes through pString.valueOf first.
 */
package tv.selridor.ptools.lang.util;

import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.string.pString;

public class pAppendableUtil {

    public static void append(pAppendable p_appendable, Object p_obj) {
        if (p_obj == null) {
            return;
        }
        if (p_obj instanceof CharSequence) {
            p_appendable.append((CharSequence) p_obj);
        } else {
            p_appendable.append(pString.valueOf(p_obj, null));
        }
    }
}
