/*
 * Library document list named "music.medias" that holds pMusic_Song entries.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pMusic_Songs extends pMediaLibrary.pMediaDocumentList {

  public pMusic_Songs(pMediaLibrary p_library) {
    super("music.medias", p_library, pMusic_Song.class, true);
  }
}
