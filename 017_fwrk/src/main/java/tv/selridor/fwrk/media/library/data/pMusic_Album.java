/*
 * Represents one music album as a group of song documents, keyed by album name and album artist.
 * The static block runs once, when the class loads. It registers providers that let generic code
 * get the album's thumbnail, sort strings, year, name and title. Most of these values come from
 * the album's first member that yields a non-null string. The constructor copies the key into the
 * album's metadata, getComparableStringIDs names the fields used for comparison, and toPlaylist
 * plays the songs in disc-then-track order.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Map;

import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pObjectProviders;

public class pMusic_Album extends pMediaLibrary.pMediaDocumentGroup
{
	/**
	 * Returned by getComparableStringIDs: the title and album fields, each with its sort variant.
	 */
	public static final pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS_MUSIC_ALBUM = new pMediaUtil.METADATA_TYPE[]{pMediaUtil.METADATA_TYPE.TITLE,pMediaUtil.METADATA_TYPE.TITLE_SORT,pMediaUtil.METADATA_TYPE.ALBUM,pMediaUtil.METADATA_TYPE.ALBUM_SORT};

	/**
	 * Sorts songs by disc and then by track, both ascending. It stays empty until the static block
	 * below fills it, and toPlaylist uses it for any album that is not a single song.
	 */
	public static final pComparator COMPARATOR_ASCENDING = new pComparator();
	static
	{
		// Albums get their thumbnail file through the inherited provider for groups with children.
		pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMusic_Album.class,DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN);

		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.DISC.getComparator(true));
		COMPARATOR_ASCENDING.add(pMediaUtil.METADATA_TYPE.TRACK.getComparator(true));

		String i_name;
		// For each of these keys, an album reports the first non-null string that its member
		// documents give for the same key. For example, the album sort name comes from the first
		// song that has one. The result is null when no member has a value.
		for (String element:new String[]{"metadata.album.sort","metadata.albumArtist.sort","metadata.year"})
		{
			i_name = element;
			pStringProviders.getDefaultInstance(i_name,false).addStringProvider(pMusic_Album.class,new pStringProviders.pStringProvider<pMusic_Album>()
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMusic_Album p_object)
				{
					String i_result;
					for (Object i_object:p_object.values())
					{
						i_result = p_parent.toString(i_object);
						if (i_result==null) continue;
						return i_result;
					}
					return null;
				}
			});
		}
		// A second year provider for albums, which hands the lookup to getYear.
		pStringProviders.getDefaultInstance("metadata.year",false).addStringProvider(pMusic_Album.class,new pStringProviders.pStringProvider<pMusic_Album>()
		{
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMusic_Album p_object)
			{
				return p_object.getYear();
			}
		});

		pStringProviders.getDefaultInstance("properties.name",false).addStringProvider(pMusic_Album.class,new pStringProviders.pStringProvider<pMusic_Album>()
		{
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMusic_Album p_object)
			{
				// Builds a two-line HTML label, with the name over the additional name. A null
				// additional name is appended as the text "null".
				return new StringBuilder("<html>").append(p_object.getName()).append("<br>").append(p_object.getAdditionalName()).append("</html>").toString();
			}
		});
		pStringProviders.getDefaultInstance("properties.title",false).addStringProvider(pMusic_Album.class,new pStringProviders.pStringProvider<pMusic_Album>()
		{
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMusic_Album p_object)
			{
				return p_object.getName();
			}
		});
	}

	/**
	 * Accepts only pMusic_Album objects whose name is not one of the three placeholder names under
	 * which pMusic_Albums collects songs. A null name counts as a real album.
	 */
	public static final pFilter FILTER_REAL_ALBUM = new pFilter()
	{
		@Override
		public boolean accept(Object p_object)
		{
			if (!(p_object instanceof pMusic_Album)) return false;
			String i_name = ((pMusic_Album)p_object).getName();
			if ((i_name!=null)&&(i_name.equals("(Various Albums)"))) return false;
			if ((i_name!=null)&&(i_name.equals(pMediaLibraryConstants.ALBUM_NAME_UNKNOWN))) return false;
			if ((i_name!=null)&&(i_name.equals("(Featured In)"))) return false;
			return true;
		}
	};

	/**
	 * The key's name and additional name become the album's "metadata.album" and
	 * "metadata.artist", so metadata lookups on the album itself find them.
	 */
	public pMusic_Album(pMediaLibrary.pMediaDocumentGroupList p_list,pMediaLibrary.pMediaDocumentList p_docs,pMediaLibrary.pGroupKey p_key,String p_id)
	{
		super(p_list,p_docs,p_key,p_id);

		getMetaData().putValue("metadata.album",p_key.getName());
		getMetaData().putValue("metadata.artist",p_key.getAdditionalName());
	}

	/**
	 * True only when all three library album filters accept this album.
	 */
	public boolean isMainContainer() {return ((pMediaLibrary.FILTER_ALBUM_NOT_FEATURED_IN.accept(this))&&(pMediaLibrary.FILTER_ALBUM_NOT_UNKNOWN.accept(this))&&(pMediaLibrary.FILTER_ALBUM_NOT_VARIOUS_ALBUMS.accept(this)));}
	public String getType() {return "Album";}

	/**
	 * Goes through the members in value order and returns the first non-null year string. It
	 * returns null for an empty album or when no member has a year.
	 */
	public String getYear()
	{
		String i_result;
		for (Object i_object:values())
		{
			i_result = pStringProviders.getDefaultInstance("metadata.year",false).toString(i_object);
			if (i_result==null) continue;
			return i_result;
		}
		return null;
	}

	public boolean userCanRemove() {return true;}
	/**
	 * A one-song album plays that document directly. Any other size, including zero, builds a
	 * file-list playlist sorted by disc and then by track.
	 */
	public pPlaylist toPlaylist(Map<String,Object> p_options)
	{
		if (size()==1) return new pSingleDocumentPlaylist(elementAt(0));
		return new pPlaylistFileListDocument(getObjectList(COMPARATOR_ASCENDING));
	}

	public boolean albumEquals(String p_a,String p_b) {return albumEquals(getMediaLibrary(),p_a,p_b);}
	public pMediaUtil.METADATA_TYPE[] getComparableStringIDs() {return COMPARABLE_STRING_IDS_MUSIC_ALBUM;}

	/**
	 * Compares without regard to case only when a library is given and that library ignores case;
	 * otherwise the match must be exact. p_a must not be null on either path.
	 */
	public static boolean albumEquals(pMediaLibrary p_library,String p_a,String p_b)
	{
		return ((p_library!=null)&&(p_library.ignoreCase()))?(p_a.equalsIgnoreCase(p_b)):(p_a.equals(p_b));
	}
	/**
	 * Applies the same case rule to the range p_astart..p_aend of p_a and the range
	 * p_bstart..p_bend of p_b.
	 */
	public static boolean albumEquals(pMediaLibrary p_library,String p_a,int p_astart,int p_aend,String p_b,int p_bstart,int p_bend)
	{
		return ((p_library!=null)&&(p_library.ignoreCase()))?(pString.equalsIgnoreCase(p_a,p_astart,p_aend,p_b,p_bstart,p_bend)):(pCharSequenceUtil.equals(p_a,p_astart,p_aend,p_b,p_bstart,p_bend));
	}

	/**
	 * Builds the key under which each song is grouped into its own album: the library album name
	 * plus the library album artist. Each value goes through pString.valueOf with null as the
	 * fallback.
	 */
	public static pMediaLibrary.pGroupKey getMusicAlbumGroupKey(pMusic_Song p_media)
	{
		return new pMediaLibrary.pGroupKey_Default(p_media.getMediaLibrary(),pString.valueOf(p_media.getValue("metadata.library.album"),null),pString.valueOf(p_media.getValue("metadata.library.albumArtist"),null));
	}
}
