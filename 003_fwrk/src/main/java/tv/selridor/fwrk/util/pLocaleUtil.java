package tv.selridor.fwrk.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObjectProviders;

public class pLocaleUtil {

	private static class pDefaultLang implements pLang {
		/**
		 * @uml.property name="m_display"
		 */
		private String m_display;
		/**
		 * @uml.property name="m_native"
		 */
		private String m_native;
		/**
		 * @uml.property name="m_iso"
		 */
		private String m_iso;
		/**
		 * @uml.property name="m_iso3"
		 */
		private String m_iso3;

		/**
		 * Holds fixed values for languages added on top of the JDK list; its display name does not
		 * change with the default locale.
		 */
		public pDefaultLang(final String p_display, final String p_native, final String p_iso, final String p_iso3) {
			super();
			this.m_display = p_display;
			this.m_native = p_native;
			this.m_iso = p_iso;
			this.m_iso3 = p_iso3;
		}

		@Override
		public String getDisplayName() {
			return this.m_display;
		}

		@Override
		public String getISO3Name() {
			return this.m_iso3;
		}

		@Override
		public String getISOName() {
			return this.m_iso;
		}

		@Override
		public String getNativeName() {
			return this.m_native;
		}

	}

	/**
	 * Values are read from the wrapped locale on each call, so display names follow the default
	 * locale at call time, and getNativeName names the language in itself. For Locale.ROOT the
	 * code and names are empty.
	 */
	private static class pDefaultLang_Locale implements pLang {

		/**
		 * @uml.property name="m_data_locale"
		 */
		private Locale m_data_locale;

		public pDefaultLang_Locale(final Locale p_locale) {
			this.m_data_locale = p_locale;
		}

		@Override
		public String getDisplayName() {
			return this.m_data_locale.getDisplayLanguage();
		}

		@Override
		public String getISO3Name() {
			return this.m_data_locale.getISO3Language();
		}

		@Override
		public String getISOName() {
			return this.m_data_locale.getLanguage();
		}

		@Override
		public String getNativeName() {
			return this.m_data_locale.getDisplayLanguage(this.m_data_locale);
		}

	}

	public interface pLang {

		pLang[] OBJECTS_EMPTY_ARRAY = new pLang[0];

		/**
		 * Retourne le nom de la langue formatté dans la locale par défaut
		 *
		 * @return Le nom affichable
		 */
		String getDisplayName();

		/**
		 * Retourne le code ISO3 de la langue
		 *
		 * @return La valeur dans la norme ISO 639-2
		 */
		String getISO3Name();

		/**
		 * Retourne le code ISO de la langue
		 *
		 * @return La valeur dans la norme ISO 639
		 */
		String getISOName();

		/**
		 * Retourne le nom formatté dans la langue elle-même
		 *
		 * @return Le nom natif affichable
		 */
		String getNativeName();
	}

	public static final String TRACE_PREFIX = "Locale";

	public static final Locale[] LOCALES_EMPTY_ARRAY = new Locale[0];

	/**
	 * @uml.property name="dEFAULT"
	 * @uml.associationEnd
	 */
	private static pLocaleUtil DEFAULT = new pLocaleUtil();

	public static final String[] DEFAULT_LANGS_PREFERRED = new String[] { "en" };

	public static final Comparator<Locale> COMPARATOR_LOCALE_BY_DISPLAY_LANGUAGE = new Comparator<Locale>() {

		@Override
		public int compare(final Locale o1, final Locale o2) {
			// Plain String.compareTo orders by char value, not by locale collation, so a name
			// starting with an accented letter sorts after every name starting with A to Z.
			return o1.getDisplayLanguage().compareTo(o2.getDisplayLanguage());
		}
	};

	public static final Comparator<pLang> COMPARATOR_LANG_BY_DISPLAY_LANGUAGE = new Comparator<pLang>() {

		@Override
		public int compare(final pLang o1, final pLang o2) {
			return o1.getDisplayName().compareTo(o2.getDisplayName());
		}
	};

	static {
		final pStringProviders.pMainStringProvider<Object> i_sp = pStringProviders.getDefaultInstance();
		i_sp.addStringProvider(Locale.class, new pStringProviders.pStringProvider<Locale>() {

			@Override
			public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
			        final Locale p_object) {
				// This is an identity test, so only the Locale.ROOT constant itself prints
				// "<Unknown>". Other locales print their display language and code, e.g. "French
				// (fr)".
				if (p_object == Locale.ROOT) {// Locale racine : pas de langue
					return "<Unknown>";
				}
				return pStringUtil.concat(p_object.getDisplayLanguage(), " (",
				        p_object.getLanguage(), ")");
			}
		});
	}

	/**
	 * @uml.property name="m_data_available_langs"
	 */
	private pLang[] m_data_available_langs;

	/**
	 * @uml.property name="m_data_available_langs_and_root"
	 */
	private pLang[] m_data_available_langs_and_root;

	/**
	 * Case-insensitive map from every alias to its entry list. A get with a start and an end looks
	 * up a substring range directly.
	 */
	private final pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<pStringList.pStringListImpl> LANG_VALUES = new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence<pStringList.pStringListImpl>();

	/**
	 * @uml.property name="m_data_others"
	 */
	private pLang[] m_data_others;

	private static final ThreadLocal<pSubString.pSubString_CompareIgnoreCase> m_data_substring = new ThreadLocal<pSubString.pSubString_CompareIgnoreCase>() {

		@Override
		protected pSubString.pSubString_CompareIgnoreCase initialValue() {
			return new pSubString.pSubString_CompareIgnoreCase("", 0, 0);
		}
	};

	/**
	 * This runs during class initialization, because DEFAULT is created before the comparators,
	 * DEFAULT_LANGS_PREFERRED, the static block and m_data_substring are assigned. It must not
	 * touch any of those, since they are still null at this point. All display names in the table
	 * come from the JVM default locale at this moment and are not refreshed if that locale changes
	 * later.
	 */
	private pLocaleUtil() {
		final Locale[] i_locales = Locale.getAvailableLocales();
		final pBaseStringBuilder i_bs = new pBaseStringBuilder();
		for (final Locale i_locale : i_locales) {
			//-- Ignore les locales sans code de langue
			if (pString.isValid(i_locale.getLanguage())) {
				String i_lang = "";
				try {
					i_lang = i_locale.getISO3Language();
				}
				catch (final Exception i_e) {
					// Pas de code ISO3 disponible
				}
				final pStringList.pStringListImpl i_list = new pStringList.pStringListImpl(
				        i_locale.getDisplayLanguage(), ',');
				// Element order matters: the language code must stay first and the ISO3 code
				// second, because getISOLanguage reads the first element and getISO3Language reads
				// index 1.
				i_list.add(i_locale.getLanguage());
				// Stays empty when the JDK has no three-letter code.
				i_list.add(i_lang);
				// With a country, "fr" and "CA" add "fr-ca", "fr (ca)" and the lowercased display
				// language followed by " (ca)".
				if (pString.isValid(i_locale.getCountry())) {
					i_list.add(pBaseStringBuilder.append(i_bs,
					        i_locale.getLanguage(), "-",
					        i_locale.getCountry().toLowerCase()));
					i_list.add(pBaseStringBuilder.append(i_bs,
					        i_locale.getLanguage(), " (",
					        i_locale.getCountry().toLowerCase(), ")"));
					i_list.add(pBaseStringBuilder.append(i_bs,
					        i_locale.getDisplayLanguage().toLowerCase(), " (",
					        i_locale.getCountry().toLowerCase(), ")"));
				}
				i_list.add(i_locale.getDisplayLanguage().toLowerCase());
				i_list.add(i_locale.getDisplayName().toLowerCase());
				addLocale(i_list, i_bs);
			}
		}
		this.m_data_others = new pLang[] {
		        new pDefaultLang("Kannada", "ಕನ್ನಡ", "kn", "kan"),
		        new pDefaultLang("Telugu", "తెలుగు", "te", "tel"),
		        new pDefaultLang("Tamil", "தமிழ்", "ta", "tam"),
		        new pDefaultLang("Malayalam", "മലയാളം", "ml", "mal"),
		        new pDefaultLang("Hindi", "हिन्दी", "hi","hin"),
		        new pDefaultLang("Nynorsk", "Nynorsk", "nn", "nno"),
		        new pDefaultLang("Bokmål", "Bokmål", "nb", "nob"),
		        new pDefaultLang("Filipino", "Wikang Filipino", "fil", "fil")
		        };
		// These fixed entries are registered after the JDK locales, so under any key they share
		// with a JDK entry they replace it in the table. getAvailableLanguages applies the
		// opposite precedence.
		for (final pLang i_lang : this.m_data_others) {
			addLocale(new pStringList.pStringListImpl(i_lang.getDisplayName(),
			        new String[] { i_lang.getISOName(), i_lang.getISO3Name(),
			                i_lang.getDisplayName().toLowerCase(),
			                i_lang.getNativeName() }, ','), i_bs);
		}
	}

	/**
	 * Registers the list under its ID and under every element it holds on entry. A later list that
	 * shares a key replaces the earlier one under that key. The three variants are appended after
	 * the keys are stored, so they are never map keys and are found only by the linear scan in
	 * canonicalizeOneWord. For the Kannada entry the first element is "kn", which adds "kn-kn",
	 * "kn/kn" and the ID followed by "(kn)".
	 */
	private void addLocale(final pStringList.pStringListImpl i_list,
	        final pBaseStringBuilder i_bs) {
		this.LANG_VALUES.put(i_list.getID(), i_list);
		final List<String> i_data = i_list.getData();
		final int i_len = i_data.size();
		// i_len is read before the variants are appended, so this loop covers only the original
		// elements.
		for (int i = 0 ; i < i_len ; i++) {
			this.LANG_VALUES.put(i_data.get(i), i_list);
		}
		//-- Variantes ajoutées pour le premier élément uniquement
		if (i_len > 0) {
			final String i_str = i_data.get(0);
			i_list.add(pBaseStringBuilder.append(i_bs, i_str, "-", i_str));
			i_list.add(pBaseStringBuilder.append(i_bs, i_str, "/", i_str));
			i_list.add(pBaseStringBuilder.append(i_bs, i_list.getID(), "(",
			        i_str, ")"));
		}
	}

	/**
	 * Canonise la valeur fournie en retrouvant le nom de la langue
	 * correspondante, si elle est reconnue.
	 *
	 * @param p_value
	 *        La valeur a canonniser
	 * @param p_default_locale
	 *        Indique la valeur de retour si l'élément n'a pu être canonisé. Si
	 *        la valeur est vraie, le nom de la langue construite à partir de la
	 *        valeur sera retourné, sinon la valeur 'null' sera retournée.
	 * @return Le nom de la langue si elle est trouvée
	 */
	private String canonicalizeOneWord(final String p_value,
	        final int p_start, final int p_end, final boolean p_default_locale) {
		// Fast path: an exact case-insensitive lookup of the range without building a substring.
		pStringList.pStringListImpl i_langs = this.LANG_VALUES.get(p_value,
		        p_start, p_end);
		if (i_langs != null) {
			return i_langs.getID();
		}
		//-- Recherche
		final pSubString.pSubString_CompareIgnoreCase i_sstring = m_data_substring.get();
		i_sstring.init(p_value, p_start, p_end);
		// The slow path walks every key, aliases included. The name returned is whichever key the
		// map yields first whose list contains the value, so it may be an alias rather than a list
		// ID. getISOLanguage looks the returned key up again and gets the list stored under that
		// key.
		for (final CharSequence i_lang : this.LANG_VALUES.keySet()) {
			//-- Ne semble jamais se produire => il y a un problème plus loin si c'est le cas
			i_langs = this.LANG_VALUES.get(i_lang);
			if (i_langs == null) {
				pStaticTraceImpl.warn(TRACE_PREFIX, "Lang not found: ", i_lang);
			}
			if (i_langs.contains(i_sstring)) {
				return i_lang.toString();
			}
		}
		// Unknown values still produce a string: the raw range becomes a Locale and its display
		// language is returned, which falls back to the code itself when the JDK has no name for
		// it.
		if (p_default_locale) {
			final Locale i_locale = new Locale(p_value.substring(p_start,
			        p_end));
			return i_locale.getDisplayLanguage();
		}
		else {
			return null;
		}
	}

	/**
	 * Reconfigure une chaine de caractere simple/compliquee en une version
	 * compatible entre les differentes plateformes
	 *
	 * @param p_value
	 *        La chaine de caractere a reconfigurer, simple ou sous la forme
	 *        {langue}/{autre} ou {langue}-{pays}.
	 * @return La langue identifiee, ou null si la valeur est invalide ou vaut
	 *         'none'.
	 */
	public String canonicalize(final String p_value, final int p_start,
	        final int p_end) {
		if (!pString.isValid(p_value, p_start, p_end)) {
			return null;
		}
		// Exactly two tokens are required, so "en-US-x" falls through to the whole-range branch.
		// '/' is tested before '-', so in "fr-ca/en" only "fr-ca" is looked up, and it matches the
		// alias built for that locale.
		if (pStringTrimTokenizer.countTokens(p_value, p_start, p_end, '/') == 2) {
			// i_data[0] is the tokenizer cursor and must start at p_start, while [1] and [2]
			// receive the token bounds. The second call continues from where the cursor stopped.
			final int[] i_data = new int[] { p_start, 0, 0 };
			pStringTrimTokenizer.nextSubstring(p_value, p_start, p_end, '/',
			        i_data);
			final int fs = i_data[1];
			final int fe = i_data[2];
			pStringTrimTokenizer.nextSubstring(p_value, p_start, p_end, '/',
			        i_data);
			final int ss = i_data[1];
			final int se = i_data[2];
			// In this overload null is returned only when both halves are "none"; "none/en" goes
			// on to canonicalize "none".
			if (pString.equalsIgnoreCase(p_value, fs, fe, "none")
			        && pString.equalsIgnoreCase(p_value, ss, se, "none")) {
				return null;
			}
			return canonicalizeOneWord(p_value, fs, fe, true);
		}
		else if (pStringTrimTokenizer.countTokens(p_value, p_start, p_end, '-') == 2) {
			final int[] i_data = new int[] { p_start, 0, 0 };
			pStringTrimTokenizer.nextSubstring(p_value, p_start, p_end, '-',
			        i_data);
			final int fs = i_data[1];
			final int fe = i_data[2];
			pStringTrimTokenizer.nextSubstring(p_value, p_start, p_end, '-',
			        i_data);
			final int ss = i_data[1];
			final int se = i_data[2];
			if (pString.equalsIgnoreCase(p_value, fs, fe, "none")
			        && pString.equalsIgnoreCase(p_value, ss, se, "none")) {
				return null;
			}
			return canonicalizeOneWord(p_value, fs, fe, true);
		}
		else {
			// A single word equal to "none" gets no special handling here and goes through the
			// normal lookup.
			return canonicalizeOneWord(p_value,
			        pStringUtil.trimStart(p_value, p_start, p_end),
			        pStringUtil.trimEnd(p_value, p_start, p_end), true);
		}
	}

	/**
	 * Reconfigure une chaine de caractere simple/compliquee en une version
	 * compatible entre les differentes plateformes
	 *
	 * @param p_value
	 *        La chaine de caractere a reconfigurer, simple ou sous la forme
	 *        {langue}/{autre} ou {langue}-{pays}.
	 * @return La langue identifiee, ou null si la valeur est invalide ou vaut
	 *         'none'.
	 */
	public String canonicalize(final String p_value) {
		if (!pString.isValid(p_value)) {
			return null;
		}
		if (pStringTrimTokenizer.countTokens(p_value, '/') == 2) {
			// new int[3] starts the cursor at 0, the beginning of the whole string.
			final int[] i_data = new int[3];
			pStringTrimTokenizer.nextSubstring(p_value, '/', i_data);
			final int fs = i_data[1];
			final int fe = i_data[2];
			// Unlike the ranged overload, the first half alone being "none" is enough to return
			// null, and the second token is never read.
			if (pString.equalsIgnoreCase(p_value, fs, fe, "none")) {
				return null;
			}
			return canonicalizeOneWord(p_value, fs, fe, true);
		}
		else if (pStringTrimTokenizer.countTokens(p_value, '-') == 2) {
			final int[] i_data = new int[3];
			pStringTrimTokenizer.nextSubstring(p_value, '-', i_data);
			final int fs = i_data[1];
			final int fe = i_data[2];
			if (pString.equalsIgnoreCase(p_value, fs, fe, "none")) {
				return null;
			}
			return canonicalizeOneWord(p_value, fs, fe, true);
		}
		else {
			return canonicalizeOneWord(p_value,
			        pStringUtil.trimStart(p_value, 0, p_value.length()),
			        pStringUtil.trimEnd(p_value, 0, p_value.length()), true);
		}
	}

	/**
	 * Splits the value the same way as canonicalize, but an unrecognised word yields null instead
	 * of a name built from a Locale.
	 */
	public String canonicalizeOrNull(final String p_value) {
		if (!pString.isValid(p_value)) {
			return null;
		}
		int c = pStringTrimTokenizer.countTokens(p_value, '/');
		if (c == 2) {
			final int[] i_data = new int[3];
			pStringTrimTokenizer.nextSubstring(p_value, '/', i_data);
			final int fs = i_data[1];
			final int fe = i_data[2];
			if (pString.equalsIgnoreCase(p_value, fs, fe, "none")) {
				return null;
			}
			return canonicalizeOneWord(p_value, fs, fe, false);
		}
		c = pStringTrimTokenizer.countTokens(p_value, '-');
		if (c == 2) {
			final int[] i_data = new int[3];
			pStringTrimTokenizer.nextSubstring(p_value, '-', i_data);
			final int fs = i_data[1];
			final int fe = i_data[2];
			if (pString.equalsIgnoreCase(p_value, fs, fe, "none")) {
				return null;
			}
			return canonicalizeOneWord(p_value, fs, fe, false);
		}
		else {
			return canonicalizeOneWord(p_value,
			        pStringUtil.trimStart(p_value, 0, p_value.length()),
			        pStringUtil.trimEnd(p_value, 0, p_value.length()), false);
		}
	}

	public String canonicalizeOrNull(final String p_value, final int p_start,
	        final int p_end) {
		if (!pString.isValid(p_value, p_start, p_end)) {
			return null;
		}
		int c = pStringTrimTokenizer.countTokens(p_value, p_start, p_end, '/');
		if (c == 2) {
			final int[] i_data = new int[] { p_start, 0, 0 };
			pStringTrimTokenizer.nextSubstring(p_value, p_start, p_end, '/',
			        i_data);
			final int fs = i_data[1];
			final int fe = i_data[2];
			if (pString.equalsIgnoreCase(p_value, fs, fe, "none")) {
				return null;
			}
			return canonicalizeOneWord(p_value, fs, fe, false);
		}
		c = pStringTrimTokenizer.countTokens(p_value, p_start, p_end, '-');
		if (c == 2) {
			final int[] i_data = new int[] { p_start, 0, 0 };
			pStringTrimTokenizer.nextSubstring(p_value, p_start, p_end, '-',
			        i_data);
			final int fs = i_data[1];
			final int fe = i_data[2];
			if (pString.equalsIgnoreCase(p_value, fs, fe, "none")) {
				return null;
			}
			return canonicalizeOneWord(p_value, fs, fe, false);
		}
		else {
			return canonicalizeOneWord(p_value,
			        pStringUtil.trimStart(p_value, p_start, p_end),
			        pStringUtil.trimEnd(p_value, p_start, p_end), false);
		}
	}

	/**
	 * Falls back to lowercased text rather than null when the value does not canonicalize or its
	 * canonical name is not a table key. Otherwise it returns the first element of the entry, e.g.
	 * "fr-ca" gives "fr".
	 */
	public String getISOLanguage(final String p_lang) {
		final String i_lang = canonicalize(p_lang);
		if (i_lang == null) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "No ISO language for: ",
				        p_lang);
			}
			return p_lang.toLowerCase();
		}
		final pStringList.pStringListImpl i_result = this.LANG_VALUES
		        .get(i_lang);
		if (i_result == null) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "No ISO language for: ",
				        p_lang, ", ", i_lang);
			}
			return i_lang.toLowerCase();
		}
		return i_result.firstElement();
	}

	public String getISOLanguage(final String p_lang, final int p_start,
	        final int p_end) {
		final String i_lang = canonicalize(p_lang, p_start, p_end);
		if (i_lang == null) {
			final String i_str = p_lang.substring(p_start, p_end);
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "No ISO language for: ",
				        i_str);
			}
			return i_str.toLowerCase();
		}
		final pStringList.pStringListImpl i_result = this.LANG_VALUES
		        .get(i_lang);
		if (i_result == null) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "No ISO language for: ",
				        p_lang.substring(p_start, p_end), ", ", i_lang);
			}
			return i_lang.toLowerCase();
		}
		return i_result.firstElement();
	}

	/**
	 * Retourne la valeur ISO6392 de la langue
	 *
	 * @param i_token
	 *        La chaine de caractère a traiter.
	 * @return La valeur issue de l'operation.
	 */
	public String getISO6392Language(final String i_token) {
		// Values that do not resolve to a table key give null. Index 1 holds the three-letter ISO
		// 639-2 code, e.g. "fra", and may be empty.
		final String i_lang = canonicalize(i_token);
		final pStringList.pStringListImpl i_result = (i_lang == null) ? null : this.LANG_VALUES.get(i_lang);
		return (i_result == null) ? null : i_result.elementAt(1);// 1 for iso3
	}

	public String getISO3Language(final String i_token) {
		final String i_lang = canonicalize(i_token);
		// Index 1 holds the ISO3 code because of the order set in the constructor, and it may be
		// empty. Values that do not resolve to a table key give null.
		final pStringList.pStringListImpl i_result = (i_lang == null) ? null : this.LANG_VALUES.get(i_lang);
		return (i_result == null) ? null : i_result.elementAt(1);// 1 for iso3
	}

	public String getISO3Language(final String i_token, final int p_start,
	        final int p_end) {
		final String i_lang = canonicalize(i_token, p_start, p_end);
		final pStringList.pStringListImpl i_result = (i_lang == null) ? null : this.LANG_VALUES.get(i_lang);
		return (i_result == null) ? null : i_result.elementAt(1);// 1 for iso3
	}

	/**
	 * Only the first '|'-separated token is used.
	 */
	public String getMainLanguage(final String i_langs) {
		if (pString.isValid(i_langs)) {
			final int[] i_data = pStringTrimTokenizer.nextSubstringData();
			if (pStringTrimTokenizer.nextSubstring(i_langs, '|', i_data)) {
				return getISOLanguage(i_langs, i_data[1], i_data[2]);
			}
		}
		return null;
	}

	/**
	 * The input is '|'-separated and the output ','-separated, e.g. "fr-ca|de" gives "fr,de".
	 * Returns null when the input is invalid or no token produced a value.
	 */
	public String canonicalizeLanguageList(final String i_langs) {
		if (pString.isValid(i_langs)) {
			pBaseStringBuilder i_result = null;
			final int[] i_data = pStringTrimTokenizer.nextSubstringData();
			while (pStringTrimTokenizer.nextSubstring(i_langs, '|', i_data)) {
				final String i_lang = getISOLanguage(i_langs, i_data[1],
				        i_data[2]);
				if (i_lang != null) {
					if (i_result == null) {
						i_result = new pBaseStringBuilder();
					}
					if (i_result.length() > 0) {
						i_result.append(',');
					}
					i_result.append(i_lang);
				}
			}
			if (i_result != null) {
				return i_result.toString();
			}
		}
		return null;
	}

	/**
	 * A String[] from the provider is returned as is. The default is the shared
	 * DEFAULT_LANGS_PREFERRED array, so writing into a returned array changes the default for
	 * every caller. A List holding a non-String element makes toArray throw ArrayStoreException.
	 */
	public String[] getPreferredLanguages(final Object p_object) {
		final Object i_langs = pObjectProviders.getDefaultInstance(
		        "langs.preferred").toObject(p_object);
		if (i_langs instanceof String[]) {
			return (String[]) i_langs;
		}
		else if (i_langs instanceof List<?>) {
			return ((List<?>) i_langs)
			        .toArray(pString.STRINGS_EMPTY_ARRAY);
		}
		return DEFAULT_LANGS_PREFERRED;
	}

	/**
	 * Retourne la liste des langues disponibles triées par ordre alphabetique.
	 *
	 * @return La liste des langues disponibles.
	 */
	public synchronized pLang[] getAvailableLanguages() {
		// The list is computed once under the instance lock and the same array is handed to every
		// caller. The field is set to an empty array first, so a null from getAvailableLocales
		// leaves the result empty without a retry.
		if (this.m_data_available_langs == null) {
			this.m_data_available_langs = pLang.OBJECTS_EMPTY_ARRAY;
			final Locale[] i_locales = Locale.getAvailableLocales();
			if (i_locales != null) {
				final HashSet<String> i_langs = new HashSet<String>(
				        i_locales.length);
				final ArrayList<pLang> i_results = new ArrayList<pLang>(
				        i_locales.length);
				for (final Locale i_locale : i_locales) {
					// Only the first locale seen per language code is kept. JDK languages take
					// precedence, and the fixed extras are added only for codes still missing.
					if (!i_langs.contains(i_locale.getLanguage())) {
						i_results.add(new pDefaultLang_Locale(i_locale));
						i_langs.add(i_locale.getLanguage());
					}
				}
				for (final pLang i_lang : this.m_data_others) {
					if (!i_langs.contains(i_lang.getISOName())) {
						i_results.add(i_lang);
						i_langs.add(i_lang.getISOName());
					}
				}
				// Sorting uses display names in the current default locale, while the fixed extras
				// keep their literal English names.
				Collections.sort(i_results, COMPARATOR_LANG_BY_DISPLAY_LANGUAGE);
				this.m_data_available_langs = i_results
				        .toArray(pLang.OBJECTS_EMPTY_ARRAY);
			}
		}
		return this.m_data_available_langs;
	}

	/**
	 * <p>
	 * Retourne la liste des langues disponibles triées par ordre alphabetique,
	 * avec l'option de langue par défaut...
	 * </p>
	 *
	 * @return La liste des langues disponibles.
	 */
	public synchronized pLang[] getAvailableLanguagesAndRoot() {
		if (this.m_data_available_langs_and_root == null) {
			this.m_data_available_langs_and_root = pLang.OBJECTS_EMPTY_ARRAY;
			final Locale[] i_locales = Locale.getAvailableLocales();
			if (i_locales != null) {
				final HashSet<String> i_langs = new HashSet<String>(
				        i_locales.length);
				final ArrayList<pLang> i_results = new ArrayList<pLang>(
				        i_locales.length + 1);
				for (final Locale i_locale : i_locales) {
					if (!i_langs.contains(i_locale.getLanguage())) {
						i_results.add(new pDefaultLang_Locale(i_locale));
						i_langs.add(i_locale.getLanguage());
					}
				}
				for (final pLang i_lang : this.m_data_others) {
					if (!i_langs.contains(i_lang.getISOName())) {
						i_results.add(i_lang);
						i_langs.add(i_lang.getISOName());
					}
				}
				Collections.sort(i_results, COMPARATOR_LANG_BY_DISPLAY_LANGUAGE);
				// The root entry is inserted after sorting so that it always stays first; the list
				// was sized one larger to hold it.
				i_results.add(0, new pDefaultLang_Locale(Locale.ROOT));
				this.m_data_available_langs_and_root = i_results
				        .toArray(pLang.OBJECTS_EMPTY_ARRAY);
			}
		}
		return this.m_data_available_langs_and_root;
	}

	/**
	 * Returns the first entry, in display-name order, whose ISO code or display name matches
	 * case-insensitively.
	 */
	public pLang selectByLanguage(final String p_lang) {
		return selectByLanguage(getAvailableLanguages(), p_lang);
	}

	public pLang selectByLanguage(final pLang[] p_locales, final String p_lang) {
		if (p_locales == null) {
			return null;
		}
		if (p_lang == null) {
			return null;
		}
		for (final pLang i_locale : p_locales) {
			if (p_lang.equalsIgnoreCase(i_locale.getISOName())) {
				return i_locale;
			}
			else if (p_lang.equalsIgnoreCase(i_locale.getDisplayName())) {
				return i_locale;
			}
		}
		return null;
	}

	public static pLocaleUtil getDefaultInstance() {
		return DEFAULT;
	}

	/**
	 * Both sides go through canonicalize, so different spellings of one language compare equal,
	 * e.g. "fr" and "fr-ca".
	 */
	public static boolean langEquals(final String p_a, final String p_b) {
		final pLocaleUtil i_instance = getDefaultInstance();
		return pString.equalsIgnoreCase(i_instance.canonicalize(p_a),
		        i_instance.canonicalize(p_b));
	}

	/**
	 * getISO3Language and getISO3Country throw MissingResourceException when no three-letter code
	 * exists, and those slots are then left empty.
	 */
	public static String toString(final Locale i_locale) {
		String i_lang = "";
		try {
			i_lang = i_locale.getISO3Language();
		}
		catch (final Exception i_e) {
			// Pas de code ISO3 disponible
		}
		String i_country = "";
		try {
			i_country = i_locale.getISO3Country();
		}
		catch (final Exception i_e) {
			// Pas de code ISO3 disponible
		}
		final pBaseStringBuilder i_result = new pBaseStringBuilder();
		i_result.append('[');
		i_result.append(i_locale.getLanguage());
		i_result.append(", ");
		i_result.append(i_locale.getCountry());
		i_result.append(", ");
		i_result.append(i_locale.getVariant());
		i_result.append(", ");
		i_result.append(i_lang);
		i_result.append(", ");
		i_result.append(i_country);
		i_result.append(", ");
		i_result.append(i_locale.getDisplayLanguage());
		i_result.append(", ");
		i_result.append(i_locale.getDisplayCountry());
		i_result.append(", ");
		i_result.append(i_locale.getDisplayName());
		i_result.append(", ");
		i_result.append(i_locale.getDisplayVariant());
		i_result.append(" ]");
		return i_result.toString();
	}

	/**
	 * Same layout, with the display names rendered in p_loc.
	 */
	public static String toString(final Locale i_locale, final Locale p_loc) {
		String i_lang = "";
		try {
			i_lang = i_locale.getISO3Language();
		}
		catch (final Exception i_e) {
			// Pas de code ISO3 disponible
		}
		String i_country = "";
		try {
			i_country = i_locale.getISO3Country();
		}
		catch (final Exception i_e) {
			// Pas de code ISO3 disponible
		}
		final pBaseStringBuilder i_result = new pBaseStringBuilder();
		i_result.append('[');
		i_result.append(i_locale.getLanguage());
		i_result.append(", ");
		i_result.append(i_locale.getCountry());
		i_result.append(", ");
		i_result.append(i_locale.getVariant());
		i_result.append(", ");
		i_result.append(i_lang);
		i_result.append(", ");
		i_result.append(i_country);
		i_result.append(", ");
		i_result.append(i_locale.getDisplayLanguage(p_loc));
		i_result.append(", ");
		i_result.append(i_locale.getDisplayCountry(p_loc));
		i_result.append(", ");
		i_result.append(i_locale.getDisplayName(p_loc));
		i_result.append(", ");
		i_result.append(i_locale.getDisplayVariant(p_loc));
		i_result.append(" ]");
		return i_result.toString();
	}

	/**
	 * Retourne la locale pour donné une langue.
	 *
	 * @param p_lang_iso
	 *        La chaine de caractère précisant la lange à tester.
	 * @return La locale correspondant à la langue testée.
	 */
	public static Locale getLocale(final String p_lang_iso) {
		// Returns the first available locale whose two-letter or ISO3 code matches, which may
		// carry a country, or null if none matches. p_lang_iso must not be null.
		for (final Locale i_locale : Locale.getAvailableLocales()) {
			if (p_lang_iso.equalsIgnoreCase(i_locale.getLanguage())) {
				return i_locale;
			}
			if (p_lang_iso.equalsIgnoreCase(i_locale.getISO3Language())) {
				return i_locale;
			}
		}
		return null;
	}

	/**
	 * Indique si la chaine de caractère passée correspond au nom de la langue
	 * de la locale précisée (par comparaison avec les différentes noms
	 * d'affichage de la locale précisée).
	 *
	 * @param p_str
	 *        La chaine à comparer au nom de la langue.
	 * @param p_locale
	 *        La locale de référence.
	 * @param p_preferred_langs
	 *        La liste des langues préférées.
	 * @return 'true' si la chaine correspond au nom affichable de la locale.
	 */
	public static boolean languageMatch(final String p_str,
	        final Locale p_locale, final List<String> p_preferred_langs) {
		// Checks run in this order: code, the name in the default locale, the name in each
		// preferred language, the native name, then the same sequence for the variant. p_str must
		// not be null, and each preferred language costs a full getLocale scan.
		if (p_str.equalsIgnoreCase(p_locale.getLanguage())) {
			return true;
		}
		if (p_str.equalsIgnoreCase(p_locale.getDisplayLanguage())) {
			return true;
		}
		if (p_preferred_langs != null) {
			for (final String i_plang : p_preferred_langs) {
				final Locale i_loc = getLocale(i_plang);
				if ((i_loc != null)
				        && p_str
				                .equalsIgnoreCase(p_locale.getDisplayLanguage(i_loc))) {
					return true;
				}
			}
		}
		if (p_str.equalsIgnoreCase(p_locale
		        .getDisplayLanguage(p_locale))) {
			return true;
		}
		if (p_str.equalsIgnoreCase(p_locale.getVariant())) {
			return true;
		}
		if (p_str.equalsIgnoreCase(p_locale.getDisplayVariant())) {
			return true;
		}
		if (p_preferred_langs != null) {
			for (final String i_plang : p_preferred_langs) {
				final Locale i_loc = getLocale(i_plang);
				if ((i_loc != null)
				        && p_str
				                .equalsIgnoreCase(p_locale.getDisplayVariant(i_loc))) {
					return true;
				}
			}
		}
		if (p_str.equalsIgnoreCase(p_locale
		        .getDisplayVariant(p_locale))) {
			return true;
		}
		return false;
	}

	/**
	 * Indique si la chaine de caractère passée correspond au nom de la langue
	 * de la locale précisée (par comparaison avec les différentes noms
	 * d'affichage de la locale précisée).
	 *
	 * @param p_str
	 *        La chaine à comparer au nom de la langue.
	 * @param p_locale
	 *        La locale de référence.
	 * @return 'true' si la chaine correspond au nom affichable de la locale.
	 */
	public static boolean languageMatch(final String p_str,
	        final Locale p_locale, final String[] p_preferred_langs) {
		// Same checks, in the same order, as the List overload.
		if (p_str.equalsIgnoreCase(p_locale.getLanguage())) {
			return true;
		}
		if (p_str.equalsIgnoreCase(p_locale.getDisplayLanguage())) {
			return true;
		}
		if (p_preferred_langs != null) {
			for (final String i_plang : p_preferred_langs) {
				final Locale i_loc = getLocale(i_plang);
				if ((i_loc != null)
				        && p_str
				                .equalsIgnoreCase(p_locale.getDisplayLanguage(i_loc))) {
					return true;
				}
			}
		}
		if (p_str.equalsIgnoreCase(p_locale
		        .getDisplayLanguage(p_locale))) {
			return true;
		}
		if (p_str.equalsIgnoreCase(p_locale.getVariant())) {
			return true;
		}
		if (p_str.equalsIgnoreCase(p_locale.getDisplayVariant())) {
			return true;
		}
		if (p_preferred_langs != null) {
			for (final String i_plang : p_preferred_langs) {
				final Locale i_loc = getLocale(i_plang);
				if ((i_loc != null)
				        && p_str
				                .equalsIgnoreCase(p_locale.getDisplayVariant(i_loc))) {
					return true;
				}
			}
		}
		if (p_str.equalsIgnoreCase(p_locale
		        .getDisplayVariant(p_locale))) {
			return true;
		}
		return false;
	}

	/**
	 * Indique si la chaine de caractère passée correspond au nom du pays de la
	 * locale précisée.
	 *
	 * @param p_str
	 *        La chaine à comparer au nom du pays.
	 * @param p_locale
	 *        La locale de référence.
	 * @param p_preferred_langs
	 *        La liste des langues préférées.
	 * @return 'true' si la chaine correspond à l'une des propriétés du pays de
	 *         la locale testée.
	 */
	public static boolean countryMatch(final String p_str,
	        final Locale p_locale, final List<String> p_preferred_langs) {
		// Compares against the country code, then its name in the default locale, in each
		// preferred language that getLocale resolves, and finally in the locale's own language.
		if (p_str.equalsIgnoreCase(p_locale.getCountry())) {
			return true;
		}
		if (p_str.equalsIgnoreCase(p_locale.getDisplayCountry())) {
			return true;
		}
		if (p_preferred_langs != null) {
			for (final String i_plang : p_preferred_langs) {
				final Locale i_loc = getLocale(i_plang);
				if ((i_loc != null)
				        && p_str
				                .equalsIgnoreCase(p_locale.getDisplayCountry(i_loc))) {
					return true;
				}
			}
		}
		if (p_str.equalsIgnoreCase(p_locale
		        .getDisplayCountry(p_locale))) {
			return true;
		}
		return false;
	}

	/**
	 * Indique si la chaine de caractère passée correspond au nom du pays de la
	 * locale précisée.
	 *
	 * @param p_str
	 *        La chaine à comparer au nom du pays.
	 * @param p_locale
	 *        La locale de référence.
	 * @param p_preferred_langs
	 *        La liste des langues préférées.
	 * @return 'true' si la chaine correspond à l'une des propriétés du pays de
	 *         la locale testée.
	 */
	public static boolean countryMatch(final String p_str,
	        final Locale p_locale, final String[] p_preferred_langs) {
		// Same checks as the List overload.
		if (p_str.equalsIgnoreCase(p_locale.getCountry())) {
			return true;
		}
		if (p_str.equalsIgnoreCase(p_locale.getDisplayCountry())) {
			return true;
		}
		if (p_preferred_langs != null) {
			for (final String i_plang : p_preferred_langs) {
				final Locale i_loc = getLocale(i_plang);
				if ((i_loc != null)
				        && p_str
				                .equalsIgnoreCase(p_locale.getDisplayCountry(i_loc))) {
					return true;
				}
			}
		}
		if (p_str.equalsIgnoreCase(p_locale
		        .getDisplayCountry(p_locale))) {
			return true;
		}
		return false;
	}

}
