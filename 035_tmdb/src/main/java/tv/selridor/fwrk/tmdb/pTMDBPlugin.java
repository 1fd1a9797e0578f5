/*
 * Registers TMDB-backed metadata resolvers for movies and people, and resolves a media library
 * object to a Movie or Person record. lookupMovie gathers the title, year, preferred languages and
 * search hints. findMovie then tries a fixed sequence of searches (IMDb id, title variants,
 * alternative titles, split titles), working through findMovieVariant, findMovieByTitle and
 * searchMovie until one returns a record. Hits, misses stored as pObject.NULL and failures are
 * cached on the library object under pTMDBApi.pMovie or pTMDBApi.pPerson. Static helpers write and
 * parse the tmdb: image URI strings.
 */
package tv.selridor.fwrk.tmdb;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.pMediaLibrary$pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary$pMediaLibrary_Object;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMediaUtil$METADATA_TYPE;
import tv.selridor.fwrk.net.pAPIClient$pException;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.util.pHasNameUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;

public class pTMDBPlugin extends pBasePlugin
{
	static final String errorTag = "tmdb:error";

	/**
	 * Alternative title sources that findMovie tries, in this order, after the plain title
	 * variants find nothing.
	 */
	private static final String[] titleKeys = new String[]{"metadata.title.alt","metadata.title.sort","metadata.title.group"};
	/**
	 * Lazily created singleton, set only inside the synchronized getDefaultInstance.
	 */
	private static pTMDBPlugin instance;

	/**
	 * Pattern and replacement pairs read two at a time: each newline becomes <br> followed by a
	 * newline.
	 */
	static Object[] newlineReplacements = new Object[]{Pattern.compile("\n"),"<br>\n"};
	/**
	 * Same pair layout, applied in order by cleanTitle: every non-alphabetic character becomes a
	 * space, then runs of spaces collapse to one.
	 */
	private static Object[] nonAlphaReplacements = new Object[]{Pattern.compile("[^\\p{Alpha}]")," ",Pattern.compile(" +")," "};

	/**
	 * Private, so the single instance comes from getDefaultInstance; each addResource call
	 * registers one resolver, action or provider under its resource id.
	 */
	private pTMDBPlugin()
	{
		super();

		// general resolvers
		addResource(new BackdropImageValue(this,"resolve.image.uri",String.class));
		addResource(new PosterImageValue(this,"resolve.thumbnail.async.metadata.backdrop.uris",String.class));
		addResource(new ProfileImageValue(this,"resolve.thumbnail.async.metadata.poster.uris",String.class));
		addResource(new StillImageValue(this,"resolve.thumbnail.async.metadata.image.uris",String.class));

		addResource(new ParseTmdbKey(this,"metadata.dimension",String.class));
		addResource(new TmdbKeyString(this,"metadata.lang",String.class));

		// lookup actors for this movie
		addResource(new BackdropSizeList(this,"metadata.actors",null));
		// MediaStringBase pairs a resource id with a movie JSON key; description and
		// description.long both read overview.
		addResource(new MediaStringBase("metadata.adult","adult"));
		addResource(new ProfileSizeList(this,"metadata.author",null));
		addResource(new RawIdValue(this,"metadata.backdrop.uris",null));
		addResource(new JsonNameList("metadata.countries","production_countries"));
		addResource(new MediaStringBase("metadata.description","overview"));
		addResource(new MediaStringBase("metadata.description.long","overview"));
		addResource(new PosterSizeList(this,"metadata.directors",null));
		addResource(new JsonNameList("metadata.genre","genres"));
		addResource(new TmdbPrefixedValue(this,"metadata.ids","id"));
		addResource(new TmdbPrefixedValueList(this,"metadata.recommended.ids","recommendations"));
		addResource(new MediaStringBase("metadata.imdb.id","imdb_id"));
		addResource(new PosterUrisProperty(this,"metadata.poster.uris",null));
		addResource(new RatingProperty(this,"metadata.rating","vote_average"));
		addResource(new MediaStringBase("metadata.release.date","release_date"));
		addResource(new SiteUrisProperty(this,"metadata.site.uris","homepage"));
		addResource(new JsonNameList("metadata.studios","production_companies"));
		addResource(new MediaStringBase("metadata.tagline","tagline"));
		addResource(new TagsProperty(this,"metadata.tags","keywords"));
		addResource(new MediaStringBase("metadata.title","title"));
		addResource(new MediaStringBase("metadata.title.org","original_title"));
		addResource(new MediaStringBase("metadata.tmdb.id","id"));
		addResource(new TrailerUrisProperty(this,"metadata.trailer.uris",null));
		addResource(new CurrentTrailerUrisProperty(this,"current.metadata.trailer.uris",null));
		addResource(new YearProvider(this,"metadata.year","release_date"));
		addResource(new TitleProvider(this,"async.metadata.tv.content.rating","releases"));
		addResource(new RuntimeProvider(this,"async.metadata.length","runtime"));
		addResource(new TitleYearStringProvider(this,Movie.class));

		// resolvers getting specific person properties
		addResource(new ActorStringBase("metadata.birth.date","birthday"));
		addResource(new ActorStringBase("metadata.death.date","deathday"));
		addResource(new ActorStringBase("async.metadata.description","biography"));
		addResource(new CleanedTextProvider(this,"async.metadata.description.html","biography"));
		addResource(new TmdbPrefixedId(this,"async.metadata.ids","id"));
		addResource(new PluginMappedId(this,"async.metadata.image.uris",null));
		addResource(new ActorStringBase("async.metadata.imdb.id","imdb_id"));
		addResource(new CommaPrefixedUtf8(this,"async.metadata.site.uris","homepage"));
		addResource(new ActorStringBase("async.metadata.tmdb.id","id"));

		// media library actions
		addResource(new ClearMediaKeys(this,"clear.temp.data",pMediaLibrary$pMediaLibrary_Object.class));
		// These ids come from the METADATA_TYPE enum, so they follow whatever async ids that enum
		// defines.
		addResource(new ActorStringBase(pMediaUtil$METADATA_TYPE.ACTOR.getAsyncID(),"name"));
		addResource(new AlsoKnownAsList(this,pMediaUtil$METADATA_TYPE.ALIASES.getAsyncID(),"foo"));

		// media library http interface
		addResource(new PropertyObjectProvider(this,"pMediaLibraryHTTPViewer.object.provider.server.getproperties",Object.class));
		addResource(new ConfiguredObjectProvider(this,"pMediaLibraryHTTPViewer.object.provider.server.setproperties",Object.class));
	}

	/**
	 * Returns the cached result when one exists, otherwise searches and caches the outcome. The
	 * cache slot holds a Movie, pObject.NULL for a known miss, or the exception from an earlier
	 * failure, which is thrown again instead of searching a second time.
	 */
	static Movie lookupMovie(pMediaLibrary$pMediaLibrary_Object mediaObj) throws pAPIClient$pException
	{
		try
		{
			Object stored = mediaObj.getValue("pTMDBApi.pMovie");
			if (stored instanceof Movie) return (Movie)stored;
			if (stored==pObject.NULL) return null;
			if (stored instanceof pAPIClient$pException) throw (pAPIClient$pException)stored;

			// The group title is preferred; the plain title is the fallback when no valid group
			// title exists.
			String title = pStringProviders.getDefaultInstance("metadata.title.group",false).toString(mediaObj);
			if (!pString.isValid(title)) title = pStringProviders.getDefaultInstance("metadata.title",false).toString(mediaObj);

			if (!pString.isValid(title))
			{
				// With no usable title a search is pointless, so the miss is cached and later
				// calls return null at once.
				mediaObj.putValue("pTMDBApi.pMovie",pObject.NULL);
				return null;
			}

			String yearStr = pStringProviders.getDefaultInstance("metadata.year",false).toString(mediaObj);
			// A year that does not parse to a positive number makes searchMovie skip the
			// year-filtered query.
			int year = pIntegerUtil.parseInteger(yearStr,10,0);
			String[] langs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(mediaObj);
			HashMap map = new HashMap();
			// These object values, together with genre and directors below, go into map as hints
			// for the title-only searches.
			String[] objectKeys = new String[]{"metadata.length"};
			for (String key: objectKeys)
			{
				Object value = pObjectProviders.getDefaultInstance(key).toObject(mediaObj);
				if (value!=null) map.put(key,value);
			}

			String genres = pStringProviders.getDefaultInstance("metadata.genre",false).toString(mediaObj);
			// Only documents have a file, so only they can fall back to a genre derived from the
			// file.
			if (!pString.isValid(genres) && mediaObj instanceof pMediaLibrary$pMediaDocument)
			{
				genres = pMovies_Media.getDefaultGenre(((pMediaLibrary$pMediaDocument) mediaObj).getFile());
			}
			if (pString.isValid(genres)) map.put("metadata.genre",genres);
			String directors = pMediaUtil$METADATA_TYPE.DIRECTORS.getProvider().toString(mediaObj);
			if (pString.isValid(directors)) map.put("metadata.directors",directors);
			// Each preferred language is tried in order; a miss in one language is not cached, so
			// the next language still gets its turn.
			for (String lang: langs)
			{
				Movie rec = findMovie(mediaObj,title,year,lang,langs,map);
				if (rec!=null) return rec;
			}
			String mainLang = pMediaUtil.getMainISOLanguage(mediaObj);
			boolean wasPreferred=false;
			for (String lang: langs)
			{
				if (lang.equalsIgnoreCase(mainLang))
				{
					wasPreferred = true;
					break;
				}
			}
			// If the main language was already among the preferred ones it has been searched, so a
			// miss is cached without a second identical search.
			if (wasPreferred)
			{
				mediaObj.putValue("pTMDBApi.pMovie",pObject.NULL);
				return null;
			}
			Movie rec = findMovie(mediaObj,title,year,mainLang,langs,map);
			mediaObj.putValue("pTMDBApi.pMovie",rec==null?pObject.NULL:rec);
			return rec;
		} catch (pAPIClient$pException e)
		{
			throw e;
		} catch (Exception ex)
		{
			// Non-API failures are wrapped and cached, so later calls throw the wrapper without
			// searching again.
			mediaObj.putValue("pTMDBApi.pMovie",new pAPIClient$pException(ex));
			throw ex;
		}
	}

	/**
	 * Applies nonAlphaReplacements in order. Java's \p{Alpha} matches only ASCII letters, so
	 * Spider-Man: Far becomes Spider Man Far, and Amélie becomes Am lie.
	 */
	private static String cleanTitle(String title)
	{
		String newTitle = title;
		for (int i=0,l=nonAlphaReplacements.length;i<l;i+=2)
		{
			Pattern pattern = (Pattern) nonAlphaReplacements[i];
			Matcher m = pattern.matcher(newTitle);
			newTitle = m.replaceAll((String) nonAlphaReplacements[i+1]);
		}
		return newTitle;
	}

	/**
	 * Stores the hit in the same cache slot lookupMovie reads, and returns it so callers can
	 * return in one step.
	 */
	private static Movie cacheMovie(pMediaLibrary$pMediaLibrary_Object mediaObj, Movie rec)
	{
		mediaObj.putValue("pTMDBApi.pMovie",rec);
		return rec;
	}

	/**
	 * Tries searches from most to least specific and returns the first hit, already cached.
	 * Returns null when every attempt fails, leaving it to lookupMovie to cache the miss. The
	 * order is: IMDb id, title variants, the titleKeys titles (raw, then cleaned), then splitting
	 * the title at a single colon, a single dash or a single opening parenthesis.
	 */
	private static Movie findMovie(pMediaLibrary$pMediaLibrary_Object mediaObj, String title, int year, String lang, String[] langs, HashMap map) throws pAPIClient$pException
	{
		String imdb = pStringProviders.getDefaultInstance("metadata.imdb.id",false).toString(mediaObj);
		Movie rec;
		if (pString.isValid(imdb))
		{
			rec = TmdbClient.getInstance(langs).getMovieByIMDBID2(title,title,imdb,null,lang);
			if (rec!=null) return cacheMovie(mediaObj,rec);
		}

		// findMovieVariant caches its own hits through findMovieByTitle, so its result is returned
		// without another cacheMovie call.
		rec = findMovieVariant(mediaObj,title,year,lang,langs,map);
		if (rec!=null) return rec;
		String firstTry;
		for (String key: titleKeys)
		{
			if (pString.isValid(firstTry = pStringProviders.getDefaultInstance(key,false).toString(mediaObj)))
			{
				rec = searchMovie(title,firstTry,year,lang,langs,map);
				if (rec!=null) return cacheMovie(mediaObj,rec);
				rec = searchMovie(title,cleanTitle(firstTry),year,lang,langs,map);
				if (rec!=null) return cacheMovie(mediaObj,rec);
			}
		}
		int ix;
		// Only one colon with text on both sides qualifies. For Alien: Covenant, Alien is stored
		// as the collection hint, then variants of Covenant are searched, then Alien- Covenant.
		if ((ix = title.indexOf(':'))>0 && title.indexOf(':',ix+1)<0 && pString.isValid(title,0,ix) && pString.isValid(title,ix+1,title.length()))
		{
			if (map!=null) map.put("collection",pStringUtil.trim(title,0,ix));
			rec = findMovieVariant(mediaObj,pStringUtil.trim(title,ix+1,title.length()),year,lang,langs,map);
			if (rec!=null) return rec;
			rec = findMovieVariant(mediaObj,title.replace(':','-'),year,lang,langs,map);
			if (rec!=null) return rec;
		}
		// Checked against the original title, so a title that went through the colon branch still
		// needs a single dash of its own. For Alpha - Beta, variants of Beta are searched first,
		// then the collection part Alpha.
		if ((ix = title.indexOf('-'))>0 && title.indexOf('-',ix+1)<0 && pString.isValid(title,0,ix) && pString.isValid(title,ix+1,title.length()))
		{
			if (map!=null) map.put("collection",pStringUtil.trim(title,0,ix));
			rec = findMovieVariant(mediaObj,pStringUtil.trim(title,ix+1,title.length()),year,lang,langs,map);
			if (rec!=null) return rec;
			rec = findMovieVariant(mediaObj,pString.valueOf(map.get("collection"),null),year,lang,langs,map);
			if (rec!=null) return rec;
		}
		if ((ix = title.indexOf('('))>0 && title.indexOf('(',ix+1)<0
				&& pString.isValid(title,0,ix) && pString.isValid(title,ix+1,title.length()))
		{
			int left = pStringUtil.trimStart(title,ix+1,title.length());
			int right = pStringUtil.trimEnd(title,ix+1,title.length());
			// The parenthesised part must be non-empty and end with a closing parenthesis. For
			// Alpha (Beta), Beta becomes alternative_title and the text before the parenthesis,
			// Alpha, is searched.
			if (right-left>1 && title.charAt(right-1)==')')
			{
				if (map!=null) map.put("alternative_title",title.substring(left,right-1));
				rec = findMovieVariant(mediaObj,title.substring(pStringUtil.trimStart(title,0,ix),pStringUtil.trimEnd(title,0,ix)),year,lang,langs,map);
				if (rec!=null) return rec;
			}
		}
		return null;
	}

	/**
	 * Searches the title as given, then with The prepended unless it already starts with The. If
	 * the title ends in - Part 1 through - Part 4, it also searches with that 9-character suffix
	 * removed and trimmed, so Saga - Part 2 also tries Saga.
	 */
	private static Movie findMovieVariant(pMediaLibrary$pMediaLibrary_Object mediaObj, String title, int year, String lang, String[] langs, HashMap map) throws pAPIClient$pException
	{
		Movie rec = findMovieByTitle(mediaObj,title,year,lang,langs,map);
		if (rec!=null) return rec;
		if (!pString.startsWithIgnoreCase(title,"The "))
		{
			rec = findMovieByTitle(mediaObj,"The "+title,year,lang,langs,map);
			if (rec!=null) return rec;
		}
		if (pString.endsWithIgnoreCase(title," - Part 1"))
		{
			rec = findMovieByTitle(mediaObj,pStringUtil.trim(title,0,title.length()-9),year,lang,langs,map);
			if (rec!=null) return rec;
		}
		if (pString.endsWithIgnoreCase(title," - Part 2"))
		{
			rec = findMovieByTitle(mediaObj,pStringUtil.trim(title,0,title.length()-9),year,lang,langs,map);
			if (rec!=null) return rec;
		}
		if (pString.endsWithIgnoreCase(title," - Part 3"))
		{
			rec = findMovieByTitle(mediaObj,pStringUtil.trim(title,0,title.length()-9),year,lang,langs,map);
			if (rec!=null) return rec;
		}
		if (pString.endsWithIgnoreCase(title," - Part 4"))
		{
			rec = findMovieByTitle(mediaObj,pStringUtil.trim(title,0,title.length()-9),year,lang,langs,map);
			if (rec!=null) return rec;
		}
		return null;
	}

	/**
	 * Searches the raw title, then the cleanTitle form, caching the first hit on the library
	 * object.
	 */
	private static Movie findMovieByTitle(pMediaLibrary$pMediaLibrary_Object mediaObj, String title, int year, String lang, String[] langs, HashMap map) throws pAPIClient$pException
	{
		Movie rec = searchMovie(title,title,year,lang,langs,map);
		if (rec!=null) return cacheMovie(mediaObj,rec);
		title = cleanTitle(title);
		rec = searchMovie(title,title,year,lang,langs,map);
		if (rec!=null) return cacheMovie(mediaObj,rec);
		return null;
	}

	/**
	 * With a positive year, the title-and-year query runs first and the title-only query is the
	 * fallback. Only the title-only query receives the map hints.
	 */
	private static Movie searchMovie(String title, String alternativeTitle, int year, String lang, String[] langs, HashMap map) throws pAPIClient$pException
	{
		TmdbClient client = TmdbClient.getInstance(langs);
		if (year<=0) return client.getMovieByTitle2(title,alternativeTitle,null,lang,map);
		Movie rec = client.getMovieByTitleAndYear2(title,alternativeTitle,year,null,lang);
		if (rec!=null) return rec;
		return client.getMovieByTitle2(title,alternativeTitle,null,lang,map);
	}

	/**
	 * Same cache protocol as lookupMovie, under pTMDBApi.pPerson. The search passes the names from
	 * the actor's object list alongside the actor name.
	 */
	static tv.selridor.fwrk.tmdb.Person lookupPerson(pMovies_Actor actor) throws pAPIClient$pException
	{
		try
		{
			Object stored = actor.getValue("pTMDBApi.pPerson");
			if (stored instanceof tv.selridor.fwrk.tmdb.Person) return (tv.selridor.fwrk.tmdb.Person)stored;
			if (stored==pObject.NULL) return null;
			if (stored instanceof pAPIClient$pException) throw (pAPIClient$pException)stored;

			String name = pStringProviders.getDefaultInstance("metadata.actor",false).toString(actor);
			if (!pString.isValid(name))
			{
				actor.putValue("pTMDBApi.pPerson",pObject.NULL);
				return null;
			}

			String[] langs = pLocaleUtil.getDefaultInstance().getPreferredLanguages(actor);
			TmdbClient client = TmdbClient.getInstance(langs);
			tv.selridor.fwrk.tmdb.Person rec = client.getPersonByName2(name,pHasNameUtil.getNames(actor.getObjectList()),null,true);
			actor.putValue("pTMDBApi.pPerson",rec==null?pObject.NULL:rec);
			return rec;
		} catch (pAPIClient$pException e)
		{
			throw e;
		} catch (Exception ex)
		{
			actor.putValue("pTMDBApi.pPerson",new pAPIClient$pException(ex));
			throw ex;
		}
	}

	/**
	 * Manual check: looks up a movie by name with the default preferred languages and prints each
	 * registered default string provider's parent id with its test output. Errors are printed, not
	 * thrown.
	 */
	public void testMovie(String name)
	{
		try
		{
			String[] langs = pLocaleUtil.DEFAULT_LANGS_PREFERRED;
			TmdbClient client = TmdbClient.getInstance(langs);
			Movie rec = client.getMovieByTitle2(name,(String)null,(String)null,(String)null,null);
			for (Object val: getResources())
				if (val instanceof pStringProviders$pDefaultStringProvider)
				{
					pStringProviders$pDefaultStringProvider sp = (pStringProviders$pDefaultStringProvider) val;
					System.out.print(sp.getParentID());
					System.out.print(": ");
					System.out.println(sp.test(rec));
				}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as testMovie, but for a person looked up by name.
	 */
	public void testActor(String name)
	{
		try
		{
			String[] langs = pLocaleUtil.DEFAULT_LANGS_PREFERRED;
			TmdbClient client = TmdbClient.getInstance(langs);
			tv.selridor.fwrk.tmdb.Person rec = client.getPersonByName2(name,(List)null,(String)null,false);
			for (Object val: getResources())
				if (val instanceof pStringProviders$pDefaultStringProvider)
				{
					pStringProviders$pDefaultStringProvider sp = (pStringProviders$pDefaultStringProvider) val;
					System.out.print(sp.getParentID());
					System.out.print(": ");
					System.out.println(sp.test(rec));
				}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized pTMDBPlugin getDefaultInstance()
	{
		if (instance == null)
			instance = new pTMDBPlugin();
		return instance;
	}

	// builds a comma-prefixed list of "tmdb:" image uris with optional dimension and language
	static String formatImageUris(List images)
	{
		// Entries are joined with commas and one extra comma is prepended. For example, paths
		// /a.jpg and /b.jpg with no dimension or language give ,tmdb:/a.jpg,tmdb:/b.jpg. Null
		// images and invalid paths are skipped, and if nothing is left the result is null.
		StringBuilder sb = new StringBuilder();
		for (TmdbImage image: (List<TmdbImage>)images)
		{
			if (image==null) continue;
			String path = image.getPath();
			Dimension dimension = image.getDimension();
			String language = image.getLanguage();
			String uri = pString.isValid(path)
					? "tmdb:"+path+(dimension!=null?" dim:"+pDimensionUtil.toString(dimension):"")+(language!=null?" "+language:"")
					: null;
			if (uri!=null)
			{
				if (sb.length()>0) sb.append(",");
				sb.append(uri);
			}
		}
		if (sb.length()>0)
		{
			sb.insert(0,",");
			return sb.toString();
		}
		return null;
	}

	/**
	 * Returns the text between tmdb: and the first space, so tmdb:/a.jpg dim:... gives /a.jpg.
	 * Strings without the prefix give null.
	 */
	static String parseImageId(String uri)
	{
		if (uri.startsWith("tmdb:"))
		{
			int ix = uri.indexOf(' ');
			return uri.substring(5,ix>0?ix:uri.length());
		}
		return null;
	}

	/**
	 * Parses the text after dim: up to the next space, or to the end of the string, with
	 * pDimensionUtil. Needs the tmdb: prefix.
	 */
	static Dimension parseImageDimension(String uri)
	{
		int ix;
		if (uri.startsWith("tmdb:") && (ix = uri.indexOf(" dim:"))>0)
		{
			int end = uri.indexOf(' ',ix+5);
			if (end>0) return pDimensionUtil.parse(uri.substring(ix+5,end));
			return pDimensionUtil.parse(uri.substring(ix+5,uri.length()));
		}
		return null;
	}

	/**
	 * 10 is the length of the iso639-1: marker including its leading space. The language runs from
	 * there to the next space or to the end of the string.
	 */
	static String parseImageLanguage(String uri)
	{
		int ix;
		if (uri.startsWith("tmdb:") && (ix = uri.indexOf(" iso639-1:"))>0)
		{
			int end = uri.indexOf(' ',ix+10);
			if (end>0) return uri.substring(ix+10,end);
			return uri.substring(ix+10,uri.length());
		}
		return null;
	}
}
