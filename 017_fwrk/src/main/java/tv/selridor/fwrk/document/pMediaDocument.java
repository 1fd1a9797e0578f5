/*
 * Marker type combining a document with access to its metadata.
 */
package tv.selridor.fwrk.document;

import tv.selridor.fwrk.media.pHasMetadata;

public interface pMediaDocument extends pDocument, pHasMetadata {

}
