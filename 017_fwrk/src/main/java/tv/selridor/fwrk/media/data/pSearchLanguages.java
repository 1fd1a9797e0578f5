/*
 * Holds the language lists used when searching media. There is a deduplicated preferred list, plus
 * audio and subtitle language lists parsed from '|'-separated strings, lowercased and mapped
 * through pLocaleUtil's ISO conversion. The constructor builds each list in input order and,
 * alongside, a canonical string of all three lists that serves as identity for equals and
 * hashCode. It then derives a main list, which is the preferred list itself, and a secondary list
 * of the remaining languages. getDefaultInstance caches instances by a key built with the same
 * steps, so equal inputs return one shared object.
 */
package tv.selridor.fwrk.media.data;

import java.util.HashMap;

import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil.pArrayList;
import tv.selridor.ptools.util.pArrayListUtil.pDefaultArrayList;
import tv.selridor.ptools.util.pArrayListUtil.pOptimizedArrayList;

public class pSearchLanguages {
	/**
	 * Built directly rather than through getDefaultInstance, so it is not in the cache, but it
	 * equals any cached instance with the same data string.
	 */
	public static final pSearchLanguages DEFAULT = new pSearchLanguages(new String[]{"en"},null,null);
	
	/**
	 * Cache keyed by toDataString output, created on first use in getDefaultInstance and only
	 * touched there under the class lock; entries are never removed.
	 */
	private static HashMap<String, pSearchLanguages> m_instances;
		
	private pArrayList<String> m_data_preferred;
	/**
	 * Null when no valid language string was given; the getters below treat null as an empty list.
	 */
	private pArrayList<String>		m_data_langs;
	private pArrayList<String>	m_data_lang_subtitles;
	/**
	 * Refers to the same list object as m_data_preferred, not a copy.
	 */
	private pArrayList<String> m_data_lang_main;
	/**
	 * Languages from m_data_langs and then m_data_lang_subtitles that are not main, each kept once
	 * at its first occurrence.
	 */
	private pArrayList<String> m_data_lang_secondary;
	/**
	 * Canonical "preferred|langs|subtitles" text, used as identity for equals and hashCode and
	 * matching the cache key.
	 */
	private	String				m_data_string;
	
	private pSearchLanguages(String[] p_preferred,String p_langs,String p_lang_subtitles) {
		pBaseStringBuilder			i_string;
		
		i_string	= new pBaseStringBuilder();
		{
			// Preferred codes are kept as given, with no lowercasing or ISO mapping, and
			// deduplicated by first occurrence; {"en","fr","en"} stores en, fr and writes "en,fr".
			m_data_preferred	= new pDefaultArrayList<String>(p_preferred.length);
			for (String i_lang : p_preferred) {
				if (!m_data_preferred.contains(i_lang)) {
					m_data_preferred.add(i_lang);
					if (i_string.length()>0)
						i_string.append(',');
					i_string.append(i_lang);
				}
			}
		}
		// The '|' separators are written even when a section is empty so the sections stay
		// positional; ({"en"},null,null) gives "en||".
		i_string.append('|');
		if (pString.isValid(p_langs)) {
			int[]									i_data;
			String									i_iso;
			
			// Lowercased before conversion so different cases of one code convert from the same
			// text and produce the same key.
			p_langs	= p_langs.toLowerCase();
			i_data	= pStringTrimTokenizer.nextSubstringData();
			// Each '|'-separated segment is converted using the bounds the tokenizer leaves in
			// i_data[1] and i_data[2].
			while (pStringTrimTokenizer.nextSubstring(p_langs,'|',i_data)) {
				i_iso	= pLocaleUtil.getDefaultInstance().getISOLanguage(p_langs,i_data[1],i_data[2]);
				// Created lazily on the first segment, so without a valid input string the field
				// stays null.
				if (m_data_langs==null)
					m_data_langs	= new pOptimizedArrayList<String>();
				if (!m_data_langs.contains(i_iso)) {
					m_data_langs.add(i_iso);
					if (m_data_langs.size()>0)
						i_string.append(',');
					i_string.append(i_iso);
				}
			}
		}
		i_string.append('|');
		if (pString.isValid(p_lang_subtitles)) {
			int[]									i_data;
			String									i_iso;
			
			p_lang_subtitles	= p_lang_subtitles.toLowerCase();
			i_data	= pStringTrimTokenizer.nextSubstringData();
			while (pStringTrimTokenizer.nextSubstring(p_lang_subtitles,'|',i_data)) {
				if (m_data_lang_subtitles==null)
					m_data_lang_subtitles	= new pOptimizedArrayList<String>();
				i_iso	= pLocaleUtil.getDefaultInstance().getISOLanguage(p_lang_subtitles,i_data[1],i_data[2]);
				if (!m_data_lang_subtitles.contains(i_iso)) {
					m_data_lang_subtitles.add(i_iso);
					if (m_data_lang_subtitles.size()>0)
						i_string.append(',');
					i_string.append(i_iso);
				}
			}
		}
		// Taken before the main and secondary lists are derived, so those lists play no part in
		// identity.
		m_data_string			= i_string.toString();
		
		// Main and preferred are one list, so they always hold the same entries.
		m_data_lang_main		= m_data_preferred;
		m_data_lang_secondary	= new pOptimizedArrayList<String>();
		// Secondary gets audio languages first, then subtitle ones, skipping any already main or
		// already added; main [en], langs [fr, de], subtitles [de, it] gives [fr, de, it].
		if (m_data_langs!=null) {
			int				i_len;
			String			i_lang;
			
			i_len	= m_data_langs.size();
			for (int i=0;i<i_len;++i) {
				i_lang	= m_data_langs.get(i);
				if (!m_data_lang_main.contains(i_lang)&&
					!m_data_lang_secondary.contains(i_lang))
					m_data_lang_secondary.add(i_lang);
			}
		}
		if (m_data_lang_subtitles!=null) {
			int				i_len;
			String			i_lang;
			
			i_len	= m_data_lang_subtitles.size();
			for (int i=0;i<i_len;++i) {
				i_lang	= m_data_lang_subtitles.get(i);
				if (!m_data_lang_main.contains(i_lang)&&
					!m_data_lang_secondary.contains(i_lang))
					m_data_lang_secondary.add(i_lang);
			}
		}
	}
	
	// Builds the cache key in the same format as m_data_string
	private static String toDataString(String[] p_preferred,String p_langs,String p_lang_subtitles) {
		StringBuilder							i_string;
		pArrayList<String>						i_langs;
		
		// Repeats the constructor's steps one for one so the key equals the m_data_string of the
		// instance stored under it; a change to either must be mirrored in the other.
		i_string	= new StringBuilder();
		{
			i_langs	= new pOptimizedArrayList<String>();
			for (String i_lang : p_preferred) {
				if (!i_langs.contains(i_lang)) {
					i_langs.add(i_lang);
					if (i_string.length()>0)
						i_string.append(',');
					i_string.append(i_lang);
				}
			}
		}
		i_string.append('|');
		// One scratch list is reused for deduplication and cleared between sections, so a code may
		// appear in several sections as it can in the constructor's separate lists.
		i_langs.clear();
		if (pString.isValid(p_langs)) {
			int[]									i_data;
			String									i_iso;
			
			p_langs	= p_langs.toLowerCase();
			i_data	= pStringTrimTokenizer.nextSubstringData();
			while (pStringTrimTokenizer.nextSubstring(p_langs,'|',i_data)) {
				i_iso	= pLocaleUtil.getDefaultInstance().getISOLanguage(p_langs,i_data[1],i_data[2]);
				if (!i_langs.contains(i_iso)) {
					i_langs.add(i_iso);
					if (i_langs.size()>0)
						i_string.append(',');
					i_string.append(i_iso);
				}
			}
		}
		i_string.append('|');
		i_langs.clear();
		if (pString.isValid(p_lang_subtitles)) {
			int[]									i_data;
			String									i_iso;
			
			p_lang_subtitles	= p_lang_subtitles.toLowerCase();
			i_data	= pStringTrimTokenizer.nextSubstringData();
			while (pStringTrimTokenizer.nextSubstring(p_lang_subtitles,'|',i_data)) {
				i_iso	= pLocaleUtil.getDefaultInstance().getISOLanguage(p_lang_subtitles,i_data[1],i_data[2]);
				if (!i_langs.contains(i_iso)) {
					i_langs.add(i_iso);
					if (i_langs.size()>0)
						i_string.append(',');
					i_string.append(i_iso);
				}
			}
		}
		return i_string.toString();
	}
	
	@Override
	public int hashCode() {
		// Hash and equality both depend only on m_data_string, so instances whose inputs normalise
		// to the same codes are equal.
		return m_data_string.hashCode();
	}
	
	@Override
	public boolean equals(Object p_object) {
		if (p_object instanceof pSearchLanguages)
			return m_data_string.equals(((pSearchLanguages)p_object).m_data_string);
		// Object identity comparison, which is false here because p_object is not this class.
		return super.equals(p_object);
	}
	
	public int countMainLanguages() {
		return m_data_lang_main.size();
	}
	public String getMainLanguage(int n) {
		return m_data_lang_main.get(n);
	}
	
	public int countSecondaryLanguages() {
		return m_data_lang_secondary.size();
	}
	public String getSecondaryLanguage(int n) {
		return m_data_lang_secondary.get(n);
	}
	
	public int countPreferredLanguages() {
		return m_data_preferred!=null?m_data_preferred.size():0;
	}
	public String getPreferredLanguage(int n) {
		return m_data_preferred!=null?m_data_preferred.get(n):null;
	}
	public boolean hasPreferredLanguage(String p_lang) {
		return m_data_preferred!=null?m_data_preferred.contains(p_lang):false;
	}
	
	/**
	 * These return 0, null or false when no valid language string was given; lookups compare
	 * against the converted codes, not the raw input.
	 */
	public int countLanguages() {
		return m_data_langs!=null?m_data_langs.size():0;
	}
	public String getLanguage(int n) {
		return m_data_langs!=null?m_data_langs.get(n):null;
	}
	public boolean hasLanguage(String p_lang) {
		return m_data_langs!=null?m_data_langs.contains(p_lang):false;
	}
	
	public int countSubtitleLanguages() {
		return m_data_lang_subtitles!=null?m_data_lang_subtitles.size():0;
	}
	public String getSubtitleLanguage(int n) {
		return m_data_lang_subtitles!=null?m_data_lang_subtitles.get(n):null;
	}
	public boolean hasSubtitleLanguage(String p_lang) {
		return m_data_lang_subtitles!=null?m_data_lang_subtitles.contains(p_lang):false;
	}
	
	public static synchronized pSearchLanguages getDefaultInstance(
			String[] p_preferred,String p_langs,String p_lang_subtitles) {
		String									i_data;
		pSearchLanguages						i_result;
		
		// The key is normalised before lookup, so langs "FR|fr" and "fr" produce the same key and
		// reach the same instance.
		i_data	= toDataString(p_preferred,p_langs,p_lang_subtitles);
		if (m_instances==null)
			m_instances	= new HashMap<String,pSearchLanguages>();
		i_result	= m_instances.get(i_data);
		// A miss constructs and stores a new instance; the whole method runs under the class lock,
		// so two threads cannot create different instances for one key.
		if (i_result==null)
			m_instances.put(i_data,i_result=new pSearchLanguages(p_preferred,p_langs,p_lang_subtitles));
		return i_result;
	}
}
