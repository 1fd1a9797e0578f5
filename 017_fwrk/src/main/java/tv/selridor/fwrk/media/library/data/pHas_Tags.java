/*
 * Lets an object expose its tags as a simple list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.ptools.util.pSimpleList;

public interface pHas_Tags {

	pSimpleList getTags();

}
