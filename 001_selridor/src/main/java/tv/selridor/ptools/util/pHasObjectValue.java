/*
 * Lets an object expose a single value of any type.
 */
package tv.selridor.ptools.util;

public interface pHasObjectValue {

    Object getValue();
}
