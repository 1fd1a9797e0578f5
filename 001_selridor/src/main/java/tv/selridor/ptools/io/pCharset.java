package tv.selridor.ptools.io;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import tv.selridor.ptools.lang.util.pThrowableUtil;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pHashMapUtil;

/**
 * Static class with public static functions for obtaining encoding
 * data from character set names.
 */
public class pCharset
{

	/** Prefix for trace messages. */
	public static final String TRACE_PREFIX = "Charset";
	
	/** Map containing different names for the same encoding. */
	private static pHashMapUtil.pConcurrentBidiMap<String, String> m_ionames;

	/** Map containing descriptions of the encodings. */
	private static HashMap<String, String> m_descriptions;
	
	/** Table containing list of languages and categories for encodings. */
	private static String[] m_languages = new String[]{
		"Arabic,Iran,Persian",
		"Cyrillic,Russian,Baltic,Ukraine,Ukrainian,Latvia,Estonia",
		"Chinese,China",
		"Greek",
		"Hebrew",
		"Latin,Croatian,France,French,Germany,Italy,Finland,Portuguese,Roman,Sweden,Denmark,Ireland,Nordic,Iceland,Icelandic",
		"Japanese,JIS",
		"Korean",
		"Urdu/Pakistan,Urdu,Pakistan",
		"Thai",
		"Turkish",
		"Vietnamese",
		"UTF,UCS"
	};

	/** Constructor is declared private so the class cannot be instantiated. */
	private pCharset()
	{
	}

	/**
	 * Load the encoding table into memory.
	 */
	private static synchronized void loadTables()
	{
		// The tables are built once, on first use. The method is synchronized so that concurrent
		// first callers do not both build them. A non-null m_descriptions marks the tables as
		// loaded.
		if (m_descriptions == null) {
			m_ionames = new pHashMapUtil.pConcurrentBidiMap<String, String>();
			m_descriptions = new HashMap<String, String>();
			URL url = pCharset.class.getResource("encodings.properties");
			List<String> i_lines = null;
			try {
				// If reading fails, the failure is only traced. The maps then stay empty, so every
				// lookup returns null and getLanguage returns "Other".
				i_lines = pUnix.readTextFile(url);
			}
			catch (Exception ex) {
				pThrowableUtil.trace(TRACE_PREFIX, "Failed to load encoding descriptions", ex);
			}
			if (i_lines != null) {
				// The resource holds records of three lines each: name, Java I/O name,
				// description. A trailing group of fewer than three lines is ignored. For example,
				// 7 lines give records at 0 and 3, and line 6 is dropped.
				for (int i = 0; (i+2) < i_lines.size(); i += 3) {
					// The key is trimmed and lowercased. The I/O name value keeps its case.
					String i_name = i_lines.get(i).trim().toLowerCase();
					m_ionames.put(i_name, i_lines.get(i+1).trim());
					m_descriptions.put(i_name, i_lines.get(i+2).trim());
				}
			}
		}
	}
	
	/**
	 * Provide a description of a character set with given name.
	 * @param p_name Name of the character set. This can be a name used within
	 * Java I/O or some other commonly used name for the character set.
	 * @return Description of the character set or <code>null</code> if not found.
	 */
	public final static String getDescription(String p_name)
	{
		Object i_rioname;
		String i_result = null;
	
		loadTables();

		// p_name must not be null. The lowercased name is first tried as a key; failing that, the
		// name as given is tried as an I/O name mapped back to its key.
		i_result = m_descriptions.get(p_name.toLowerCase());
		if (i_result != null) {
			return i_result;
		}

		i_rioname = m_ionames.getKey(p_name);
		if (i_rioname != null) {
			i_result = m_descriptions.get(i_rioname);
		}
		if (i_result != null) {
			return i_result;
		}

		return null;
	}

	/**
	 * Provide an alternate name for a character set with given alias name.
	 * @param p_name Alias name of the character set. This can be a name used within
	 * Java I/O or some other commonly used name for the character set.
	 * @return Alternate name of the character set or <code>null</code> if not found.
	 */
	public final static String getAlternateName(String p_name)
	{
		Object i_ioname;
	
		loadTables();

		// Forward lookup from the lowercased alias key to its stored I/O name.
		i_ioname = m_ionames.get(p_name.toLowerCase());
		if (i_ioname != null) {
			return (String)i_ioname;
		}

		return null;
	}

	/**
	 * Determine the language category of a character set from its description.
	 * @param p_name Name of the character set.
	 * @return Language category or "Other" if none matches.
	 */
	public static String getLanguage(String p_name)
	{
		String i_description;

		i_description = getDescription(p_name);
		if (i_description != null) {
			// Rows are tested in table order and the first match wins. The first token of the row
			// is returned as the category. Matching is a case-sensitive substring test, so a
			// description containing "Russian" yields "Cyrillic".
			for (int i = 0; i < m_languages.length; i++) {
				StringTokenizer i_st = new StringTokenizer(m_languages[i], ",");
				String i_lang;
				boolean i_match;
				
				i_lang = i_st.nextToken();
				i_match = (i_description.indexOf(i_lang) >= 0);
				while ((!i_match) && (i_st.hasMoreTokens())) {
					String i_language;
					i_language = i_st.nextToken();
					i_match = (i_description.indexOf(i_language) >= 0);
				}
				if (i_match) {
					return i_lang;
				}
				// This check runs inside the loop, after the first row that fails to match. The
				// prefix is cut from the local description, and later rows are matched against the
				// remainder. If the word after "Variant of " is a known I/O name, the language of
				// its base charset is returned.
				if (i_description.startsWith("Variant of ")) {
					int i_pos;
					i_description = i_description.substring("Variant of ".length());
					i_pos = i_description.indexOf(" ");
					if (i_pos > 0) {
						Object i_rioname;
						i_rioname = m_ionames.getKey(i_description.substring(0, i_pos).toLowerCase());
						if (i_rioname != null) {
							return getLanguage((String)i_rioname);
						}
					}
				}
			}
			return "Other";
		}
		else {
			return "Other";
		}
	}

}
