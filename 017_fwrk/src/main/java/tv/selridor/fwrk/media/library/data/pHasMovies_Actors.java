/*
 * Lets an object expose its actors as a simple list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.ptools.util.pSimpleList;

public interface pHasMovies_Actors {
	pSimpleList getActors();
}
