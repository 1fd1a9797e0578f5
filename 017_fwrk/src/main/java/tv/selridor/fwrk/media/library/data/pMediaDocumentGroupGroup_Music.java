/*
 * A group of groups that counts its albums and songs lazily and caches both counts until its
 * elements change. The static block registers a string provider so that metadata.album.count
 * renders this group as its albumCount.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;

public class pMediaDocumentGroupGroup_Music extends pMediaLibrary.pMediaDocumentGroupGroup {
	static {
		pStringProviders.pStringProvider<pMediaDocumentGroupGroup_Music> i_provider = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup_Music>() {
			@Override public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup_Music p_object) {
				return pString.toString(p_object.albumCount());
			}
		};
		pStringProviders.getDefaultInstance("metadata.album.count", false).addStringProvider(pMediaDocumentGroupGroup_Music.class, i_provider);
	}
	public pMediaDocumentGroupGroup_Music(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
	}
	// cached counts, -1 until computed
	private int m_data_song_count = -1, m_data_album_count = -1;
	public int albumCount() {
		if (m_data_album_count < 0) {
			m_data_album_count = 0;
			// Counts only children accepted by FILTER_ALBUM_NOT_VARIOUS_ALBUMS.
			for ( Object i_album : getObjectList() )
				if ( pMediaLibrary.FILTER_ALBUM_NOT_VARIOUS_ALBUMS.accept(i_album) )
					m_data_album_count++;
		}
		return m_data_album_count;
	}
	public int songCount() {
		if (m_data_song_count < 0) {
			m_data_song_count = 0;
			// Sums the sizes of pMusic_Album children, so albums of 3 and 4 songs give 7; other
			// children add nothing.
			for ( Object i_album : getObjectList() )
				if ( i_album instanceof pMusic_Album )
					m_data_song_count += ((pMusic_Album) i_album).size();
		}
		return m_data_song_count;
	}
	@Override
	public void addElement(pMediaLibrary.pMediaDocumentGroup p_value) {
		// Any add marks both counts stale, so the next call recounts.
		m_data_album_count = m_data_song_count = -1;
		super.addElement(p_value);
	}
	@Override
	public boolean removeElement(pMediaLibrary.pMediaDocumentGroup p_value) {
		// Any removal marks both counts stale as well.
		m_data_album_count = m_data_song_count = -1;
		return super.removeElement(p_value);
	}
	@Override
	public void clear() {
		// After clearing, both counts are known to be 0, so no recount is needed.
		m_data_album_count = m_data_song_count = 0;
		super.clear();
	}
	@Override
	public boolean userCanRemove() {
		return false;
	}
}
