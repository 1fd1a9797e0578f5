/*
 * Builds genre groups over the albums list, with the parent-event filters
 * FILTER_ALBUM_NOT_VARIOUS_ALBUMS and FILTER_ALBUM_NOT_FEATURED_IN added. A listener on the
 * library's "update.metadata.genre" property reacts when an event's new value is a song, and each
 * album containing that song fires a "metadata.genre" update. The listener is attached in the
 * constructor and detached in clear before the base clear runs.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

public class pMusic_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {

  private final PropertyChangeListener m_listener_documents_genres = new PropertyChangeListener() {

    @Override
    public void propertyChange(PropertyChangeEvent p_event) {
      if (p_event == null)
        return;

      // Null events, and new values other than songs, leave the albums untouched.
      Object p_value = p_event.getNewValue();
      if (p_value instanceof pMusic_Song) {
        // Notify every album holding the updated song
        for (Object i_group : ((pMusic_Albums) getDocs()).getList().getObjectList()) {
          if (i_group instanceof pMusic_Album)
            if (((pMusic_Album) i_group).contains((pMusic_Song) p_value))
              ((pMusic_Album) i_group).fireUpdate("metadata.genre");
        }

        return;
      }
    }

  };

  public pMusic_Genres(pMusic_Albums p_albums) {
    super("music.genres", p_albums, pMediaUtil.METADATA_TYPE.GENRE, pMusic_Genre.class, true);

    addParentEventFilter(pMediaLibrary.FILTER_ALBUM_NOT_VARIOUS_ALBUMS);
    addParentEventFilter(pMediaLibrary.FILTER_ALBUM_NOT_FEATURED_IN);

    getMediaLibrary().addPropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
  }

  @Override
  public void clear() {
    getMediaLibrary().removePropertyChangeListener("update.metadata.genre", m_listener_documents_genres);
    super.clear();
  }

}
