/*
 * Lets an object expose its value as a String.
 */
package tv.selridor.ptools.util;

public interface pHasStringValue {

    String getValue();
}
