/*
 * Keeps the play-session list in step with the list this listener watches: when a media document
 * is removed, its play session is dropped too. Updates, additions, clears and closes are ignored.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

class pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Play$pPlaySessionList$1 
    implements pSimpleListListener
{
    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySessionList list;

    pMediaLibraryHTTPViewer$pHTTPRequest_Handler_Play$pPlaySessionList$1(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySessionList list)
    {
        this.list = list;
    }

    public void updated(pSimpleList p_list, Object p_value) {}
    
    @Override
    public void removed(pSimpleList p_list, Object p_value) 
    {
        // Removed values of any other type are ignored.
        if (p_value instanceof pMediaLibrary.pMediaDocument)
        {
            pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_play_session = list.get((pMediaLibrary.pMediaDocument)p_value);
            // A document without a play session needs no cleanup, so the lookup result is checked
            // first; removal passes both the session and its document.
            if (i_play_session != null)
            {
                list.remove(i_play_session, (pMediaLibrary.pMediaDocument)p_value);
            }
        }
    }
    
    @Override
    public void added(pSimpleList p_list, Object p_value) {}
    
    public void cleared(pSimpleList p_list) {}
    
    public void closed(pSimpleList p_list) {}
}
