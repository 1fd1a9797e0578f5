/*
 * Keeps a list of season groups in step with an episode list: each episode added to the parent's
 * media list is filed under a group keyed by its show and season name, and removing a group's last
 * episode removes the group. It also listens on the media library. Show or season updates re-file
 * the changed episode, while episode updates clear that season's cached playlists and ask for the
 * episode's metadata again. The show and season names that addEpisode writes onto each episode are
 * what getSeasonImpl reads back, so that lookup finds only episodes that have already passed
 * through addEpisode.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pTVShows_Seasons extends pMediaLibrary.pMediaDocumentGroupList{
	/**
	 * Matches a whole string such as "Season 12" in any letter case, capturing the one to three
	 * digits as group 1.
	 */
	public static final Pattern PATTERN_SEASON = Pattern.compile("^[Ss][Ee][Aa][Ss][Oo][Nn] ([0-9]{1,3})$");
	/**
	 * Property keys copied from an episode's entry in its parent onto its season group, but only
	 * when the value is valid.
	 */
	private static final String[] COPY_CHILDREN_TO_GROUP = new String[]{"metadata.tv.season.name", "metadata.show.alt", "metadata.show.sort", "metadata.show.org", "metadata.show.org.sort"};
	private PropertyChangeListener m_listener_documents = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			if(p_event == null)
				return;
			Object p_value = p_event.getNewValue();
			// The episode is taken out of every season group first, because its show or season may
			// have changed and the names stored on it may no longer give its old key; addEpisode
			// then files it under the newly computed key.
			if(p_value instanceof pTVShows_Episode) {
				for(Object i_obj : getList().getObjectList()){
					if(i_obj instanceof pTVShows_Season)
						removeEpisode((pTVShows_Episode) p_value, (pTVShows_Season) i_obj);
				}
				addEpisode(((pTVShows_Episode) p_value));
			}
		}
	};	
	private PropertyChangeListener m_listener_documents_episode_id = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			if(p_event == null)
				return;
			Object p_value = p_event.getNewValue();
			if(p_value instanceof pTVShows_Episode) {
				// Finds the group through the names addEpisode stored; an episode that was never
				// added gives null and is ignored.
				pTVShows_Season i_season = getSeasonImpl(((pTVShows_Episode) p_value));
				if(i_season != null) {	
					i_season.clearCachedPlaylists();
					getMediaLibrary().findMetadata(null ,((pTVShows_Episode) p_value), false);				
				}
			}
		}
	};	
	private pSimpleListListener m_listener_docs = new pSimpleListListener() {
		@Override
		public void added(pSimpleList p_list, Object p_value) {
			if(p_value instanceof pTVShows_Episode)
				addEpisode((pTVShows_Episode) p_value);
		}
		// Clear, update and close events on the parent list need no action here.
		public void cleared(pSimpleList p_list) {
		}
		@Override
		public void removed(pSimpleList p_list, Object p_value) {
			if(p_value instanceof pTVShows_Episode)
				removeEpisode((pTVShows_Episode) p_value);
		}
		public void updated(pSimpleList p_list, Object p_value) {
		}
		public void closed(pSimpleList p_list) {
		}
	};	
	private static pMediaUtil.METADATA_TYPE[] LISTENER_DOCUMENT_IDS = new pMediaUtil.METADATA_TYPE[] {pMediaUtil.METADATA_TYPE.TVSHOW, pMediaUtil.METADATA_TYPE.SEASON};
	private static pMediaUtil.METADATA_TYPE[] LISTENER_DOCUMENT_EP_IDS = new pMediaUtil.METADATA_TYPE[] {pMediaUtil.METADATA_TYPE.TVSHOW_ALT, pMediaUtil.METADATA_TYPE.TVEPISODE, pMediaUtil.METADATA_TYPE.TVEPISODE_ID};

	public pTVShows_Seasons(pTVShows_Episodes p_parent) {
		super("tvshows.seasons", p_parent, pTVShows_Season.class, true);
		p_parent.getMedias().addSimpleListListener(m_listener_docs);
		// Both listeners register for several update IDs, and clear must remove them from the same
		// IDs.
		for(pMediaUtil.METADATA_TYPE i_type : LISTENER_DOCUMENT_IDS)
			getMediaLibrary().addPropertyChangeListener(i_type.getUpdateID(), m_listener_documents);	
		for(pMediaUtil.METADATA_TYPE i_type : LISTENER_DOCUMENT_EP_IDS)
			getMediaLibrary().addPropertyChangeListener(i_type.getUpdateID(), m_listener_documents_episode_id);	
	}
	@Override
	public void clear(){
		m_parent.getList().removeSimpleListListener(m_listener_docs);
		for(pMediaUtil.METADATA_TYPE i_type : LISTENER_DOCUMENT_EP_IDS)
			getMediaLibrary().removePropertyChangeListener(i_type.getUpdateID(), m_listener_documents_episode_id);	
		for(pMediaUtil.METADATA_TYPE i_type : LISTENER_DOCUMENT_IDS)
			getMediaLibrary().removePropertyChangeListener(i_type.getUpdateID(), m_listener_documents);	
		super.clear();
	}
	@Override
	public Comparator<Object> getListComparator() {
		return pMediaUtil.METADATA_TYPE.TVSHOW.getComparator(true);
	}
	@Override
	protected boolean loadToBin(pMediaLibrary.pMediaDocumentGroup p_group) {
		// Returns true only for a season group that holds no episodes.
		if(p_group instanceof pTVShows_Season && p_group.size() == 0)
			return true;
		return false;
	}
	/**
	 * Returns the season group for the specified episode.
	 * @param p_media the episode
	 * @return the season group
	 */
	public pMediaLibrary.pMediaDocumentGroup getSeason(pTVShows_Episode p_media) {
		// Unlike getSeasonImpl, this builds the key from the episode's current metadata rather
		// than from the stored library names.
		pMediaLibrary.pGroupKey i_key = pTVShows_Season.getTVShowSeasonGroupKey(p_media);
		return get(i_key);
	}
	private void addEpisode(pTVShows_Episode i_doc) {
		boolean i_metadata = false;
		pMediaLibrary.pGroupKey i_key = pTVShows_Season.getTVShowSeasonGroupKey(i_doc);
		// These stored names let getSeasonImpl find this group later even after the episode's
		// metadata changes.
		i_doc.setProperty("metadata.library.show", i_key.getName());
		i_doc.setProperty("metadata.library.season", i_key.getAdditionalName());
		// A null result means no existing or recycled group matched, so a new one is built; it
		// joins the list only after the episode is inserted.
		pTVShows_Season i_season = (pTVShows_Season) getRecycled(i_key, null, i_doc);
		boolean i_album_new = false;
		if(i_season == null) {
			i_album_new = true;
			i_metadata = true;
			i_season = (pTVShows_Season) newGroup(i_key, null);
		}
		for(String i_kname : COPY_CHILDREN_TO_GROUP) {
			String i_value = i_doc.getParent().getProperty(i_doc.getID(), i_kname);
			if(pString.isValid(i_value))
				i_season.setProperty(i_kname, i_value);			
		}
		// A recycled group that is still empty also needs its metadata looked up.
		if(i_season.size() == 0)
			i_metadata = true;
		if(i_metadata)
			getMediaLibrary().findMetadata(null, i_season, false);
		i_season.addElement(i_doc);
		if(i_album_new) {
			// Adding the group after addElement means it enters the list already holding the
			// episode.
			add(i_season, null, false);
			pMediaLibrary.pMediaDocument.reportCreatedObject(i_doc, i_season);
		}
		pHandler_ObjectImages.copyImages(i_doc, i_season);
		getMediaLibrary().findMetadata(null, i_doc, false);
	}
	private void removeEpisode(pTVShows_Episode i_doc) {
		removeEpisode(i_doc, getSeasonImpl(i_doc));
	}
	private void removeEpisode(pTVShows_Episode i_doc, pTVShows_Season i_season) {
		if(i_season != null) {
			i_season.removeElement(i_doc);
			// The season is dropped once its last episode is removed, through the episode's
			// runnable library.
			if(i_season.size() == 0)
				remove(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(i_doc), i_season);
		}
	}
	private pTVShows_Season getSeasonImpl(pTVShows_Episode i_doc) {
		// Either name missing means the episode was never filed, so null is returned.
		String i_show = pString.valueOf(i_doc.getValue("metadata.library.show"), null);
		String i_season_name = pString.valueOf(i_doc.getValue("metadata.library.season"), null);
		if(i_show != null && i_season_name != null) {
			pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey(getMediaLibrary(), i_show, i_season_name);
			return (pTVShows_Season) get(i_key);
		}
		return null;
	}
}
