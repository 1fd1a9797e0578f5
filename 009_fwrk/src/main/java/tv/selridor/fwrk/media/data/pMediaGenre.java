/*
 * Normalises free-text genre names to one canonical English name and compares genres through it.
 * The alias table is loaded once into a lowercase alias-to-canonical map and per-genre regex
 * patterns; getGenre tries the exact lookup first and the patterns only for names led by a
 * non-letter. Instances serve only as genre-specific matchers, and GENRE_ANIME is the only one
 * registered, checking genre, country and language lists.
 */
package tv.selridor.fwrk.media.data;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pString;

public class pMediaGenre
{
	/**
	 * The first entry of each row is the canonical name and the rest are aliases; the maps are
	 * built from the array once at class load, so later edits to it are not picked up.
	 */
	public static String GENRES[][] = {
		{"Action"},
		{"Adventure"},
		{"Action & Adventure"},
		{"Animation"},
		{"Anime"},
		{"Children", "Kids"},
		{"Comedy", "Comedie"},
		{"Crime", "Policier"},
		{"Documentary", "Documentaire"},
		{"Drama", "Drame"},
		{"Family", "Famille"},
		{"Fantasy", "Fantastic", "Fantastique"},
		{"Gore"},
		{"History", "Histoire"},
		{"Horror", "Horreur"},
		{"Manga"},
		{"Music", "Musique"},
		{"Musical", "Comedie Musicale"},
		{"Mystery"},
		{"Romance", "RomCom", "Romantic Comedy"},
		{"Science Fiction", "Science-Fiction", "Science_Fiction", "ScienceFiction", "SciFi"},
		{"Sci-Fi & Fantasy"},
		{"Thriller"},
		{"TV Movie"},
		{"War"},
		{"Western"}
	};

	/**
	 * Matches when any genre equals Anime through equals, so aliases and case differences count
	 * too.
	 */
	public static pMediaGenre GENRE_ANIME = new pMediaGenre ()
	{
		@Override
		public boolean matches (List<String> p_genres, List<String> p_countries, List<String> p_langs, List<String> p_preferred_langs)
		{
			if (p_genres == null)
				return false;
			for (String i_g : p_genres)
			{
				if (!equals(i_g, "Anime"))
				{
					// Animation counts as anime only when it is Japanese by country or language
					if (equals(i_g, "Animation"))
					{
						if (p_countries != null)
						{
							for (String i_c : p_countries)
							{
								if (pLocaleUtil.countryMatch(i_c, Locale.JAPAN, p_preferred_langs))
									return true;
							}
						}
						if (p_langs != null)
						{
							for (String i_lang : p_langs)
							{
								if (pLocaleUtil.languageMatch(i_lang, Locale.JAPANESE, p_preferred_langs))
									return true;
							}
						}
					}
					continue;
				}
				return true;
			}
			return false;
		}
		@Override
		public boolean matches (List<String> p_genres, List<String> p_countries, List<String> p_langs, String[] p_preferred_langs)
		{
			if (p_genres == null)
				return false;
			for (String i_g : p_genres)
			{
				if (!equals(i_g, "Anime"))
				{
					if (equals(i_g, "Animation"))
					{
						if (p_countries != null)
						{
							for (String i_c : p_countries)
							{
								if (pLocaleUtil.countryMatch(i_c, Locale.JAPAN, p_preferred_langs))
									return true;
							}
						}
						if (p_langs != null)
						{
							for (String i_lang : p_langs)
							{
								if (pLocaleUtil.languageMatch(i_lang, Locale.JAPANESE, p_preferred_langs))
									return true;
							}
						}
					}
					continue;
				}
				return true;
			}
			return false;
		}
	}
	;

	private static HashMap<String, String> m_data = new HashMap<>();
	private static HashMap<String, Pattern[]> m_data_patterns = new HashMap<>();
	private static HashMap<String, pMediaGenre> m_data_genres = new HashMap<>();

	/**
	 * Must stay below the three map fields, since static initialisers run in textual order and the
	 * maps would still be null otherwise.
	 */
	static
	{
		for (int i = 0; i < GENRES.length; i++)
		{
			for (String i_genre : GENRES[i])
				m_data.put(i_genre.toLowerCase(), GENRES[i][0]);
			Pattern i_patterns[] = new Pattern[GENRES[i].length];
			for (int j = 0; j < GENRES[i].length; j++)
			{
				// Example: the Drama row yields patterns accepting "[drama]" or " Drame " with
				// only non-letters around the name, but rejecting "dramatic".
				i_patterns[j] = Pattern.compile("^[^\\p{Alpha}]*" + GENRES[i][j] + "[^\\p{Alpha}]*$", Pattern.CASE_INSENSITIVE);
			}
			m_data_patterns.put(GENRES[i][0], i_patterns);
		}
		m_data_genres.put("Anime", GENRE_ANIME);
	}

	private pMediaGenre ()
	{
	}

	public boolean matches (List<String> p_genres, List<String> p_countries, List<String> p_langs, List<String> p_preferred_langs)
	{
		return false;
	}

	public boolean matches (List<String> p_genres, List<String> p_countries, List<String> p_langs, String p_preferred_langs[])
	{
		return false;
	}

	public static String getGenre (String p_str)
	{
		if (!pString.isValid(p_str))
			return null;
		String i_lstr = p_str.toLowerCase();
		String i_genre = m_data.get(i_lstr);
		if (i_genre != null)
			return i_genre;
		// An unknown name starting with a lowercase ASCII letter stops here; others go on, e.g. "
		// drama!" contains the key drama, matches a Drama pattern and gives Drama.
		if ('a' <= i_lstr.charAt(0) && i_lstr.charAt(0) <= 'z')
			return null;
		// Names wrapped in non-letter characters are matched against the genre patterns
		for (String i_gr : m_data.keySet())
		{
			if (i_lstr.contains(i_gr))
			{
				for (Pattern i_pattern : m_data_patterns.get(m_data.get(i_gr)))
				{
					if (i_pattern.matcher(i_lstr).matches())
						return m_data.get(i_gr);
				}
			}
		}
		return null;
	}

	public static boolean equals (String p_a, String p_b)
	{
		String i_a = getGenre(p_a);
		String i_b = getGenre(p_b);
		if (i_a != null && pString.equals(i_a, i_b))
			return true;
		// Names with the same canonical genre are equal, e.g. Kids and Children; otherwise raw
		// strings are compared ignoring case, so two unknown names can still match.
		return pString.equalsIgnoreCase(p_a, p_b);
	}

	public static pMediaGenre getInstance (String p_name)
	{
		p_name = getGenre(p_name);
		// Gives null for any name whose canonical genre has no matcher, which is every genre
		// except Anime.
		return p_name != null ? m_data_genres.get(p_name) : null;
	}
}
