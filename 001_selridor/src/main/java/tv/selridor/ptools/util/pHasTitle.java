/*
 * Lets an object expose a title as a String.
 */
package tv.selridor.ptools.util;

public interface pHasTitle {

    String getTitle();
}
