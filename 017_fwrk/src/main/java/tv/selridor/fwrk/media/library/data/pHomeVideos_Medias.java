/*
 * Library list of home-video media under the id "homevideos.medias", registered with the
 * pHomeVideos_Media class and sorted by title.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pHomeVideos_Medias extends pMediaLibrary.pMediaDocumentList
{

  public pHomeVideos_Medias(pMediaLibrary p_library)
  {
    super("homevideos.medias",p_library,pHomeVideos_Media.class,true);
  }

  @Override
  public Comparator<Object> getListComparator()
  {
    return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
  }
}
