/*
 * Genre group of music albums, ordered ascending by album; userCanRemove returns false, so users
 * cannot remove it.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pMusic_Genre extends pMediaDocumentGroupGroup_Music {

  public pMusic_Genre(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id) {
    super(p_list, p_docs, p_key, p_id);
  }

  @Override
  public String getType() {
    return "Music Genre";
  }

  @Override
  public Comparator<Object> getListComparator() {
    return pMediaUtil.METADATA_TYPE.ALBUM.getComparator(true);
  }

  @Override
  public boolean userCanRemove() {
    return false;
  }

}
