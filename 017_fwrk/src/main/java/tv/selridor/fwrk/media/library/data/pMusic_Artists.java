/*
 * Keeps one artist group per album artist name in step with the parent's media list, through a
 * listener attached in the constructor. An added album joins the artist named by its
 * "metadata.artist" value. A new artist is created, given members, added to the list, reported as
 * created and passed to findMetadata. A removed album leaves its artist, and an artist left empty
 * is removed. Artists are ordered by the ascending artist comparator.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pMusic_Artists extends pMediaLibrary.pMediaDocumentGroupGroupList {

  private final pSimpleListListener m_listener_docs = new pSimpleListListener() {

    @Override
    public void added(pSimpleList p_list, Object p_album) {
      if (p_album instanceof pMusic_Album) {
        String i_name = ((pMusic_Album) p_album).getValue("metadata.artist").toString();

        // A recycled artist of this name is reused before a new one is made, and the contains
        // check stops an album from being added twice.
        pMusic_Artist i_artist = (pMusic_Artist) getRecycled(i_name);
        boolean i_artist_new = false;
        if (i_artist == null) {
          i_artist_new = true;
          i_artist = (pMusic_Artist) newGroupGroup(i_name, null);
        }

        if (!i_artist.contains((pMusic_Album) p_album))
          i_artist.addElement((pMusic_Album) p_album);

        // In both branches the artist's members property is overwritten with the album's
        // "metadata.members" text. Only an existing artist fires updated, because a new one is
        // announced through add and reportCreatedObject instead.
        if (i_artist_new) {
          String i_value = pStringProviders.getDefaultInstance("metadata.members", false).toString(p_album);
          i_artist.setProperty("metadata.members", i_value);

          add(i_artist, null, false);

          pMediaLibrary.pMediaDocumentGroup.reportCreatedObject((pMusic_Album) p_album, i_artist);

          getMediaLibrary().findMetadata(null, i_artist, false);
        } else {
          String i_value = pStringProviders.getDefaultInstance("metadata.members", false).toString(p_album);
          i_artist.setProperty("metadata.members", i_value);

          i_artist.updated();
        }
      }
    }

    public void cleared(pSimpleList p_list) {
    }

    @Override
    public void removed(pSimpleList p_list, Object p_album) {
      if (p_album instanceof pMusic_Album) {
        String i_name = ((pMusic_Album) p_album).getValue("metadata.artist").toString();

        pMusic_Artist i_artist = (pMusic_Artist) get(i_name);
        if (i_artist != null) {
          i_artist.removeElement((pMusic_Album) p_album);

          // Emptiness is checked after the removal, so the artist leaves the list together with
          // its last album.
          if (i_artist.empty())
            remove(pMediaLibrary.pMediaDocumentGroup.getRunnableMediaLibrary((pMusic_Album) p_album), i_artist);
        }
      }
    }

    public void updated(pSimpleList p_list, Object p_value) {
    }

    public void closed(pSimpleList p_list) {
    }

  };

  public pMusic_Artists(pMediaLibrary.pMediaDocumentGroupList p_parent) {
    super("music.artists", p_parent, pMusic_Artist.class, true);
    p_parent.getMedias().addSimpleListListener(m_listener_docs);
  }

  @Override
  public void clear() {
    m_docs.getList().removeSimpleListListener(m_listener_docs);
    super.clear();
  }

  @Override
  public Comparator<Object> getListComparator() {
    return pMediaUtil.METADATA_TYPE.ARTIST.getComparator(true);
  }

}
