/*
 * Declares no methods; implementers are recognised only by this type.
 */
package tv.selridor.ptools.util;

public interface pCanRemoveChildren {
	
}
