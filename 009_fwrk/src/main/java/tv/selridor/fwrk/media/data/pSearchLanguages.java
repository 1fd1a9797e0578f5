/*
 * Holds one search language setup: a preferred-language array plus '|'-separated strings of
 * selected and subtitle languages. Selected and subtitle entries are lowercased, mapped to ISO
 * codes by pLocaleUtil and deduplicated within their own list. The constructor also builds a key
 * string, used by equals and hashCode, and two derived lists: main (the preferred languages) and
 * secondary (selected and then subtitle languages not already in main, each once).
 * getDefaultInstance builds the same key with toDataString and caches one instance per key.
 * DEFAULT is built directly, so it is not in that cache, but an instance fetched with {"en"} and
 * no other languages is equal to it.
 */
package tv.selridor.fwrk.media.data;

import java.util.HashMap;

import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;

/**
 * Encodes languages for search
 */
public class pSearchLanguages
{

 /**
  * Default instance
  */
 public final static pSearchLanguages DEFAULT=new pSearchLanguages(
    new String[]{"en"},
    null,
      null
  );

 /**
  * Counts preferred languages
  */
 public int countPreferredLanguages()
    {
      return (m_data_preferred!=null) ? m_data_preferred.size() : 0;
    }

 /**
  * Returns preferred language
  */
 public String getPreferredLanguage(int n)
    {
      // The constructor always assigns m_data_preferred, so this returns the list entry and
      // out-of-range n is left to the list.
      return (m_data_preferred!=null) ? m_data_preferred.get(n) : null;
    }

 /**
  * Checks if language is preferred
  */
 public boolean hasPreferredLanguage(String p_lang)
    {
      return (m_data_preferred!=null) ? m_data_preferred.contains(p_lang) : false;
    }

 /**
  * Counts selected languages
  */
 public int countLanguages()
  {
   return (m_data_langs!=null) ? m_data_langs.size() : 0;
  }

 /**
  * Returns selected language
  */
 public String getLanguage(int n)
  {
   return (m_data_langs!=null) ? m_data_langs.get(n) : null;
  }

 /**
  * Checks if language is selected
  */
 public boolean hasLanguage(String p_lang)
  {
   return (m_data_langs!=null) ? m_data_langs.contains(p_lang) : false;
  }

 /**
  * Counts selected subtitles languages
  */
 public int countSubtitleLanguages()
  {
   return (m_data_lang_subtitles!=null) ? m_data_lang_subtitles.size() : 0;
  }

 /**
  * Returns selected subtitles language
  */
 public String getSubtitleLanguage(int n)
  {
   return (m_data_lang_subtitles!=null) ? m_data_lang_subtitles.get(n) : null;
  }

 /**
  * Checks if subtitles language is selected
  */
 public boolean hasSubtitleLanguage(String p_lang)
  {
   return (m_data_lang_subtitles!=null) ? m_data_lang_subtitles.contains(p_lang) : false;
  }

 /**@{private}*/

 /**
  * @param p_preferred Preferred/first/highest priority languages
  * @param p_langs Selected languages
  * @param p_lang_subtitles Selected subtitles languages
  */
 private pSearchLanguages(
     String[] p_preferred,
     String p_langs,
     String p_lang_subtitles)
  {
   super();
   StringBuilder i_string=new StringBuilder();
   // p_preferred must not be null, since its length is read; its entries are kept as given,
   // without lowercasing or ISO conversion.
   m_data_preferred=new pArrayListUtil.pDefaultArrayList<String>(p_preferred.length);
   for (String i_lang:p_preferred) if (!m_data_preferred.contains(i_lang))
    {
     m_data_preferred.add(i_lang);
     if (i_string.length()>0) i_string.append(',');
     i_string.append(i_lang);
    }
   // The bar always separates the three sections, so preferred {"en"} with no other languages
   // yields the key "en||".
   i_string.append('|');
   if (pString.isValid(p_langs))
    {
     // Lowercasing is done before ISO conversion, so "EN" and "en" map alike.
     p_langs=p_langs.toLowerCase();
     int[] i_data=pStringTrimTokenizer.nextSubstringData();
     while (pStringTrimTokenizer.nextSubstring(p_langs,'|',i_data))
      {
       String i_iso=pLocaleUtil.getDefaultInstance().getISOLanguage(p_langs,i_data[1],i_data[2]);
       // The list is created only once a segment is read, so with no valid p_langs it stays null
       // and countLanguages() returns 0.
       if (m_data_langs==null) m_data_langs=new pArrayListUtil.pOptimizedArrayList<String>();
       if (!m_data_langs.contains(i_iso))
        {
         m_data_langs.add(i_iso);
         if (m_data_langs.size()>0) i_string.append(',');
         i_string.append(i_iso);
        }
      }
    }
   i_string.append('|');
   if (pString.isValid(p_lang_subtitles))
    {
     p_lang_subtitles=p_lang_subtitles.toLowerCase();
     int[] i_data=pStringTrimTokenizer.nextSubstringData();
     while (pStringTrimTokenizer.nextSubstring(p_lang_subtitles,'|',i_data))
      {
       // Created before conversion, unlike the selected list, but the effect is the same: null
       // when p_lang_subtitles has no segments.
       if (m_data_lang_subtitles==null) m_data_lang_subtitles=new pArrayListUtil.pOptimizedArrayList<String>();
       String i_iso=pLocaleUtil.getDefaultInstance().getISOLanguage(p_lang_subtitles,i_data[1],i_data[2]);
       if (!m_data_lang_subtitles.contains(i_iso))
        {
         m_data_lang_subtitles.add(i_iso);
         if (m_data_lang_subtitles.size()>0) i_string.append(',');
         i_string.append(i_iso);
        }
      }
    }
   m_data_string=i_string.toString();
   // Main is the preferred list itself, not a copy, so the two always have the same contents.
   m_data_lang_main=m_data_preferred;
   m_data_lang_secondary=new pArrayListUtil.pOptimizedArrayList<String>();
   // Secondary takes selected languages first and then subtitle languages, skipping any already in
   // main or secondary. For example, preferred {"en"}, selected "fr|en" and subtitles "de|fr" give
   // secondary [fr, de].
   if (m_data_langs!=null)
    {
     int i_len=m_data_langs.size();
     for (int i=0;i<i_len;i++)
      {
       String i_lang=m_data_langs.get(i);
       if (!m_data_lang_main.contains(i_lang) && !m_data_lang_secondary.contains(i_lang)) m_data_lang_secondary.add(i_lang);
      }
    }
   if (m_data_lang_subtitles!=null)
    {
     int i_len=m_data_lang_subtitles.size();
     for (int i=0;i<i_len;i++)
      {
       String i_lang=m_data_lang_subtitles.get(i);
       if (!m_data_lang_main.contains(i_lang) && !m_data_lang_secondary.contains(i_lang)) m_data_lang_secondary.add(i_lang);
      }
    }
  }

 /**
  * Counts unique main languages
  */
 public int countMainLanguages()
  {
   // m_data_lang_main is always set by the constructor, so no null check is needed here.
   return m_data_lang_main.size();
  }

 /**
  * Returns main language
  */
 public String getMainLanguage(int n)
  {
   return m_data_lang_main.get(n);
  }

 /**
  * Counts unique secondary languages
  */
 public int countSecondaryLanguages()
  {
   return m_data_lang_secondary.size();
  }

 /**
  * Returns secondary language
  */
 public String getSecondaryLanguage(int n)
  {
   return m_data_lang_secondary.get(n);
  }

 /**
  * Unmodifiable
  */
 private pArrayListUtil.pArrayList<String> m_data_preferred;

 /**
  * Unmodifiable
  */
 private pArrayListUtil.pArrayList<String> m_data_langs;

 /**
  * Unmodifiable
  */
 private pArrayListUtil.pArrayList<String> m_data_lang_subtitles;

 /**
  * Preferred languages in order; the same object as m_data_preferred.
  */
 private pArrayListUtil.pArrayList<String> m_data_lang_main;

 /**
  * Languages from the selected and subtitle lists that are not main, each once; never null.
  */
 private pArrayListUtil.pArrayList<String> m_data_lang_secondary;

 /**
  * Key built from all three inputs; it is the sole basis of equals and hashCode and matches the
  * cache key from toDataString.
  */
 private String m_data_string;

 /**
  * Cached entries
  */
 private static HashMap<String,pSearchLanguages> m_instances;

 /**
  * Two instances built from inputs that give the same key string have the same hash.
  */
 @Override
 public int hashCode()
  {
   return m_data_string.hashCode();
  }

 /**
  * Any other type falls back to Object identity.
  */
 @Override
 public boolean equals(Object p_object)
  {
   return (p_object instanceof pSearchLanguages) ? m_data_string.equals(((pSearchLanguages)p_object).m_data_string) : super.equals(p_object);
  }

 /**
  * Converts entries to string
  */
 private static String toDataString(
    String[] p_preferred,
    String p_langs,
    String p_lang_subtitles)
  {
   // Must produce exactly the string the constructor stores in m_data_string, or cached entries
   // would not match their instances.
   StringBuilder i_string=new StringBuilder();
   pArrayListUtil.pArrayList<String> i_langs=new pArrayListUtil.pOptimizedArrayList<String>();
   for (String i_lang:p_preferred) if (!i_langs.contains(i_lang))
    {
     i_langs.add(i_lang);
     if (i_string.length()>0) i_string.append(',');
     i_string.append(i_lang);
    }
   // The one working list is cleared between sections, so duplicates are removed only within a
   // section; a language may appear both as selected and as subtitle.
   i_string.append('|'); i_langs.clear();
   if (pString.isValid(p_langs))
    {
     p_langs=p_langs.toLowerCase();
     int[] i_data=pStringTrimTokenizer.nextSubstringData();
     while (pStringTrimTokenizer.nextSubstring(p_langs,'|',i_data))
      {
       String i_iso=pLocaleUtil.getDefaultInstance().getISOLanguage(p_langs,i_data[1],i_data[2]);
       if (!i_langs.contains(i_iso))
        {
         i_langs.add(i_iso);
         if (i_langs.size()>0) i_string.append(',');
         i_string.append(i_iso);
        }
      }
    }
   i_string.append('|'); i_langs.clear();
   if (pString.isValid(p_lang_subtitles))
    {
     p_lang_subtitles=p_lang_subtitles.toLowerCase();
     int[] i_data=pStringTrimTokenizer.nextSubstringData();
     while (pStringTrimTokenizer.nextSubstring(p_lang_subtitles,'|',i_data))
      {
       String i_iso=pLocaleUtil.getDefaultInstance().getISOLanguage(p_lang_subtitles,i_data[1],i_data[2]);
       if (!i_langs.contains(i_iso))
        {
         i_langs.add(i_iso);
         if (i_langs.size()>0) i_string.append(',');
         i_string.append(i_iso);
        }
      }
    }
   return i_string.toString();
  }

 /**@}*/

 /**
  * @param p_preferred Preferred/first/highest priority languages
  * @param p_langs Selected languages
  * @param p_lang_subtitles Selected subtitles languages
  */
 public static synchronized pSearchLanguages getDefaultInstance(
     String[] p_preferred,
     String p_langs,
     String p_lang_subtitles
     )
  {
   // The key is computed before lookup, so on a miss the inputs are parsed twice: here and in the
   // constructor.
   String i_data=toDataString(p_preferred,p_langs,p_lang_subtitles);
   // The method is static synchronized, so creating and filling the map cannot race between
   // threads.
   if (m_instances==null) m_instances=new HashMap<String,pSearchLanguages>();
   pSearchLanguages i_result=m_instances.get(i_data);
   // Entries are never removed, so each distinct key keeps its instance for the life of the class.
   if (i_result==null) m_instances.put(i_data,i_result=new pSearchLanguages(p_preferred,p_langs,p_lang_subtitles));
   return i_result;
  }

}
