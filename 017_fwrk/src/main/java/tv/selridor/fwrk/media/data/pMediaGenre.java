/*
 * Maps free-text genre labels to canonical genre names and offers matching rules for specific
 * genres. At class load the GENRES table becomes a lowercase alias-to-canonical map plus, per
 * canonical name, regex patterns for labels padded with non-letters. getGenre resolves a label
 * through both, and equals compares labels by their resolved names. getInstance returns the
 * matcher registered for a name, and GENRE_ANIME is the only one registered.
 */
package tv.selridor.fwrk.media.data;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;

public class pMediaGenre {
	
	
	/**
	 * Each row gives the canonical name first, followed by its aliases, and every entry of a row
	 * resolves to that first name. The static block reads it once at class load, so changing the
	 * array later does not affect lookups.
	 */
	public static String [][] GENRES = {
		
		new String [] { "Action" },
		new String [] { "Adventure" },
		new String [] { "Action & Adventure" },
		new String [] { "Animation" },
		new String [] { "Anime" },
		new String [] { "Children", "Kids" },
		new String [] { "Comedy", "Comedie" },
		new String [] { "Crime", "Policier" },
		new String [] { "Documentary", "Documentaire" },
		new String [] { "Drama", "Drame" },
		new String [] { "Family", "Famille" },
		new String [] { "Fantasy", "Fantastic", "Fantastique" },
		new String [] { "Gore" },
		new String [] { "History", "Histoire" },
		new String [] { "Horror", "Horreur" },
		new String [] { "Manga" },
		new String [] { "Music", "Musique" },
		new String [] { "Musical", "Comedie Musicale" },
		new String [] { "Mystery" },
		new String [] { "Romance", "RomCom", "Romantic Comedy" },
		new String [] { "Science Fiction", "Science-Fiction", "Science_Fiction", "ScienceFiction", "SciFi" },
		new String [] { "Sci-Fi & Fantasy" },
		new String [] { "Thriller" },
		new String [] { "TV Movie" },
		new String [] { "War" },
		new String [] { "Western" },
		
	};
	
	
	/**
	 * Matches when any genre is Anime, or is Animation and some country matches Japan or some
	 * language matches Japanese according to pLocaleUtil and the preferred languages. The field
	 * comes before the static block in the source, so it is already set when that block registers
	 * it under "Anime".
	 */
	public static pMediaGenre GENRE_ANIME = new pMediaGenre() {
		
		@Override
		public boolean matches (List<String> p_genres, List<String> p_countries, List<String> p_langs, List<String> p_preferred_langs) {
			if (p_genres != null) {
				for (String i_g : p_genres) {
					if (pMediaGenre.equals(i_g, "Anime"))
						return true;
					else if (pMediaGenre.equals(i_g, "Animation")) {
						if (p_countries != null) {
							for (String i_c : p_countries) {
								if (pLocaleUtil.countryMatch(i_c, Locale.JAPAN, p_preferred_langs))
									return true;
							}
						}
						if (p_langs != null) {
							for (String i_lang : p_langs) {
								if (pLocaleUtil.languageMatch(i_lang, Locale.JAPANESE, p_preferred_langs))
									return true;
							}
						}
					}
				}
				return false;
			} else return false;
		}
		
		// Same test as the List overload, with the preferred languages passed as an array.
		@Override
		public boolean matches (List<String> p_genres, List<String> p_countries, List<String> p_langs, String [] p_preferred_langs) {
			if (p_genres != null) {
				for (String i_g : p_genres) {
					if (pMediaGenre.equals(i_g, "Anime"))
						return true;
					else if (pMediaGenre.equals(i_g, "Animation")) {
						if (p_countries != null) {
							for (String i_c : p_countries) {
								if (pLocaleUtil.countryMatch(i_c, Locale.JAPAN, p_preferred_langs))
									return true;
							}
						}
						if (p_langs != null) {
							for (String i_lang : p_langs) {
								if (pLocaleUtil.languageMatch(i_lang, Locale.JAPANESE, p_preferred_langs))
									return true;
							}
						}
					}
				}
				return false;
			} else return false;
		}
		
	};
	
	
	// [OBJECT] ===========================================================================================================================
	
	
	private static HashMap<String, String> m_data = new HashMap<String, String> ();
	/**
	 * Keyed by canonical name, holding one pattern per entry of that row.
	 */
	private static HashMap<String, Pattern[]> m_data_patterns = new HashMap<String, Pattern[]> ();
	/**
	 * Genre names that have their own matcher; all other names have none.
	 */
	private static HashMap<String, pMediaGenre> m_data_genres = new HashMap<String, pMediaGenre> ();
	static {
		
		pBaseStringBuilder i_sb;
		Pattern [] i_patterns;
		// For the row Comedy, Comedie this maps comedy and comedie to Comedy and compiles
		// ^[^\p{Alpha}]*Comedy[^\p{Alpha}]*$ and the same pattern for Comedie, both
		// case-insensitive.
		for (int i = 0; i < GENRES.length; ++i) {
			for (String i_genre : GENRES[i])
				m_data.put(i_genre.toLowerCase(), GENRES[i][0]);
			i_sb = new pBaseStringBuilder();
			i_patterns = new Pattern [GENRES[i].length];
			for (int j = 0; j < GENRES[i].length; ++j)
				i_patterns[j] = Pattern.compile(pBaseStringBuilder.append(i_sb, "^[^\\p{Alpha}]*", GENRES[i][j], "[^\\p{Alpha}]*$"), Pattern.CASE_INSENSITIVE);
			m_data_patterns.put(GENRES[i][0], i_patterns);
		}
		
		m_data_genres.put("Anime", GENRE_ANIME);
		
	}
	
	
	// [METHODS] ========================================================================================================
	
	
	private pMediaGenre () { }
	
	
	/**
	 * Base instances match nothing; only subclasses such as GENRE_ANIME override these.
	 */
	public boolean matches (List<String> p_genres, List<String> p_countries, List<String> p_langs, List<String> p_preferred_langs) { return false; }
	public boolean matches (List<String> p_genres, List<String> p_countries, List<String> p_langs, String [] p_preferred_langs) { return false; }
	
	
	/**
	 * Tries an exact lookup ignoring case first. If that fails and the lowered label starts with a
	 * letter a to z, it returns null. Otherwise it looks for a contained alias and accepts it only
	 * when a pattern of that alias's genre matches the whole label. "[Drama]" misses the map,
	 * starts with '[', contains drama and matches, giving Drama, while "Drama film" gives null.
	 */
	public static String getGenre (String p_str) {
		if (!pString.isValid(p_str))
			return null;
		String i_lstr = p_str.toLowerCase();
		String i_genre;
		if ((i_genre = m_data.get(i_lstr)) != null)
			return i_genre;
		else if (('a' <= i_lstr.charAt(0)) && (i_lstr.charAt(0) <= 'z'))
			return null;
		else {
			// Look for a known genre surrounded by non-alphabetic characters only
			Pattern [] i_patterns;
			for (String i_gr : m_data.keySet()) {
				if (i_lstr.contains(i_gr)) {
					// Every pattern of the found genre is tried, not only the one built from the
					// contained alias.
					i_patterns = m_data_patterns.get(m_data.get(i_gr));
					for (Pattern i_pattern : i_patterns) {
						if (i_pattern.matcher(i_lstr).matches())
							return m_data.get(i_gr);
					}
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Returns true when p_a resolves to a canonical name that fastEquals finds equal to p_b's, as
	 * for Comedie and comedy. Otherwise it compares the raw strings ignoring case, so an unknown
	 * label still equals itself.
	 */
	public static boolean equals (String p_a, String p_b) {
		String i_a = getGenre(p_a);
		String i_b = getGenre(p_b);
		if (i_a != null && pString.fastEquals(i_a, i_b))
			return true;
		else return pString.equalsIgnoreCase(p_a, p_b);
	}
	
	
	/**
	 * The label is resolved first, so " Anime " also returns GENRE_ANIME; labels that resolve to
	 * another genre, or to none, give null.
	 */
	public static pMediaGenre getInstance (String p_name) {
		p_name = pMediaGenre.getGenre(p_name);
		return ((p_name != null) ? m_data_genres.get(p_name) : null);
	}
	
	
}
