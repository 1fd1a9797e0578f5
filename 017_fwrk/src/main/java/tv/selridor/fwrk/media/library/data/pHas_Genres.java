/*
 * Lets an object expose its genres as a simple list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.ptools.util.pSimpleList;

public interface pHas_Genres {
	pSimpleList getGenres();
}
