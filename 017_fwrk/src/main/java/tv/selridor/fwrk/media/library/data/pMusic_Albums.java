/*
 * Keeps the library's album groups in step with its songs. Each added song is filed under its own
 * album key and under each member of a combined album artist. A track artist that differs from the
 * album artist gets a "(Various Albums)" group, and featured, versus and remix artists get
 * "(Featured In)" groups. A song removed from the document list is taken out of every album. A
 * change to artist, album, album artist or remixer metadata takes the song out of every album and
 * files it again. Songs in real albums get a two-digit library track number taken from their
 * position.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pMusic_Albums extends pMediaLibrary.pMediaDocumentGroupList
{
	/**
	 * Token separators that split a combined artist name, for example "A feat. B". The surrounding
	 * spaces keep the separators from matching inside words.
	 */
	public static final String[] ARTIST_NAME_SEPARATORS_FT = new String[]{" ft. "," ft "," feat. "," featuring "," mit "," pres. "," presents "};
	/**
	 * Versus separators; each side of such a name goes under "(Featured In)" unless it is the
	 * album artist.
	 */
	public static final String[] ARTIST_NAME_SEPARATORS_VS = new String[]{" vs. "," vs "};

	private static final pMediaUtil.METADATA_TYPE[] m_listener_documents_types = new pMediaUtil.METADATA_TYPE[]{pMediaUtil.METADATA_TYPE.ARTIST,pMediaUtil.METADATA_TYPE.ALBUM,pMediaUtil.METADATA_TYPE.ALBUMARTIST,pMediaUtil.METADATA_TYPE.REMIXER};
	/**
	 * The new value must be a song. The song is removed from every album and then filed again as
	 * if it had just been added, so changed tags move it into the right groups.
	 */
	private final PropertyChangeListener m_listener_documents = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent p_event)
		{
			Object p_value = p_event.getNewValue();
			if (!(p_value instanceof pMusic_Song)) return;
			Object i_obj;
			for (Object element:getList().getObjectList())
			{
				i_obj = element;
				if (!(i_obj instanceof pMusic_Album)) continue;
				remove((pMusic_Song)p_value,(pMusic_Album)i_obj);
			}
			addedMediaDocument((pMusic_Song)p_value);
		}
	};
	/**
	 * Files added songs and unfiles removed documents. Removal accepts any media document, while
	 * adding accepts only songs; clear, update and close events are ignored.
	 */
	private final pSimpleListListener m_listener_docs = new pSimpleListListener()
	{
		@Override
		public void added(pSimpleList p_list,Object p_value)
		{
			if (!(p_value instanceof pMusic_Song)) return;
			addedMediaDocument((pMusic_Song)p_value);
		}
		public void cleared(pSimpleList p_list) {}
		@Override
		public void removed(pSimpleList p_list,Object p_value)
		{
			if (!(p_value instanceof pMediaLibrary.pMediaDocument)) return;
			removedMediaDocument((pMediaLibrary.pMediaDocument)p_value);
		}
		public void updated(pSimpleList p_list,Object p_value) {}
		public void closed(pSimpleList p_list) {}
	};

	public pMusic_Albums(pMediaLibrary.pMediaDocumentList p_parent)
	{
		super("music.albums",p_parent,pMusic_Album.class,true);

		// Listens to the parent's media list and, through the library, to the update ID of each of
		// the four metadata types.
		p_parent.getMedias().addSimpleListListener(m_listener_docs);
		for (pMediaUtil.METADATA_TYPE i_type:m_listener_documents_types)
			{getMediaLibrary().addPropertyChangeListener(i_type.getUpdateID(),m_listener_documents);}
	}

	@Override
	public void clear()
	{
		// Detaches both listeners before the inherited clear runs.
		m_parent.getList().removeSimpleListListener(m_listener_docs);
		for (pMediaUtil.METADATA_TYPE i_type:m_listener_documents_types)
			{getMediaLibrary().removePropertyChangeListener(i_type.getUpdateID(),m_listener_documents);}
		super.clear();
	}

	public Comparator<Object> getListComparator() {return pMediaUtil.METADATA_TYPE.ALBUM.getComparator(true);}
	/**
	 * Only empty albums are sent to the bin.
	 */
	protected boolean loadToBin(pMediaLibrary.pMediaDocumentGroup p_group) {return ((p_group instanceof pMusic_Album)&&(p_group.size()==0));}

	protected String getNameKeyName() {return "name";}
	protected String getNameKey2Name() {return "artist";}

	private void addedMediaDocument(pMusic_Song i_doc)
	{
		// Reads the artist, library album artist and library album from the parent's properties
		// under this song's ID; any of them may be null.
		String i_artist_name = i_doc.getParent().getProperty(i_doc.getID(),"metadata.artist");
		String i_albumArtist_name = i_doc.getParent().getProperty(i_doc.getID(),"metadata.library.albumArtist");
		String i_album_name = i_doc.getParent().getProperty(i_doc.getID(),"metadata.library.album");

		pStringTokenizer i_st = new pStringTokenizer(i_albumArtist_name,ARTIST_NAME_SEPARATORS_FT,true).safe();

		// Files the song under its own album first. When the album artist splits into several
		// members, the members are passed on joined with "|".
		updateAlbumAndArtist(i_doc,pMusic_Album.getMusicAlbumGroupKey(i_doc),((i_st.countTokens()>1)?(pStringList.toString(i_st,"|",true)):(null)));

		// each member of a combined album artist also gets the album
		i_st.rewind();
		// The album artist's members are kept so that the featured-in passes below skip them.
		ArrayList<String> i_albumArtist_names = new ArrayList<String>(i_st.countTokens());
		if (i_st.countTokens()>1)
		{
			String i_artist;
			while (i_st.hasMoreTokens())
			{
				i_artist = i_st.nextToken();
				i_albumArtist_names.add(i_artist);
				updateAlbumAndArtist(i_doc,i_album_name,i_artist,null);
			}
		}
		// The track artist adds nothing further when it is null or equals the album artist under
		// the library's case rule.
		if ((i_artist_name==null)||(pMusic_Artist.artistEquals(getMediaLibrary(),i_artist_name,i_albumArtist_name))) {}
		else
		{
			// A differing track artist gets a "(Various Albums)" group keyed by the full artist
			// name, with its members when the name splits.
			i_st = new pStringTokenizer(i_artist_name,ARTIST_NAME_SEPARATORS_FT,true).safe();
			updateAlbumAndArtist(i_doc,"(Various Albums)",i_artist_name,((i_st.countTokens()>1)?(pStringList.toString(i_st,"|",true)):(null)));
			i_st.rewind();
			String i_artist;
			if (i_st.countTokens()>1)
			{
				while (i_st.hasMoreTokens())
				{
					i_artist = i_st.nextToken();
					// A member that is the album artist or one of its members is skipped; every
					// other member gets a "(Featured In)" group under its own name.
					if ((pMusic_Artist.artistEquals(getMediaLibrary(),i_artist,i_albumArtist_name))||(i_albumArtist_names.contains(i_artist))) continue;
					updateAlbumAndArtist(i_doc,"(Featured In)",i_artist,null);
				}
			}
			else
			{
				// artist name starts with the album artist, the next word is taken as separator
				int i_len = i_albumArtist_name.length();
				// Example: album artist "Alpha" and artist "Alpha with Beta". The first five
				// characters match without regard to case, index 5 is a space and the next space
				// is at 10, so the separator is "with". With "Alpha Beta" there is no second
				// space, indexOf returns -1, and nothing is split.
				if (i_artist_name.regionMatches(true,0,i_albumArtist_name,0,i_len)&&(i_artist_name.length()>i_len)&&(i_artist_name.charAt(i_len)==' '))
				{
					int i_pos = i_artist_name.indexOf(' ',i_len+1);
					if (i_pos>(i_len+1))
					{
						String i_sep = i_artist_name.substring(i_len,i_pos).trim();
						if (pString.isValid(i_sep))
						{
							i_st = new pStringTokenizer(i_artist_name,i_sep,true).safe();
							updateAlbumAndArtist(i_doc,"(Various Albums)",i_artist_name,((i_st.countTokens()>1)?(pStringList.toString(i_st,"|",true)):(null)));
							i_st.rewind();
							if (i_st.countTokens()>1)
							{
								while (i_st.hasMoreTokens())
								{
									i_artist = i_st.nextToken();
									if ((pMusic_Artist.artistEquals(getMediaLibrary(),i_artist,i_albumArtist_name))||(i_albumArtist_names.contains(i_artist))) continue;
									updateAlbumAndArtist(i_doc,"(Featured In)",i_artist,null);
								}
							}
						}
					}
				}
			}
		}
		// Runs whatever the branches above did: sides of a versus name, other than the album
		// artist and its members, get "(Featured In)" groups.
		i_st = new pStringTokenizer(i_artist_name,ARTIST_NAME_SEPARATORS_VS,true).safe();
		if (i_st.countTokens()>1)
		{
			String i_artist;
			while (i_st.hasMoreTokens())
			{
				i_artist = i_st.nextToken();
				if ((pMusic_Artist.artistEquals(getMediaLibrary(),i_artist,i_albumArtist_name))||(i_albumArtist_names.contains(i_artist))) continue;
				updateAlbumAndArtist(i_doc,"(Featured In)",i_artist,null);
			}
		}

		String i_remixers_name = i_doc.getParent().getProperty(i_doc.getID(),"metadata.remixer");
		if (pString.isValid(i_remixers_name))
		{
			// Remixers are stored as a list separated by "|", and each one goes through the same
			// skip rule.
			i_st = new pStringTokenizer(i_remixers_name,'|',true).safe();
			String i_artist;
			while (i_st.hasMoreTokens())
			{
				i_artist = i_st.nextToken();
				if ((pMusic_Artist.artistEquals(getMediaLibrary(),i_artist,i_albumArtist_name))||(i_albumArtist_names.contains(i_artist))) continue;
				updateAlbumAndArtist(i_doc,"(Featured In)",i_artist,null);
			}
		}
	}

	private void removedMediaDocument(pMediaLibrary.pMediaDocument p_value)
	{
		pMusic_Album i_album;
		// Takes the document out of every album in the list; remove handles albums that become
		// empty and renumbers the rest.
		for (Object element:getList().getObjectList())
		{
			i_album = (element instanceof pMusic_Album)?((pMusic_Album)element):(null);
			if (i_album==null) continue;
			remove(p_value,i_album);
		}
	}

	private void remove(pMediaLibrary.pMediaDocument i_doc,pMusic_Album i_album)
	{
		if (i_album==null) return;
		// Nothing changes when the document was not in this album.
		if (!i_album.removeElement(i_doc)) return;
		// An album left empty is passed to remove together with the document's runnable media
		// library and is not renumbered.
		if (i_album.size()==0) {remove(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(i_doc),i_album);return;}
		if ((!pMediaLibrary.FILTER_ALBUM_NOT_FEATURED_IN.accept(i_album))||(!pMediaLibrary.FILTER_ALBUM_NOT_UNKNOWN.accept(i_album))||(!pMediaLibrary.FILTER_ALBUM_NOT_VARIOUS_ALBUMS.accept(i_album))) return;
		// Real albums renumber their remaining members from 1 in value order, so removing the
		// second of three songs makes the third one "02".
		int i_n = 1;
		for (Object i_obj:i_album.values())
		{
			if (!(i_obj instanceof pMediaLibrary.pMediaDocument)) continue;
			i_doc = (pMediaLibrary.pMediaDocument)i_obj;
			// Pads numbers below 10 with one zero: 7 becomes "07" and 12 stays "12".
			i_doc.setProperty("metadata.track.library",new StringBuilder((i_n<10)?("0"):("")).append(i_n).toString());
			i_n++;
		}
	}

	/**
	 * Builds a default group key from the album name and album artist, then files the document
	 * under it.
	 */
	private void updateAlbumAndArtist(pMediaLibrary.pMediaDocument i_doc,String i_album_name,String i_albumArtist_name,String p_members) {updateAlbumAndArtist(i_doc,new pMediaLibrary.pGroupKey_Default(getMediaLibrary(),i_album_name,i_albumArtist_name),p_members);}
	private void updateAlbumAndArtist(pMediaLibrary.pMediaDocument i_doc,pMediaLibrary.pGroupKey i_key,String p_members)
	{
		pMusic_Album i_album;

		// Takes the album for this key from getRecycled when it returns one. Otherwise a new group
		// is made, and it joins the list only further down.
		i_album = (pMusic_Album)getRecycled(i_key,null,i_doc);
		boolean i_album_new = false;
		if (i_album==null)
		{
			i_album_new = true;
			i_album = (pMusic_Album)newGroup(i_key,null);
		}
		// A song already in the album is neither added again nor renumbered, but its members are
		// still set.
		if (!i_album.contains(i_doc))
		{
			i_album.addElement(i_doc);
			if (pMediaLibrary.FILTER_ALBUM_NOT_FEATURED_IN.accept(i_album)&&pMediaLibrary.FILTER_ALBUM_NOT_UNKNOWN.accept(i_album)&&pMediaLibrary.FILTER_ALBUM_NOT_VARIOUS_ALBUMS.accept(i_album))
			{
				// The new size is the song's position, so the third song added gets "03".
				int i_n = i_album.size();
				i_doc.setProperty("metadata.track.library",new StringBuilder((i_n<10)?("0"):("")).append(i_n).toString());
			}
			pHandler_ObjectImages.copyImages(i_doc,i_album);
			getMedias().updated(i_album);
		}
		// A new album gets its members before it is added and its creation is reported. An
		// existing album has its members overwritten, possibly with null, and then fires updated.
		if (i_album_new)
		{
			i_album.setProperty("metadata.members",p_members);
			add(i_album,null,false);
			pMediaLibrary.pMediaDocument.reportCreatedObject(i_doc,i_album);
		}
		else
		{
			i_album.setProperty("metadata.members",p_members);
			i_album.updated();
		}
	}
}
