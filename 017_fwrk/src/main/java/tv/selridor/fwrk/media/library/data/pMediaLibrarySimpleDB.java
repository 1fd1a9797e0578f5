/*
 * The class is declared with an empty body and holds no fields or methods.
 */
package tv.selridor.fwrk.media.library.data;

public class pMediaLibrarySimpleDB
{

}
