package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary

extends pFrameworkObject_Folder

implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
  /**
   * Adds no members; since this class is not abstract, pMediaLibrary_ObjectList must already
   * implement getHandlerCounters.
   */
  public static class pMediaDocumentList
    extends pMediaLibrary_ObjectList
    
    implements pHasHandler_Counters
  {
  }

  public interface pHasHandler_Counters
  { 
    pMediaLibrary.pHandler_Counters getHandlerCounters(); 
  }
}
