/*
 * Declares a callback that returns replacement text, given a Matcher and a String.
 */
package tv.selridor.ptools.string;

import java.util.regex.Matcher;

/**
 * @see pString
 */
public interface pPatternReplacer {

    String replace(Matcher p_group, String p_match);

}
