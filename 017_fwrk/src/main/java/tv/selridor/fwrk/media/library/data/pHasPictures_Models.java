/*
 * Lets an object expose its models as a simple list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.ptools.util.pSimpleList;

public interface pHasPictures_Models {
	pSimpleList getModels();
}
