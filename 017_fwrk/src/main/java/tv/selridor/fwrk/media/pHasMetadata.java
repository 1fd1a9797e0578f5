/*
 * Declares a single accessor for objects that expose their media metadata.
 */
package tv.selridor.fwrk.media;

public interface pHasMetadata
{
    pMetadata getMetadata();

}
