/*
 * Declares a test telling whether a given String satisfies some condition.
 */
package tv.selridor.ptools.string;

/**
 * @see pString
 */
public interface pStringMatcher {

    boolean matches(String p_string);

}
