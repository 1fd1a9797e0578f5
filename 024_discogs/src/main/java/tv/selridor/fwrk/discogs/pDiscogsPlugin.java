/*
 * Registers the Discogs metadata providers on a lazily created singleton plugin and maps library
 * artists to Discogs artists. resolveArtist caches its outcome on the artist under
 * "pDiscogsApi.pArtist": a DiscogsArtist for a match, pObject.NULL for a miss, or the Throwable
 * for a failure. Any of these ends later calls early. The search runs in two stages, each on its
 * own daemon thread joined for at most five minutes. The first stage uses the artist name and
 * album titles. The second uses song/album pairs from various-artists albums and runs only when
 * the first finds nothing.
 */
package tv.selridor.fwrk.discogs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingUtil.pRunnable;

/**
 * <p>The Discogs plug-in provides methods for metadata extraction from
 *   the Discogs.com web API.</p>
 */
public class pDiscogsPlugin extends pBasePlugin
{
	private static pDiscogsPlugin instance;

	static
	{
		Pattern.compile("http://api.discogs.com");
	}

	private pDiscogsPlugin()
	{
		super();
		// Each provider is added under the name passed as its second argument; the field-based
		// ones also receive the JSON field they read.
		this.addResource(new DiscogsImageUriProvider(this, "resolve.image.uri", String.class));
		this.addResource(new StreamImageUriProvider(this, "stream.image.uri", String.class));
		this.addResource(new DiscogsThumbUrlProvider(this, "resolve.thumbnail.async.metadata.image.uris", String.class));
		this.addResource(new JsonFieldStringProvider("metadata.artist", "name"));
		this.addResource(new ArtistNamesField(this, "metadata.groups", "groups"));
		this.addResource(new GenreNamesField(this, "metadata.members", "members"));
		this.addResource(new ArtistAliasProvider(this, "metadata.aliases", "namevariations"));
		this.addResource(new ArtistProfileTextProvider(this, "metadata.description", "profile"));
		this.addResource(new ArtistProfileHtmlProvider(this, "metadata.description.html", "profile"));
		this.addResource(new ArtistIdProvider(this, "async.metadata.ids", pMusic_Artist.class));
		this.addResource(new ImageUrisMetadata(this, "metadata.image.uris", null));
		this.addResource(new JsonFieldStringProvider("metadata.realname", "realname"));
		this.addResource(new SiteUrisMetadata(this, "metadata.site.uris", null));
		this.addResource(new ClearTempDataProvider(this, "clear.temp.data", pMusic_Artist.class));
		this.addResource(new GetPropertiesProvider(this, "pMediaLibraryHTTPViewer.object.provider.server.getproperties", Object.class));
		this.addResource(new SetPropertiesProvider(this, "pMediaLibraryHTTPViewer.object.provider.server.setproperties", Object.class));
	}

	static DiscogsArtist resolveArtist(pMusic_Artist artist)
	{
		// A previous miss or failure returns null without a new search. Any other cached value,
		// including none, starts a fresh lookup.
		Object obj = artist.getValue("pDiscogsApi.pArtist");
		if (obj instanceof DiscogsArtist) return (DiscogsArtist) obj;
		if (obj instanceof Throwable || obj == pObject.NULL) return null;

		try
		{
			String name = artist.getDisplayName();
			// These two names return null without caching anything.
			if (name.equalsIgnoreCase("(Unknown)")) return null;
			if (name.equalsIgnoreCase("Various Artists")) return null;

			DiscogsApiClient owner = DiscogsApiClient.getInstance();
			Object[] objects = artist.getObjectList();
			List albums = new ArrayList(objects.length);
			// Album names written as "<artist> / <title>" are also added with the prefix removed.
			// For artist "Foo" and album "Foo / Bar", both "Foo / Bar" and " Bar" are added.
			String albumPrefix = artist.getDisplayName() + " /";
			for (int i = 0; i < objects.length; i++)
			{
				// Only the artist's own albums count here: not featured-in, not unknown and not
				// various-artists.
				if (pMediaLibrary.FILTER_ALBUM_NOT_FEATURED_IN.accept(objects[i])
					&& pMediaLibrary.FILTER_ALBUM_NOT_UNKNOWN.accept(objects[i])
					&& pMediaLibrary.FILTER_ALBUM_NOT_VARIOUS_ALBUMS.accept(objects[i]))
				{
					if (objects[i] instanceof pMusic_Album)
					{
						pMusic_Album album = (pMusic_Album) objects[i];
						String albumName = album.getName();
						albums.add(albumName);
						if (pString.startsWithIgnoreCase(albumName, albumPrefix))
						{
							albumName = albumName.substring(albumPrefix.length());
							if (pString.isValid(albumName)) albums.add(albumName);
						}
					}
				}
			}

			// Holds only the contents of the first featured-in album, or null if there is none.
			Object[] featuredObjects = getFeaturedAlbumObjects(artist);

			pRunnable run = new FullSearchRunnable(owner, new Object[] { owner, name, albums, featuredObjects, null });
			Thread runThread = new Thread(run);
			runThread.setName("DiscogsApi " + runThread.getName());
			// Marked daemon so that a hung search does not keep the JVM running.
			runThread.setDaemon(true);
			runThread.start();
			// Join for max 5 minutes.
			runThread.join(5 * 60 * 1000L);
			// After a timeout the thread keeps running. The exception thrown here is caught below
			// and cached, so later calls return null at once.
			if (runThread.isAlive())
			{
				throw new Exception("Timeout");
			}

			// The worker's Throwable is rethrown so the catch below logs it and caches it on the
			// artist.
			if (run.getData()[3] instanceof Throwable)
			{
				throw (Throwable) run.getData()[3];
			}

			DiscogsArtist candidate = (DiscogsArtist) run.getData()[3];
			if (candidate == null)
			{
				// The fallback runs only if various-artists albums supplied at least one
				// title/album pair.
				List songs = collectSongTitles(artist);
				if (songs.size() > 0)
				{
					String label = artist.getDisplayName();
					run = new SearchRunnable(owner, new Object[] { owner, label, songs, null });
					runThread = new Thread(run);
					runThread.setName("DiscogsApi " + runThread.getName());
					runThread.setDaemon(true);
					runThread.start();
					// Join for max 5 minutes.
					runThread.join(5 * 60 * 1000L);
					if (runThread.isAlive())
					{
						throw new Exception("Timeout");
					}

					if (run.getData()[3] instanceof Throwable)
					{
						throw (Throwable) run.getData()[3];
					}
					else
					{
						candidate = (DiscogsArtist) run.getData()[3];
					}
				}
			}

			// A miss is cached as pObject.NULL so it is not searched again.
			artist.putValue("pDiscogsApi.pArtist", (candidate != null) ? (Object) candidate : (Object) pObject.NULL);
			return candidate;
		}
		catch (Throwable t)
		{
			if (pStaticTraceImpl.isErrorEnabled())
			{
				pStaticTraceImpl.error("DiscogsPlugin", "Failed...", t);
			}

			// The cached Throwable blocks further lookups until ClearTempDataProvider overwrites
			// it.
			artist.putValue("pDiscogsApi.pArtist", t);
			return null;
		}
	}

	private static Object[] getFeaturedAlbumObjects(pMusic_Artist artist)
	{
		Object[] objects = artist.getObjectList();
		// Returns at the first featured-in album; any later ones are ignored.
		for (int i = 0; i < objects.length; i++)
		{
			if (pMediaLibrary.FILTER_ALBUM_FEATURED_IN.accept(objects[i]))
			{
				if (objects[i] instanceof pMusic_Album)
				{
					return ((pMusic_Album) objects[i]).getObjectList();
				}
			}
		}

		return null;
	}

	private static List collectSongTitles(pMusic_Artist artist)
	{
		Object[] objects = artist.getObjectList();
		List songs = new ArrayList(objects.length);
		for (int i = 0; i < objects.length; i++)
		{
			// The negated last filter keeps only various-artists albums, the reverse of the album
			// filter in resolveArtist.
			if (pMediaLibrary.FILTER_ALBUM_NOT_FEATURED_IN.accept(objects[i])
				&& pMediaLibrary.FILTER_ALBUM_NOT_UNKNOWN.accept(objects[i])
				&& !pMediaLibrary.FILTER_ALBUM_NOT_VARIOUS_ALBUMS.accept(objects[i]))
			{
				if (objects[i] instanceof pMusic_Album)
				{
					pMusic_Album album = (pMusic_Album) objects[i];
					Object[] albumSongs = album.getObjectList();
					for (int j = 0; j < albumSongs.length; j++)
					{
						if (albumSongs[j] instanceof pMusic_Song)
						{
							String title = pStringProviders.getDefaultInstance("metadata.title", false).toString(albumSongs[j]);
							String albumName = pStringProviders.getDefaultInstance("metadata.album", false).toString(albumSongs[j]);
							// Title and album are added as a pair and only when both are valid, so
							// the list always alternates title, album. For example, ["Song A",
							// "Hits 1", "Song B", "Hits 2"].
							if (pString.isValid(title) && pString.isValid(albumName))
							{
								songs.add(title);
								songs.add(albumName);
							}
						}
					}
				}
			}
		}

		return songs;
	}

	/**
	 * Synchronized, so concurrent first calls create only one plugin.
	 */
	public static synchronized pDiscogsPlugin getDefaultInstance()
	{
		if (instance == null) instance = new pDiscogsPlugin();
		return instance;
	}

	static Object getCachedArtistValue(pMusic_Artist artist)
	{
		// Raw cached value: a DiscogsArtist, a Throwable, pObject.NULL, whatever
		// ClearTempDataProvider wrote, or nothing before the first lookup.
		return artist.getValue("pDiscogsApi.pArtist");
	}
}
