/*
 * Declares an empty class implementing pObject.pCanDispose, with no members of its own.
 */
package tv.selridor.fwrk.media.library;
import tv.selridor.ptools.util.pObject;

public class pTheaterView implements pObject.pCanDispose
{
}
